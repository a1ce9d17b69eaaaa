/*
 * Shows one room's messages from a repository flow and lets the user send text, captioned images,
 * voice clips and reactions. Opening a room records it as the repository's open room and starts an
 * effect keyed on roomId: it syncs, then runs TypingPollerLoop beside chatThreadPollLoop, each
 * handed the state it fills, and all of it is cancelled when the room changes or the screen
 * leaves. Rows compare the receipts map with message times to mark own messages seen, share one
 * VoicePlayer whose change callback bumps playerTick so rows re-read it, and resolve stored
 * attachment paths to URLs before drawing. A long-press opens a dialog with quick reactions and,
 * for own messages, delete; tapping an image opens it fullscreen.
 */
package com.callaza.app.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.callaza.app.data.VibeRepository
import com.callaza.app.data.local.LocalMessage
import com.callaza.app.ui.theme.vibe
import com.callaza.app.ui.theme.vibeTypography
import com.callaza.app.ui.voice.VoicePlayer
import com.callaza.app.ui.voice.VoiceRecorder
import com.callaza.app.ui.voice.formatVoiceTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The emoji offered in the long-press dialog, in this order.
 */
private val QUICK_EMOJI = listOf("👍", "❤️", "😂", "😮", "😢")

/** One room's conversation: messages, composer, reactions, images and voice messages. */
@Composable
fun ChatThreadScreen(repo: VibeRepository, roomId: String, roomName: String, onBack: () -> Unit, onProfile: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered per roomId, so switching rooms starts a new flow while recompositions keep the
    // same one.
    val messages by remember(roomId) { repo.observeMessages(roomId) }.collectAsState(initial = emptyList())
    val reactions by repo.observeReactions().collectAsState(initial = emptyMap())
    // Maps a member id to the time of their last read, compared with each message's createdAt.
    val receipts = remember { mutableStateOf<Map<String, Long>>(emptyMap()) }
    val typingNames = remember { mutableStateOf<List<String>>(emptyList()) }
    val menuMsg = remember { mutableStateOf<LocalMessage?>(null) }
    val fullscreenImage = remember { mutableStateOf<String?>(null) }
    var text by remember { mutableStateOf("") }
    var pickedUri by remember { mutableStateOf<Uri?>(null) }
    var preview by remember { mutableStateOf<Bitmap?>(null) }
    var caption by remember { mutableStateOf("") }
    var recording by remember { mutableStateOf(false) }
    var playerTick by remember { mutableIntStateOf(0) }
    // The player's fields are plain properties Compose doesn't observe, so every change bumps
    // playerTick to force the rows to read them again.
    val voicePlayer = remember { VoicePlayer().also { p -> p.onChange = { playerTick++ } } }
    val voiceRecorder = remember { VoiceRecorder(context) }
    val listState = rememberLazyListState()
    // Compared with each message's userId to decide own messages, the delete option and seen
    // marks.
    val me = repo.userId

    DisposableEffect(roomId) {
        // Read by the incoming-message handler and the notifier: no bump or notification for this room.
        repo.currentOpenRoom = roomId
        AttachmentImageRepoHolder.repo = repo
        // Cleared only if it still names this room, so a thread that already set its own id isn't
        // undone by this dispose.
        onDispose { if (repo.currentOpenRoom == roomId) repo.currentOpenRoom = null }
    }
    // VoiceCleanupEffect supplies the dispose result, so it runs once when the screen leaves
    // composition.
    DisposableEffect(Unit) { VoiceCleanupEffect(voicePlayer, voiceRecorder) }
    LaunchedEffect(roomId) {
        // Awaited first, so both loops start only after the initial sync.
        chatThreadInitialSync(repo, roomId, receipts)
        // Launched as a child so it runs alongside the poll loop, which occupies this coroutine;
        // both end with the effect.
        launch { TypingPollerLoop(repo, roomId, typingNames).run() }
        chatThreadPollLoop(repo, roomId, receipts)
    }
    // Each new message is marked read (so the sender sees it as seen), ends its typing line and
    // scrolls into view.
    LaunchedEffect(messages.size) {
        // Keyed on count, so a deletion also reruns it and scrolls to the new end; an empty list
        // does nothing.
        if (messages.isEmpty()) return@LaunchedEffect
        // Jumps without animation to the last index: 12 messages scroll to index 11.
        listState.scrollToItem(messages.size - 1)
        chatThreadSetTypingNames(emptyList(), typingNames)
        MarkRoomReadJob(repo, roomId).run()
    }
    // Clearing pickedUri resets preview to null; a new pick cancels a decode still running for the
    // old one.
    LaunchedEffect(pickedUri) { preview = pickedUri?.let { loadLocalBitmap(context, it) } }

    // A null uri means the picker was cancelled and the current pick is kept; a new pick clears
    // the caption.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) { pickedUri = uri; caption = "" }
    }
    // recording takes start's result, so a denied permission or a failed start leaves the composer
    // idle.
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) recording = voiceRecorder.start()
    }
    // Stops and sends while recording; otherwise starts at once if the permission is already held,
    // or asks for it first.
    val toggleMic: () -> Unit = {
        if (recording) {
            recording = false
            // A null from stop sends nothing; otherwise the file's bytes and duration are sent on
            // IO, and the file is deleted after sendAudioMessage returns.
            voiceRecorder.stop()?.let { r ->
                scope.launch(Dispatchers.IO) { repo.sendAudioMessage(roomId, r.file.readBytes(), r.durationSec); r.file.delete() }
            }
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            recording = voiceRecorder.start()
        } else askMic.launch(Manifest.permission.RECORD_AUDIO)
    }
    val sendImage: () -> Unit = {
        val uri = pickedUri
        val cap = caption
        pickedUri = null
        if (uri != null) scope.launch(Dispatchers.IO) {
            val cr = context.contentResolver
            // If the resolver can't open the uri, nothing is sent and nothing is reported.
            val bytes = cr.openInputStream(uri)?.use { it.readBytes() } ?: return@launch
            // Falls back to image/jpeg and image.jpg when the provider gives no type or path
            // segment.
            repo.sendImageMessage(roomId, bytes, cr.getType(uri) ?: "image/jpeg", uri.lastPathSegment ?: "image.jpg", cap)
        }
    }

    Column(Modifier.fillMaxSize().background(vibe.surface)) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = vibe.ink) }
            // Tapping the room title calls onProfile.
            Text(roomName, color = vibe.ink, style = vibeTypography.titleLarge,
                modifier = Modifier.weight(1f).clickable(onClick = onProfile).padding(8.dp))
        }
        Divider(color = vibe.line, thickness = 0.75.dp)

        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState,
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(messages, key = { it.id }) { msg ->
                val own = msg.userId == me
                // Seen once another member's last read is at or after this message.
                val seen = own && receipts.value.any { (uid, at) -> uid != me && at >= msg.createdAt }
                // Groups this message's reactions into per-emoji counts: three 👍 and one ❤️ give
                // {👍=3, ❤️=1}, and a message with none gets an empty map.
                MessageRow(msg, own, seen, reactions[msg.id].orEmpty().groupBy { it.emoji }.mapValues { it.value.size },
                    voicePlayer, playerTick,
                    onLongPress = MenuMessageAction(msg, menuMsg),
                    onImage = FullscreenImageHandler(fullscreenImage),
                    onReaction = { emoji -> scope.launch { ToggleReactionFromPicker(repo, msg, emoji, roomId).run() } })
            }
        }

        val typing = typingNames.value
        if (typing.isNotEmpty()) {
            // All typing names are joined with commas into one line.
            Text("${typing.joinToString()} is typing…", color = vibe.muted, style = vibeTypography.bodySmall,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp))
        }
        // The panel shows as soon as a uri is picked; the bitmap appears once it has decoded.
        if (pickedUri != null) {
            Column(Modifier.fillMaxWidth().background(vibe.surface2).padding(8.dp)) {
                preview?.let { Image(it.asImageBitmap(), contentDescription = "Preview", modifier = Modifier.heightIn(max = 160.dp)) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(caption, { caption = it }, Modifier.weight(1f), placeholder = { Text("Caption") })
                    // Discarding clears only the uri; the caption is reset by the next pick.
                    IconButton(onClick = { pickedUri = null }) { Icon(Icons.Filled.Close, contentDescription = "Discard image", tint = vibe.muted) }
                    IconButton(onClick = sendImage) { Icon(Icons.Filled.Send, contentDescription = "Send image", tint = vibe.accent) }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (recording) {
                Text("● Recording…", color = vibe.danger, style = vibeTypography.bodyMedium, modifier = Modifier.weight(1f))
                // Cancelling drops the recording without the send path that stop takes.
                IconButton(onClick = { recording = false; voiceRecorder.cancel() }) {
                    Icon(Icons.Filled.Close, contentDescription = "Cancel recording", tint = vibe.muted)
                }
            } else {
                IconButton(onClick = { pickImage.launch("image/*") }) { Icon(Icons.Filled.Add, contentDescription = "Attach image", tint = vibe.ink) }
                // Every non-blank edit calls sendTyping, so the signal repeats while the user
                // types.
                OutlinedTextField(text, { text = it; if (it.isNotBlank()) repo.sendTyping(roomId) },
                    Modifier.weight(1f), placeholder = { Text("Message") })
            }
            TextButton(onClick = toggleMic) { Text(if (recording) "Stop" else "🎤") }
            // Hidden while recording; the field is cleared before the coroutine starts, and the
            // local typing line is cleared before the send runs.
            if (!recording) IconButton(onClick = {
                val body = text.trim()
                if (body.isNotEmpty()) {
                    text = ""
                    scope.launch { chatThreadSetTypingNames(emptyList(), typingNames); SendMessageJob(repo, roomId, body).run() }
                }
            }) { Icon(Icons.Filled.Send, contentDescription = "Send", tint = vibe.accent) }
        }
    }

    menuMsg.value?.let { m ->
        val close = { menuMsg.value = null }
        // dismissButton is null for other people's messages, so delete is offered only on your
        // own.
        AlertDialog(onDismissRequest = close,
            confirmButton = { TextButton(onClick = close) { Text("Close") } },
            dismissButton = if (m.userId == me) {
                { TextButton(onClick = { close(); scope.launch { DeleteMessageJob(repo, m, roomId).run() } }) { Text("Delete", color = vibe.danger) } }
            } else null,
            text = {
                Row {
                    // Picking an emoji closes the dialog first, then hands the emoji to the
                    // function EmojiPickedHandler returns.
                    QUICK_EMOJI.forEach { e ->
                        Text(e, style = vibeTypography.headlineMedium,
                            modifier = Modifier.clickable { close(); EmojiPickedHandler(scope, repo, m, roomId)(e) }.padding(6.dp))
                    }
                }
            })
    }
    fullscreenImage.value?.let { path ->
        // The dialog's own back handling dismisses it, as does a tap anywhere.
        Dialog(onDismissRequest = { fullscreenImage.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // The black box fills the screen and a tap anywhere on it closes the viewer.
            Box(Modifier.fillMaxSize().background(Color.Black).clickable { fullscreenImage.value = null }, contentAlignment = Alignment.Center) {
                AttachmentImage(path, ContentScale.Fit, Modifier.fillMaxWidth())
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageRow(
    msg: LocalMessage, own: Boolean, seen: Boolean, reactionCounts: Map<String, Int>,
    player: VoicePlayer, playerTick: Int,
    onLongPress: () -> Unit, onImage: (String) -> Unit, onReaction: (String) -> Unit,
) {
    // Own messages sit on the right in the accent bubble without a name; others sit on the left
    // with the sender's name above.
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalAlignment = if (own) Alignment.End else Alignment.Start) {
        if (!own) Text(msg.senderName, color = vibe.muted, style = vibeTypography.labelSmall)
        // The bubble is capped at 280dp; the plain click does nothing, so only a long-press acts.
        Column(Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(14.dp))
            .background(if (own) vibe.accentSoft else vibe.surface2)
            .combinedClickable(onClick = {}, onLongClick = onLongPress).padding(10.dp)) {
            // An attachment is drawn only when a path exists and the type is "image" or "audio";
            // any body text is drawn below it, so a captioned image shows both.
            val path = msg.attachmentUrl
            if (path != null && msg.type == "image") {
                AttachmentImage(path, ContentScale.Crop, Modifier.size(200.dp).clip(RoundedCornerShape(10.dp)).clickable { onImage(path) })
            }
            if (path != null && msg.type == "audio") AudioRow(path, player, playerTick)
            if (!msg.body.isNullOrBlank()) Text(msg.body, color = vibe.ink, style = vibeTypography.bodyMedium)
        }
        // Tapping a chip passes its emoji to onReaction.
        if (reactionCounts.isNotEmpty()) Row {
            reactionCounts.forEach { (emoji, count) ->
                Text("$emoji $count", color = vibe.ink, style = vibeTypography.labelMedium,
                    modifier = Modifier.padding(2.dp).clip(RoundedCornerShape(10.dp)).background(vibe.surface3)
                        .clickable { onReaction(emoji) }.padding(horizontal = 6.dp, vertical = 2.dp))
            }
        }
        // Pending takes precedence, so a queued message never shows Seen.
        if (msg.syncState == "pending") Text("Queued", color = vibe.warning, style = vibeTypography.labelSmall)
        else if (seen) Text("Seen", color = vibe.muted, style = vibeTypography.labelSmall)
    }
}

@Composable
private fun AttachmentImage(path: String, scale: ContentScale, modifier: Modifier) {
    // Reset per path and filled by attachmentImageFetchUrl; the trailing lambda gets a photo
    // placeholder.
    val signed = remember(path) { mutableStateOf<String?>(null) }
    LaunchedEffect(path) { attachmentImageFetchUrl(path, signed) }
    NetworkImage(signed.value, contentDescription = "Photo", modifier = modifier, contentScale = scale) {
        Text("📷 Photo", color = vibe.muted, style = vibeTypography.bodyMedium)
    }
}

@Composable
private fun AudioRow(path: String, player: VoicePlayer, playerTick: Int) {
    // The play button stays disabled until this is filled; toggle receives the stored path, which
    // playingPath is compared with, along with the resolved URL.
    val signed = remember(path) { mutableStateOf<String?>(null) }
    LaunchedEffect(path) { audioRowFetchUrl(path, signed) }
    // playerTick changes with every player event, so the player's fields are read afresh here.
    val active = remember(playerTick, path) { player.playingPath == path }
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { signed.value?.let { player.toggle(path, it) } }, enabled = signed.value != null) {
            // The pause glyph shows only for the active clip while it plays; a paused active clip
            // shows the play icon.
            if (active && player.isPlaying) Text("❚❚", color = vibe.ink)
            else Icon(Icons.Filled.PlayArrow, contentDescription = "Play voice message", tint = vibe.ink)
        }
        // Position and duration appear only for the active clip; every other clip reads "Voice
        // message".
        Text(if (active) "${formatVoiceTime(player.positionMs)} / ${formatVoiceTime(player.durationMs)}" else "Voice message",
            color = vibe.ink, style = vibeTypography.bodySmall)
    }
}
