/*
 * Stores two reusable composable lambdas: a back-arrow icon and a "Try again" label whose RowScope
 * receiver matches the content slot of row-based components such as buttons.
 */
package com.draratra.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object CommonLambdas {
    /**
     * The auto-mirrored arrow flips direction in right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
        )
    }

    internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Try again")
    }
}
