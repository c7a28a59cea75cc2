/*
 * Holds the latest version code returned by the app/version endpoint.
 */
package com.draratra.app.data.remote.dto

data class AppVersionResponse(val latestVersionCode: Int)
