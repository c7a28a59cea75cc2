// Stand-in for the app's backend API, used by tests and the start command; not part of the app.
// A small in-memory HTTP server on 127.0.0.1 that answers the calls in the app's ApiService.
package com.draratra.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Ends a request with [status]: an error envelope, or an empty body when [code] is null. */
class ApiError(val status: Int, val code: String?, message: String = "") : RuntimeException(message)

fun badRequest(message: String): Nothing = throw ApiError(400, "invalid", message)

fun notFound(message: String = "Not found."): Nothing = throw ApiError(404, "not_found", message)

/** One request: its JSON body (parsed on first use) and, on routes that need a token, the caller. */
class Call(private val exchange: HttpExchange) {
    lateinit var user: User

    val body: JSONObject by lazy {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        try {
            JSONObject(text)
        } catch (e: JSONException) {
            throw ApiError(400, "bad_json", "The request body isn't valid JSON.")
        }
    }
}

object StubServer {
    /** What GET app/version answers; tests may change it at any time. */
    @Volatile
    var latestVersionCode: Int = System.getProperty("stub.latestVersionCode")?.toIntOrNull() ?: 3

    private var baseUrl: String? = null

    /** [open] routes need no access token. A handler returning null answers 204 No Content. */
    private class Route(val open: Boolean, val handle: (Call) -> JSONObject?)

    private val routes: Map<String, Route> = mapOf(
        "POST auth/register" to Route(true) { Store.register(it.body) },
        "POST auth/login" to Route(true) { Store.login(it.body) },
        "POST auth/refresh" to Route(true) { Store.refresh(it.body) },
        "POST auth/logout" to Route(false) { Store.logout(it.user, it.body) },
        "GET me" to Route(false) { Store.me(it.user) },
        "PATCH me/preferences" to Route(false) { Store.updatePreferences(it.user, it.body) },
        "GET region-packs" to Route(false) { Packs.list(baseUrl!!) },
        "GET walks" to Route(false) { Store.walks(it.user) },
        "POST walks" to Route(false) { Store.createWalk(it.user, it.body) },
        "GET badges" to Route(false) { Store.allBadges() },
        "GET badges/mine" to Route(false) { Store.myBadges(it.user) },
        "GET saved-routes" to Route(false) { Store.savedRoutes(it.user) },
        "POST saved-routes" to Route(false) { Store.saveRoute(it.user, it.body) },
        "POST routes/generate" to Route(false) { LoopGenerator.generate(it.body) },
        "GET app/version" to Route(false) { json("latestVersionCode" to latestVersionCode) },
        "GET export" to Route(false) { Store.export(it.user) },
    )

    /**
     * Starts the server once (later calls return the same URL) on a free port of 127.0.0.1 and
     * returns its base URL, `http://127.0.0.1:<port>/api/`. Its threads are daemon threads, so
     * they never keep the JVM alive on their own.
     */
    @Synchronized
    fun start(): String {
        baseUrl?.let { return it }
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.createContext("/") { handle(it) }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        // The dispatcher thread inherits daemon status from the thread that calls start().
        val starter = Thread { server.start() }
        starter.isDaemon = true
        starter.start()
        starter.join()
        return "http://127.0.0.1:${server.address.port}/api/".also { baseUrl = it }
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            if (!path.startsWith("/api/")) notFound()
            val relative = path.removePrefix("/api/")
            if (relative.startsWith("packs/") && exchange.requestMethod == "GET") {
                val file = Packs.file(relative.removePrefix("packs/"))
                send(exchange, 200, file.readBytes(), Packs.contentType(file))
                return
            }
            val route = routes["${exchange.requestMethod} ${relative.trimEnd('/')}"] ?: notFound()
            val call = Call(exchange)
            val result = synchronized(Store) {
                if (!route.open) {
                    call.user = Store.userFor(exchange.requestHeaders.getFirst("Authorization"))
                        ?: throw ApiError(401, null)
                }
                route.handle(call)
            }
            if (result == null) send(exchange, 204, null) else send(exchange, 200, result.toString().toByteArray())
        } catch (e: ApiError) {
            val body = e.code?.let { json("error" to json("code" to it, "message" to e.message)) }
            send(exchange, e.status, body?.toString()?.toByteArray())
        } catch (e: Exception) {
            val body = json("error" to json("code" to "server_error", "message" to "The stand-in server failed: $e"))
            runCatching { send(exchange, 500, body.toString().toByteArray()) }
        } finally {
            exchange.close()
        }
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray?, type: String = "application/json") {
        if (body == null || body.isEmpty()) {
            exchange.sendResponseHeaders(status, -1)
            return
        }
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}

/** Builds a JSON object; a null value is written as JSON null. */
fun json(vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().apply { for ((key, value) in pairs) put(key, value ?: JSONObject.NULL) }

fun jsonArray(items: Iterable<Any?>): JSONArray = JSONArray().apply { items.forEach { put(it ?: JSONObject.NULL) } }

/** A string field, or null when it is missing or JSON null. */
fun JSONObject.text(key: String): String? = if (isNull(key)) null else opt(key).toString()

fun JSONObject.number(key: String): Double? =
    if (isNull(key)) null else (opt(key) as? Number)?.toDouble() ?: badRequest("$key must be a number.")

fun JSONObject.flag(key: String): Boolean? =
    if (isNull(key)) null else opt(key) as? Boolean ?: badRequest("$key must be true or false.")
