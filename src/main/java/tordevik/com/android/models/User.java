/*
 * Holds one account's profile and credentials, mapped to JSON keys by Gson through the
 * SerializedName annotations and passed between Android components as a Parcelable. Each
 * constructor fills a different subset of fields, and any field it skips stays null, false, or -1
 * for the id. newInstance unwraps a server response and lets Gson fill the fields, while
 * writeToParcel and the Parcel constructor copy every field in one fixed order that both must
 * share.
 */
package tordevik.com.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {
	/**
	 * -1 marks a user with no server id; constructors without an id parameter leave it, and so
	 * does Gson when the JSON has no "id" key, since Gson builds the object through the
	 * no-argument constructor.
	 */
	@SerializedName("id")
	private int _id = -1;
	@SerializedName("username")
	private String _username;
	@SerializedName("first_name")
	private String _firstName;
	@SerializedName("last_name")
	private String _lastName;
	@SerializedName("gender")
	private String _gender;
	@SerializedName("age_range")
	private String _ageRange;
	@SerializedName("profile")
	private String _profile;
	@SerializedName("facebook_token")
	private String _facebookToken;
	@SerializedName("password")
	private String _password;
	@SerializedName("leader_board_opt_out")
	private boolean _leaderBoardOptOut;

	public User(int id, String username, String name, String gender,
			String age_range, String profile, String facebook_token) {
		super();
		this._id = id;
		this._username = username;
		this._gender = gender;
		this._ageRange = age_range;
		this._profile = profile;
		this._facebookToken = facebook_token;
	}

	/**
	 * Sets only the two credentials; the id stays -1 and the profile fields stay null.
	 */
	public User(String u, String p) {
		this._username = u;
		this._password = p;
	}

	public User(String _username, String _password, String _first_name,
			String _last_name, String _facebook_token) {
		super();
		this._username = _username;
		this._password = _password;
		this._firstName = _first_name;
		this._lastName = _last_name;
		this._facebookToken = _facebook_token;
	}

	public User(String _username, String _password, String _first_name,
			String _last_name) {
		super();
		this._username = _username;
		this._password = _password;
		this._firstName = _first_name;
		this._lastName = _last_name;
	}

	public User(int id, String username, String password, String name, String gender,
			String age_range, String profile, String first_name,
			String last_name, String facebook_token) {
		super();
		this._id = id;
		this._username = username;
		this._password = password;
		this._gender = gender;
		this._ageRange = age_range;
		this._profile = profile;
		this._firstName = first_name;
		this._lastName = last_name;
		this._facebookToken = facebook_token;
	}

	public User(int id, String username, String first_name, String last_name) {
		super();
		this._id = id;
		this._username = username;
		this._firstName = first_name;
		this._lastName = last_name;
	}

	// basic contructor
	public User() {
		super();
	}

	public User(String username, String password, String name, String gender,
			String age_range, String profile, String facebook_token) {
		super();
		this._username = username;
		this._password = password;
		this._gender = gender;
		this._ageRange = age_range;
		this._profile = profile;
		this._facebookToken = facebook_token;
	}

	/**
	 * Expects the account nested under a "user" key, as in {"user": {...}}; getJSONObject throws
	 * JSONException when that key is missing or not an object. Gson maps the inner object by the
	 * SerializedName keys and ignores keys it doesn't know.
	 */
	public static User newInstance(JSONObject jsUser) throws JSONException {
		JSONObject user_object = jsUser.getJSONObject("user");
		Gson gson = new Gson();
		User u = gson.fromJson(user_object.toString(), User.class);
		return u;

	}

	/**
	 * 0 means the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes fields in the exact order the Parcel constructor reads them; adding or moving a field
	 * here needs the same change there, or every later value lands in the wrong field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_id);
		dest.writeString(_username);
		dest.writeString(_password);
		dest.writeString(_gender);
		dest.writeString(_ageRange);
		dest.writeString(_profile);
		dest.writeString(_firstName);
		dest.writeString(_lastName);
		dest.writeString(_facebookToken);
		// The flag travels as one byte, 1 for true and 0 for false; the reader treats any nonzero
		// byte as true.
		dest.writeByte((byte) (_leaderBoardOptOut ? 1 : 0));
	}

	/**
	 * Android calls createFromParcel to rebuild a User from data written by writeToParcel, and
	 * newArray when it needs a typed array.
	 */
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

	/**
	 * Reads in writeToParcel's order: id, username, password, gender, age range, profile, first
	 * name, last name, token, then the opt-out byte.
	 */
	public User(Parcel in) {
		_id = in.readInt();
		_username = in.readString();
		_password = in.readString();
		_gender = in.readString();
		_ageRange = in.readString();
		_profile = in.readString();
		_firstName = in.readString();
		_lastName = in.readString();
		_facebookToken = in.readString();
		_leaderBoardOptOut = in.readByte() != 0;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String get_username() {
		return _username;
	}

	public void set_username(String _username) {
		this._username = _username;
	}

	public String get_password() {
		return _password;
	}

	public void set_password(String _password) {
		this._password = _password;
	}

	public String get_gender() {
		return _gender;
	}

	public void set_gender(String _gender) {
		this._gender = _gender;
	}

	public String get_ageRange() {
		return _ageRange;
	}

	public void set_ageRange(String _ageRange) {
		this._ageRange = _ageRange;
	}

	public String get_profile() {
		return _profile;
	}

	public void set_profile(String _profile) {
		this._profile = _profile;
	}

	public String get_firstName() {
		return _firstName;
	}

	public void set_firstName(String _firstName) {
		this._firstName = _firstName;
	}

	public String get_lastName() {
		return _lastName;
	}

	public void set_lastName(String _lastName) {
		this._lastName = _lastName;
	}

	public String get_facebookToken() {
		return _facebookToken;
	}

	public void set_facebookToken(String _facebook_id) {
		this._facebookToken = _facebook_id;
	}

	public void set_leaderBoardOptOut(boolean _leaderBoardOptOut) {
		this._leaderBoardOptOut = _leaderBoardOptOut;
	}

	public boolean is_leaderBoardOptOut() {
		return _leaderBoardOptOut;
	}
}
