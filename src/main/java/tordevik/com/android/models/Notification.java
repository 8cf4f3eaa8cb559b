/*
 * Holds one notification parsed by Gson from JSON: the kind of event in _type, whether it is new,
 * the journal entry, user and dog it refers to, goal points, a timestamp and a status string. Each
 * field has a getter and setter, and the full constructor sets every field in declaration order,
 * so a notification can also be built by hand without JSON.
 */
package tordevik.com.android.models;

import com.google.gson.annotations.SerializedName;

public class Notification {

    /**
     * Int fields start at -1 and keep it when the JSON lacks the key, because Gson fills fields
     * only after the no-argument constructor has run; booleans default to false and strings to
     * null.
     */
    @SerializedName("id") private int _id = -1;
    @SerializedName("type") private String _type;
    @SerializedName("is_new") private boolean _is_new;
    @SerializedName("journal_id") private int _journal_id = -1;
    @SerializedName("user_id") private int _user_id = -1;
    @SerializedName("user_name") private String _user_name;
    @SerializedName("note") private String _note;
    @SerializedName("has_picture") private boolean _has_picture;
    @SerializedName("dog_id") private int _dog_id = -1;
    @SerializedName("goal_points") private int _goal_points = -1;
    /**
     * Stored as a Java int, so the JSON number must fit in 32 bits; a larger value makes Gson fail
     * to parse the notification.
     */
    @SerializedName("timestamp") private int _timestamp = -1;
    @SerializedName("status") private String _status;

    /**
     * Gson builds instances through this constructor, so the -1 defaults hold for any key the JSON
     * omits.
     */
    public Notification() {}

    public Notification(int _id, String _type, boolean _is_new, int _journal_id, int _user_id, String _user_name, String _note, boolean _has_picture, int _dog_id, int _goal_points, int _timestamp, String _status) {
        this._id = _id;
        this._type = _type;
        this._is_new = _is_new;
        this._journal_id = _journal_id;
        this._user_id = _user_id;
        this._user_name = _user_name;
        this._note = _note;
        this._has_picture = _has_picture;
        this._dog_id = _dog_id;
        this._goal_points = _goal_points;
        this._timestamp = _timestamp;
        this._status = _status;
    }

    public String get_status() {
        return _status;
    }

    public void set_status(String _status) {
        this._status = _status;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    /**
     * Named from the field _is_new with an is_ prefix; returns false when the JSON omitted the key
     * or set it false.
     */
    public boolean is_is_new() {
        return _is_new;
    }

    public void set_is_new(boolean _is_new) {
        this._is_new = _is_new;
    }

    public int get_journal_id() {
        return _journal_id;
    }

    public void set_journal_id(int _journal_id) {
        this._journal_id = _journal_id;
    }

    public int get_user_id() {
        return _user_id;
    }

    public void set_user_id(int _user_id) {
        this._user_id = _user_id;
    }

    public String get_user_name() {
        return _user_name;
    }

    public void set_user_name(String _user_name) {
        this._user_name = _user_name;
    }

    public String get_note() {
        return _note;
    }

    public void set_note(String _note) {
        this._note = _note;
    }

    public boolean is_has_picture() {
        return _has_picture;
    }

    public void set_has_picture(boolean _has_picture) {
        this._has_picture = _has_picture;
    }

    public int get_dog_id() {
        return _dog_id;
    }

    public void set_dog_id(int _dog_id) {
        this._dog_id = _dog_id;
    }

    public int get_goal_points() {
        return _goal_points;
    }

    public void set_goal_points(int _goal_points) {
        this._goal_points = _goal_points;
    }

    public int get_timestamp() {
        return _timestamp;
    }

    public void set_timestamp(int _timestamp) {
        this._timestamp = _timestamp;
    }
}
