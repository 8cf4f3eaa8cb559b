/*
 * Holds a dog's device and account fields in Parcelable form so it can pass between Android
 * components, and converts itself into the app's Dog model. writeToParcel and readFromParcel must
 * list the fields in the same order and with the same types, because a Parcel carries no field
 * names. Room keeps it in the dogs table, the last location in two last_location_ columns.
 */
package tordevik.com.android.db.entities;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.ColumnInfo;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import tordevik.com.android.models.Dog;

@Entity(tableName = "dogs")
public class DogEntity implements Parcelable {
    /**
     * Android uses CREATOR to rebuild instances, and createFromParcel delegates to the Parcel
     * constructor.
     */
    public static final Creator<DogEntity> CREATOR = new Creator<DogEntity>() {
        @Override
        public DogEntity[] newArray(int i) {
            return new DogEntity[i];
        }

        @Override
        public DogEntity createFromParcel(Parcel parcel) {
            return new DogEntity(parcel);
        }
    };

    /**
     * Neither constructor sets id and the parcel format omits it, so it stays 0 unless assigned
     * directly.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String name;
    public String slug;
    @ColumnInfo(name = "bluetooth_id")
    public String bluetoothId;
    @Embedded(prefix = "last_location_")
    public Coordinate lastLocation;
    public int status;
    @ColumnInfo(name = "hardware_version")
    public String hardwareVersion;
    @ColumnInfo(name = "firmware_version")
    public String firmwareVersion;
    @ColumnInfo(name = "target_firmware_version")
    public String targetFirmwareVersion;
    @ColumnInfo(name = "safe_place_updated_at")
    public String safePlaceUpdateAt;
    public String iccid;
    public String imei;
    public String serial_number;
    public String associated_partner;
    public boolean complementary_available;
    public int complementary_duration_months;

    public DogEntity(String name,
                     String slug,
                     String bluetoothId,
                     String safePlaceUpdateAt,
                     Coordinate lastLocation,
                     int status,
                     String hardwareVersion,
                     String firmwareVersion,
                     String targetFirmwareVersion,
                     String iccid,
                     String imei,
                     String serial_number,
                     String associated_partner,
                     boolean complementary_available,
                     int complementary_duration_months) {
        this.name = name;
        this.slug = slug;
        this.bluetoothId = bluetoothId;
        this.safePlaceUpdateAt = safePlaceUpdateAt;
        this.lastLocation = lastLocation;
        this.status = status;
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
        this.targetFirmwareVersion = targetFirmwareVersion;
        this.iccid = iccid;
        this.imei = imei;
        this.serial_number = serial_number;
        this.associated_partner = associated_partner;
        this.complementary_available = complementary_available;
        this.complementary_duration_months = complementary_duration_months;
    }

    public DogEntity(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Builds a new Dog by copying fields through its setters; iccid and imei are not among the
     * copied fields.
     */
    public Dog toDog() {
        Dog d = new Dog();

        d.set_name(this.name);
        d.set_slug(this.slug);
        d.set_bluetooth_id(this.bluetoothId);
        d.set_safe_place_updated_at(this.safePlaceUpdateAt);

        // Coordinates are copied only when a last location exists; otherwise the Dog's current
        // latitude and longitude keep their defaults.
        if (this.lastLocation != null) {
            d.setCurrent_latitude(this.lastLocation.getLat());
            d.setCurrent_longitude(this.lastLocation.getLng());
        }

        d.set_relation_status(Dog.RELATION_STATUS.fromInt(this.status).toString());
        d.set_device_hardware_version(this.hardwareVersion);
        d.set_firmware_version(this.firmwareVersion);
        d.set_target_firmware_version(this.targetFirmwareVersion);
        d.set_serial_number(this.serial_number);
        d.set_associated_partner(this.associated_partner);
        d.set_complementary_available(this.complementary_available);
        d.set_complementary_duration_months(this.complementary_duration_months);

        return d;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.name);
        parcel.writeString(this.slug);
        parcel.writeString(this.bluetoothId);
        parcel.writeString(this.safePlaceUpdateAt);
        // A presence byte precedes the location, which when present is flattened to two doubles,
        // latitude then longitude, which readFromParcel reads back in the same order.
        parcel.writeByte((byte) (this.lastLocation != null ? 1 : 0));
        if (this.lastLocation != null) {
            parcel.writeDouble(this.lastLocation.getLat());
            parcel.writeDouble(this.lastLocation.getLng());
        }
        parcel.writeInt(this.status);
        parcel.writeString(this.hardwareVersion);
        parcel.writeString(this.firmwareVersion);
        parcel.writeString(this.targetFirmwareVersion);
        parcel.writeString(this.iccid);
        parcel.writeString(this.imei);
        parcel.writeString(this.serial_number);
        parcel.writeString(this.associated_partner);
        // The flag is written as a byte, 1 for true and 0 for false.
        parcel.writeByte((byte) (this.complementary_available ? 1 : 0));
        parcel.writeInt(this.complementary_duration_months);
    }

    private void readFromParcel(Parcel parcel) {
        this.name = parcel.readString();
        this.slug = parcel.readString();
        this.bluetoothId = parcel.readString();
        this.safePlaceUpdateAt = parcel.readString();
        // Java evaluates arguments left to right, so the first double read is the latitude and the
        // second the longitude, matching writeToParcel.
        if (parcel.readByte() != 0) {
            this.lastLocation = new Coordinate(parcel.readDouble(), parcel.readDouble());
        }
        this.status = parcel.readInt();
        this.hardwareVersion = parcel.readString();
        this.firmwareVersion = parcel.readString();
        this.targetFirmwareVersion = parcel.readString();
        this.iccid = parcel.readString();
        this.imei = parcel.readString();
        this.serial_number = parcel.readString();
        this.associated_partner = parcel.readString();
        // Any nonzero byte reads as true.
        this.complementary_available = parcel.readByte() != 0;
        this.complementary_duration_months = parcel.readInt();
    }
}
