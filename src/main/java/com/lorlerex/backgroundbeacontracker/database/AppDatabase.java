/*
 * Declares the Room database that holds the single Tether table at schema version 8 and exposes
 * its DAO.
 */
package com.lorlerex.backgroundbeacontracker.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {Tether.class}, version = 8, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public abstract TetherDao tetherDao();
}
