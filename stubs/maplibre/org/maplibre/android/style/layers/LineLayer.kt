// Plain stand-in for MapLibre with only the members the app calls (no rendering), so the app's code runs here.
package org.maplibre.android.style.layers

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    internal val properties = mutableListOf<PropertyValue<*>>()

    fun withProperties(vararg properties: PropertyValue<*>): LineLayer = apply { this.properties += properties }
}
