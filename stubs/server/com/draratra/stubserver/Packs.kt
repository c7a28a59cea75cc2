// Stand-in for the app's backend API, used by tests and the start command; not part of the app.
// Region packs: one per folder of the packs directory, described by its meta.json and served as files.
package com.draratra.stubserver

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object Packs {
    /** `stubs/server/packs` under the working directory unless the system property `stub.packsDir` says otherwise. */
    private val dir: File get() = File(System.getProperty("stub.packsDir") ?: "stubs/server/packs")

    fun list(baseUrl: String): JSONObject {
        val folders = dir.listFiles()?.filter { it.isDirectory }?.sortedBy { it.name } ?: emptyList()
        return json("regionPacks" to jsonArray(folders.mapNotNull { describe(it, baseUrl) }))
    }

    /** The RegionPackDto for one pack folder, or null when its meta.json is missing or unreadable. */
    private fun describe(folder: File, baseUrl: String): JSONObject? {
        val meta = runCatching { JSONObject(File(folder, "meta.json").readText()) }.getOrNull() ?: return null
        val id = folder.name
        val url = "${baseUrl}packs/$id/"
        return json(
            "id" to id,
            "name" to meta.optString("name", id),
            "version" to meta.optInt("version", 1),
            "bbox" to (meta.optJSONArray("bbox") ?: JSONArray()),
            "tilesUrl" to url + "tiles.pmtiles",
            "routingUrl" to url + "routing/",
            "metaUrl" to url + "meta.json",
            "demUrl" to null,
            "sizeBytes" to folder.walkTopDown().filter { it.isFile }.sumOf { it.length() },
            "attribution" to meta.text("attribution"),
        )
    }

    /** The file at `<pack id>/<path>` inside the packs directory; 400 for "..", 404 when missing. */
    fun file(relative: String): File {
        if (".." in relative || '\\' in relative) badRequest("Pack file paths may not contain \"..\".")
        val root = dir.canonicalFile
        val file = File(root, relative).canonicalFile
        if (!file.path.startsWith(root.path + File.separator) || !file.isFile) notFound("No such pack file: $relative")
        return file
    }

    fun contentType(file: File): String = when (file.extension) {
        "json", "geojson" -> "application/json"
        else -> "application/octet-stream"
    }
}
