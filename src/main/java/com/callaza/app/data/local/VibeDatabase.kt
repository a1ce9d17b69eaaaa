package com.callaza.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Local cache of rooms, messages and profiles, plus the outbox of messages still to be sent.
 *
 * Stored as `callaza.db`; versions without a migration path are rebuilt from scratch.
 */
@Database(
    entities = [
        LocalRoom::class,
        LocalMessage::class,
        QueuedMessage::class,
        LocalProfile::class,
    ],
    version = 4,
    exportSchema = false,
)
abstract class VibeDatabase : RoomDatabase() {
    abstract fun roomDao(): RoomDao
    abstract fun messageDao(): MessageDao
    abstract fun outboxDao(): OutboxDao
    abstract fun profileDao(): ProfileDao

    companion object {
        @Volatile private var instance: VibeDatabase? = null

        fun get(context: Context): VibeDatabase =
            instance ?: synchronized(this) {
                // Checked again under the lock so racing callers build only one database. Using
                // applicationContext keeps the singleton from holding an Activity.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    VibeDatabase::class.java,
                    "callaza.db",
                )
                    .addMigrations(MIGRATION_2_3, MIGRATION_3_4)
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
    }
}
