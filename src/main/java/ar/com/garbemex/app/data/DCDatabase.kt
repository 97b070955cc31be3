/*
 * Defines the app's Room database with four entity tables, and gives out one shared instance per
 * process through getInstance, from which callers obtain the four DAOs; version changes without
 * migrations drop and rebuild the tables.
 */
package ar.com.garbemex.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import ar.com.garbemex.app.data.dao.DirectorioDao
import ar.com.garbemex.app.data.dao.NormativaDao
import ar.com.garbemex.app.data.dao.NotasDao
import ar.com.garbemex.app.data.dao.PendingOperationDao
import ar.com.garbemex.app.data.entities.DirectorioEntry
import ar.com.garbemex.app.data.entities.NormativaItem
import ar.com.garbemex.app.data.entities.NotaItem
import ar.com.garbemex.app.data.entities.PendingOperation

@Database(
    entities = [DirectorioEntry::class, NormativaItem::class, NotaItem::class, PendingOperation::class],
    version = 1,
    exportSchema = false
)
abstract class DCDatabase : RoomDatabase() {
    abstract fun directorioDao(): DirectorioDao
    abstract fun normativaDao(): NormativaDao
    abstract fun notasDao(): NotasDao
    abstract fun pendingOperationDao(): PendingOperationDao

    companion object {
        /**
         * Volatile makes the instance assigned inside the lock visible to threads reading it
         * without the lock.
         */
        @Volatile private var INSTANCE: DCDatabase? = null

        fun getInstance(context: Context): DCDatabase =
            INSTANCE ?: synchronized(this) {
                // The second null check stops two threads that both saw null from each building a
                // database; applicationContext keeps the singleton from holding a shorter-lived
                // context.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    DCDatabase::class.java,
                    "dc_database"
                ).fallbackToDestructiveMigration().build().also { INSTANCE = it }
            }
    }
}
