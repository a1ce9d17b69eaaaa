/*
 * Shows the other user in a direct-message room. A launched effect loads the profile and its
 * avatar address on the IO dispatcher, then writes them into three pieces of Compose state (peer,
 * avatarUrl, loading) on the main dispatcher. Those states pick one of three bodies under a fixed
 * back-and-title bar: a loading placeholder, an error message when no profile came back, or a
 * scrolling column with avatar, name, optional status and optional bio.
 */
package com.callaza.app.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.callaza.app.data.VibeRepository
import com.callaza.app.data.avatarUrlFor
import com.callaza.app.data.local.LocalProfile
import com.callaza.app.ui.theme.avatarColors
import com.callaza.app.ui.theme.vibe
import com.callaza.app.ui.theme.vibeTypography

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The other user's profile in a DM room. */
@Composable
fun UserProfileScreen(repo: VibeRepository, roomId: String, onBack: () -> Unit) {
    // Peer is null both before the first load finishes and when the load finds nothing, so the
    // loading flag, not peer, tells those two cases apart.
    var peer by remember { mutableStateOf<LocalProfile?>(null) }
    var avatarUrl by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }

    // Keyed on roomId, so opening another room starts a new load and cancels the earlier one, which
    // runs inside the effect. Recomposing with the same room does not refetch.
    LaunchedEffect(roomId) {
        // Setting this back to true means that switching to another roomId shows the placeholder
        // again, instead of the previous room's profile, while the new fetch runs.
        loading = true
        withContext(Dispatchers.IO) {
            // Fetch the profile by the DM peer id; without one, fall back to
            // the room's stored peer.
            val peerId = repo.getDmPeerId(roomId)
            // Either branch may give null, and a null here ends up in the "Couldn't load this
            // profile." branch once loading is cleared.
            val p = if (peerId != null) repo.fetchProfile(peerId) else repo.getDmPeer(roomId)
            // The avatar address is resolved on the IO dispatcher together with the profile, so
            // the screen gets both values in a single update.
            val url = repo.avatarUrlFor(p?.avatarUrl)
            // All three states are written together on the main thread, so the screen never shows
            // loading cleared alongside an avatar from an earlier room.
            withContext(Dispatchers.Main) { peer = p; avatarUrl = url; loading = false }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(vibe.surface),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Rounded.ArrowBack, contentDescription = "Back", tint = vibe.ink, modifier = Modifier.size(22.dp))
            }
            Spacer(Modifier.width(4.dp))
            Text("Profile", color = vibe.ink, style = vibeTypography.titleLarge)
        }
        Divider(color = vibe.line, thickness = 0.75.dp)

        // The order of these checks matters: loading comes first, so a peer left over from a
        // previous room is hidden while a new load runs.
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Loading…", color = vibe.muted, style = vibeTypography.bodyMedium)
            }
            peer == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Couldn't load this profile.",
                    modifier = Modifier.padding(32.dp),
                    color = vibe.muted, style = vibeTypography.bodyMedium, textAlign = TextAlign.Center)
            }
            else -> {
                // Peer is a delegated var, so Kotlin cannot smart-cast it. The earlier branch has
                // already ruled out null, and the local copy keeps one value for the rest of this
                // block.
                val p = peer!!
                // Destructures the colour pair computed from the display name: avBg fills the
                // avatar circle and avFg colours the initials.
                val (avBg, avFg) = avatarColors(p.displayName)
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.height(32.dp))
                    Box(
                        modifier = Modifier.size(110.dp).clip(CircleShape).background(avBg),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The trailing block passes the initials to NetworkImage as its content,
                        // drawn inside the 110 dp circle.
                        NetworkImage(url = avatarUrl, contentDescription = null, modifier = Modifier.fillMaxSize()) {
                            // Takes at most two characters and upper-cases them. For example,
                            // "maya" becomes "MA", "x" becomes "X", and an empty name gives empty
                            // text.
                            Text(p.displayName.take(2).uppercase(),
                                color = avFg, style = vibeTypography.displayLarge.copy(fontWeight = FontWeight.ExtraBold))
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    Text(p.displayName, color = vibe.ink, style = vibeTypography.headlineMedium, textAlign = TextAlign.Center)
                    // A null or whitespace-only status skips both the spacer and the text, so no
                    // gap is left under the name.
                    p.customStatus?.takeIf { it.isNotBlank() }?.let { status ->
                        Spacer(Modifier.height(6.dp))
                        Text(status, color = vibe.accent, style = vibeTypography.bodyLarge.copy(fontWeight = FontWeight.SemiBold), textAlign = TextAlign.Center)
                    }
                    Spacer(Modifier.height(20.dp))
                    // A blank bio counts as absent, just as a blank status does, so the whole card
                    // is left out rather than drawn empty.
                    val bio = p.bio?.takeIf { it.isNotBlank() }
                    if (bio != null) {
                        Box(
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(vibe.surface2).padding(16.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Column(horizontalAlignment = Alignment.Start) {
                                Text("Bio", color = vibe.muted,
                                    style = vibeTypography.labelLarge.copy(fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp))
                                Spacer(Modifier.height(6.dp))
                                Text(bio, color = vibe.ink, style = vibeTypography.bodyMedium)
                            }
                        }
                    }
                    // Adds space after the last item, so the bio card or name does not sit against
                    // the bottom edge when scrolled to the end.
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}
