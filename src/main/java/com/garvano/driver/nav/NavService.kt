/*
 * Runs route guidance as a foreground service that feeds Android location fixes into the shared
 * engine from NavEngineHost and mirrors that engine's ui flow into an ongoing notification with an
 * End action. onStartCommand first promotes the service to the foreground, then registers GPS and
 * network listeners. onFix converts each accepted Location with fixOf before handing it to the
 * engine. A coroutine started in onCreate rebuilds the notification whenever its text changes. The
 * foreground flag and lm keep repeated start commands from re-promoting the service or
 * re-registering listeners.
 */
package com.garvano.driver.nav

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.garvano.driver.nav.engine.Fix
import com.garvano.driver.nav.engine.NavFmt
import com.garvano.driver.nav.engine.NavLang
import com.garvano.driver.nav.engine.NavUi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps the guidance engine alive with the screen
 * off / app backgrounded.
 *
 * Location is acquired here through the plain Android LocationManager
 * (GPS at 1 Hz, network as fallback). The foreground service carries the
 * `location` type only while a location permission is granted.
 */
class NavService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    private val main = Handler(Looper.getMainLooper())
    private val scope = MainScope()
    /**
     * Non-null once startGps has run past its guard, which makes later calls return early;
     * onDestroy unregisters the listener and clears it.
     */
    private var lm: LocationManager? = null
    /**
     * Wall-clock time of the latest GPS fix; at 0, network fixes pass until the first GPS fix
     * arrives.
     */
    private var lastGpsAt = 0L
    /**
     * Set only after startForeground returns without throwing; updateNotification uses it to retry
     * a refused start and to decide whether an inactive UI stops the service.
     */
    private var foreground = false
    /**
     * Text of the last notification posted from the ui flow; an identical text skips rebuilding
     * and re-posting.
     */
    private var lastText = ""

    private val listener = object : LocationListener {
        override fun onLocationChanged(l: Location) = onFix(l)
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
        override fun onProviderEnabled(p: String) {}
        override fun onProviderDisabled(p: String) {}
    }

    override fun onCreate() {
        super.onCreate()
        running = true
        // Live notification: route + distance + driver's language + End action.
        scope.launch {
            // StateFlow delivers its current value at once, and collectLatest cancels an
            // unfinished update when a newer UI state arrives.
            NavEngineHost.engine(this@NavService).ui.collectLatest { updateNotification(it) }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Sent by the notification's End action built in build(); ends the route and stops without
        // promoting or starting location.
        if (intent?.action == ACTION_END) {
            NavEngineHost.engine(this).end()
            stopSelf()
            return START_NOT_STICKY
        }
        // Built from the current ui value because the collector started in onCreate may not have
        // posted anything yet.
        goForeground(build(NavEngineHost.engine(this).ui.value))
        startGps()
        return START_NOT_STICKY
    }

    private fun goForeground(n: Notification) {
        if (foreground) return
        try {
            // The location service type is passed only from API 29 and only while a location
            // permission is granted; otherwise the plain overload is used.
            if (Build.VERSION.SDK_INT >= 29 && hasLocation()) {
                startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(ID, n)
            }
            foreground = true
        } catch (e: Exception) {
            Log.w(TAG, "foreground refused: ${e.javaClass.simpleName}")
        }
    }

    private fun hasLocation() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission") // gated by hasLocation(); SecurityException guarded below
    private fun startGps() {
        // Replay supplies its own positions, so no listener is registered then; otherwise this
        // also returns early when updates were already requested or no permission is held.
        if (NavEngineHost.replaying || lm != null || !hasLocation()) return
        lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            // GPS at 1 Hz, network every 3 s as a fallback.
            if (lm!!.isProviderEnabled(LocationManager.GPS_PROVIDER))
                // A minimum distance of 0 delivers updates even when stationary; callbacks arrive
                // on the main looper, the same thread as the notification collector.
                lm!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, listener, Looper.getMainLooper())
            if (lm!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                lm!!.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0f, listener, Looper.getMainLooper())
        } catch (e: Exception) {
            Log.w(TAG, "gps: ${e.javaClass.simpleName}")
        }
    }

    private fun onFix(l: Location) {
        if (NavEngineHost.replaying) return
        val now = System.currentTimeMillis()
        if (l.provider == LocationManager.GPS_PROVIDER) lastGpsAt = now
        else if (now - lastGpsAt < 10_000) return           // network only as fallback
        NavEngineHost.engine(this).onFix(fixOf(l))
    }

    private fun updateNotification(u: NavUi) {
        if (!u.active) {
            // An ended route stops the service, but only once it had actually been foregrounded.
            if (foreground) stopSelf()
            return
        }
        val text = notifText(u)
        if (text == lastText) return
        lastText = text
        val n = build(u)
        if (!foreground) goForeground(n) // foreground start was refused earlier — retry
        else (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(ID, n)
    }

    // Builds "<dist> · Exit N · <shield> · <road>" from the banner pieces.
    private fun notifText(u: NavUi): String {
        // Without a banner, the notification shows the translated generic line.
        val b = u.banner ?: return NavLang.t("Navigation is on", u.lang)
        // listOfNotNull drops missing pieces, e.g. no exit gives "<dist> · <shield> · <road>".
        return listOfNotNull(
            NavFmt.dist(u.distToManeuverM, u.lang),
            b.exit?.let { "${NavLang.t("Exit", u.lang)} $it" },
            b.shield,
            b.primary,
        ).joinToString(" · ")
    }

    private fun build(u: NavUi): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only on API 26+ and only if it doesn't exist yet, at low
        // importance and without a badge.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CH) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CH, "Navigation", NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) })
        }
        // These flags bring an already running activity forward instead of stacking a new one.
        val launch = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        }
        val open = launch?.let {
            PendingIntent.getActivity(this, 1, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        // Request code 2 keeps this PendingIntent distinct from the open intent, which uses code
        // 1.
        val end = PendingIntent.getService(
            this, 2,
            Intent(this, NavService::class.java).setAction(ACTION_END),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val lang = u.lang
        return NotificationCompat.Builder(this, CH)
            .setSmallIcon(com.garvano.driver.R.drawable.ic_stat_haultalk)
            .setContentTitle(u.destination.ifEmpty { NavLang.t("Navigation is on", lang) })
            .setContentText(notifText(u))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
            .setContentIntent(open)
            .addAction(0, NavLang.t("End", lang), end)
            .build()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swiped away: end the route cleanly before stopping.
        NavEngineHost.engine(this).end()
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        running = false
        // Unregistering may throw; that is ignored so the rest of teardown still runs.
        try { lm?.removeUpdates(listener) } catch (_: Exception) {}
        lm = null
        // Cancelling the scope stops the ui collector, so no notification is posted after
        // destruction.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val ID = 4108
        const val CH = "haultalk_nav"
        private const val TAG = "HTNav"
        const val ACTION_END = "com.garvano.haultalk.nav.END"

        @Volatile
        var running = false
            private set

        /**
         * Converts a platform Location into the engine's Fix, mapping absent accuracy or speed to
         * null; the course is kept only when moving faster than 1.5 m/s, e.g. a bearing reported
         * at 1.0 m/s yields a null courseDeg.
         */
        fun fixOf(l: Location) = Fix(
            lat = l.latitude,
            lng = l.longitude,
            accM = if (l.hasAccuracy()) l.accuracy.toDouble() else null,
            speedMs = if (l.hasSpeed()) l.speed.toDouble() else null,
            courseDeg = if (l.hasBearing() && l.hasSpeed() && l.speed > 1.5f)
                l.bearing.toDouble() else null,
            timeMs = l.time,
        )

        fun start(ctx: Context) {
            try {
                // The service calls startForeground in onStartCommand via goForeground.
                ContextCompat.startForegroundService(ctx, Intent(ctx, NavService::class.java))
            } catch (e: Exception) {
                // Background start refused.
                Log.w(TAG, "start: ${e.javaClass.simpleName}")
            }
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, NavService::class.java))
        }
    }
}
