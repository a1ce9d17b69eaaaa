package com.callaza.app

object Routes {
    const val SPLASH = "splash"
    const val AUTH = "auth"
    const val CHATS = "chats"
    const val THREAD = "thread/{roomId}/{roomName}"
    const val PROFILE_EDIT = "profile_edit"
    const val USER_PROFILE = "user_profile/{roomId}"

    /**
     * Segments must follow THREAD's placeholder order, roomId then roomName, inserted as given.
     */
    fun thread(roomId: String, roomName: String) = "thread/$roomId/$roomName"
    fun userProfile(roomId: String) = "user_profile/$roomId"
}
