package com.callaza.app.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** v2→v3: add profile bio and custom status columns. */
internal val MIGRATION_2_3 = object : Migration(2, 3) {
    // The new columns are nullable TEXT to match the String? fields, so existing profiles get
    // null.
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE profiles ADD COLUMN bio TEXT")
        db.execSQL("ALTER TABLE profiles ADD COLUMN customStatus TEXT")
    }
}

/** v3→v4: add attachment url and metadata columns to messages. */
internal val MIGRATION_3_4 = object : Migration(3, 4) {
    // Both columns start as null on existing messages.
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE messages ADD COLUMN attachmentUrl TEXT")
        db.execSQL("ALTER TABLE messages ADD COLUMN attachmentMeta TEXT")
    }
}
