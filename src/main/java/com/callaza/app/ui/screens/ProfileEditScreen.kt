/*
 * Compose screen for editing the signed-in user's display name, status, bio and avatar. On entry
 * it loads the profile from the repository on the IO dispatcher and copies it into screen-local
 * state holders; the form fields then read and write those holders directly. The image picker
 * size-checks a chosen file before storing its URI, and the avatar preview shows that local pick
 * in place of the remote image. Save requires a non-blank name, sets the saving flag and hands the
 * state holders themselves to saveProfile on a background coroutine.
 */
package com.callaza.app.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callaza.app.data.VibeRepository
import com.callaza.app.data.avatarUrlFor
import com.callaza.app.ui.theme.avatarColors
import com.callaza.app.ui.theme.vibe
import com.callaza.app.ui.theme.vibeTypography
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Profile edit screen — name, status, bio, avatar. */
@Composable
fun ProfileEditScreen(repo: VibeRepository, onBack: () -> Unit, onDone: () -> Unit) {
    // Used both to read picked files through the content resolver and as an argument to
    // saveProfile.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // These holders live only as long as this composition; remember keeps them across
    // recompositions, not across a recreated activity.
    val name = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val bio = remember { mutableStateOf("") }
    val avatarPath = remember { mutableStateOf<String?>(null) }
    val avatarUrl = remember { mutableStateOf<String?>(null) }
    // Once set, this URI takes priority over avatarUrl in the preview and is passed to
    // saveProfile.
    val pickedUri = remember { mutableStateOf<Uri?>(null) }
    // Drives both the Save button's enabled state and its label, so a second tap is ignored while
    // a save is running.
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Runs once per entry to the screen. fetchProfile falls back to the cache offline; if no
    // profile comes back, every field stays empty.
    LaunchedEffect(Unit) {
        // If getUserId returns null, the let is skipped and p is null, the same outcome as
        // fetchProfile returning nothing.
        val p = withContext(Dispatchers.IO) {
            repo.getUserId()?.let { repo.fetchProfile(it) }
        }
        // Returning early leaves every field empty, with avatarUrl null so the preview shows
        // initials.
        p ?: return@LaunchedEffect
        name.value = p.displayName
        // A null status or bio becomes an empty string so the text fields always hold a non-null
        // value.
        status.value = p.customStatus ?: ""
        bio.value = p.bio ?: ""
        avatarPath.value = p.avatarUrl
        // Resolves the stored avatar value into a loadable URL off the main thread; the preview
        // recomposes when it arrives.
        avatarUrl.value = withContext(Dispatchers.IO) {
            repo.avatarUrlFor(p.avatarUrl)
        }
    }

    // A null uri means the user backed out of the picker, so nothing changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The size is found by reading the whole stream into memory. If the stream can't be
            // opened, size is 0 and the file passes the check.
            val size = context.contentResolver.openInputStream(uri)?.use { it.readBytes().size } ?: 0
            // The limit is 5 × 1024 × 1024 = 5,242,880 bytes; a 5,242,881-byte file is rejected
            // while an exactly 5,242,880-byte file is accepted. A rejected pick keeps any earlier
            // accepted URI.
            if (size > 5 * 1024 * 1024) error.value = "Avatar must be under 5 MB."
            else { pickedUri.value = uri; error.value = null }
        }
    }

    Column(Modifier.fillMaxSize().background(vibe.surface), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Top bar
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "Back", tint = vibe.ink) }
            Spacer(Modifier.width(4.dp))
            Text("Edit profile", style = vibeTypography.titleLarge, color = vibe.ink)
        }

        // weight(1f) gives the form only the height left below the top bar, so long content
        // scrolls instead of pushing past the screen.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Page label
            Spacer(Modifier.height(12.dp))
            Text("Your profile", style = vibeTypography.displayLarge.copy(fontSize = 26.sp), color = vibe.ink)
            Spacer(Modifier.height(4.dp))
            Text("How you appear to other members.", style = vibeTypography.bodyMedium, color = vibe.muted)
            Spacer(Modifier.height(20.dp))

            // Avatar at 104dp with + overlay
            val (avBg, avFg) = avatarColors(name.value.ifBlank { "?" })
            // The click area is the full 104dp box, so taps on the overhanging badge also open the
            // picker with an image-only filter.
            Box(Modifier.size(104.dp).clickable { picker.launch("image/*") }, contentAlignment = Alignment.Center) {
                Box(Modifier.size(96.dp).clip(CircleShape).background(avBg), contentAlignment = Alignment.Center) {
                    val local = pickedUri.value
                    // Without a local pick, the fallback shows the first two characters of the
                    // name in upper case, so "ann" becomes "AN", and a blank name shows "?".
                    if (local != null) LocalImage(local, Modifier.fillMaxSize())
                    else NetworkImage(avatarUrl.value,
                        modifier = Modifier.fillMaxSize(), contentScale = null,
                        fallback = {
                            Text(name.value.take(2).uppercase().ifBlank { "?" },
                                color = avFg,
                                style = vibeTypography.headlineMedium.copy(fontWeight = FontWeight.ExtraBold))
                        })
                }
                // + badge at bottom-right
                Box(
                    Modifier.align(Alignment.BottomEnd).size(32.dp).clip(CircleShape)
                        .background(vibe.surface).padding(2.dp).clip(CircleShape).background(vibe.accent),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Add, "Change photo", modifier = Modifier.size(16.dp), tint = Color.White) }
            }
            Spacer(Modifier.height(4.dp))
            // The hint matches the byte limit enforced in the picker callback.
            Text("Square images work best. Max 5 MB.", style = vibeTypography.bodySmall, color = vibe.muted)

            Spacer(Modifier.height(20.dp))

            // Form fields
            ProfileField("Display name", name.value, { name.value = it }, "How people will see you")
            Spacer(Modifier.height(14.dp))
            ProfileField("Status", status.value, { status.value = it }, "e.g. Heads down until 5pm")
            Spacer(Modifier.height(14.dp))
            // Only the bio is multi-line; see ProfileField for how that flag changes the field.
            ProfileField("Bio", bio.value, { bio.value = it }, "A line or two about you", multiLine = true)

            Spacer(Modifier.height(8.dp))
            // The error line is shared by the picker check, the blank-name check and whatever
            // saveProfile writes into the same holder.
            error.value?.let { Text(it, style = vibeTypography.bodySmall, color = vibe.danger); Spacer(Modifier.height(8.dp)) }

            Spacer(Modifier.height(16.dp))

            // Save button
            Button(
                onClick = {
                    if (name.value.isBlank()) { error.value = "Display name can't be empty."; return@Button }
                    saving.value = true; error.value = null
                    scope.launch(Dispatchers.IO) {
                        // The MutableState objects are passed, not their values, so saveProfile
                        // can write saving and error back from the IO coroutine. A name of only
                        // spaces never reaches here because isBlank rejects it first.
                        saveProfile(repo, pickedUri, context, name, bio, status, onDone, saving, error)
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp).shadow(11.dp, RoundedCornerShape(13.dp)),
                enabled = !saving.value, shape = RoundedCornerShape(13.dp),
                colors = ButtonDefaults.buttonColors(containerColor = vibe.accent, contentColor = Color.White, disabledContainerColor = vibe.accent.copy(alpha = 0.6f)),
            ) {
                // The label follows the saving flag that was set just before the coroutine
                // launched.
                Text(if (saving.value) "Saving…" else "Save profile", style = vibeTypography.labelLarge.copy(fontSize = 14.sp, fontWeight = FontWeight.ExtraBold))
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Stateless field: the caller owns the text and applies edits through onValue. The multiLine flag
 * turns off single-line mode and sets a three-line minimum height.
 */
@Composable
private fun ProfileField(label: String, value: String, onValue: (String) -> Unit, placeholder: String, multiLine: Boolean = false) {
    Column(Modifier.fillMaxWidth()) {
        Text(label, style = vibeTypography.labelLarge.copy(fontSize = 13.sp, fontWeight = FontWeight.Bold), color = vibe.ink)
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = value,
            onValueChange = onValue,
            modifier = Modifier.fillMaxWidth(),
            textStyle = vibeTypography.bodyLarge.copy(color = vibe.ink),
            placeholder = { Text(placeholder, style = vibeTypography.bodyMedium, color = vibe.muted) },
            singleLine = !multiLine,
            minLines = if (multiLine) 3 else 1,
            shape = RoundedCornerShape(13.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = vibe.accent, unfocusedBorderColor = vibe.line,
                focusedContainerColor = vibe.field,
                unfocusedContainerColor = vibe.field,
                cursorColor = vibe.accent,
            ),
        )
    }
}

/**
 * Decodes the picked image at full size into a bitmap off the main thread and draws nothing until
 * decoding succeeds.
 */
@Composable
private fun LocalImage(uri: Uri, modifier: Modifier = Modifier) {
    // Keying remember on uri resets the bitmap to null when a new file is picked, so the old image
    // isn't shown while the new one decodes.
    val img = remember(uri) { mutableStateOf<Bitmap?>(null) }
    val ctx = LocalContext.current
    LaunchedEffect(uri) {
        img.value = withContext(Dispatchers.IO) {
            // runCatching turns exceptions such as a revoked permission or a missing file into
            // null, so a bad pick leaves the circle blank instead of crashing.
            runCatching {
                // decodeStream returns null for data it can't decode; use closes the stream either way.
                ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
        }
    }
    // Crop scales the bitmap to fill the circular clip, trimming the longer side of non-square
    // images.
    img.value?.let { Image(bitmap = it.asImageBitmap(), contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop) }
}
