// Plain stand-in for MapLibre with only the members the app calls (no rendering), so the app's code runs here.
package org.maplibre.android.style.layers

class PropertyValue<T>(val name: String, val value: T)
