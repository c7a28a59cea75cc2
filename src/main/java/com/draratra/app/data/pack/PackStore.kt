/*
 * Maps a pack id to fixed file paths under the app's private files folder "packs/<id>". Each path
 * lookup also creates the pack folder, and routing also creates its subfolder. The installed
 * checks only test whether files exist. readMeta parses meta.json into PackMeta and fills in
 * defaults for absent fields.
 */
package com.draratra.app.data.pack

import android.content.Context
import java.io.File
import org.json.JSONObject

/** Where downloaded pack files live on the device. */
class PackStore(context: Context) {
    private val root = File(context.filesDir, "packs")

    /**
     * Runs mkdirs on every call, so even a query such as isMapInstalled creates the folder for the
     * id.
     */
    fun dir(id: String): File = File(root, id).apply { mkdirs() }
    fun tiles(id: String): File = File(dir(id), "tiles.pmtiles")
    fun accessLand(id: String): File = File(dir(id), "access-land.geojson")
    fun places(id: String): File = File(dir(id), "places.geojson")
    fun meta(id: String): File = File(dir(id), "meta.json")

    /** Folder holding a pack's routing segments (*.rd5). */
    fun routing(id: String): File = File(dir(id), "routing").apply { mkdirs() }

    /**
     * Only existence is checked, so a zero-length tiles file still counts as installed.
     */
    fun isMapInstalled(id: String): Boolean = tiles(id).exists() && meta(id).exists()

    /**
     * listFiles returns null when the folder cannot be listed, which yields false.
     */
    fun isRoutingInstalled(id: String): Boolean =
        routing(id).listFiles()?.any { it.name.endsWith(".rd5") } == true

    /** Ids of packs whose map files are fully on disk. */
    fun installedIds(): List<String> =
        (root.listFiles()?.filter { it.isDirectory && isMapInstalled(it.name) } ?: emptyList())
            .map { it.name }

    /**
     * Centre + name for an installed pack (from its meta.json), or null if absent
     * or unreadable.
     */
    fun readMeta(id: String): PackMeta? {
        val f = meta(id)
        if (!f.exists()) return null
        return try {
            val j = JSONObject(f.readText())
            val c = j.optJSONObject("centre")
            val bb = j.optJSONArray("bbox")
            val segs = j.optJSONObject("routing")?.optJSONArray("segments")
            // name falls back to the id, and each centre value falls back to a fixed coordinate
            // when "centre" is absent. bbox is kept only when it has exactly four entries.
            PackMeta(
                id = id,
                name = j.optString("name", id),
                centreLat = c?.optDouble("lat") ?: 52.7721,
                centreLon = c?.optDouble("lon") ?: -1.2062,
                bbox = if (bb != null && bb.length() == 4) {
                    listOf(bb.getDouble(0), bb.getDouble(1), bb.getDouble(2), bb.getDouble(3))
                } else null,
                routingSegments = buildList { if (segs != null) for (i in 0 until segs.length()) add(segs.getString(i)) },
            )
        } catch (e: Exception) {
            // Any parse failure, such as a non-numeric bbox entry, returns null, the same as a
            // missing file.
            null
        }
    }
}
