/*
 * Assembles a MapLibre style document as a JSON string built from org.json objects. `offline`
 * first registers its sources: a PMTiles vector source read from a local file, plus GeoJSON
 * sources for access land and places when their paths are given. It then stacks layers in draw
 * order, from the background up to the place circles, so each later entry paints over the earlier
 * ones. The private helpers each return one layer object, and the line widths and circle radius
 * share the zoom ramp from `zoomWidth`. An optional layer is added only when its source was added,
 * so every layer names a source that exists in the style.
 */
package com.draratra.app.ui.map

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds an offline MapLibre style in code that renders the draratra vector
 * tiles and, when given, the pack's "accessland" mask and places from local files.
 */
object MapStyle {

    private const val PAPER = "#F4F1E9"
    private const val GREEN = "#DDEAD9"
    private const val WATER = "#B8D2E8"
    private const val ROAD = "#C9C2B2"
    private const val ACCESS = "#4B7A52"   // access land fill, washed green
    private const val MOSS = "#2E6B3A"
    /**
     * Public, unlike the colours, so code outside this object can refer to the place-circle layer
     * by the same id.
     */
    const val PLACES_LAYER = "places-pins"

    /** @param placesPath optional path of a GeoJSON file of places (markers). */
    fun offline(tilesPath: String, accessLandPath: String?, placesPath: String? = null): String {
        val sources = JSONObject().apply {
            put("draratra", JSONObject().put("type", "vector").put("url", "pmtiles://file://$tilesPath"))
            if (accessLandPath != null) {
                put("accessland", JSONObject().put("type", "geojson").put("data", "file://$accessLandPath"))
            }
            if (placesPath != null) {
                put("places", JSONObject().put("type", "geojson").put("data", "file://$placesPath"))
            }
        }

        val layers = JSONArray().apply {
            put(JSONObject().apply {
                put("id", "background"); put("type", "background")
                put("paint", JSONObject().put("background-color", PAPER))
            })
            put(fill("landcover", "draratra", "landcover", GREEN, 0.7))
            put(waterFill())
            // Same condition as the accessland source above, so this layer is only added when its
            // source is present.
            if (accessLandPath != null) put(accessFill())
            put(roadLine())
            put(pathLine())
            // Guarded like the places source, so the circle layer never refers to an absent
            // "places" source.
            if (placesPath != null) put(placesLayer())
        }

        return JSONObject().apply {
            // The MapLibre style spec requires version 8.
            put("version", 8)
            put("name", "Draratra offline")
            put("sources", sources)
            put("layers", layers)
        }.toString()
    }

    private fun placesLayer() = JSONObject().apply {
        put("id", PLACES_LAYER); put("type", "circle"); put("source", "places")
        // Colour by feature type.
        val colourExpr = JSONArray().put("match").put(JSONArray().put("get").put("type")).apply {
            put("Nature reserve").put("#2E6B3A")
            put("Woodland").put("#3F7D46")
            put("Park").put("#5B9A52")
            put("Garden").put("#7AAE5F")
            put("Common / green").put("#6F9A4E")
            put("Viewpoint").put("#C06B2E")
            put("Hill").put("#9A6A3A")
            put("Lake / water").put("#3E78A8")
            put("#4B7A52") // fallback
        }
        put("paint", JSONObject().apply {
            put("circle-color", colourExpr)
            // Radius grows from 5 px at zoom 11 or below to 11 px at zoom 16 or above.
            put("circle-radius", zoomWidth(5.0, 11.0))
            put("circle-stroke-color", "#FFFFFF")
            put("circle-stroke-width", 2.0)
            put("circle-opacity", 0.95)
        })
    }

    private fun fill(id: String, source: String, sourceLayer: String, color: String, opacity: Double) =
        JSONObject().apply {
            put("id", id); put("type", "fill"); put("source", source)
            put("source-layer", sourceLayer)
            put("paint", JSONObject().put("fill-color", color).put("fill-opacity", opacity))
        }

    private fun waterFill() = JSONObject().apply {
        put("id", "water"); put("type", "fill"); put("source", "draratra")
        put("source-layer", "water")
        // The "$type" filter keeps only polygon geometries, so line or point features in the water
        // layer get no fill.
        put("filter", JSONArray().put("==").put("\$type").put("Polygon"))
        put("paint", JSONObject().put("fill-color", WATER))
    }

    private fun accessFill() = JSONObject().apply {
        put("id", "accessland"); put("type", "fill"); put("source", "accessland")
        // The low opacity lets the land and water underneath stay visible through the access-land
        // tint.
        put("paint", JSONObject().put("fill-color", ACCESS).put("fill-opacity", 0.18))
    }

    private fun roadLine() = JSONObject().apply {
        put("id", "road"); put("type", "line"); put("source", "draratra")
        put("source-layer", "road")
        put("paint", JSONObject().put("line-color", ROAD).put("line-width", zoomWidth(0.5, 3.0)))
    }

    private fun pathLine() = JSONObject().apply {
        put("id", "path"); put("type", "line"); put("source", "draratra")
        put("source-layer", "path")
        put("layout", JSONObject().put("line-cap", "round").put("line-join", "round"))
        put("paint", JSONObject().put("line-color", MOSS)
            .put("line-width", zoomWidth(1.2, 3.5))
            .put("line-dasharray", JSONArray().put(2).put(1.2)))
    }

    /**
     * Linear ramp on zoom between stops 11 and 16, held flat outside them; zoomWidth(0.5, 3.0) at
     * zoom 13.5, halfway, gives 1.75.
     */
    private fun zoomWidth(min: Double, max: Double) = JSONArray().apply {
        put("interpolate").put(JSONArray().put("linear")).put(JSONArray().put("zoom"))
        put(11).put(min).put(16).put(max)
    }
}
