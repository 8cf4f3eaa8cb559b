/*
 * Exercises the Dog model through three conversions under Robolectric: to and from its DogEntity
 * row, a Parcel round trip, and a firmware lookup that reads versions stored in
 * AppSharedPreferences. Each test builds a Dog with setters, converts it, and asserts on the
 * fields read back. setUp clears the static preferences handle before each test, so the firmware
 * test reads the preferences of the current test's application.
 */
package tordevik.com.android.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.db.entities.DogEntity;

/** The dog as the dashboard, the database and the firmware screens see it. */
@RunWith(RobolectricTestRunner.class)
public class DogTest {

    @Before
    public void setUp() {
        // Robolectric builds a new application for each test, so a handle kept from an earlier
        // test would point at another instance's preferences.
        AppSharedPreferences.sSharedPreferences = null;
    }

    @Test
    public void ownerIsStoredAsStatusZeroAndReadBackAsTheRelationString() {
        Dog dog = new Dog("Rex");
        dog.set_slug("rex-1");
        dog.set_relation_status("OWNER");
        // The same Dog is converted twice, before and after its relation changes, so the two
        // entities differ only in status.
        DogEntity owned = dog.toEntity();
        dog.set_relation_status("FOLLOWER");
        DogEntity followed = dog.toEntity();

        // the DAO finds owned dogs by status = 0
        assertEquals(0, owned.status);
        assertNotEquals(0, followed.status);
        // Reading status 0 back through RELATION_STATUS.fromInt must give OWNER, so the mapping
        // holds in both directions.
        assertEquals("OWNER", Dog.RELATION_STATUS.fromInt(owned.status).toString());
        // Entity to Dog to entity must keep the follower status unchanged.
        assertEquals(followed.status, followed.toDog().toEntity().status);
    }

    /**
     * A dog handed to another screen travels as a Parcel on a phone (Robolectric hands the object itself): the
     * firmware update, map tracking, GPS setup and subscription screens read these fields of it.
     */
    @Test
    public void parcelCarriesTheDeviceAndSubscriptionFields() {
        Dog dog = new Dog("Rex");
        dog.set_relation_status("OWNER");
        dog.set_device_hardware_version("fitbarkv3");
        dog.set_firmware_version("3.0.1");
        dog.set_target_firmware_version("3.0.2");
        dog.set_serial_number("SN-42");
        dog.set_imei("356938035643809");
        dog.set_iccid("8944500102198304826");
        dog.set_associated_partner("ELANCO");
        dog.set_complementary_duration_months(6);
        dog.setCurrent_latitude(45.5);
        dog.setCurrent_longitude(9.25);
        dog.set_tzname("Europe/Rome");
        dog.setTracking_active(true);
        dog.setPoints_per_mile(2000);
        dog.setSleep_score_start_hour(22);
        dog.set_gps_subscription_type(SubscriptionPlan.TYPE.ONE_YEAR);

        Parcel parcel = Parcel.obtain();
        dog.writeToParcel(parcel, 0);
        // Writing leaves the read position at the end; rewinding to 0 lets CREATOR read the fields
        // from the start.
        parcel.setDataPosition(0);
        Dog back = Dog.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("3.0.2", back.get_target_fw_version());
        assertEquals("SN-42", back.get_serial_number());
        assertTrue(back.isElancoPartner());
        assertEquals(6, back.get_complementary_duration_months());
        assertEquals("Europe/Rome", back.get_tzname());
        assertTrue(back.isTracking_active());
        assertEquals(2000, back.getPoints_per_mile());
        assertEquals(22, back.getSleep_score_start_hour());
        assertEquals(SubscriptionPlan.TYPE.ONE_YEAR, back.get_gps_subscription_type());
        DogEntity entity = back.toEntity();
        // The relation set before parceling still maps to status 0 after it.
        assertEquals(0, entity.status);
        assertEquals("fitbarkv3", entity.hardwareVersion);
        assertEquals("3.0.1", entity.firmwareVersion);
        assertEquals("356938035643809", entity.imei);
        assertEquals("8944500102198304826", entity.iccid);
        // A delta of 0 demands the exact longitude, 9.25, after both the parcel and the entity
        // conversion.
        assertEquals(9.25, entity.lastLocation.getLng(), 0);
    }

    @Test
    public void requiredFirmwareIsTheTargetElseTheLatestOfTheDogsHardware() {
        Context context = RuntimeEnvironment.getApplication();
        // Only the v4 list holds file paths, and a v2 version is set as well, so a fitbarkv4 dog
        // that picked 2.9.0 would show the wrong hardware's version was used.
        AppSharedPreferences.setFirmwareV4(context, "4.2.0");
        AppSharedPreferences.setFWV4List(context, "{\"fw_list\":["
                + "{\"version\":\"4.1.0\",\"crc\":\"0x11\",\"is_latest\":false,\"path\":\"fw_4.1.0.zip\"},"
                + "{\"version\":\"4.2.0\",\"crc\":\"0x12\",\"is_latest\":true,\"path\":\"fw_4.2.0.zip\"}]}");
        AppSharedPreferences.setFirmwareV2(context, "2.9.0");
        Dog dog = new Dog("Rex");
        dog.set_device_hardware_version("fitbarkv4");

        // With no target set, the v4 version, 4.2.0, which is also the list entry marked latest,
        // is required, and its path comes from the list entry whose version matches.
        assertEquals("4.2.0", dog.get_required_fw_version(context));
        assertEquals("fw_4.2.0.zip", dog.get_selected_fw_bin_path(context, dog.get_required_fw_version(context)));

        // A target version wins over the latest one: 4.1.0 becomes required and resolves to
        // fw_4.1.0.zip.
        dog.set_target_firmware_version("4.1.0");
        assertEquals("4.1.0", dog.get_required_fw_version(context));
        assertEquals("fw_4.1.0.zip", dog.get_selected_fw_bin_path(context, dog.get_required_fw_version(context)));
    }
}
