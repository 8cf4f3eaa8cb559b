package tordevik.com.android.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import tordevik.com.android.models.UserDogRelation;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * A Gson Deserializer for a list of User Dog Relations; each element goes through the one
 * registered for {@link UserDogRelation}.
 */
public class DeserializerForListOfUserDogRelation implements JsonDeserializer<ArrayList<UserDogRelation>> {

    @Override
    public ArrayList<UserDogRelation> deserialize(
            JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        ArrayList<UserDogRelation> relations = new ArrayList<UserDogRelation>();
        for (JsonElement element : json.getAsJsonArray()) {
            relations.add((UserDogRelation) context.deserialize(element, UserDogRelation.class));
        }
        return relations;
    }
}
