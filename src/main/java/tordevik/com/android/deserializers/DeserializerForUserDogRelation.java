package tordevik.com.android.deserializers;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import tordevik.com.android.models.Dog;
import tordevik.com.android.models.UserDogRelation;

import java.lang.reflect.Type;

/**
 * A Gson Deserializer for the User Dog Relation Object.
 * invited_by is stored as a simple "first_name last_name" String instead of a JSON Object.
 *
 */
public class DeserializerForUserDogRelation implements JsonDeserializer<UserDogRelation> {
    private String TAG = DeserializerForUserDogRelation.class.getSimpleName();

    /**
     * Deserializes a {@link UserDogRelation} together with its nested {@link Dog}.
     */
    @Override
    public UserDogRelation deserialize(
            JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // get JSONObject from json
        JsonObject jsonObject = json.getAsJsonObject();

        // Extracting variables from JSON

        int id = jsonObject.get("id").getAsInt();
        String status = jsonObject.get("status").getAsString();
        String date = jsonObject.get("date").getAsString();
        String invitedBy = "";
        try {
            if (!(jsonObject.get("invited_by") instanceof JsonNull)) {
                JsonObject invitedJson = jsonObject.getAsJsonObject("invited_by");

                invitedBy = invitedJson.get("first_name").getAsString() + " "
                        + invitedJson.get("last_name").getAsString();
            }
        }
        catch(Exception e){
            Log.e(TAG,jsonObject.toString());
            e.printStackTrace();
        }

        Dog dog = context.deserialize(jsonObject.get("dog"), Dog.class);

        // Prefill the fields in {@link UserDogRelation} Object (e.g. invited_by)
        UserDogRelation dogRelation = new UserDogRelation();
        dogRelation.set_id(id);
        dogRelation.set_status(status);
        dogRelation.set_date(date);
        dogRelation.set_invited_by(invitedBy);
        dogRelation.set_dog(dog);

        // return the deserialized Dog Relation Object
        return dogRelation;
    }

}
