/*
 * The app's Room database: dogs, safe places, the links between them and the current user. One
 * instance is shared by the whole process.
 */
package tordevik.com.android.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import tordevik.com.android.db.daos.DogDao;
import tordevik.com.android.db.daos.SafePlaceDao;
import tordevik.com.android.db.daos.SafePlaceDogDao;
import tordevik.com.android.db.entities.DogEntity;
import tordevik.com.android.db.entities.SafePlaceDogEntity;
import tordevik.com.android.db.entities.SafePlaceEntity;
import tordevik.com.android.db.entities.UserEntity;

/**
 * Version 1 with no schema export; Room generates the tables for the four entities and the DAO
 * implementations.
 */
@Database(entities = {DogEntity.class, SafePlaceEntity.class, SafePlaceDogEntity.class, UserEntity.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static final String DB_NAME = "tordevik_db";

    // Filled lazily by getInstance; reading it through that method avoids seeing null.
    public static AppDatabase INSTANCE = null;

    public abstract DogDao dogDao();

    public abstract SafePlaceDao safePlaceDao();

    public abstract SafePlaceDogDao safePlaceDogDao();

    // synchronized makes racing first calls build one database, not two. Holding only the
    // application context keeps a passed-in activity from being kept alive by the instance.
    public static synchronized AppDatabase getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DB_NAME).build();
        }

        return INSTANCE;
    }
}
