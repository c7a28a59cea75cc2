/*
 * Describes one bottom-bar tab: the route it navigates to, its text label and icon.
 */
package com.draratra.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomTab(val route: String, val label: String, val icon: ImageVector)
