/*
 * Builds a Dog from one JSON object by checking each known key in turn and calling the matching
 * setter only when the key is present and not JSON null, so absent keys leave whatever the new Dog
 * already holds. Scalar values are read straight from the tree. breed1, breed2 and analytics are
 * handed back to the Gson context, so they go through whatever adapter that Gson instance has for
 * Breed or Analytics. The medical_conditions array is flattened into a comma separated id string,
 * and gps_subscription is opened only for its two plan types. No state is kept between calls.
 */
package tordevik.com.android.deserializers;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import tordevik.com.android.models.Analytics;
import tordevik.com.android.models.Breed;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.SubscriptionPlan;

import java.lang.reflect.Type;

/**
 * A Gson Deserializer for the Dog Object.
 * The medical conditions list is turned from a JSONArray into a comma separated String list of ids.
 *
 */
public class DeserializerForDog implements JsonDeserializer<Dog> {
    /**
     * Gson calls this for every Dog it decodes, including the one nested under dog in a user
     * relation. typeOfT is not read, and the context is used only to decode nested objects.
     */
    @Override public Dog deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Throws IllegalStateException when the element is not a JSON object, for example an array
        // or JSON null, so callers must pass an object.
        JsonObject jsonObject = json.getAsJsonObject();

        // We create the dog object in memory
        Dog dog = new Dog();

        // Extracting attributes of the dog object
        if (jsonObject.has("id")&& (!jsonObject.get("id").isJsonNull())&& (!(jsonObject.get("id")).getAsString().matches(""))) {
            dog.set_id(jsonObject.get("id").getAsInt());
        }
        // Text keys are tested only for presence and JSON null. An empty string is stored as it
        // is, and a numeric value is stored as its text, so 5 becomes "5".
        if (jsonObject.has("slug") && !jsonObject.get("slug").isJsonNull()) {
            dog.set_slug(jsonObject.get("slug").getAsString());
        }
        if (jsonObject.has("name") && !jsonObject.get("name").isJsonNull()) {
            dog.set_name(jsonObject.get("name").getAsString());
        }
        if (jsonObject.has("picture") && !jsonObject.get("picture").isJsonNull()) {
            dog.set_picture(jsonObject.get("picture").getAsString());
        }
        // getAsJsonObject throws ClassCastException if breed1 is a string or number rather than an
        // object. The Breed itself is built by the context, not by this class.
        if (jsonObject.has("breed1") && !jsonObject.get("breed1").isJsonNull()) {
            JsonObject breed1_obj = jsonObject.getAsJsonObject("breed1");
            Breed breed1 =  context.deserialize(breed1_obj, Breed.class);
            dog.set_breed1(breed1);
        }
        // Decoded the same way as breed1 and stored separately, so either breed can be present
        // without the other.
        if (jsonObject.has("breed2") && !jsonObject.get("breed2").isJsonNull()) {
            JsonObject breed2_obj = jsonObject.getAsJsonObject("breed2");
            Breed breed2 =  context.deserialize(breed2_obj, Breed.class);
            dog.set_breed2(breed2);
        }
        if (jsonObject.has("bluetooth_id") && !jsonObject.get("bluetooth_id").isJsonNull()) {
            dog.set_bluetooth_id(jsonObject.get("bluetooth_id").getAsString());
        }
        // Dates and times such as birth are kept as the raw strings from the JSON. No parsing or
        // format check happens here.
        if (jsonObject.has("birth") && !jsonObject.get("birth").isJsonNull()) {
            dog.set_birth(jsonObject.get("birth").getAsString());
        }
        if (jsonObject.has("gender") && !jsonObject.get("gender").isJsonNull()) {
            dog.set_gender(jsonObject.get("gender").getAsString());
        }
        if (jsonObject.has("weight") && !jsonObject.get("weight").isJsonNull()&& (!(jsonObject.get("weight")).getAsString().matches(""))) {
            dog.set_weight(jsonObject.get("weight").getAsInt());
        }
        if (jsonObject.has("weight_unit") && !jsonObject.get("weight_unit").isJsonNull()) {
            dog.set_weight_unit(jsonObject.get("weight_unit").getAsString());
        }
        if (jsonObject.has("country") && !jsonObject.get("country").isJsonNull()) {
            dog.set_country(jsonObject.get("country").getAsString());
        }
        if (jsonObject.has("zip") && !jsonObject.get("zip").isJsonNull()&& (!(jsonObject.get("zip")).getAsString().matches(""))) {
            // zip is text, yet it carries the empty-string test, so "zip": "" leaves the Dog's zip
            // unchanged instead of storing an empty string.
            dog.set_zip(jsonObject.get("zip").getAsString());
        }
        if (jsonObject.has("notes") && !jsonObject.get("notes").isJsonNull()) {
            dog.set_notes(jsonObject.get("notes").getAsString());
        }
        if (jsonObject.has("tzoffset") && !jsonObject.get("tzoffset").isJsonNull()&& (!(jsonObject.get("tzoffset")).getAsString().matches(""))) {
            dog.set_tzoffset(jsonObject.get("tzoffset").getAsInt());
        }
        if (jsonObject.has("battery_level") && !jsonObject.get("battery_level").isJsonNull()&& (!(jsonObject.get("battery_level")).getAsString().matches(""))) {
            dog.setBattery_level(jsonObject.get("battery_level").getAsInt());
        }
        if (jsonObject.has("energy_value") && !jsonObject.get("energy_value").isJsonNull()&& (!(jsonObject.get("energy_value")).getAsString().matches(""))) {
            dog.set_energy_value(jsonObject.get("energy_value").getAsInt());
        }
        if (jsonObject.has("energy_date") && !jsonObject.get("energy_date").isJsonNull()) {
            dog.set_energy_date(jsonObject.get("energy_date").getAsString());
        }
        if (jsonObject.has("energy_target") && !jsonObject.get("energy_target").isJsonNull()&& (!(jsonObject.get("energy_target")).getAsString().matches(""))) {
            dog.set_energy_target(jsonObject.get("energy_target").getAsInt());
        }
        if (jsonObject.has("activity_target") && !jsonObject.get("activity_target").isJsonNull()&& (!(jsonObject.get("activity_target")).getAsString().matches(""))) {
            dog.set_activity_target(jsonObject.get("activity_target").getAsInt());
        }
        if (jsonObject.has("activity_value") && !jsonObject.get("activity_value").isJsonNull()&& (!(jsonObject.get("activity_value")).getAsString().matches(""))) {
            dog.set_activity_value(jsonObject.get("activity_value").getAsInt());
        }
        if (jsonObject.has("activity_date") && !jsonObject.get("activity_date").isJsonNull()) {
            dog.set_activity_date(jsonObject.get("activity_date").getAsString());
        }
        if (jsonObject.has("min_play") && !jsonObject.get("min_play").isJsonNull()&& (!(jsonObject.get("min_play")).getAsString().matches(""))) {
            dog.set_min_play(jsonObject.get("min_play").getAsInt());
        }
        if (jsonObject.has("min_active") && !jsonObject.get("min_active").isJsonNull()&& (!(jsonObject.get("min_active")).getAsString().matches(""))) {
            dog.set_min_active(jsonObject.get("min_active").getAsInt());
        }
        if (jsonObject.has("min_mellow") && !jsonObject.get("min_mellow").isJsonNull()&& (!(jsonObject.get("min_mellow")).getAsString().matches(""))) {
            dog.set_min_mellow(jsonObject.get("min_mellow").getAsInt());
        }
        if (jsonObject.has("min_rest") && !jsonObject.get("min_rest").isJsonNull()&& (!(jsonObject.get("min_rest")).getAsString().matches(""))) {
            dog.set_min_rest(jsonObject.get("min_rest").getAsInt());
        }
        // The test is on the exact class rather than isJsonNull, so this block runs only when the
        // value is a JsonArray. Null, a string or an object all leave the field unset.
        if (jsonObject.has("medical_conditions")&&jsonObject.get("medical_conditions").getClass() == JsonArray.class){
            // Starts empty, so an empty array stores "" rather than leaving the field unset.
            String medical_ids = "";
            JsonArray array = jsonObject.get("medical_conditions").getAsJsonArray();
            for(int i = 0; i < array.size(); i++){
                // Every element must be an object whose id holds a number or a numeric string.
                // Otherwise this throws and the whole Dog fails to decode.
                JsonObject medic = array.get(i).getAsJsonObject();
                // The first id is appended without a separator, so the result has no leading
                // comma. For [{"id":3},{"id":7}] the loop builds "3" and then "3,7".
                if(i ==0){
                    medical_ids = medical_ids + medic.get("id").getAsInt();
                }else{
                    medical_ids = medical_ids + "," + medic.get("id").getAsInt();
                }
            }
            dog.set_medical_conditions(medical_ids);
        }
        if (jsonObject.has("hourly_average") && !jsonObject.get("hourly_average").isJsonNull()&& (!(jsonObject.get("hourly_average")).getAsString().matches(""))) {
            dog.set_hourly_average(jsonObject.get("hourly_average").getAsInt());
        }
        if (jsonObject.has("picture_hash") && !jsonObject.get("picture_hash").isJsonNull()) {
            dog.set_picture_hash(jsonObject.get("picture_hash").getAsString());
        }
        if (jsonObject.has("threshold_play") && !jsonObject.get("threshold_play").isJsonNull()&& (!(jsonObject.get("threshold_play")).getAsString().matches(""))) {
            dog.set_threshold_play(jsonObject.get("threshold_play").getAsInt());
        }
        if (jsonObject.has("threshold_active") && !jsonObject.get("threshold_active").isJsonNull()&& (!(jsonObject.get("threshold_active")).getAsString().matches(""))) {
            dog.set_threshold_active(jsonObject.get("threshold_active").getAsInt());
        }
        if (jsonObject.has("threshold_mellow") && !jsonObject.get("threshold_mellow").isJsonNull()&& (!(jsonObject.get("threshold_mellow")).getAsString().matches(""))) {
            dog.set_threshold_mellow(jsonObject.get("threshold_mellow").getAsInt());
        }
        if (jsonObject.has("last_min_time") && !jsonObject.get("last_min_time").isJsonNull()) {
            dog.set_last_min_time(jsonObject.get("last_min_time").getAsString());
        }
        if (jsonObject.has("last_min_activity") && !jsonObject.get("last_min_activity").isJsonNull()) {
            // Like daily_goal, this float is checked only for presence and null. A numeric string
            // such as "0.5" is parsed by getAsFloat.
            dog.set_last_min_activity(jsonObject.get("last_min_activity").getAsFloat());
        }
        if (jsonObject.has("daily_goal") && !jsonObject.get("daily_goal").isJsonNull()) {
            dog.set_daily_goal(jsonObject.get("daily_goal").getAsFloat());
        }
        // points_scale, health_index, activity_kcalories and dist_in_miles are floats that also
        // get the empty-string test, so "" leaves them unset.
        if (jsonObject.has("points_scale") && !jsonObject.get("points_scale").isJsonNull()&& (!(jsonObject.get("points_scale")).getAsString().matches(""))) {
            dog.setPoints_scale(jsonObject.get("points_scale").getAsFloat());
        }

        // Booleans also take the empty-string test. A JSON true or false is used directly. A
        // string value goes through Boolean.parseBoolean, so "true" in any letter case gives true
        // and any other text gives false.
        if (jsonObject.has("neutered") && !jsonObject.get("neutered").isJsonNull()&& (!(jsonObject.get("neutered")).getAsString().matches(""))) {
            dog.set_neutered(jsonObject.get("neutered").getAsBoolean());
        }
        if (jsonObject.has("discovery_opt_out") && !jsonObject.get("discovery_opt_out").isJsonNull()&& (!(jsonObject.get("discovery_opt_out")).getAsString().matches(""))) {
            dog.set_discovery_opt_out(jsonObject.get("discovery_opt_out").getAsBoolean());
        }
        // Like the breeds, analytics must be an object and is decoded by the context's Analytics
        // adapter.
        if (jsonObject.has("analytics") && !jsonObject.get("analytics").isJsonNull()) {
            JsonObject analytics_obj = jsonObject.getAsJsonObject("analytics");
            Analytics analytics =  context.deserialize(analytics_obj, Analytics.class);
            dog.setAnalytics(analytics);
        }
        if (jsonObject.has("device_hardware_version") && !jsonObject.get("device_hardware_version").isJsonNull()) {
            dog.set_device_hardware_version(jsonObject.get("device_hardware_version").getAsString());
        }
        if (jsonObject.has("firmware_version") && !jsonObject.get("firmware_version").isJsonNull()) {
            dog.set_firmware_version(jsonObject.get("firmware_version").getAsString());
        }
        if (jsonObject.has("target_firmware_version") && !jsonObject.get("target_firmware_version").isJsonNull()) {
            dog.set_target_firmware_version(jsonObject.get("target_firmware_version").getAsString());
        }
        if (jsonObject.has("serial_number") && !jsonObject.get("serial_number").isJsonNull()) {
            dog.set_serial_number(jsonObject.get("serial_number").getAsString());
        }
        if (jsonObject.has("imei") && !jsonObject.get("imei").isJsonNull()) {
            dog.set_imei(jsonObject.get("imei").getAsString());
        }
        if (jsonObject.has("iccid") && !jsonObject.get("iccid").isJsonNull()) {
            dog.set_iccid(jsonObject.get("iccid").getAsString());
        }
        if (jsonObject.has("associated_partner") && !jsonObject.get("associated_partner").isJsonNull()) {
            dog.set_associated_partner(jsonObject.get("associated_partner").getAsString());
        }
        // The complementary flag and its month count are read independently, so either can be set
        // without the other.
        if (jsonObject.has("complementary_available") && !jsonObject.get("complementary_available").isJsonNull()&& (!(jsonObject.get("complementary_available")).getAsString().matches(""))) {
            dog.set_complementary_available(jsonObject.get("complementary_available").getAsBoolean());
        }
        if (jsonObject.has("complementary_duration_months") && !jsonObject.get("complementary_duration_months").isJsonNull()&& (!(jsonObject.get("complementary_duration_months")).getAsString().matches(""))) {
            dog.set_complementary_duration_months(jsonObject.get("complementary_duration_months").getAsInt());
        }
        if (jsonObject.has("safe_place_updated_at") && !jsonObject.get("safe_place_updated_at").isJsonNull()) {
            dog.set_safe_place_updated_at(jsonObject.get("safe_place_updated_at").getAsString());
        }
        if (jsonObject.has("tzname") && !jsonObject.get("tzname").isJsonNull()) {
            dog.set_tzname(jsonObject.get("tzname").getAsString());
        }
        if (jsonObject.has("tracking_active") && !jsonObject.get("tracking_active").isJsonNull()&& (!(jsonObject.get("tracking_active")).getAsString().matches(""))) {
            dog.setTracking_active(jsonObject.get("tracking_active").getAsBoolean());
        }
        if (jsonObject.has("points_per_mile") && !jsonObject.get("points_per_mile").isJsonNull()&& (!(jsonObject.get("points_per_mile")).getAsString().matches(""))) {
            dog.setPoints_per_mile(jsonObject.get("points_per_mile").getAsInt());
        }
        if (jsonObject.has("sleep_score_start_hour") && !jsonObject.get("sleep_score_start_hour").isJsonNull()&& (!(jsonObject.get("sleep_score_start_hour")).getAsString().matches(""))) {
            dog.setSleep_score_start_hour(jsonObject.get("sleep_score_start_hour").getAsInt());
        }
        if (jsonObject.has("sleep_score_end_hour") && !jsonObject.get("sleep_score_end_hour").isJsonNull()&& (!(jsonObject.get("sleep_score_end_hour")).getAsString().matches(""))) {
            dog.setSleep_score_end_hour(jsonObject.get("sleep_score_end_hour").getAsInt());
        }
        if (jsonObject.has("sleep_score") && !jsonObject.get("sleep_score").isJsonNull()&& (!(jsonObject.get("sleep_score")).getAsString().matches(""))) {
            dog.setSleep_score(jsonObject.get("sleep_score").getAsInt());
        }
        if (jsonObject.has("health_index") && !jsonObject.get("health_index").isJsonNull()&& (!(jsonObject.get("health_index")).getAsString().matches(""))) {
            dog.setHealth_index(jsonObject.get("health_index").getAsFloat());
        }
        if (jsonObject.has("activity_kcalories") && !jsonObject.get("activity_kcalories").isJsonNull()&& (!(jsonObject.get("activity_kcalories")).getAsString().matches(""))) {
            dog.setActivity_kcalories(jsonObject.get("activity_kcalories").getAsFloat());
        }
        if (jsonObject.has("dist_in_miles") && !jsonObject.get("dist_in_miles").isJsonNull()&& (!(jsonObject.get("dist_in_miles")).getAsString().matches(""))) {
            dog.setDist_in_miles(jsonObject.get("dist_in_miles").getAsFloat());
        }
        // getAsJsonObject throws ClassCastException if gps_subscription is not an object. Only
        // type and pending_type are read from it. Each is optional and mapped through
        // SubscriptionPlan.TYPE.fromString, so an object with neither key changes nothing.
        if (jsonObject.has("gps_subscription") && !jsonObject.get("gps_subscription").isJsonNull()) {
            JsonObject gps_subscription_obj = jsonObject.getAsJsonObject("gps_subscription");
            if (gps_subscription_obj.has("type") && !gps_subscription_obj.get("type").isJsonNull()) {
                dog.set_gps_subscription_type(SubscriptionPlan.TYPE.fromString(gps_subscription_obj.get("type").getAsString()));
            }
            if (gps_subscription_obj.has("pending_type") && !gps_subscription_obj.get("pending_type").isJsonNull()) {
                dog.set_gps_pending_subscription_type(SubscriptionPlan.TYPE.fromString(gps_subscription_obj.get("pending_type").getAsString()));
            }
        }
        // Returns the dog
        return dog;
    }
}
