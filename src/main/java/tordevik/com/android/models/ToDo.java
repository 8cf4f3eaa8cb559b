/*
 * Holds one to-do item that Gson fills from JSON: its id, the dog it belongs to, a note stored as
 * an int, and a status string, with ints starting at -1.
 */
package tordevik.com.android.models;

import com.google.gson.annotations.SerializedName;

public class ToDo {

    @SerializedName("id") private  int _id= -1;
    @SerializedName("dog_id") private  int _dog_id = -1;
    @SerializedName("note") private int _note = -1;
    @SerializedName("status") private  String _status;

    public ToDo() {}

    /**
     * _status is not a parameter here and has no accessor, so only Gson parsing sets it.
     */
    public ToDo(int _id, int _dog_id, int _note) {
        this._id = _id;
        this._dog_id = _dog_id;
        this._note = _note;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public int get_dog_id() {
        return _dog_id;
    }

    public void set_dog_id(int _dog_id) {
        this._dog_id = _dog_id;
    }

    public int get_note() {
        return _note;
    }

    public void set_note(int _note) {
        this._note = _note;
    }
}
