/*
 * Room DAO for cached profiles: observes the whole table as a Flow, looks up a display name or a
 * full row by id, and upserts one or many profiles, replacing rows with the same id.
 */
package com.callaza.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ProfileDao {

    @Query("SELECT * FROM profiles")
    fun observeProfiles(): Flow<List<LocalProfile>>

    /**
     * Returns null when no profile row has this id.
     */
    @Query("SELECT displayName FROM profiles WHERE id = :id")
    suspend fun getDisplayName(id: String): String?

    @Query("SELECT * FROM profiles WHERE id = :id")
    suspend fun getProfile(id: String): LocalProfile?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(profile: LocalProfile)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertProfiles(profiles: List<LocalProfile>)
}
