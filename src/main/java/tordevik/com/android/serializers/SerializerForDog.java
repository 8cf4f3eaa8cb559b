/*
 * Turns a Dog into JSON for the server, dropping each field that still holds its "not set" marker,
 * so the server receives only values that were filled in.
 */
package tordevik.com.android.serializers;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import tordevik.com.android.models.Dog;

import java.lang.reflect.Type;

public class SerializerForDog implements JsonSerializer<Dog> {

	@Override
	public JsonElement serialize(Dog obj, Type type,
			JsonSerializationContext jsc) {

		// A fresh Gson with no adapters registered builds the plain field tree, so this serializer
		// is not called again on the same object.
		Gson gson = new Gson();
		JsonObject jObj = (JsonObject) gson.toJsonTree(obj);

		// -1 is the "not set" marker for every numeric field checked below, and an empty string is
		// the marker for zip; for example, a Dog with weight -1 gets no "weight" key at all rather
		// than "weight": -1.
		if (obj.get_id() == -1)
			jObj.remove("id");

		if (obj.get_weight() == -1)
			jObj.remove("weight");

		if (obj.get_zip().equals(""))
			jObj.remove("zip");
		
		if (obj.get_tzoffset() == -1)
			jObj.remove("tzoffset");
		
		if (obj.get_energy_value() == -1)
			jObj.remove("energy_value");
		
		if (obj.get_energy_target() == -1)
			jObj.remove("energy_target");
		
		if (obj.get_activity_target() == -1)
			jObj.remove("activity_target");
		
		if (obj.get_activity_value() == -1)
			jObj.remove("activity_value");
		
		if (obj.get_min_play() == -1)
			jObj.remove("min_play");
		
		if (obj.get_min_active() == -1)
			jObj.remove("min_active");
		
		if (obj.get_min_rest() == -1)
			jObj.remove("min_rest");
		
		if (obj.get_hourly_average() == -1)
			jObj.remove("hourly_average");
		
		if (obj.get_threshold_play() == -1)
			jObj.remove("threshold_play");
		
		if (obj.get_threshold_active() == -1)
			jObj.remove("threshold_active");
		
		if (obj.get_last_min_activity() == -1)
			jObj.remove("last_min_activity");
		
		if (obj.get_threshold_mellow() == -1)
			jObj.remove("threshold_mellow");
		
		if (obj.get_min_mellow() == -1)
			jObj.remove("min_mellow");
		
		return jObj;

	}
}
