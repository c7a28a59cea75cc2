/*
 * Holds one exploration badge tier: its name, emoji, numeric threshold and description.
 */
package com.draratra.app.ui.badges

data class ExploreTier(val name: String, val emoji: String, val threshold: Int, val desc: String)
