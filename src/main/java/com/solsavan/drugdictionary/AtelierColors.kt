package com.solsavan.drugdictionary

import androidx.compose.ui.graphics.Color

/**
 * ARGB hex values; the leading 0xFF makes every colour fully opaque.
 */
object AtelierColors {
    val Ivory = Color(0xFFF7F5EF)
    val Forest = Color(0xFF397565)
    val Ink = Color(0xFF28322E)
    val Muted = Color(0xFF70776E)
    val Line = Color(0xFFD8DCD1)
    val Selection = Color(0xFFE8ECE1)
    val Error = Color(0xFFB53F35)
}
