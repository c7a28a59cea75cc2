package com.draratra.app.util

import com.squareup.moshi.JsonAdapter
import com.draratra.app.data.remote.dto.ErrorEnvelope
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Runs a suspending network call and converts any failure into an ApiResult.Error with a
 * human-readable message. Transport exceptions (DNS failure giving UnknownHost,
 * connect refused, TLS, timeouts — all IOExceptions) become a connection message, and
 * HTTP errors show the server's own message from the error body when there is one,
 * instead of a raw exception string.
 */
suspend inline fun <T> safeCall(
    errorAdapter: JsonAdapter<ErrorEnvelope>,
    crossinline block: suspend () -> T,
): ApiResult<T> = withContext(Dispatchers.IO) {
    try {
        ApiResult.Success(block())
    } catch (e: HttpException) {
        // A missing, empty or non-JSON error body yields null here, so the status-based fallback
        // below is used instead of throwing.
        val envelope = runCatching {
            e.response()?.errorBody()?.string()?.let(errorAdapter::fromJson)
        }.getOrNull()
        val fallback = when (e.code()) {
            401 -> "Please sign in again."
            in 500..599 -> "The server had a problem. Please try again shortly."
            else -> "Something didn't work. Please try again."
        }
        // The server's message wins over the fallback; the code is passed on only when the body
        // parsed, otherwise it is null.
        ApiResult.Error(envelope?.error?.message ?: fallback, envelope?.error?.code)
    } catch (e: IOException) {
        // Only reached for non-HTTP transport failures.
        ApiResult.Error(
            "Couldn't reach the server. Check your connection and that the API is running."
        )
    } catch (e: Exception) {
        ApiResult.Error("Something went wrong.")
    }
}
