package com.draratra.app.util

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.draratra.app.walk.WalkRecorder
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The device's position from LocationManager: the newest last-known fix, else one fresh GPS fix
 * within 10 s. Null without permission or when none is to be had.
 */
@SuppressLint("MissingPermission")
suspend fun currentDeviceLocation(context: Context): WalkRecorder.Pt? = try {
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val last = lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
    val fix = last ?: withTimeoutOrNull(10_000) {
        suspendCancellableCoroutine { cont ->
            LocationManagerCompat.getCurrentLocation(
                lm, LocationManager.GPS_PROVIDER, null as CancellationSignal?, ContextCompat.getMainExecutor(context),
            ) { cont.resume(it) }
        }
    }
    fix?.let { WalkRecorder.Pt(it.latitude, it.longitude, it.altitude, it.time) }
} catch (_: SecurityException) {
    null
}
