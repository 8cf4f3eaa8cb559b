/*
 * Filled either by Gson through the SerializedName keys or by the constructors, and passed between
 * screens as a Parcelable. Its fields are written and read in one fixed order. Identity and
 * hashing use only the id.
 */
package tordevik.com.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A breed of the server's "breeds" list, or one of the pseudo-breeds (cat, pig...) the wizard
 * offers for an animal that is not a dog. Two breeds are equal when their ids are.
 */
public class Breed implements Parcelable {

    @SerializedName("id") private int _id;
    @SerializedName("name") private String _name;
    @SerializedName("slug") private String _slug;
    /**
     * The three-argument constructor leaves it false; Gson or set_not_a_dog can set it.
     */
    @SerializedName("not_a_dog") private boolean _not_a_dog;

    public Breed() {
    }

    public Breed(int id, String name, String slug) {
        this._id = id;
        this._name = name;
        this._slug = slug;
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them: id, name, slug, flag.
     */
    public Breed(Parcel in) {
        _id = in.readInt();
        _name = in.readString();
        _slug = in.readString();
        _not_a_dog = in.readByte() != 0;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String get_name() {
        return _name;
    }

    public void set_name(String _name) {
        this._name = _name;
    }

    public void set_not_a_dog(boolean _not_a_dog) {
        this._not_a_dog = _not_a_dog;
    }

    @Override
    public boolean equals(Object o) {
        // Name, slug and flag are ignored, so Breed(3, "A", "a") equals Breed(3, "B", "b"), and
        // list lookups match by id.
        return o instanceof Breed && ((Breed) o)._id == _id;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, which keeps it consistent with equals.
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
        dest.writeString(_slug);
        // Parcel has no boolean writer here, so the flag travels as a byte: 1 for true, 0 for
        // false.
        dest.writeByte((byte) (_not_a_dog ? 1 : 0));
    }

    public static final Creator<Breed> CREATOR = new Creator<Breed>() {
        @Override
        public Breed createFromParcel(Parcel in) {
            return new Breed(in);
        }

        @Override
        public Breed[] newArray(int size) {
            return new Breed[size];
        }
    };
}
