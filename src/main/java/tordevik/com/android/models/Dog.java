/*
 * Holds one dog's profile, daily activity figures, device and firmware details and GPS
 * subscription state, as Gson maps them from the server's JSON, and carries the whole object
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor must write
 * and read the same fields in the same order, because a Parcel stores bare values with no names,
 * so the two lists change together. toEntity copies the device, location and relation subset into
 * a DogEntity for the local database and turns the relation string into a RELATION_STATUS ordinal
 * that fromInt can turn back. The firmware helpers map the stored hardware version string to a
 * device type and look up the matching firmware version or file path in AppSharedPreferences.
 */
package tordevik.com.android.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import com.google.gson.annotations.SerializedName;
import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice;

import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.db.entities.Coordinate;
import tordevik.com.android.db.entities.DogEntity;

public class Dog implements Parcelable {

    /**
     * Numeric fields with an initializer start at -1 and keep it until JSON, a constructor, a
     * setter or a parcel supplies a value, so readers see -1 rather than 0 for a figure that was
     * never given.
     */
    @SerializedName("id") private int _id = -1;
    @SerializedName("name") private String _name;
    @SerializedName("slug") private String _slug;
    @SerializedName("picture") private String _picture;
    @SerializedName("breed1") private Breed _breed1;
    @SerializedName("breed2") private Breed _breed2;
    @SerializedName("bluetooth_id") private String _bluetooth_id;
    @SerializedName("birth") private String _birth;
    @SerializedName("gender") private String _gender;
    @SerializedName("weight") private float _weight = -1;
    @SerializedName("weight_unit") private String _weight_unit;
    @SerializedName("country") private String _country;
    /**
     * Unlike the other strings, the zip starts as an empty string and not null, so get_zip returns
     * null only when null is passed in explicitly or arrives from JSON or a parcel.
     */
    @SerializedName("zip") private String _zip = "";
    @SerializedName("notes") private String _notes;
    @SerializedName("tzoffset") private int _tzoffset = -1;
    @SerializedName("energy_value") private int _energy_value = -1;
    @SerializedName("energy_date") private String _energy_date;
    @SerializedName("energy_target") private int _energy_target = -1;
    @SerializedName("activity_target") private int _activity_target = -1;
    @SerializedName("activity_value") private int _activity_value = -1;
    @SerializedName("activity_date") private String _activity_date;
    @SerializedName("min_play") private float _min_play = -1;
    @SerializedName("min_active") private float _min_active = -1;
    @SerializedName("min_mellow") private float _min_mellow = -1;
    @SerializedName("min_rest") private float _min_rest = -1;
    @SerializedName("medical_conditions") private String _medical_conditions;
    @SerializedName("hourly_average") private float _hourly_average = -1;
    @SerializedName("picture_hash") private String _picture_hash;
    @SerializedName("threshold_play") private float _threshold_play = -1;
    @SerializedName("threshold_active") private float _threshold_active = -1;
    @SerializedName("threshold_mellow") private float _threshold_mellow = -1;
    @SerializedName("last_min_time") private String _last_min_time;
    @SerializedName("last_min_activity") private float _last_min_activity = -1;
    @SerializedName("daily_goal") private float _daily_goal = -1;
    @SerializedName("neutered") private boolean _neutered;
    /**
     * These fields and the booleans have no initializer, so a missing JSON key leaves 0, 0.0f,
     * false or null here instead of -1.
     */
    @SerializedName("battery_level") private int battery_level;
    @SerializedName("points_scale") private float points_scale;
    /**
     * Analytics is itself Parcelable and travels inside this object's parcel through
     * writeParcelable and readParcelable.
     */
    @SerializedName("analytics") private Analytics analytics;
    @SerializedName("discovery_opt_out") private boolean discovery_opt_out;
    @SerializedName("relation_status") private String _relation_status;
    @SerializedName("device_hardware_version") private String _device_hardware_version;
    @SerializedName("firmware_version") private String _firmware_version;
    @SerializedName("target_firmware_version") private String _target_firmware_version;
    @SerializedName("serial_number") private String _serial_number;
    @SerializedName("iccid") private String _iccid;
    @SerializedName("imei") private String _imei;
    @SerializedName("associated_partner") private String _associated_partner;
    @SerializedName("complementary_available") private boolean _complementary_available;
    @SerializedName("complementary_duration_months") private int _complementary_duration_months;
    @SerializedName("safe_place_updated_at") private String _safe_place_updated_at;
    /**
     * The two coordinates have setters but no getters here; toEntity packs them into one
     * Coordinate, and when they were never set both are 0.0.
     */
    @SerializedName("current_latitude") private double current_latitude;
    @SerializedName("current_longitude") private double current_longitude;
    @SerializedName("tzname") private String _tzname;
    @SerializedName("tracking_active") private boolean tracking_active;
    @SerializedName("points_per_mile") private int points_per_mile = -1;
    @SerializedName("sleep_score_start_hour") private int sleep_score_start_hour;
    @SerializedName("sleep_score_end_hour") private int sleep_score_end_hour;
    @SerializedName("sleep_score") private int sleep_score = -1;
    @SerializedName("health_index") private float health_index = -1;
    @SerializedName("activity_kcalories") private float activity_kcalories = -1;
    @SerializedName("dist_in_miles") private float dist_in_miles = -1;
    /** gps_subscription{type, pending_type} of the dog's JSON. */
    private SubscriptionPlan.TYPE _gps_subscription_type;
    private SubscriptionPlan.TYPE _gps_pending_subscription_type;

    /**
     * The user's relation to the dog; the database keeps it as the ordinal (OWNER is 0).
     */
    public enum RELATION_STATUS {
        /**
         * Constant order fixes the ordinals that toEntity stores and fromInt reads back: OWNER 0,
         * FRIEND 1, FOLLOWER 2, VET 3, so inserting a constant before VET would shift the meaning
         * of numbers already saved.
         */
        OWNER,
        FRIEND,
        FOLLOWER,
        VET;

        /**
         * Indexes values() with the stored ordinal, the inverse of toEntity: fromInt(2) returns
         * FOLLOWER. A number outside 0 to 3 makes the array access throw
         * ArrayIndexOutOfBoundsException.
         */
        public static RELATION_STATUS fromInt(int status) {
            return values()[status];
        }
    }


    /**
     * Gson creates parsed dogs through this no-argument constructor, so the -1 and empty-string
     * initializers are in place before it writes the keys the JSON contains.
     */
    public Dog() {}

    /**
     * Builds a dog from profile values; breed2 comes before breed1 in this parameter list. The id
     * stays -1, as does every activity, minute and threshold figure.
     */
    public Dog(String name, int tzoffset, String birth, Breed breed2, Breed breed1,
               String gender, float weight, String weight_unit, String notes,
               String country, String zip, String medical_conditions) {
        this._name = name;
        this._tzoffset = tzoffset;
        this._birth = birth;
        this._breed2 = breed2;
        this._breed1 = breed1;
        this._gender = gender;
        this._weight = weight;
        this._weight_unit = weight_unit;
        this._notes = notes;
        this._country = country;
        this._zip = zip;
        this._medical_conditions = medical_conditions;
    }

    /**
     * Sets only the name; every other field keeps its declared default, e.g. get_weight returns -1
     * and get_zip returns "".
     */
    public Dog(String _name) {
        this._name = _name;
    }

    /**
     * Same profile values as the constructor above plus id, picture and bluetooth id, with breed1
     * before breed2 here; activity figures keep their -1 defaults.
     */
    public Dog(int id, String name, String picture, Breed breed1, Breed breed2, String bluetooth_id, String birth, String gender, float weight, String weight_unit, String country, String zip, String notes, int tzoffset) {
        this._id = id;
        this._name = name;
        this._picture = picture;
        this._breed1 = breed1;
        this._breed2 = breed2;
        this._bluetooth_id = bluetooth_id;
        this._birth = birth;
        this._gender = gender;
        this._weight = weight;
        this._weight_unit = weight_unit;
        this._country = country;
        this._zip = zip;
        this._notes = notes;
        this._tzoffset = tzoffset;
    }

    /**
     * Adds the energy, activity, minute, threshold and last-minute figures to the profile.
     * _min_mellow and _daily_goal are not among these parameters and stay -1, and every field
     * declared after _daily_goal keeps its default.
     */
    public Dog(int _id, String _name, String _picture, Breed _breed1, Breed _breed2, String _bluetooth_id, String _birth, String _gender, float _weight, String _weight_unit, String _country, String _zip, String _notes, int _tzoffset, int _energy_value, String _energy_date, int _energy_target, int _activity_target, int _activity_value, String _activity_date, float _min_play, float _min_active, float _min_rest, String _medical_conditions, float _hourly_average, String _picture_hash, float _threshold_play, float _threshold_active, float _threshold_mellow, String _last_min_time, float _last_min_activity) {
        this._id = _id;
        this._name = _name;
        this._picture = _picture;
        this._breed1 = _breed1;
        this._breed2 = _breed2;
        this._bluetooth_id = _bluetooth_id;
        this._birth = _birth;
        this._gender = _gender;
        this._weight = _weight;
        this._weight_unit = _weight_unit;
        this._country = _country;
        this._zip = _zip;
        this._notes = _notes;
        this._tzoffset = _tzoffset;
        this._energy_value = _energy_value;
        this._energy_date = _energy_date;
        this._energy_target = _energy_target;
        this._activity_target = _activity_target;
        this._activity_value = _activity_value;
        this._activity_date = _activity_date;
        this._min_play = _min_play;
        this._min_active = _min_active;
        this._min_rest = _min_rest;
        this._medical_conditions = _medical_conditions;
        this._hourly_average = _hourly_average;
        this._picture_hash = _picture_hash;
        this._threshold_play = _threshold_play;
        this._threshold_active = _threshold_active;
        this._threshold_mellow = _threshold_mellow;
        this._last_min_time = _last_min_time;
        this._last_min_activity = _last_min_activity;
    }

    /**
     * Reads each value in exactly the order writeToParcel wrote it; one read out of step shifts
     * every later field, e.g. reading _name before _slug would swap the two strings. Nested
     * Parcelables are read with their own class's loader so their CREATOR can be found.
     */
    public Dog(Parcel in) {
        _id = in.readInt();
        _slug = in.readString();
        _name = in.readString();
        _picture = in.readString();
        _breed1 = in.readParcelable(Breed.class.getClassLoader());
        _breed2 = in.readParcelable(Breed.class.getClassLoader());
        _bluetooth_id = in.readString();
        _birth = in.readString();
        _gender = in.readString();
        _weight = in.readFloat();
        _weight_unit = in.readString();
        _country = in.readString();
        _zip = in.readString();
        _notes = in.readString();
        _tzoffset = in.readInt();
        _energy_value = in.readInt();
        _energy_date = in.readString();
        _energy_target = in.readInt();
        _activity_target = in.readInt();
        _activity_value = in.readInt();
        _activity_date = in.readString();
        _min_play = in.readFloat();
        _min_active = in.readFloat();
        _min_mellow = in.readFloat();
        _min_rest = in.readFloat();
        _medical_conditions = in.readString();
        _hourly_average = in.readFloat();
        _picture_hash = in.readString();
        _threshold_play = in.readFloat();
        _threshold_active = in.readFloat();
        _threshold_mellow = in.readFloat();
        _last_min_time = in.readString();
        _last_min_activity = in.readFloat();
        _daily_goal = in.readFloat();
        // Booleans arrive as single bytes; comparing with 0 turns the 1 written for true back into
        // true and 0 into false.
        _neutered = in.readByte() != 0;
        battery_level = in.readInt();
        points_scale = in.readFloat();
        analytics = in.readParcelable(Analytics.class.getClassLoader());
        discovery_opt_out = in.readByte() != 0;
        _relation_status = in.readString();
        _device_hardware_version = in.readString();
        _firmware_version = in.readString();
        _target_firmware_version = in.readString();
        _serial_number = in.readString();
        _iccid = in.readString();
        _imei = in.readString();
        _associated_partner = in.readString();
        _complementary_available = in.readByte() != 0;
        _complementary_duration_months = in.readInt();
        _safe_place_updated_at = in.readString();
        current_latitude = in.readDouble();
        current_longitude = in.readDouble();
        _tzname = in.readString();
        tracking_active = in.readByte() != 0;
        points_per_mile = in.readInt();
        sleep_score_start_hour = in.readInt();
        sleep_score_end_hour = in.readInt();
        sleep_score = in.readInt();
        health_index = in.readFloat();
        activity_kcalories = in.readFloat();
        dist_in_miles = in.readFloat();
        // Both subscription enums arrive as constant names; a null string restores a null field. A
        // name that SubscriptionPlan.TYPE does not contain makes valueOf throw
        // IllegalArgumentException.
        String type = in.readString();
        _gps_subscription_type = type == null ? null : SubscriptionPlan.TYPE.valueOf(type);
        type = in.readString();
        _gps_pending_subscription_type = type == null ? null : SubscriptionPlan.TYPE.valueOf(type);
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

    public String get_slug() {
        return _slug;
    }

    public void set_slug(String _slug) {
        this._slug = _slug;
    }

    public String get_picture() {
        return _picture;
    }

    public void set_picture(String _picture) {
        this._picture = _picture;
    }

    /**
     * Returns the Breed object itself, the same field get_breed1 returns.
     */
    public Breed get_breed1_id() {
        return _breed1;
    }

    /**
     * Stores into the same field as set_breed1.
     */
    public void set_breed1_id(Breed _breed1) {
        this._breed1 = _breed1;
    }

    public Breed get_breed2() {
        return _breed2;
    }

    /**
     * Stores into the same field as set_breed2.
     */
    public void set_breed2_id(Breed _breed2) {
        this._breed2 = _breed2;
    }

    public String get_bluetooth_id() {
        return _bluetooth_id;
    }

    public void set_bluetooth_id(String _bluetooth_id) {
        this._bluetooth_id = _bluetooth_id;
    }

    public String get_birth() {
        return _birth;
    }

    public void set_birth(String _birth) {
        this._birth = _birth;
    }

    public String get_gender() {
        return _gender;
    }

    public void set_gender(String _gender) {
        this._gender = _gender;
    }

    public float get_weight() {
        return _weight;
    }

    public void set_weight(float _weight) {
        this._weight = _weight;
    }

    public String get_weight_unit() {
        return _weight_unit;
    }

    public void set_weight_unit(String _weight_unit) {
        this._weight_unit = _weight_unit;
    }

    public String get_country() {
        return _country;
    }

    public void set_country(String _country) {
        this._country = _country;
    }

    public String get_zip() {
        return _zip;
    }

    public void set_zip(String _zip) {
        this._zip = _zip;
    }

    public String get_notes() {
        return _notes;
    }

    public void set_notes(String _notes) {
        this._notes = _notes;
    }

    public int get_tzoffset() {
        return _tzoffset;
    }

    public void set_tzoffset(int _tzoffset) {
        this._tzoffset = _tzoffset;
    }

    public int get_energy_value() {
        return _energy_value;
    }

    public void set_energy_value(int _energy_value) {
        this._energy_value = _energy_value;
    }

    public String get_energy_date() {
        return _energy_date;
    }

    public void set_energy_date(String _energy_date) {
        this._energy_date = _energy_date;
    }

    public int get_energy_target() {
        return _energy_target;
    }

    public void set_energy_target(int _energy_target) {
        this._energy_target = _energy_target;
    }

    public int get_activity_target() {
        return _activity_target;
    }

    public void set_breed2(Breed _breed2) {
        this._breed2 = _breed2;
    }

    public Breed get_breed1() {
        return _breed1;
    }

    public void set_breed1(Breed _breed1) {
        this._breed1 = _breed1;
    }

    public void set_activity_target(int _activity_target) {
        this._activity_target = _activity_target;
    }

    public int get_activity_value() {
        return _activity_value;
    }

    public void set_activity_value(int _activity_value) {
        this._activity_value = _activity_value;
    }

    public String get_activity_date() {
        return _activity_date;
    }

    public void set_activity_date(String _activity_date) {
        this._activity_date = _activity_date;
    }

    public float get_min_play() {
        return _min_play;
    }

    public void set_min_play(float _min_play) {
        this._min_play = _min_play;
    }

    public float get_min_active() {
        return _min_active;
    }

    public void set_min_active(float _min_active) {
        this._min_active = _min_active;
    }

    public float get_min_rest() {
        return _min_rest;
    }

    public void set_min_rest(float _min_rest) {
        this._min_rest = _min_rest;
    }

    public float get_min_mellow() {
        return _min_mellow;
    }

    public void set_min_mellow(float _min_mellow) {
        this._min_mellow = _min_mellow;
    }

    public String get_medical_conditions() {
        return _medical_conditions;
    }

    public void set_medical_conditions(String _medical_conditions) {
        this._medical_conditions = _medical_conditions;
    }

    public float get_hourly_average() {
        return _hourly_average;
    }

    public void set_hourly_average(float _hourly_average) {
        this._hourly_average = _hourly_average;
    }

    public String get_picture_hash() {
        return _picture_hash;
    }

    public void set_picture_hash(String _picture_hash) {
        this._picture_hash = _picture_hash;
    }

    public float get_threshold_play() {
        return _threshold_play;
    }

    public void set_threshold_play(float _threshold_play) {
        this._threshold_play = _threshold_play;
    }

    public float get_threshold_active() {
        return _threshold_active;
    }

    public void set_threshold_active(float _threshold_active) {
        this._threshold_active = _threshold_active;
    }

    public float get_threshold_mellow() {
        return _threshold_mellow;
    }

    public void set_threshold_mellow(float _threshold_mellow) {
        this._threshold_mellow = _threshold_mellow;
    }

    public String get_last_min_time() {
        return _last_min_time;
    }

    public void set_last_min_time(String _last_min_time) {
        this._last_min_time = _last_min_time;
    }

    public float get_last_min_activity() {
        return _last_min_activity;
    }

    public void set_last_min_activity(float _last_min_activity) {
        this._last_min_activity = _last_min_activity;
    }

    public float get_daily_goal() {
        return _daily_goal;
    }

    public void set_daily_goal(float _daily_goal) {
        this._daily_goal = _daily_goal;
    }

    public boolean is_neutered() {
        return _neutered;
    }

    public void set_neutered(boolean _neutered) {
        this._neutered = _neutered;
    }

    public int getBattery_level() {
        return battery_level;
    }

    public void setBattery_level(int battery_level) {
        this.battery_level = battery_level;
    }

    public float getPoints_scale() {
        return points_scale;
    }

    public void setPoints_scale(float points_scale) {
        this.points_scale = points_scale;
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public boolean is_discovery_opt_out() {
        return discovery_opt_out;
    }

    public void set_discovery_opt_out(boolean discovery_opt_out) {
        this.discovery_opt_out = discovery_opt_out;
    }

    /**
     * No getter exists for this string; toEntity reads it and expects null or a RELATION_STATUS
     * constant name in any letter case, such as "owner" or "Friend".
     */
    public void set_relation_status(String relation_status) {
        this._relation_status = relation_status;
    }

    public String get_device_hardware_version() {
        return _device_hardware_version;
    }

    public void set_device_hardware_version(String device_hardware_version) {
        this._device_hardware_version = device_hardware_version;
    }

    public String get_firmware_version() {
        return _firmware_version;
    }

    public void set_firmware_version(String firmware_version) {
        this._firmware_version = firmware_version;
    }

    public String get_target_firmware_version() {
        return _target_firmware_version;
    }

    /**
     * Returns the same field as get_target_firmware_version.
     */
    public String get_target_fw_version() {
        return _target_firmware_version;
    }

    public void set_target_firmware_version(String target_firmware_version) {
        this._target_firmware_version = target_firmware_version;
    }

    /**
     * The latest firmware the server lists for this dog's hardware, or null when none is known.
     */
    public String get_latest_fw_version(Context context) {
        // Without a hardware version there is no device type to resolve, so null is returned
        // before the lookup.
        if (_device_hardware_version == null) {
            return null;
        }
        // Each of the four listed device types reads its own firmware version key from
        // AppSharedPreferences; any other type reaches default and gives null.
        switch (TordeVikDevice.DEV_TYPE.fromStr(_device_hardware_version)) {
            case DEV_TYPE_TORDEVIK_1:
                return AppSharedPreferences.getFirmware(context);
            case DEV_TYPE_TORDEVIK_2:
                return AppSharedPreferences.getFirmwareV2(context);
            case DEV_TYPE_TORDEVIK_GPS:
                return AppSharedPreferences.getFirmwareVGPS(context);
            case DEV_TYPE_TORDEVIK_V4:
                return AppSharedPreferences.getFirmwareV4(context);
            default:
                return null;
        }
    }

    /**
     * The firmware the dog's device must run: its target version, else the latest one.
     */
    public String get_required_fw_version(Context context) {
        // The result can still be null: with no target version and no stored firmware for the
        // hardware type, get_latest_fw_version returns null.
        return _target_firmware_version != null ? _target_firmware_version : get_latest_fw_version(context);
    }

    /**
     * The path of the firmware file of the given version for this dog's hardware.
     */
    public String get_selected_fw_bin_path(Context context, String version) {
        // The device type comes from the same fromStr call that get_latest_fw_version uses, so the
        // file path and the version lookup refer to the same hardware type.
        return AppSharedPreferences.getSelectedFwPath(context, version, TordeVikDevice.DEV_TYPE.fromStr(_device_hardware_version));
    }

    public String get_serial_number() {
        return _serial_number;
    }

    public void set_serial_number(String serial_number) {
        this._serial_number = serial_number;
    }

    /**
     * ICCID and IMEI have setters only in this class; they reach the database through toEntity.
     */
    public void set_iccid(String iccid) {
        this._iccid = iccid;
    }

    public void set_imei(String imei) {
        this._imei = imei;
    }

    public String get_associated_partner() {
        return _associated_partner;
    }

    public void set_associated_partner(String associated_partner) {
        this._associated_partner = associated_partner;
    }

    /**
     * Calling equalsIgnoreCase on the literal makes a null partner return false, and any letter
     * case of the stored name matches.
     */
    public boolean isElancoPartner() {
        return "ELANCO".equalsIgnoreCase(_associated_partner);
    }

    public void set_complementary_available(boolean complementary_available) {
        this._complementary_available = complementary_available;
    }

    public int get_complementary_duration_months() {
        return _complementary_duration_months;
    }

    public void set_complementary_duration_months(int complementary_duration_months) {
        this._complementary_duration_months = complementary_duration_months;
    }

    public String get_safe_place_updated_at() {
        return _safe_place_updated_at;
    }

    public void set_safe_place_updated_at(String safe_place_updated_at) {
        this._safe_place_updated_at = safe_place_updated_at;
    }

    public void setCurrent_latitude(double current_latitude) {
        this.current_latitude = current_latitude;
    }

    public void setCurrent_longitude(double current_longitude) {
        this.current_longitude = current_longitude;
    }

    public String get_tzname() {
        return _tzname;
    }

    public void set_tzname(String tzname) {
        this._tzname = tzname;
    }

    public boolean isTracking_active() {
        return tracking_active;
    }

    public void setTracking_active(boolean tracking_active) {
        this.tracking_active = tracking_active;
    }

    public int getPoints_per_mile() {
        return points_per_mile;
    }

    public void setPoints_per_mile(int points_per_mile) {
        this.points_per_mile = points_per_mile;
    }

    public int getSleep_score_start_hour() {
        return sleep_score_start_hour;
    }

    public void setSleep_score_start_hour(int sleep_score_start_hour) {
        this.sleep_score_start_hour = sleep_score_start_hour;
    }

    public int getSleep_score_end_hour() {
        return sleep_score_end_hour;
    }

    public void setSleep_score_end_hour(int sleep_score_end_hour) {
        this.sleep_score_end_hour = sleep_score_end_hour;
    }

    public int getSleep_score() {
        return sleep_score;
    }

    public void setSleep_score(int sleep_score) {
        this.sleep_score = sleep_score;
    }

    public float getHealth_index() {
        return health_index;
    }

    public void setHealth_index(float health_index) {
        this.health_index = health_index;
    }

    public float getActivity_kcalories() {
        return activity_kcalories;
    }

    public void setActivity_kcalories(float activity_kcalories) {
        this.activity_kcalories = activity_kcalories;
    }

    public float getDist_in_miles() {
        return dist_in_miles;
    }

    public void setDist_in_miles(float dist_in_miles) {
        this.dist_in_miles = dist_in_miles;
    }

    /**
     * Null until a caller sets it; a parcel round trip keeps null as null and a constant as the
     * same constant.
     */
    public SubscriptionPlan.TYPE get_gps_subscription_type() {
        return _gps_subscription_type;
    }

    public void set_gps_subscription_type(SubscriptionPlan.TYPE gps_subscription_type) {
        this._gps_subscription_type = gps_subscription_type;
    }

    public SubscriptionPlan.TYPE get_gps_pending_subscription_type() {
        return _gps_pending_subscription_type;
    }

    public void set_gps_pending_subscription_type(SubscriptionPlan.TYPE gps_pending_subscription_type) {
        this._gps_pending_subscription_type = gps_pending_subscription_type;
    }

    /**
     * The database row of this dog, the inverse of DogEntity.toDog(); the relation status becomes
     * its RELATION_STATUS ordinal.
     */
    public DogEntity toEntity() {
        // Locale.ROOT keeps upper-casing the same on every device language, so "friend" always
        // becomes "FRIEND" and maps to ordinal 1, even in locales that upper-case i differently. A
        // null status counts as OWNER, 0; a string naming no constant makes valueOf throw
        // IllegalArgumentException.
        int status = _relation_status == null ? RELATION_STATUS.OWNER.ordinal()
                : RELATION_STATUS.valueOf(_relation_status.toUpperCase(Locale.ROOT)).ordinal();
        // Only this subset reaches the row: id, picture, breeds, profile and activity figures are
        // not passed, and latitude and longitude are combined into one Coordinate, 0.0 each when
        // never set.
        return new DogEntity(_name, _slug, _bluetooth_id, _safe_place_updated_at,
                new Coordinate(current_latitude, current_longitude), status,
                _device_hardware_version, _firmware_version, _target_firmware_version,
                _iccid, _imei, _serial_number, _associated_partner,
                _complementary_available, _complementary_duration_months);
    }

    /**
     * 0 declares that the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of writes here is the parcel format that the Parcel constructor reads back; a new
     * field must be written and read at the same position in both, and appending it after the
     * subscription types keeps every earlier position unchanged.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(_slug);
        dest.writeString(_name);
        dest.writeString(_picture);
        // writeParcelable records the class name before the contents and writes a null marker for
        // a null breed or analytics, which readParcelable returns as null.
        dest.writeParcelable(_breed1, flags);
        dest.writeParcelable(_breed2, flags);
        dest.writeString(_bluetooth_id);
        dest.writeString(_birth);
        dest.writeString(_gender);
        dest.writeFloat(_weight);
        dest.writeString(_weight_unit);
        dest.writeString(_country);
        dest.writeString(_zip);
        dest.writeString(_notes);
        dest.writeInt(_tzoffset);
        dest.writeInt(_energy_value);
        dest.writeString(_energy_date);
        dest.writeInt(_energy_target);
        dest.writeInt(_activity_target);
        dest.writeInt(_activity_value);
        dest.writeString(_activity_date);
        dest.writeFloat(_min_play);
        dest.writeFloat(_min_active);
        dest.writeFloat(_min_mellow);
        dest.writeFloat(_min_rest);
        dest.writeString(_medical_conditions);
        dest.writeFloat(_hourly_average);
        dest.writeString(_picture_hash);
        dest.writeFloat(_threshold_play);
        dest.writeFloat(_threshold_active);
        dest.writeFloat(_threshold_mellow);
        dest.writeString(_last_min_time);
        dest.writeFloat(_last_min_activity);
        dest.writeFloat(_daily_goal);
        // Booleans go out as one byte, 1 for true and 0 for false, matching the comparison with 0
        // on the reading side.
        dest.writeByte((byte) (_neutered ? 1 : 0));
        dest.writeInt(battery_level);
        dest.writeFloat(points_scale);
        dest.writeParcelable(analytics, flags);
        dest.writeByte((byte) (discovery_opt_out ? 1 : 0));
        dest.writeString(_relation_status);
        dest.writeString(_device_hardware_version);
        dest.writeString(_firmware_version);
        dest.writeString(_target_firmware_version);
        dest.writeString(_serial_number);
        dest.writeString(_iccid);
        dest.writeString(_imei);
        dest.writeString(_associated_partner);
        dest.writeByte((byte) (_complementary_available ? 1 : 0));
        dest.writeInt(_complementary_duration_months);
        dest.writeString(_safe_place_updated_at);
        dest.writeDouble(current_latitude);
        dest.writeDouble(current_longitude);
        dest.writeString(_tzname);
        dest.writeByte((byte) (tracking_active ? 1 : 0));
        dest.writeInt(points_per_mile);
        dest.writeInt(sleep_score_start_hour);
        dest.writeInt(sleep_score_end_hour);
        dest.writeInt(sleep_score);
        dest.writeFloat(health_index);
        dest.writeFloat(activity_kcalories);
        dest.writeFloat(dist_in_miles);
        // Constant names are written rather than ordinals, so reordering SubscriptionPlan.TYPE
        // does not change which type a parcel restores; a null field is written as a null string.
        dest.writeString(_gps_subscription_type == null ? null : _gps_subscription_type.name());
        dest.writeString(_gps_pending_subscription_type == null ? null : _gps_pending_subscription_type.name());
    }

    /**
     * The Android framework uses CREATOR to rebuild dogs: createFromParcel hands the parcel to the
     * Parcel constructor, and newArray returns an array of the given size whose entries are all
     * null.
     */
    public static final Creator<Dog> CREATOR = new Creator<Dog>() {
        @Override
        public Dog createFromParcel(Parcel in) {
            return new Dog(in);
        }

        @Override
        public Dog[] newArray(int size) {
            return new Dog[size];
        }
    };
}
