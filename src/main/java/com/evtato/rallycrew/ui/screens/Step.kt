package com.evtato.rallycrew.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Data class, so steps with equal icon, title and text compare equal.
 */
data class Step(val icon: ImageVector, val title: String, val text: String)
