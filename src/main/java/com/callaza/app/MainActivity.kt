/*
 * Starts the app: it sets up theme state, asks for notification permission on Android 13 and
 * later, then shows a Compose navigation graph. Every screen gets the same repository, taken from
 * the application object. Each screen reports through callbacks, and the graph turns those
 * callbacks into navigation. The graph always opens on the splash route and leaves it for chats or
 * auth.
 */
package com.callaza.app

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.callaza.app.data.VibeRepository
import com.callaza.app.ui.screens.AuthScreen
import com.callaza.app.ui.screens.ChatListScreen
import com.callaza.app.ui.screens.ChatThreadScreen
import com.callaza.app.ui.screens.ProfileEditScreen
import com.callaza.app.ui.screens.SplashScreen
import com.callaza.app.ui.screens.UserProfileScreen
import com.callaza.app.ui.theme.VibeTheme
import com.callaza.app.ui.theme.VibeThemeState

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        VibeThemeState.init(this)
        // From Android 13 notifications need the user's consent; MessageNotifier checks it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        // The cast assumes the manifest's application class is CallaZaApp; otherwise it throws
        // ClassCastException.
        setContent { VibeTheme { VibeNav((application as CallaZaApp).repo) } }
    }
}

@Composable
fun VibeNav(repo: VibeRepository) {
    val nav = rememberNavController()
    // Login is checked when VibeNav composes, not when the splash finishes. So a logged-in user
    // goes splash → CHATS, and anyone else goes splash → AUTH.
    val startDest = if (repo.auth.isLoggedIn()) Routes.CHATS else Routes.AUTH

    NavHost(navController = nav, startDestination = Routes.SPLASH) {
        composable(Routes.SPLASH) {
            SplashScreen(onNearDone = {
                nav.navigate(startDest) { popUpTo(Routes.SPLASH) { inclusive = true } }
            })
        }
        composable(Routes.AUTH) {
            AuthScreen(repo, onAuthed = {
                nav.navigate(Routes.CHATS) { popUpTo(Routes.AUTH) { inclusive = true } }
            })
        }
        composable(Routes.CHATS) {
            ChatListScreen(repo,
                onOpen = { id, name -> nav.navigate(Routes.thread(id, name)) },
                onEditProfile = { nav.navigate(Routes.PROFILE_EDIT) },
                onLogout = { nav.navigate(Routes.AUTH) { popUpTo(Routes.CHATS) { inclusive = true } } }
            )
        }
        composable(Routes.PROFILE_EDIT) {
            ProfileEditScreen(repo, onDone = { nav.popBackStack() }, onBack = { nav.popBackStack() })
        }
        composable(Routes.THREAD) { entry ->
            val roomId = entry.arguments?.getString("roomId") ?: ""
            val roomName = entry.arguments?.getString("roomName") ?: ""
            ChatThreadScreen(repo, roomId, roomName,
                onBack = { nav.popBackStack() },
                onProfile = { nav.navigate(Routes.userProfile(roomId)) }
            )
        }
        composable(Routes.USER_PROFILE) { entry ->
            val roomId = entry.arguments?.getString("roomId") ?: ""
            UserProfileScreen(repo, roomId, onBack = { nav.popBackStack() })
        }
    }
}
