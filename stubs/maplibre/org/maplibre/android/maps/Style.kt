// Plain stand-in for MapLibre with only the members the app calls (no rendering), so the app's code runs here.
package org.maplibre.android.maps

import java.io.File
import org.json.JSONObject
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

/** The style JSON's sources and layers, plus those added later. */
class Style internal constructor(json: String?) {
    internal val sources = LinkedHashMap<String, Source>()
    internal val layers = mutableListOf<Layer>()

    init {
        val root = json?.let { JSONObject(it) }
        root?.optJSONObject("sources")?.let { all ->
            all.keys().forEach { id -> all.optJSONObject(id)?.let { addSource(StyleJsonSource(id, it)) } }
        }
        root?.optJSONArray("layers")?.let { all ->
            for (i in 0 until all.length()) {
                val layer = all.optJSONObject(i) ?: continue
                addLayer(StyleJsonLayer(layer.optString("id"), layer.optString("source").ifEmpty { null }))
            }
        }
    }

    fun addSource(source: Source) {
        sources[source.id] = source
    }

    fun addLayer(layer: Layer) {
        layers += layer
    }

    class Builder {
        internal var json: String? = null
            private set

        fun fromJson(json: String): Builder = apply { this.json = json }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}

/** A source from the style JSON: GeoJSON given inline as "data", or as a "file://" URL read from disk. */
private class StyleJsonSource(id: String, private val spec: JSONObject) : Source(id) {
    override fun geoJson(): String? = when (val data = spec.opt("data")) {
        is JSONObject -> data.toString()
        is String -> if (data.startsWith("file://")) runCatching { File(data.removePrefix("file://")).readText() }.getOrNull() else null
        else -> null
    }
}

private class StyleJsonLayer(id: String, sourceId: String?) : Layer(id, sourceId)
