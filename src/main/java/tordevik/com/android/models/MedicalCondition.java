/*
 * Gson fills the two fields from the server's "id" and "name" keys, and a Parcel carries the same
 * two fields: writeToParcel writes the id and then the name, and the Parcel constructor reads them
 * back in that order.
 */
package tordevik.com.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A medical condition of the server's list. Two conditions are equal when their ids are.
 */
public class MedicalCondition implements Parcelable {

    @SerializedName("id") private int _id;
    @SerializedName("name") private String _name;

    /**
     * The reads must keep writeToParcel's order, or the id and name would be read from the wrong
     * positions.
     */
    public MedicalCondition(Parcel in) {
        _id = in.readInt();
        _name = in.readString();
    }

    public int get_id() {
        return _id;
    }

    public String get_name() {
        return _name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MedicalCondition && ((MedicalCondition) o)._id == _id;
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, so conditions that are equal also hash alike; the name takes
        // no part in either method.
        return _id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(_name);
    }

    public static final Creator<MedicalCondition> CREATOR = new Creator<MedicalCondition>() {
        @Override
        public MedicalCondition createFromParcel(Parcel in) {
            return new MedicalCondition(in);
        }

        @Override
        public MedicalCondition[] newArray(int size) {
            return new MedicalCondition[size];
        }
    };
}
