package com.callaza.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Named colors of one theme. */
data class VibePalette(
    val surface: Color,
    val surface2: Color,
    val surface3: Color,
    val field: Color,
    val navBg: Color,
    val ink: Color,
    val muted: Color,
    val line: Color,
    val accent: Color,
    val accentDeep: Color,
    val accentSoft: Color,
    val accentInk: Color,
    val warning: Color,
    val warningBg: Color,
    val danger: Color,
    val dangerBg: Color,
)
