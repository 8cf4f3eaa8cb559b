/*
 * Turns a User into a JSON tree and drops the "id" key when the id is -1, so that user is sent
 * without an id.
 */
package tordevik.com.android.serializers;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import tordevik.com.android.models.User;

import java.lang.reflect.Type;

public class SerializerForUser implements JsonSerializer<User> {

	@Override
	public JsonElement serialize(User obj, Type type,
			JsonSerializationContext jsc) {

		// A plain Gson without this serializer registered, so the call cannot recurse back into
		// it.
		Gson gson = new Gson();
		JsonObject jObj = (JsonObject) gson.toJsonTree(obj);

		if (obj.get_id() == -1)
			jObj.remove("id");

		return jObj;

	}
}
