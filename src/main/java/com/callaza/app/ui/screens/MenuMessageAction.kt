package com.callaza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.callaza.app.data.local.LocalMessage

/** Internal callback-wrapper class that opens the message context menu. */
internal class MenuMessageAction(
    private val msg: LocalMessage,
    private val menuMsg: MutableState<LocalMessage?>,
) : () -> Unit {
    override fun invoke() {
        // Replaces any message already held, so only one menu target exists.
        menuMsg.value = msg
    }
}
