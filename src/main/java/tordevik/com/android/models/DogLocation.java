/*
 * Holds one reported dog position with its time, accuracy, a location state parsed from a server
 * string, a display message and a highlight colour name. It turns the state and the colour name
 * into an info-window icon and colour for a given Context. Instances come from raw coordinates,
 * from a full server record, or from a Parcel; the parcel fields are written and read in one fixed
 * order. TrackingPoint wraps an instance and reads its message, icon and colour through it.
 */
package tordevik.com.android.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import tordevik.com.android.R;

public class DogLocation implements Parcelable {

    /**
     * Each constant carries the token the server sends; fromString matches by substring, so the
     * raw string may hold extra text around the token.
     */
    public enum STATE {

        NONE("NONE"),
        UNKNOWN("STATE_NOT_IN_SAFE_PLACE_UNKNOWN_LOCATION"),
        SOLO("STATE_DOG_SOLO_RECENT_GPS"),
        SOLO_STALE("STATE_DOG_SOLO_STALE_GPS"),
        WITH_USER("STATE_WITH_USER_RECENT_GPS"),
        WITH_USER_STALE("STATE_WITH_USER_STALE_GPS"),
        SAFE_PLACE("STATE_IN_SAFE_PLACE_NO_LATER_GPS"),
        TRACK("TRACK");

        private final String state;

        private STATE(final String state) {
            this.state = state;
        }

        public String getValue() {
            return state;
        }

        /**
         * Scans the constants in declaration order and returns the first whose token appears in
         * the input, so NONE wins for any input containing "NONE". It returns null when no token
         * matches, and a null input throws NullPointerException.
         */
        public static STATE fromString(String state) {
            for (STATE stt : STATE.values()) {
                if (state.contains(stt.getValue())) {
                    return stt;
                }
            }
            return null;
        }

    }

    private LatLng mLatLng;
    private long mTimestamp;
    private int mAccuracy;
    private STATE mState;
    private String mMsg;
    private String mColor;

    /**
     * Starts with default display values (SOLO state, "lolight" colour, a fixed message) and zero
     * accuracy; the full constructor calls this first and then overwrites message, colour and
     * state.
     */
    public DogLocation(final double lat,
                       final double lng) {
        this.mState = STATE.SOLO;
        this.mColor = "lolight";
        this.mMsg = "Was here\n1 day ago";

        this.mLatLng = new LatLng(lat, lng);
        this.mAccuracy = 0;
    }

    public DogLocation(Parcel srcL) {
        this.readFromParcel(srcL);
    }

    public DogLocation(final Context context,
                       final double lat,
                       final double lng,
                       final long timestamp,
                       final String state,
                       final String msg,
                       final String color) {
        // Delegating first creates the LatLng; the assignments after it replace the defaults it
        // set, and a state string matching no token leaves mState null.
        this(lat, lng);
        this.mTimestamp = timestamp;
        this.mAccuracy = 0;
        mMsg = msg;
        mColor = color;
        setState(state);
        setMsgWithGeocodedPosition(context);

    }

    public void setMsgWithGeocodedPosition(final Context context) {
    }


    public long getTimestamp() {
        return mTimestamp;
    }


    public void setTimestamp(long mTimestamp) {
        this.mTimestamp = mTimestamp;
    }


    public int getAccuracy() {
        return mAccuracy;
    }

    public void setAccuracy(final int accuracy) {
        this.mAccuracy = accuracy;
    }

    public double getLat() {
        return this.mLatLng.latitude;
    }

    public double getLng() {
        return this.mLatLng.longitude;
    }

    public LatLng getLatLng() {
        return this.mLatLng;
    }

    public STATE getState() {
        return this.mState;
    }

    public void setLatLng(final double lat,
                          final double lng) {
        this.mLatLng = new LatLng(lat, lng);
    }

    /**
     * Parses through STATE.fromString, so an unmatched string sets mState to null rather than
     * keeping the previous value.
     */
    public void setState(String state) {

        mState = STATE.fromString(state);
    }


    public String getColorString() {
        return mColor;
    }

    /**
     * "hilight" gives the active info-window colour and "lolight" the inactive one; any other name
     * returns 0, which as an ARGB int is fully transparent.
     */
    public int getColor(final Context context) {
        switch (mColor) {
            case "hilight":
                return context.getResources().getColor(R.color.info_window_active);
            case "lolight":
                return context.getResources().getColor(R.color.info_window_inactive);
            default:
                return 0;
        }
    }

    public void setColor(final String color) {
        this.mColor = color;
    }

    public String getMsg() {
        return mMsg;
    }


    public void setMsg(final String msg) {
        this.mMsg = msg;
    }

    /**
     * Recent and stale variants share one icon, and SAFE_PLACE and UNKNOWN share the safe-place
     * icon; NONE and TRACK fall to the default and return null, so callers must handle a missing
     * icon.
     */
    public Drawable getIcon(final Context context) {
        if (mState == null) {
            return null;
        }
        switch (mState) {
            case SOLO:
            case SOLO_STALE:
                return context.getResources().getDrawable(R.drawable.info_window_paw);
            case WITH_USER:
            case WITH_USER_STALE:
                return context.getResources().getDrawable(R.drawable.info_window_with_user);
            case SAFE_PLACE:
            case UNKNOWN:
                return context.getResources().getDrawable(R.drawable.info_window_safe_place);
            default:
                return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format: readFromParcel reads the same six values in the same
        // sequence, so adding or reordering a field means changing both methods together. The enum
        // goes through writeSerializable, which stores it by constant name.
        dest.writeParcelable(mLatLng, flags);
        dest.writeLong(mTimestamp);
        dest.writeInt(mAccuracy);
        dest.writeSerializable(mState);
        dest.writeString(mMsg);
        dest.writeString(mColor);
    }

    private void readFromParcel(Parcel src) {
        mLatLng = src.readParcelable(LatLng.class.getClassLoader());
        mTimestamp = src.readLong();
        mAccuracy = src.readInt();
        mState = (STATE) src.readSerializable();
        mMsg = src.readString();
        mColor = src.readString();
    }

    public static final Creator<DogLocation> CREATOR = new Creator<DogLocation>() {
        @Override
        public DogLocation createFromParcel(Parcel source) {
            return new DogLocation(source);
        }

        @Override
        public DogLocation[] newArray(int size) {
            return new DogLocation[size];
        }
    };
}
