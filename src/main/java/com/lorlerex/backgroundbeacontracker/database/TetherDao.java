/*
 * Room DAO for the Tether table: read every row, bulk insert-or-replace, and delete every row.
 */
package com.lorlerex.backgroundbeacontracker.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import io.reactivex.Maybe;

import java.util.List;

@Dao
public interface TetherDao {
    @Query("SELECT * FROM tether")
    public Maybe<List<Tether>> getCurrentTetherList();

    /**
     * With REPLACE, an incoming row that collides on uid or eddystoneInstance deletes the stored
     * row and takes its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Tether> tetherList);

    @Query("DELETE FROM tether")
    void deleteOldTetherList();

}
