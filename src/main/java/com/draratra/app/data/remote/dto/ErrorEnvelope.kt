/*
 * Wraps a single nullable ErrorBody under the error field.
 */
package com.draratra.app.data.remote.dto

data class ErrorEnvelope(val error: ErrorBody?)
