/*
 * Holds one journal entry that Gson maps from JSON keys onto its fields: the dog it belongs to, an
 * activity label, a note, a privacy setting, a date, and a picture with a flag saying whether one
 * exists. Values stay as the JSON strings, ints and booleans, with no parsing or checks.
 */
package tordevik.com.android.models;

import com.google.gson.annotations.SerializedName;

public class JournalEntry {

    /**
     * Ids start at -1 and keep it when the JSON omits them, since Gson runs the no-argument
     * constructor first. _id, user_id and user_name have no accessors in this class, so they are
     * filled only when Gson parses JSON.
     */
    @SerializedName("id") private  int _id= -1;
    @SerializedName("user_id") private  int user_id = -1;
    @SerializedName("dog_id") private  int _dog_id = -1;
    @SerializedName("user_name") private String user_name;
    @SerializedName("activity") private  String _activity;
    @SerializedName("note") private  String _note;
    @SerializedName("privacy") private  String _privacy;
    @SerializedName("date") private String _date;
    @SerializedName("picture") private String _picture;
    @SerializedName("hasPicture") private boolean _hasPicture;

    public JournalEntry() {}

    /**
     * For a new entry: _id and user_id stay -1 and user_name stays null.
     */
    public JournalEntry(int _dog_id, String _activity, String _note, String _privacy, String _date, String _picture, boolean _hasPicture) {
        this._dog_id = _dog_id;
        this._activity = _activity;
        this._note = _note;
        this._privacy = _privacy;
        this._date = _date;
        this._picture = _picture;
        this._hasPicture = _hasPicture;
    }

    public int get_dog_id() {
        return _dog_id;
    }

    public void set_dog_id(int _dog_id) {
        this._dog_id = _dog_id;
    }

    public String get_activity() {
        return _activity;
    }

    public void set_activity(String _activity) {
        this._activity = _activity;
    }

    public String get_note() {
        return _note;
    }

    public void set_note(String _note) {
        this._note = _note;
    }

    public String get_privacy() {
        return _privacy;
    }

    public void set_privacy(String _privacy) {
        this._privacy = _privacy;
    }

    public String get_date() {
        return _date;
    }

    public void set_date(String _date) {
        this._date = _date;
    }

    public String get_picture() {
        return _picture;
    }

    public void set_picture(String _picture) {
        this._picture = _picture;
    }

    public boolean is_hasPicture() {
        return _hasPicture;
    }

    public void set_hasPicture(boolean _hasPicture) {
        this._hasPicture = _hasPicture;
    }
}
