/*
 * Draws the logo and app name centred on the theme surface, then waits 900 ms and calls the
 * callback once so the caller can move on from the splash.
 */
package com.callaza.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.callaza.app.R
import com.callaza.app.ui.theme.vibe
import com.callaza.app.ui.theme.vibeTypography
import kotlinx.coroutines.delay

/** The app's name and mark, shown briefly before [onNearDone] moves on. */
@Composable
fun SplashScreen(onNearDone: () -> Unit) {
    // rememberUpdatedState lets the effect, which is never restarted, call whichever callback was
    // passed in the latest composition rather than the first.
    val done by rememberUpdatedState(onNearDone)
    // Keyed on Unit, so recomposition never calls onNearDone a second time.
    LaunchedEffect(Unit) { delay(900); done() }
    // Colours are read from vibe, so the splash follows the light/dark switch.
    Box(Modifier.fillMaxSize().background(vibe.surface), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // No content description: the name text below already carries the screen's name.
            Image(painterResource(R.drawable.v_logo), contentDescription = null, modifier = Modifier.size(72.dp))
            Spacer(Modifier.height(16.dp))
            // Tests look for this exact text to know the splash is showing.
            Text("CallaZa", style = vibeTypography.displayLarge, color = vibe.ink)
        }
    }
}
