package com.draratra.app.util

/** Outcome of an API call: the data, or a message to show (with the server's error code, if any). */
sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    data class Error(val message: String, val code: String? = null) : ApiResult<Nothing>()
}
