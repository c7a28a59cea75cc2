// Plain stand-in for MapLibre with only the members the app calls (no rendering), so the app's code runs here.
package org.maplibre.android.style.layers

abstract class Layer internal constructor(internal val id: String, internal val sourceId: String?)
