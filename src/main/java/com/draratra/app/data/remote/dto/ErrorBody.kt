/*
 * Holds an error code and a message, either of which may be null.
 */
package com.draratra.app.data.remote.dto

data class ErrorBody(val code: String?, val message: String?)
