/*
 * Shows a three-tab sign-in, sign-up and invite-token form, where the selected tab decides both
 * which fields appear and which request the button runs. AuthScreen remembers every field value,
 * the busy flag and the error line as Compose state shared by all tabs, so switching tabs keeps
 * what was typed. Submitting checks that the current tab's fields are non-blank, sets busy and
 * launches the matching request on the main dispatcher. Only the create branch handles its own
 * result here: it calls onAuthed on success and turns a failure into a message.
 */
package com.callaza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.callaza.app.data.VibeRepository
import com.callaza.app.ui.theme.vibe
import com.callaza.app.ui.theme.vibeTypography
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The auth screen's forms, in tab order. */
enum class AuthTab(val label: String, val action: String) {
    /**
     * label is the tab caption and action is the submit button text; declaration order fixes both
     * the tab row order and the ordinal used as the selected index.
     */
    SIGN_IN("Sign in", "Continue"),
    CREATE("Create account", "Sign up"),
    TOKEN("Invite token", "Verify token"),
}

/** An invite token that verified, kept until sign-up or sign-in redeems it. */
internal var pendingToken: String? = null

@Composable
fun AuthScreen(repo: VibeRepository, onAuthed: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Held by remember, not rememberSaveable, so the chosen tab and the typed fields reset on a
    // configuration change.
    val tab = remember { mutableStateOf(AuthTab.SIGN_IN) }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // True from submit until the request settles, which disables the button and swaps its text;
    // the create branch clears it here, and the other two forms are handed the state object
    // itself.
    val busy = remember { mutableStateOf(false) }
    // Shared by the forms: verifyToken leaves its success note here for the create form.
    val error = remember { mutableStateOf<String?>(null) }

    fun submit() {
        // Captured before launching, so switching tabs while a request runs doesn't change which
        // branch executes.
        val form = tab.value
        // Only the visible tab's fields are checked: on TOKEN a blank email doesn't block, but a
        // code of only spaces does, since isBlank is true for whitespace.
        val fields = when (form) {
            AuthTab.SIGN_IN -> listOf(email, password)
            AuthTab.CREATE -> listOf(name, email, password)
            AuthTab.TOKEN -> listOf(code)
        }
        if (fields.any { it.value.isBlank() }) { error.value = "Please fill in every field."; return }
        // The old error is cleared before the launch, so any text shown afterwards comes from this
        // attempt.
        busy.value = true; error.value = null
        // On Main, so onAuthed navigates from the main thread whatever the pieces' last context was.
        scope.launch(Dispatchers.Main) {
            when (form) {
                AuthTab.SIGN_IN -> signInSubmit(repo, email, password, busy, scope, onAuthed, error)
                AuthTab.TOKEN -> verifyToken(repo, code, busy, error, tab)
                AuthTab.CREATE -> {
                    // The request runs on IO and its Result is read back on Main; busy is cleared
                    // before onSuccess or onFailure, so the button comes back either way.
                    val r = withContext(Dispatchers.IO) { signUpAccount(repo, email, password, name) }
                    busy.value = false
                    r.onSuccess { onAuthed() }.onFailure {
                        // Only a failure whose message is exactly CONFIRM_EMAIL gets the
                        // confirm-then-sign-in text; any other failure, including a null message,
                        // gets the generic retry text.
                        error.value = if (it.message == "CONFIRM_EMAIL") "Check your email to confirm your account, then sign in."
                        else "Could not create the account. Try again."
                    }
                }
            }
        }
    }

    Column(Modifier.fillMaxSize().background(vibe.surface).verticalScroll(rememberScrollState()).padding(24.dp)) {
        Spacer(Modifier.height(24.dp))
        Text("CallaZa", style = vibeTypography.displayLarge, color = vibe.ink)
        Spacer(Modifier.height(20.dp))
        TabRow(selectedTabIndex = tab.value.ordinal, containerColor = vibe.surface, contentColor = vibe.accent) {
            // Switching tabs clears the error or note but leaves field values, so an email typed
            // on one form carries over to the other.
            AuthTab.entries.forEach { t ->
                Tab(selected = tab.value == t, onClick = { tab.value = t; error.value = null },
                    text = { Text(t.label, style = vibeTypography.labelLarge) })
            }
        }
        Spacer(Modifier.height(16.dp))
        when (tab.value) {
            AuthTab.SIGN_IN -> { AuthField("Email", email); AuthField("Password", password, secret = true) }
            AuthTab.CREATE -> { AuthField("Display name", name); AuthField("Email", email); AuthField("Password", password, secret = true) }
            AuthTab.TOKEN -> AuthField("Token", code)
        }
        // A null error draws nothing; the same slot carries request failures, the blank-field
        // warning and notes left by the token form.
        error.value?.let { Text(it, style = vibeTypography.bodySmall, color = vibe.danger, modifier = Modifier.padding(vertical = 8.dp)) }
        Spacer(Modifier.height(8.dp))
        // Disabled while busy, so a second tap can't start a parallel request.
        Button(
            onClick = { submit() }, enabled = !busy.value, modifier = Modifier.fillMaxWidth().height(50.dp),
            colors = ButtonDefaults.buttonColors(containerColor = vibe.accent, contentColor = Color.White),
        ) { Text(if (busy.value) "Please wait…" else tab.value.action, style = vibeTypography.labelLarge) }
    }
}

@Composable
private fun AuthField(label: String, value: MutableState<String>, secret: Boolean = false) {
    // Edits write straight back into the caller's MutableState, so the screen holds the only copy
    // of each value; secret masks what is drawn while the state keeps the real characters.
    OutlinedTextField(
        value = value.value, onValueChange = { value.value = it }, label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        textStyle = vibeTypography.bodyLarge.copy(color = vibe.ink),
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
    )
}
