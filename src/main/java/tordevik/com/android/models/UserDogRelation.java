/*
 * Links a user to a dog with a status, a date and who sent the invite, mapped to JSON by Gson and
 * carried between components as a Parcelable that embeds the dog as a nested Parcelable. The
 * parcel writer and the Parcel constructor must list the fields in the same order.
 */
package tordevik.com.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class UserDogRelation implements Parcelable {
	/**
	 * Both ids default to -1 when neither a constructor nor the JSON sets them.
	 */
	@SerializedName("id")
	private int _id = -1;
	@SerializedName("user_id")
	private int _user_id = -1;
	@SerializedName("status")
	private String _status;
	@SerializedName("date")
	private String _date;
	@SerializedName("dog")
	private Dog _dog;
	@SerializedName("invited_by")
	private String _invited_by;
	
	

	public Dog get_dog() {
		return _dog;
	}

	public void set_dog(Dog _dog) {
		this._dog = _dog;
	}

	/**
	 * Leaves _invited_by null; set it separately when needed.
	 */
	public UserDogRelation(int id, int _user_id, String status, String date,
			Dog dog) {
		super();
		this._id = id;
		this._user_id = _user_id;
		this._status = status;
		this._date = date;
		this._dog = dog;
	}

	public UserDogRelation() {
		super();
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public int get_user_id() {
		return _user_id;
	}

	public void set_user_id(int _user_id) {
		this._user_id = _user_id;
	}

	public String get_status() {
		return _status;
	}

	public void set_status(String _status) {
		this._status = _status;
	}

	public String get_date() {
		return _date;
	}

	public void set_date(String _date) {
		this._date = _date;
	}

	
	
	
	public String get_invited_by() {
		return _invited_by;
	}

	public void set_invited_by(String _invited_by) {
		this._invited_by = _invited_by;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_id);
		dest.writeInt(_user_id);
		dest.writeString(_status);
		dest.writeString(_date);
		dest.writeString(_invited_by);
		// The nested dog goes last and is written with its class name, so a null dog or a subclass
		// survives the round trip.
		dest.writeParcelable(_dog, flags);
		
	}
	
	public static final Parcelable.Creator<UserDogRelation> CREATOR = new Parcelable.Creator<UserDogRelation>() {
		@Override
		public UserDogRelation createFromParcel(Parcel source) {
			return new UserDogRelation(source);
		}

		@Override
		public UserDogRelation[] newArray(int size) {
			return new UserDogRelation[size];
		}
	};
	
	public UserDogRelation(Parcel in){
		
		_id = in.readInt();
		_user_id = in.readInt();
		_status = in.readString();
		_date = in.readString();
		_invited_by = in.readString();
		// Dog's class loader lets readParcelable find the CREATOR of the class name that
		// writeParcelable stored.
		_dog = in.readParcelable(Dog.class.getClassLoader());
		
	}

}
