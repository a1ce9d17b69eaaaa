/*
 * Renders the chat list screen body by picking one of three tabs from tabState. Every state it
 * reads or writes is owned by the caller. Repository work started by a tap is launched in scope on
 * Dispatchers.IO, while the navigation callbacks run at once without waiting for that work.
 */
package com.callaza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.callaza.app.data.VibeRepository
import com.callaza.app.data.local.LocalProfile
import com.callaza.app.data.local.LocalRoom
import com.callaza.app.ui.theme.vibe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ChatListScreenContent(private val repo: VibeRepository,
                                    private val scope: CoroutineScope,
                                    private val onOpenRoom: (String, String) -> Unit,
                                    private val onEditProfile: () -> Unit,
                                    private val onLogout: () -> Unit,
                                    private val tabState: MutableState<Int>,
                                    private val roomsState: State<List<LocalRoom>>,
                                    private val profilesState: State<List<LocalProfile>>,
                                    private val onlineState: MutableState<Boolean>,
                                    private val queuedState: MutableState<Int>,
                                    private val queryState: MutableState<String>,
                                    private val showNewRoomState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(inner: PaddingValues) {
        Column(modifier = Modifier.fillMaxSize().background(vibe.surface).padding(inner), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // 0 shows chats, 1 shows people and 2 shows the account; any other value leaves the
            // column empty.
            when (tabState.value) {
                0 -> {
                    val rooms = roomsState.value
                    val profiles = profilesState.value
                    // Direct-message rooms take the avatar of the profile whose display name matches the room name
                    val avatarById = remember(rooms, profiles) {
                        // This is recomputed only when the rooms or profiles list changes. A DM
                        // with no matching profile maps to null, and if several profiles share the
                        // name, the first one wins.
                        rooms.filter { it.isDm }.associate { room ->
                            room.id to profiles.firstOrNull { it.displayName == room.name }?.avatarUrl
                        }
                    }
                    // The search query is shared with the people tab, so it stays when the tab
                    // changes. Tapping a room marks it read in the background and opens it
                    // immediately, so the room can open before the read state is saved.
                    ChatsTab(repo, rooms, avatarById, onlineState.value, queuedState.value, queryState.value, { queryState.value = it }, { }, { showNewRoomState.value = true }, { scope.launch(Dispatchers.IO) { refreshOnlineAndQueued(repo, onlineState, queuedState) } }) { room -> scope.launch(Dispatchers.IO) { markRoomReadAndClear(repo, room) }; onOpenRoom(room.id, room.name) }
                }
                1 -> {
                    // The signed-in user is left out of the contacts.
                    val contacts = profilesState.value.filter { it.id != repo.userId }
                    val query = queryState.value
                    // A contact tap runs openDirectRoom on the IO dispatcher, and a null room name
                    // reaches onOpenRoom as an empty string.
                    PeopleTab(repo, contacts, query, { queryState.value = it }) { contact -> scope.launch(Dispatchers.IO) { openDirectRoom(repo, contact) { id, name -> onOpenRoom(id, name ?: "") } } }
                }
                // The API sign-out is launched but not awaited, so realtime stops and onLogout
                // runs before that call finishes.
                2 -> AccountTab(repo, onEditProfile) { scope.launch(Dispatchers.IO) { signOutFromApi(repo) }; repo.stopRealtime(); onLogout() }
            }
        }
    }
}
