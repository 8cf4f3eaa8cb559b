package tordevik.com.android.db.entities;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "safe_places_dogs")
public class SafePlaceDogEntity {
    /**
     * The constructor leaves this at 0, which the insert maps to NULL so that SQLite assigns the
     * key.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;

    @ColumnInfo(name = "dog_slug")
    public String dogSlug;

    @ColumnInfo(name = "safe_place_slug")
    public String safePlaceSlug;

    public SafePlaceDogEntity(String dogSlug,
                              String safePlaceSlug ) {
        this.dogSlug = dogSlug;
        this.safePlaceSlug = safePlaceSlug;
    }
}
