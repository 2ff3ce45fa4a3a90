/*
 * Defines the app's palette, where each value is fully opaque because the leading 0xFF alpha byte
 * sets full alpha.
 */
package com.solsavan.drugdictionary

import androidx.compose.ui.graphics.Color

object AtelierColors {
    val ivory = Color(0xFFF7F5EF)
    val forest = Color(0xFF397565)
    val ink = Color(0xFF28322E)
    val muted = Color(0xFF70776E)
    val line = Color(0xFFD8DCD1)
    val selection = Color(0xFFE8ECE1)
    val error = Color(0xFFB53F35)
}
