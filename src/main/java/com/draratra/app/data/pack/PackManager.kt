/*
 * Installs a region pack by downloading its metadata JSON, then its map tiles, access land, places
 * and routing segment files, into the paths PackStore gives for the pack id. install runs on the
 * IO dispatcher and must fetch the metadata first, because the access land, places and segment
 * file names are read from it. Each phase is reported through the caller's onProgress callback,
 * which ends with Done or Failed. downloadIfMissing skips any target that already has bytes, so
 * running install again fetches only the files still absent.
 */
package com.draratra.app.data.pack

import android.util.Log
import com.draratra.app.data.remote.dto.RegionPackDto
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Downloads a region pack's files (metadata, map tiles, access land, places and
 * walking data) to local storage.
 */
class PackManager(
    private val client: OkHttpClient,
    private val store: PackStore,
) {

    /**
     * In Downloading, bytes is the running count and total is the response Content-Length, which
     * OkHttp gives as -1 when unknown; the metadata step sends 0 and 0.
     */
    sealed interface Progress {
        data class Downloading(val label: String, val bytes: Long, val total: Long) : Progress
        data object Done : Progress
        data class Failed(val message: String) : Progress
    }

    /** Returns true if the whole install completed. */
    suspend fun install(
        pack: RegionPackDto,
        onProgress: (Progress) -> Unit,
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // checkNotNull throws IllegalStateException, which the catch below turns into Failed
            // with this message and a false result.
            val metaUrl = checkNotNull(pack.metaUrl) { "pack has no metadata URL" }
            val tilesUrl = checkNotNull(pack.tilesUrl) { "pack has no tiles URL" }
            Log.i(TAG, "install ${pack.id}: meta=$metaUrl tiles=$tilesUrl")

            // Metadata first — it tells us the file names + routing segment names.
            onProgress(Progress.Downloading("details", 0, 0))
            // Metadata uses plain download, not downloadIfMissing, so it is fetched again on every
            // install.
            download(metaUrl, store.meta(pack.id))
            val meta = JSONObject(store.meta(pack.id).readText())

            // optString gives "" for a missing key, and takeIf turns blank into null, so the
            // default name is used.
            val accessFile = meta.optJSONObject("accessLand")?.optString("url")?.takeIf { it.isNotBlank() }
                ?: "access-land.geojson"
            // Other files resolve next to the metadata: "a/b/meta.json" gives "a/b/", and a URL
            // with no '/' gives just "/".
            val base = metaUrl.substringBeforeLast('/', "") + "/"

            // Map tiles (large). Skip if already present.
            downloadIfMissing(tilesUrl, store.tiles(pack.id), "the map", onProgress)
            downloadIfMissing(base + accessFile, store.accessLand(pack.id), "access land", onProgress)

            // Places to explore: a missing file must not fail the whole
            // install, so it's best-effort.
            val placesFile = meta.optJSONObject("places")?.optString("url")?.takeIf { it.isNotBlank() }
                ?: "places.geojson"
            // runCatching catches any Throwable here, so a places failure is only logged, while
            // access land and segment failures abort the install.
            runCatching {
                downloadIfMissing(base + placesFile, store.places(pack.id), "places to explore", onProgress)
            }.onFailure { Log.w(TAG, "places download skipped: ${it.message}") }

            // Walking data (.rd5): every segment listed in the metadata.
            val segments = meta.optJSONObject("routing")?.optJSONArray("segments")
            // The trailing slash is added when absent: "x/routing" becomes "x/routing/".
            var routingBase = pack.routingUrl ?: (base + "routing/")
            if (!routingBase.endsWith("/")) routingBase += "/"
            if (segments != null) {
                for (i in 0 until segments.length()) {
                    val seg = segments.getString(i)
                    // Segments download in list order, and the first error ends the install.
                    // Segments already saved stay on disk and are skipped on the next run.
                    downloadIfMissing(
                        url = routingBase + seg,
                        dest = childOf(store.routing(pack.id), seg),
                        label = "walking data",
                        onProgress = onProgress,
                    )
                }
            }
            Log.i(TAG, "install ${pack.id}: done")
            onProgress(Progress.Done)
            true
        } catch (e: Exception) {
            Log.e(TAG, "install ${pack.id} failed", e)
            onProgress(Progress.Failed(e.message ?: "Download failed"))
            false
        }
    }

    /**
     * canonicalFile resolves ".." and symlinks. Requiring the base path plus a separator rejects a
     * name that resolves to the folder itself, to its parent, or to a sibling such as "routing2".
     */
    private fun childOf(dir: File, name: String): File {
        val base = dir.canonicalFile
        val f = File(base, name).canonicalFile
        check(f.path.startsWith(base.path + File.separator)) { "invalid file name: $name" }
        return f
    }

    private fun downloadIfMissing(
        url: String, dest: File, label: String, onProgress: (Progress) -> Unit,
    ) {
        // A zero-length file counts as missing and is downloaded again.
        if (dest.exists() && dest.length() > 0) {
            Log.i(TAG, "skip $label — already have ${dest.name}")
            return
        }
        download(url, dest) { bytes, total -> onProgress(Progress.Downloading(label, bytes, total)) }
    }

    /**
     * A non-2xx status or a null body throws, which aborts install unless it happens inside the
     * places runCatching.
     */
    private fun download(url: String, dest: File, onBytes: ((Long, Long) -> Unit)? = null) {
        val req = Request.Builder().url(url).build()
        client.newCall(req).execute().use { resp ->
            check(resp.isSuccessful) { "HTTP ${resp.code} for $url" }
            val body = checkNotNull(resp.body) { "empty body for $url" }
            val total = body.contentLength()
            // Bytes go to a ".part" file in the same folder, so dest appears only when complete. A
            // leftover .part from an interrupted run is overwritten by FileOutputStream.
            val tmp = File(dest.parentFile, dest.name + ".part")
            body.byteStream().use { input ->
                FileOutputStream(tmp).use { output ->
                    val buf = ByteArray(64 * 1024)
                    var read: Int
                    var sofar = 0L
                    while (input.read(buf).also { read = it } != -1) {
                        output.write(buf, 0, read)
                        sofar += read
                        onBytes?.invoke(sofar, total)
                    }
                }
            }
            // If renameTo returns false, the data is copied over dest and the temp file is
            // removed.
            if (!tmp.renameTo(dest)) {
                tmp.copyTo(dest, overwrite = true)
                tmp.delete()
            }
        }
    }

    private companion object {
        const val TAG = "DraratraPack"
    }
}
