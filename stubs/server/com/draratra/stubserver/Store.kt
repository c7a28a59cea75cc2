// Stand-in for the app's backend API, used by tests and the start command; not part of the app.
// In-memory accounts, tokens, walks, saved routes and badges. Callers hold the lock on Store.
package com.draratra.stubserver

import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class User(val id: String, val username: String, val password: String) {
    var unitsPref = "imperial"
    var defaultLengthM: Double? = 5000.0
    var maxGradientPercent: Double? = null
    var avoidBusyRoads: Boolean? = true
    var neverRepeatPaths: Boolean? = false
    var dogMode: Boolean? = false
    var buggyMode: Boolean? = false
    val walks = mutableListOf<Walk>()
    val savedRoutes = mutableListOf<SavedRoute>()
    val earnedBadges = linkedSetOf<String>()

    fun toJson() = json(
        "id" to id, "username" to username, "displayName" to username,
        "unitsPref" to unitsPref, "homeLat" to null, "homeLon" to null,
    )

    fun preferencesJson() = json(
        "defaultLengthM" to defaultLengthM, "maxGradientPercent" to maxGradientPercent,
        "avoidBusyRoads" to avoidBusyRoads, "neverRepeatPaths" to neverRepeatPaths,
        "dogMode" to dogMode, "buggyMode" to buggyMode,
    )
}

class Walk(
    val id: String, val title: String?, val startedAt: String, val distanceM: Double,
    val ascentM: Double, val descentM: Double, val durationS: Int?, val source: String,
    val isLoop: Boolean, val geometry: String?, val county: String?, val regionPackId: String?,
    val notes: String?, val weatherCondition: String?, val createdAt: String,
) {
    /** The app's WalkDto; [full] adds what only the export carries. */
    fun toJson(full: Boolean = false) = json(
        "id" to id, "title" to title, "startedAt" to startedAt, "distanceM" to distanceM,
        "ascentM" to ascentM, "descentM" to descentM, "durationS" to durationS, "source" to source,
        "isLoop" to isLoop, "county" to county, "notes" to notes, "favouritePart" to null,
        "weatherCondition" to weatherCondition, "createdAt" to createdAt,
    ).apply { if (full) put("geometry", geometry ?: JSONObject.NULL).put("regionPackId", regionPackId ?: JSONObject.NULL) }
}

class SavedRoute(
    val id: String, val name: String, val geometry: String, val distanceM: Double, val ascentM: Double,
    val startLat: Double, val startLon: Double, val gradientProfile: JSONArray?, val provenance: String?,
    val county: String?, val regionPackId: String?, val createdAt: String,
) {
    /** The app's SavedRouteDto; [full] adds what only the export carries. */
    fun toJson(full: Boolean = false) = json(
        "id" to id, "name" to name, "distanceM" to distanceM, "ascentM" to ascentM,
        "startLat" to startLat, "startLon" to startLon, "provenance" to provenance,
        "county" to county, "createdAt" to createdAt,
    ).apply {
        if (full) put("geometry", geometry).put("gradientProfile", gradientProfile ?: JSONObject.NULL)
            .put("regionPackId", regionPackId ?: JSONObject.NULL)
    }
}

private class Badge(val key: String, val name: String, val description: String, val earned: (List<Walk>) -> Boolean) {
    fun toJson() = json("key" to key, "name" to name, "description" to description)
}

object Store {
    private val users = mutableMapOf<String, User>()          // by lower-case username
    private val sessions = mutableMapOf<String, User>()       // one per sign-in; logout ends it
    private val accessTokens = mutableMapOf<String, String>() // token -> session id
    private val refreshTokens = mutableMapOf<String, String>() // token -> session id
    private val random = SecureRandom()

    // The app picks each badge's emoji from words in its key, so keys keep those words.
    private val badges = listOf(
        Badge("first_loop", "First loop", "Finish a walk that ends where it started.") { w -> w.any { it.isLoop } },
        Badge("ten_mile_walk", "Ten-miler", "Walk 10 miles (16.1 km) in one go.") { w -> w.any { it.distanceM >= 16093.44 } },
        Badge("climb_300", "Hill climber", "Climb 300 m or more in a single walk.") { w -> w.any { it.ascentM >= 300 } },
        Badge("dawn_walker", "Dawn walker", "Start a walk before 7 in the morning.") { w ->
            w.any { (startHour(it.startedAt) ?: 24) < 7 }
        },
        Badge("walk_count_10", "Ten walks", "Record 10 walks.") { w -> w.size >= 10 },
        Badge("distance_100km", "100 km club", "Walk 100 km in total.") { w -> w.sumOf { it.distanceM } >= 100_000 },
    )

    fun userFor(authorization: String?): User? {
        if (authorization == null || !authorization.startsWith("Bearer ", ignoreCase = true)) return null
        return accessTokens[authorization.substring(7).trim()]?.let { sessions[it] }
    }

    fun register(body: JSONObject): JSONObject {
        val (username, password) = credentials(body)
        val key = username.trim().lowercase()
        if (key in users) throw ApiError(409, "username_taken", "That username is already taken.")
        val user = User(UUID.randomUUID().toString(), username, password)
        users[key] = user
        return signIn(user, newSession(user))
    }

    fun login(body: JSONObject): JSONObject {
        val (username, password) = credentials(body)
        val user = users[username.trim().lowercase()]
        if (user == null || user.password != password) {
            throw ApiError(401, "invalid_credentials", "Wrong username or password.")
        }
        return signIn(user, newSession(user))
    }

    /** Swaps a refresh token for a new pair in the same session; the old one stops working. */
    fun refresh(body: JSONObject): JSONObject {
        val session = body.text("refreshToken")?.let { refreshTokens.remove(it) } ?: throw ApiError(401, null)
        val user = sessions[session] ?: throw ApiError(401, null)
        return signIn(user, session)
    }

    /** Ends the refresh token's session: it and every access token issued in it stop working. */
    fun logout(user: User, body: JSONObject): JSONObject? {
        val token = body.text("refreshToken")
        val session = token?.let { refreshTokens[it] }
        if (session != null && sessions[session] === user) {
            sessions.remove(session)
            refreshTokens.values.removeAll { it == session }
            accessTokens.values.removeAll { it == session }
        }
        return null
    }

    fun me(user: User) = json("user" to user.toJson(), "preferences" to user.preferencesJson())

    fun updatePreferences(user: User, body: JSONObject): JSONObject {
        val units = body.text("unitsPref")
        if (units != null && units != "metric" && units != "imperial") {
            badRequest("unitsPref must be \"metric\" or \"imperial\".")
        }
        val length = body.number("defaultLengthM")
        val gradient = body.number("maxGradientPercent")
        val dog = body.flag("dogMode")
        val buggy = body.flag("buggyMode")
        units?.let { user.unitsPref = it }
        length?.let { user.defaultLengthM = it }
        gradient?.let { user.maxGradientPercent = it }
        dog?.let { user.dogMode = it }
        buggy?.let { user.buggyMode = it }
        return me(user)
    }

    fun walks(user: User) = json("walks" to jsonArray(newestFirst(user.walks).map { it.toJson() }))

    fun createWalk(user: User, body: JSONObject): JSONObject {
        val startedAt = body.text("startedAt")?.takeIf { it.isNotBlank() } ?: badRequest("startedAt is required.")
        val distanceM = body.number("distanceM") ?: badRequest("distanceM is required.")
        if (distanceM < 0) badRequest("distanceM can't be negative.")
        val walk = Walk(
            id = UUID.randomUUID().toString(), title = body.text("title"), startedAt = startedAt,
            distanceM = distanceM, ascentM = body.number("ascentM") ?: 0.0, descentM = body.number("descentM") ?: 0.0,
            durationS = body.number("durationS")?.toInt(), source = body.text("source") ?: "recorded",
            isLoop = body.flag("isLoop") ?: false, geometry = body.text("geometry"), county = body.text("county"),
            regionPackId = body.text("regionPackId"), notes = body.text("notes"),
            weatherCondition = body.text("weatherCondition"), createdAt = now(),
        )
        user.walks += walk
        val unlocked = badges.filter { it.key !in user.earnedBadges && it.earned(user.walks) }
        user.earnedBadges += unlocked.map { it.key }
        return json("walk" to walk.toJson(), "newlyUnlocked" to jsonArray(unlocked.map { it.toJson() }))
    }

    fun allBadges() = json("achievements" to jsonArray(badges.map { it.toJson() }))

    fun myBadges(user: User) =
        json("achievements" to jsonArray(badges.filter { it.key in user.earnedBadges }.map { it.toJson() }))

    fun savedRoutes(user: User) = json("savedRoutes" to jsonArray(user.savedRoutes.asReversed().map { it.toJson() }))

    fun saveRoute(user: User, body: JSONObject): JSONObject {
        val name = body.text("name")?.trim()?.takeIf { it.isNotEmpty() } ?: badRequest("Give the route a name.")
        val geometry = body.text("geometry")?.takeIf { it.isNotBlank() } ?: badRequest("The route has no geometry.")
        val route = SavedRoute(
            id = UUID.randomUUID().toString(), name = name, geometry = geometry,
            distanceM = body.number("distanceM") ?: badRequest("distanceM is required."),
            ascentM = body.number("ascentM") ?: 0.0,
            startLat = body.number("startLat") ?: badRequest("startLat is required."),
            startLon = body.number("startLon") ?: badRequest("startLon is required."),
            gradientProfile = body.optJSONArray("gradientProfile"), provenance = body.text("provenance"),
            county = body.text("county"), regionPackId = body.text("regionPackId"), createdAt = now(),
        )
        user.savedRoutes += route
        return json("savedRoute" to route.toJson())
    }

    fun export(user: User) = json(
        "exportedAt" to now(),
        "user" to user.toJson(),
        "preferences" to user.preferencesJson(),
        "walks" to jsonArray(newestFirst(user.walks).map { it.toJson(full = true) }),
        "savedRoutes" to jsonArray(user.savedRoutes.asReversed().map { it.toJson(full = true) }),
        "badges" to jsonArray(user.earnedBadges),
    )

    private fun credentials(body: JSONObject): Pair<String, String> {
        val username = body.text("username")
        val password = body.text("password")
        if (username.isNullOrBlank() || password.isNullOrBlank()) badRequest("Enter a username and a password.")
        return username to password
    }

    private fun newSession(user: User) = UUID.randomUUID().toString().also { sessions[it] = user }

    private fun signIn(user: User, session: String): JSONObject {
        val access = newToken().also { accessTokens[it] = session }
        val refresh = newToken().also { refreshTokens[it] = session }
        return json("accessToken" to access, "refreshToken" to refresh, "user" to user.toJson())
    }

    private fun newToken(): String =
        ByteArray(32).also { random.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

    /** Latest startedAt first; among equal or unreadable times, the latest created first. */
    private fun newestFirst(walks: List<Walk>) =
        walks.asReversed().sortedByDescending { startInstant(it.startedAt) ?: Instant.MIN }

    private fun startInstant(iso: String): Instant? =
        runCatching { OffsetDateTime.parse(iso).toInstant() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC) }.getOrNull()

    /** The hour of day as written in the ISO string, e.g. 6 for "2024-05-01T06:30:00+01:00". */
    private fun startHour(iso: String) = Regex("[T ](\\d{2}):").find(iso)?.groupValues?.get(1)?.toInt()
}
