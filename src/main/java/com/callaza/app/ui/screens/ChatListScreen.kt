/*
 * Builds the home screen: a bottom bar picks one of three tabs, and everything ChatListScreen
 * gathers is passed to ChatListScreenContent, whose returned function receives the scaffold's
 * inner padding. Rooms and profiles are repository flows collected as Compose state, while the
 * online flag and queued count are snapshots read at first composition and again after the initial
 * sync. A once-per-entry effect installs the repository's remote-message callback and runs the
 * initial sync on IO. The tab composables filter or load their data and draw rows through ListRow,
 * which resolves a stored avatar path to a URL before Avatar draws it.
 */
package com.callaza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.callaza.app.data.VibeRepository
import com.callaza.app.data.avatarUrlFor
import com.callaza.app.data.local.LocalProfile
import com.callaza.app.data.local.LocalRoom
import com.callaza.app.ui.notify.MessageNotifier
import com.callaza.app.ui.theme.VibeThemeState
import com.callaza.app.ui.theme.avatarColors
import com.callaza.app.ui.theme.vibe
import com.callaza.app.ui.theme.vibeTypography
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Home screen: chats, people and account tabs over one bottom bar. */
@Composable
fun ChatListScreen(repo: VibeRepository, onOpen: (String, String) -> Unit, onEditProfile: () -> Unit, onLogout: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Saveable, so the tab index (0 chats, 1 people, 2 account, from the bar's list order) and the
    // query survive rotation.
    val tab = rememberSaveable { mutableStateOf(0) }
    // Remembered so recompositions keep one collection instead of starting a new query each time.
    val rooms = remember { repo.observeRooms() }.collectAsState(emptyList())
    val profiles = remember { repo.observeProfiles() }.collectAsState(emptyList())
    // Seeded synchronously so the first frame can already show the offline notice; the effect
    // below updates it again once the sync finishes.
    val online = remember { mutableStateOf(repo.isOnline()) }
    // Zero until the effect reads queuedCount after the sync.
    val queued = remember { mutableStateOf(0) }
    val query = rememberSaveable { mutableStateOf("") }
    // Drives the new-room dialog drawn after the scaffold.
    val showNewRoom = remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs on each entry into composition: coming back from a thread installs
    // the callback again and syncs again.
    LaunchedEffect(Unit) {
        // Built on the application context because the callback it serves outlives this screen.
        val notifier = MessageNotifier(context.applicationContext)
        // Not the screen's scope: the list leaves composition while a thread is open, and messages
        // to other rooms must still bump their unread count and notify.
        repo.onRemoteMessage = { roomId -> CoroutineScope(Dispatchers.IO).launch { handleIncomingMessages(repo, roomId, notifier) } }
        // online and queued are written from the IO block; Compose snapshot state can be set from
        // any thread.
        withContext(Dispatchers.IO) {
            // syncAndStartRealtime already syncs and flushes, so only the states it leaves are read.
            syncAndStartRealtime(repo)
            online.value = repo.isOnline()
            queued.value = repo.queuedCount()
        }
    }

    Scaffold(containerColor = vibe.surface, bottomBar = {
        NavigationBar(containerColor = vibe.navBg) {
            // The order of these pairs defines the indices stored in tab; changing tabs also
            // clears the query, so a filter typed on chats doesn't carry over to people.
            listOf("Chats" to Icons.Filled.Email, "People" to Icons.Filled.Person, "Account" to Icons.Filled.AccountCircle)
                .forEachIndexed { i, (label, icon) ->
                    NavigationBarItem(selected = tab.value == i, onClick = { tab.value = i; query.value = "" },
                        icon = { Icon(icon, contentDescription = null) }, label = { Text(label) })
                }
        }
    }) { inner ->
        ChatListScreenContent(repo, scope, onOpen, onEditProfile, onLogout, tab, rooms, profiles, online, queued, query, showNewRoom)(inner)
    }

    if (showNewRoom.value) {
        // Remembered inside the dialog's branch, so the name is dropped when the dialog closes and
        // each opening starts empty.
        var name by remember { mutableStateOf("") }
        // Create is enabled only for a non-blank name; the trimmed name is captured and the dialog
        // closed before the IO launch, and nothing here waits for or reports the result.
        AlertDialog(onDismissRequest = { showNewRoom.value = false },
            title = { Text("New private room") },
            text = { OutlinedTextField(name, { name = it }, label = { Text("Room name") }, singleLine = true) },
            confirmButton = {
                TextButton(enabled = name.isNotBlank(), onClick = {
                    val roomName = name.trim()
                    showNewRoom.value = false
                    scope.launch(Dispatchers.IO) { createPrivateRoomAndSync(repo, roomName) }
                }) { Text("Create") }
            },
            dismissButton = { TextButton(onClick = { showNewRoom.value = false }) { Text("Cancel") } })
    }
}

/**
 * Filters rooms by name locally on every recomposition; onSearch only fires from the keyboard's
 * search action.
 */
@Composable
internal fun ChatsTab(repo: VibeRepository, rooms: List<LocalRoom>, avatarById: Map<String, String?>, online: Boolean, queued: Int,
                      query: String, onQuery: (String) -> Unit, onSearch: () -> Unit, onNewRoom: () -> Unit, onRefresh: () -> Unit,
                      onOpen: (LocalRoom) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        SearchField(query, onQuery, onSearch, Modifier.weight(1f))
        IconButton(onClick = onRefresh) { Icon(Icons.Filled.Refresh, contentDescription = "Refresh", tint = vibe.ink) }
        IconButton(onClick = onNewRoom) { Icon(Icons.Filled.Add, contentDescription = "New room", tint = vibe.ink) }
    }
    // Joins only the parts that apply: offline with 3 queued gives "Offline · 3 queued", while
    // online with 0 queued gives an empty string and no banner.
    val notice = listOfNotNull("Offline".takeIf { !online }, "$queued queued".takeIf { queued > 0 }).joinToString(" · ")
    if (notice.isNotEmpty()) {
        Text(notice, color = vibe.warning, style = vibeTypography.bodySmall,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp).background(vibe.warningBg).padding(horizontal = 16.dp, vertical = 6.dp))
    }
    LazyColumn(Modifier.fillMaxSize()) {
        // Keyed by room id, so each row keeps its remembered state when the order changes; an
        // empty query matches every room because contains("") is true.
        items(rooms.filter { it.name.contains(query, ignoreCase = true) }, key = { it.id }) { room ->
            ListRow(repo, room.name, avatarById[room.id], room.lastMessagePreview, { onOpen(room) }) {
                // A zero lastMessageAt means no message yet, so no time is shown; otherwise the
                // epoch milliseconds are shown as 24-hour time in the device locale, with no date.
                if (room.lastMessageAt > 0) {
                    Text(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(room.lastMessageAt)),
                        color = vibe.muted, style = vibeTypography.bodySmall)
                }
                // A badge appears only for a positive count.
                if (room.unreadCount > 0) {
                    Badge(containerColor = vibe.accent, contentColor = Color.White) { Text("${room.unreadCount}") }
                }
            }
        }
    }
}

/**
 * Filters by display name the same way as the chats tab, but its search action does nothing and
 * rows have no trailing content.
 */
@Composable
internal fun PeopleTab(repo: VibeRepository, contacts: List<LocalProfile>, query: String, onQuery: (String) -> Unit, onOpen: (LocalProfile) -> Unit) {
    SearchField(query, onQuery, {}, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp))
    LazyColumn(Modifier.fillMaxSize()) {
        items(contacts.filter { it.displayName.contains(query, ignoreCase = true) }, key = { it.id }) { person ->
            ListRow(repo, person.displayName, person.avatarUrl, person.customStatus, { onOpen(person) }) {}
        }
    }
}

/**
 * Keeps its own copy of the user's name, status, bio and avatar, filled from fetchMyProfile; the
 * collected profile list serves only as a change trigger.
 */
@Composable
internal fun AccountTab(repo: VibeRepository, onEditProfile: () -> Unit, onLogout: () -> Unit) {
    val context = LocalContext.current
    val name = remember { mutableStateOf("") }
    val status = remember { mutableStateOf<String?>(null) }
    val bio = remember { mutableStateOf<String?>(null) }
    val avatarUrl = remember { mutableStateOf("") }
    // Reloaded on each profile change, so the first sync and an edit both show up.
    val profiles = remember { repo.observeProfiles() }.collectAsState(emptyList()).value
    // Keyed on the whole list, so a change to any profile, not only the user's own, triggers a
    // refetch, and a newer emission cancels a load still running.
    LaunchedEffect(profiles) {
        withContext(Dispatchers.IO) {
            val profile = fetchMyProfile(repo)
            // With a null profile the avatar lookup is skipped and an empty URL is passed.
            applyAccountTabProfile(profile, profile?.let { avatarUrlOf(repo, it) }.orEmpty(), name, status, bio, avatarUrl)
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // An empty URL becomes null before it reaches Avatar.
        Avatar(avatarUrl.value.ifEmpty { null }, name.value, 96.dp)
        Text(name.value, color = vibe.ink, style = vibeTypography.headlineMedium)
        // Status and bio are drawn only when non-null and non-blank.
        status.value?.takeIf { it.isNotBlank() }?.let { Text(it, color = vibe.accent, style = vibeTypography.bodyLarge) }
        bio.value?.takeIf { it.isNotBlank() }?.let { Text(it, color = vibe.muted, style = vibeTypography.bodyMedium) }
        Button(onClick = onEditProfile) { Text("Edit profile") }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Dark theme", color = vibe.ink, style = vibeTypography.bodyLarge, modifier = Modifier.weight(1f))
            // The switch shows VibeThemeState.isDark and passes the context along with the new
            // value to setDark.
            Switch(checked = VibeThemeState.isDark, onCheckedChange = { VibeThemeState.setDark(context, it) })
        }
        OutlinedButton(onClick = onLogout) { Text("Sign out", color = vibe.danger) }
    }
}

/**
 * Stateless: the caller owns the query, and the IME shows a search key that triggers onSearch.
 */
@Composable
private fun SearchField(query: String, onQuery: (String) -> Unit, onSearch: () -> Unit, modifier: Modifier) {
    OutlinedTextField(query, onQuery, modifier, singleLine = true, placeholder = { Text("Search") },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { onSearch() }))
}

/** One room or person: avatar from a stored path, title, muted subtitle and a trailing column. */
@Composable
private fun ListRow(repo: VibeRepository, title: String, avatarPath: String?, subtitle: String?, onClick: () -> Unit,
                    trailing: @Composable () -> Unit) {
    // Reset to null whenever avatarPath changes, so a reused row shows initials until the new path
    // resolves instead of the previous picture.
    var url by remember(avatarPath) { mutableStateOf<String?>(null) }
    // Signing the path may go to the network.
    LaunchedEffect(avatarPath) { url = withContext(Dispatchers.IO) { repo.avatarUrlFor(avatarPath) } }
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Avatar(url, title, 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = vibe.ink, style = vibeTypography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, color = vibe.muted, style = vibeTypography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Trailing content is right-aligned and stacked 4dp apart, for example a time above an
        // unread badge.
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) { trailing() }
    }
}

@Composable
private fun Avatar(url: String?, name: String, size: Dp) {
    // Both colours come from the name alone, so the same name gets the same colours on every row.
    val (bg, fg) = avatarColors(name)
    Box(Modifier.size(size).clip(CircleShape).background(bg), contentAlignment = Alignment.Center) {
        // The trailing lambda draws the first two characters upper-cased, so "anna" gives "AN",
        // and an empty name draws nothing.
        NetworkImage(url = url, contentDescription = null, modifier = Modifier.fillMaxSize()) {
            Text(name.take(2).uppercase(), color = fg, style = vibeTypography.labelLarge)
        }
    }
}
