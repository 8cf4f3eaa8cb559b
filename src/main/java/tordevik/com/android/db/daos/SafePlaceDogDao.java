/*
 * Room data-access interface for safe_places_dogs, the link table that pairs a dog slug with a
 * safe-place slug. Links are added with replace-on-conflict, removed one at a time or all at once
 * for a safe place, and looked up by both slugs.
 */
package tordevik.com.android.db.daos;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import tordevik.com.android.db.entities.SafePlaceDogEntity;

import java.util.List;

@Dao
public interface SafePlaceDogDao {


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(SafePlaceDogEntity item);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<SafePlaceDogEntity> safeplacesDogs);

    @Update
    void update(SafePlaceDogEntity item);

    @Query("DELETE FROM safe_places_dogs WHERE safe_place_slug = :safePlaceSlug AND dog_slug = :dogSlug")
    void deleteAssociation(String safePlaceSlug, String dogSlug);

    @Query("DELETE FROM safe_places_dogs WHERE safe_place_slug = :safePlaceSlug")
    void deleteAllAssociationOfSafePlace(String safePlaceSlug);

    @Query("SELECT * FROM safe_places_dogs WHERE dog_slug = :dogslug AND safe_place_slug = :safePlaceSlug LIMIT 1")
    SafePlaceDogEntity findByDogSlugAndSafePlaceSlug(String dogslug, String safePlaceSlug);
}
