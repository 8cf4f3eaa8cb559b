/*
 * Room type converters: a list of Coordinate is kept in one column as JSON text.
 */
package tordevik.com.android.db.entities;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class DataConverter {

    @TypeConverter
    public static String fromCoordinateList(ArrayList<Coordinate> points) {
        return new Gson().toJson(points);
    }

    @TypeConverter
    public static ArrayList<Coordinate> toCoordinateList(String json) {
        return new Gson().fromJson(json, new TypeToken<ArrayList<Coordinate>>() { }.getType());
    }
}
