package com.callaza.app

import android.net.Uri

object Routes {
    const val SPLASH = "splash"
    const val AUTH = "auth"
    const val CHATS = "chats"
    const val THREAD = "thread/{roomId}/{roomName}"
    const val PROFILE_EDIT = "profile_edit"
    const val USER_PROFILE = "user_profile/{roomId}"

    /**
     * Segments must follow THREAD's placeholder order, roomId then roomName. The name is encoded, so
     * a '/' or '?' in it stays one argument; navigation decodes it.
     */
    fun thread(roomId: String, roomName: String) = "thread/$roomId/${Uri.encode(roomName)}"
    fun userProfile(roomId: String) = "user_profile/$roomId"
}
