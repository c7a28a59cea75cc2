/*
 * Checks how safeCall turns a thrown exception into ApiResult.Error. An HTTP error body in the
 * server's envelope supplies the message and code; otherwise the status picks a fixed message, and
 * an IOException gives the connection message.
 */
package com.draratra.app

import com.draratra.app.data.remote.dto.ErrorEnvelope
import com.draratra.app.util.ApiResult
import com.draratra.app.util.safeCall
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

class SafeCallTest {
    private val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(ErrorEnvelope::class.java)

    /**
     * The block throws straight away, so safeCall only ever sees the exception.
     */
    private fun failWith(e: Exception) = runBlocking { safeCall<Unit>(adapter) { throw e } }

    /**
     * Builds a Retrofit error response with the given status and body; the body has no media type.
     */
    private fun http(code: Int, body: String = "") = HttpException(Response.error<Unit>(code, body.toResponseBody(null)))

    @Test fun theServersMessageWinsElseAFallbackByStatus() {
        assertEquals(ApiResult.Error("Taken.", "conflict"), failWith(http(409, """{"error":{"code":"conflict","message":"Taken."}}""")))
        assertEquals(ApiResult.Error("Please sign in again."), failWith(http(401)))
        // An HTML body cannot be read as an envelope, so the 503 status picks the message.
        assertEquals(ApiResult.Error("The server had a problem. Please try again shortly."), failWith(http(503, "<html>")))
        assertEquals(ApiResult.Error("Something didn't work. Please try again."), failWith(http(404)))
        assertEquals(
            ApiResult.Error("Couldn't reach the server. Check your connection and that the API is running."),
            failWith(IOException("refused")),
        )
    }
}
