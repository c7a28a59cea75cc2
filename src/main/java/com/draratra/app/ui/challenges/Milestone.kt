package com.draratra.app.ui.challenges

/**
 * A named milestone; atMetres is a distance in metres held as a Double.
 */
private data class Milestone(val name: String, val atMetres: Double)
