/*
 * Records a walk from a foreground service. Each start command posts an ongoing notification and
 * hands the optional goal extra and the current time to WalkRecorder.start. It then asks for GPS
 * fixes, which onLocationChanged passes on to WalkRecorder.addLocation. The companion's start puts
 * the goal into the intent that onStartCommand reads back. onDestroy stops the updates, so fixes
 * arrive only between a start command and the service's destruction.
 */
package com.draratra.app.walk

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.draratra.app.R

/** Foreground service that feeds GPS fixes into [WalkRecorder] while a walk is recorded. */
class WalkRecordingService : Service(), LocationListener {

    /**
     * Lazy, so the system service is looked up only after the service's context is attached, not
     * during construction.
     */
    private val locationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL, "Walk recording", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Recording your walk")
            .setOngoing(true)
            .build()
        // The goal is null when the intent is null or has no goal extra, which starts a free walk.
        WalkRecorder.start(intent?.getStringExtra(EXTRA_GOAL), System.currentTimeMillis())
        // Without a location permission the walk still starts; it just gets no fixes.
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            // Asks for at most one fix every 2000 ms, and only after 5 m of movement. Callbacks
            // run on the main looper, so onLocationChanged runs on the main thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 5f, this, Looper.getMainLooper())
        } catch (_: SecurityException) {
        }
        // Not sticky: if the process is killed, the system does not recreate the service, so
        // recording does not resume by itself.
        return START_NOT_STICKY
    }

    override fun onLocationChanged(location: Location) {
        WalkRecorder.addLocation(location.latitude, location.longitude, location.altitude, location.time)
    }

    override fun onDestroy() {
        // Unregisters this listener, so no more fixes reach WalkRecorder once the service is gone.
        locationManager.removeUpdates(this)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "walk_recording"
        private const val NOTIFICATION_ID = 1
        private const val EXTRA_GOAL = "goal"

        /** Starts recording; [goal] is the planned loop's GeoJSON, or null for a free walk. */
        fun start(context: Context, goal: String?) {
            ContextCompat.startForegroundService(
                context, Intent(context, WalkRecordingService::class.java).putExtra(EXTRA_GOAL, goal),
            )
        }
    }
}
