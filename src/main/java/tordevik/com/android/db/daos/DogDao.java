/*
 * Room data-access interface for the dogs table. Owned dogs are those whose relation status is 0
 * (owner). Lookups by slug or device id return only the first matching row.
 */
package tordevik.com.android.db.daos;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import tordevik.com.android.db.entities.DogEntity;

import io.reactivex.Maybe;

import java.util.List;

@Dao
public interface DogDao {
    /**
     * REPLACE removes a row clashing on the primary key or a unique column and inserts the new
     * one; the returned long is the inserted row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(DogEntity dog);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(DogEntity... dogs);

    @Delete
    void delete(DogEntity dog);

    @Update
    void update(DogEntity dog);

    @Query("SELECT * FROM dogs")
    List<DogEntity> getAll();

    /**
     * Runs on the calling thread and returns null when no row has the slug.
     */
    @Query("SELECT * FROM dogs WHERE slug = :slug LIMIT 1")
    DogEntity findBySlug(String slug);

    /**
     * Same query as findBySlug; the Maybe completes empty, without error, when no row matches.
     */
    @Query("SELECT * FROM dogs WHERE slug = :slug LIMIT 1")
    Maybe<DogEntity> getDogBySlug(String slug);

    @Query("SELECT * FROM dogs WHERE bluetooth_id LIKE :deviceId LIMIT 1")
    DogEntity getDogByDeviceId(String deviceId);

    /**
     * Inner join: only dogs linked to the safe place through safe_places_dogs come back.
     */
    @Query("SELECT dogs.* FROM dogs INNER JOIN safe_places_dogs ON dogs.slug = dog_slug WHERE safe_places_dogs.safe_place_slug LIKE :safePlaceSlug")
    Maybe<List<DogEntity>> getDogsBySafePlaceSlug(String safePlaceSlug);

    @Query("SELECT * FROM dogs WHERE hardware_version LIKE :hardwareVersion AND status = 0")
    Maybe<List<DogEntity>> getOwnedDogsByHw(String hardwareVersion);

    /**
     * Room expands the array into one bound parameter per element of the IN list.
     */
    @Query("SELECT * FROM dogs WHERE hardware_version IN (:hardwareVersions) AND status = 0")
    Maybe<List<DogEntity>> getOwnedDogsByHws(String[] hardwareVersions);

    /**
     * LiveData re-runs the query and emits again whenever the dogs table changes, and emits null
     * while no row matches.
     */
    @Query("SELECT * FROM dogs WHERE slug = :slug LIMIT 1")
    LiveData<DogEntity> findBySlugLive(String slug);
}
