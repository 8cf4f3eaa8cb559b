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

import java.lang.reflect.Type;

/**
 * A Gson Deserializer for the Dog Object.
 * The medical conditions list is turned from a JSONArray into a comma separated String list of ids.
 *
 */
public class DeserializerForDog implements JsonDeserializer<Dog> {
    @Override public Dog deserialize(JsonElement json, java.lang.reflect.Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();

        // We create the dog object in memory
        Dog dog = new Dog();

        // Extracting attributes of the dog object
        if (jsonObject.has("id")&& (!jsonObject.get("id").isJsonNull())&& (!(jsonObject.get("id")).getAsString().matches(""))) {
            dog.set_id(jsonObject.get("id").getAsInt());
        }
        if (jsonObject.has("slug") && !jsonObject.get("slug").isJsonNull()) {
            dog.set_slug(jsonObject.get("slug").getAsString());
        }
        if (jsonObject.has("name") && !jsonObject.get("name").isJsonNull()) {
            dog.set_name(jsonObject.get("name").getAsString());
        }
        if (jsonObject.has("picture") && !jsonObject.get("picture").isJsonNull()) {
            dog.set_picture(jsonObject.get("picture").getAsString());
        }
        if (jsonObject.has("breed1") && !jsonObject.get("breed1").isJsonNull()) {
            JsonObject breed1_obj = jsonObject.getAsJsonObject("breed1");
            Breed breed1 =  context.deserialize(breed1_obj, Breed.class);
            dog.set_breed1(breed1);
        }
        if (jsonObject.has("breed2") && !jsonObject.get("breed2").isJsonNull()) {
            JsonObject breed2_obj = jsonObject.getAsJsonObject("breed2");
            Breed breed2 =  context.deserialize(breed2_obj, Breed.class);
            dog.set_breed2(breed2);
        }
        if (jsonObject.has("bluetooth_id") && !jsonObject.get("bluetooth_id").isJsonNull()) {
            dog.set_bluetooth_id(jsonObject.get("bluetooth_id").getAsString());
        }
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
        if (jsonObject.has("medical_conditions")&&jsonObject.get("medical_conditions").getClass() == JsonArray.class){
            String medical_ids = "";
            JsonArray array = jsonObject.get("medical_conditions").getAsJsonArray();
            for(int i = 0; i < array.size(); i++){
                JsonObject medic = array.get(i).getAsJsonObject();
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
            dog.set_last_min_activity(jsonObject.get("last_min_activity").getAsFloat());
        }
        if (jsonObject.has("daily_goal") && !jsonObject.get("daily_goal").isJsonNull()) {
            dog.set_daily_goal(jsonObject.get("daily_goal").getAsFloat());
        }
        if (jsonObject.has("points_scale") && !jsonObject.get("points_scale").isJsonNull()&& (!(jsonObject.get("points_scale")).getAsString().matches(""))) {
            dog.setPoints_scale(jsonObject.get("points_scale").getAsFloat());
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

        if (jsonObject.has("neutered") && !jsonObject.get("neutered").isJsonNull()&& (!(jsonObject.get("neutered")).getAsString().matches(""))) {
            dog.set_neutered(jsonObject.get("neutered").getAsBoolean());
        }
        if (jsonObject.has("discovery_opt_out") && !jsonObject.get("discovery_opt_out").isJsonNull()&& (!(jsonObject.get("discovery_opt_out")).getAsString().matches(""))) {
            dog.set_discovery_opt_out(jsonObject.get("discovery_opt_out").getAsBoolean());
        }
        if (jsonObject.has("analytics") && !jsonObject.get("analytics").isJsonNull()) {
            JsonObject analytics_obj = jsonObject.getAsJsonObject("analytics");
            Analytics analytics =  context.deserialize(analytics_obj, Analytics.class);
            dog.setAnalytics(analytics);
        }
        // Returns the dog
        return dog;
    }
}
