/*
 * Same two fields as LoginRequest, sent to auth/register.
 */
package com.draratra.app.data.remote.dto

data class RegisterRequest(val username: String, val password: String)
