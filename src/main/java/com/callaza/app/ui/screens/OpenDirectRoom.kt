/*
 * Gets or creates a direct-message room with a person, then passes its id and the person's display
 * name to the navigation callback.
 */
package com.callaza.app.ui.screens

import com.callaza.app.data.VibeRepository
import com.callaza.app.data.local.LocalProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openDirectRoom(
    repo: VibeRepository,
    person: LocalProfile,
    onOpenRoom: (String, String?) -> Unit,
) {
    // A null id ends here without navigating.
    val id = repo.getOrCreateDm(person.id) ?: return
    // Navigation must happen on the main thread
    withContext(Dispatchers.Main) {
        onOpenRoom(id, person.displayName)
    }
}
