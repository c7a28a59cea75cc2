/*
 * Credentials sent as the request body of auth/login.
 */
package com.draratra.app.data.remote.dto

data class LoginRequest(val username: String, val password: String)
