/*
 * Room data-access interface for the safe_places table. It writes and deletes SafePlaceEntity
 * rows, and reads the whole table as a plain list or as LiveData. Per-dog reads join through the
 * safe_places_dogs link table by dog slug. Lookups by slug return only the first matching row.
 */
package tordevik.com.android.db.daos;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import tordevik.com.android.db.entities.SafePlaceEntity;

import io.reactivex.Maybe;

import java.util.List;

@Dao
public interface SafePlaceDao {
    /**
     * With REPLACE, an insert whose id already exists overwrites that row, and the returned long
     * is the row id written.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(SafePlaceEntity sp);

    @Update
    void update(SafePlaceEntity sp);

    @Delete
    void delete(SafePlaceEntity sp);

    @Query("SELECT * FROM safe_places")
    List<SafePlaceEntity> getAll();

    @Query("SELECT * FROM safe_places")
    LiveData<List<SafePlaceEntity>> getSafePlaces();

    /**
     * One result comes back for each link row, so a dog linked twice to the same place yields that
     * place twice.
     */
    @Query("SELECT * FROM safe_places_dogs as sp_dogs " +
            " JOIN safe_places as sp " +
            " ON (sp.slug = sp_dogs.safe_place_slug) " +
            " WHERE sp_dogs.dog_slug = :dogSlug")
    List<SafePlaceEntity> getSafePlacesByDogSlug(String dogSlug);

    @Query("SELECT * FROM safe_places_dogs as sp_dogs " +
            " JOIN safe_places as sp " +
            " ON (sp.slug = sp_dogs.safe_place_slug) " +
            " WHERE sp_dogs.dog_slug = :dogSlug")
    Maybe<List<SafePlaceEntity>> getSafePlacesByDogSlugAsync(String dogSlug);

    @Query("SELECT * FROM safe_places WHERE slug = :slug LIMIT 1")
    SafePlaceEntity findBySlug(String slug);

    @Query("SELECT * FROM safe_places WHERE slug = :slug LIMIT 1")
    LiveData<SafePlaceEntity> findBySlugLive(String slug);

    /**
     * Only the safe_places row goes; links in safe_places_dogs stay until
     * SafePlaceDogDao.deleteAllAssociationOfSafePlace removes them.
     */
    @Query("DELETE FROM safe_places WHERE slug = :slug")
    void deleteBySlug(String slug);

    @Delete
    void deleteAll(SafePlaceEntity... items);
}
