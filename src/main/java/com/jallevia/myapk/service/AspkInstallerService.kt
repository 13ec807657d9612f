/*
 * Tracks app-install sessions and turns their status updates into a confirmation screen or
 * notifications. Status intents arrive in onStartCommand; a session waiting for user action gets
 * an entry in `sessions`, and its display name is read from AppDataStore under the session id. A
 * start() call sets a flag so onStartCommand calls pollSessions, which then reposts itself every
 * 500 ms while entries remain. A success, abort or failure status removes the entry and the stored
 * name, posts or cancels that session's notification, and stops the service. Notifications use the
 * session id as their id, so each later one replaces the earlier one.
 */
package com.jallevia.myapk.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Handler
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.jallevia.myapk.apk.AppDataStore
import com.jallevia.myapk.appdetail.activity.AspkInstallerActivity
import com.jallevia.myapk.framework.MyApkApplication
import com.bluefile.yun.R

class AspkInstallerService : Service() {
    companion object {
        /**
         * The flag makes onStartCommand run a polling pass instead of reading an install status
         * from the intent.
         */
        fun start(ctx: Context) {
            val intent = Intent(ctx, AspkInstallerService::class.java)
            intent.putExtra(EXTRA_CHECK_PENDING_INSTALL_ITEM_FLAG, true)
            ctx.startService(intent)
        }

        private const val EXTRA_CHECK_PENDING_INSTALL_ITEM_FLAG = "AspkInstallerService.EXTRA_CHECK_PENDING_INSTALL_ITEM_FLAG"
    }

    private var notificationManager: NotificationManager? = null
    /**
     * Keyed by session id; entries are added only on STATUS_PENDING_USER_ACTION and removed by a
     * final status or by pollSessions.
     */
    private val sessions = hashMapOf<Int, SessionEntry>()
    /**
     * The no-argument constructor binds to the creating thread's looper, so pollRunnable runs on
     * that thread, the same one as onStartCommand, and the map needs no locking.
     */
    private val handler = Handler()
    private val pollRunnable = object : Runnable {
        override fun run() {
            pollSessions()
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        createNotificationChannel()
    }

    override fun onDestroy() {
        sessions.clear()
        // Drops any pending pollRunnable so the 500 ms loop does not outlive the service.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun buildProgressNotification(name: String, readyToInstall: Boolean, intent: Intent?) : Notification {
        // Channel id "111" must match the channel created in createNotificationChannel, or Android
        // 8+ will not show the notification.
        val builder = NotificationCompat.Builder(applicationContext, "111")
        builder.setSmallIcon(R.drawable.img_logo_white_trans_96)
        builder.setColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
        builder.setContentTitle(name)
        builder.setPriority(NotificationCompat.PRIORITY_MAX)

        if (readyToInstall) {
            builder.setContentText(getString(R.string.ready_to_install))

            // Only the ready-to-install state with a confirm intent is tappable; the system intent
            // travels as an extra to AspkInstallerActivity.
            if (intent != null) {
                val activityIntent = Intent(this, AspkInstallerActivity::class.java)
                activityIntent.putExtra("AspkInstallerService.extra_intent", intent)
                val pendingIntent = PendingIntent.getActivity(
                    this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT
                )
                builder.setContentIntent(pendingIntent)
                builder.setAutoCancel(true)
            }
        } else {
            builder.setContentText(getString(R.string.installing))
        }

        return builder.build()
    }

    private fun buildSuccessNotification(name: String, packageName: String) : Notification {
        val builder = NotificationCompat.Builder(applicationContext, "111")
        builder.setSmallIcon(R.drawable.img_logo_white_trans_96)
        builder.setColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
        builder.setContentText(getString(R.string.install_success))
        builder.setContentTitle(name)
        builder.setPriority(NotificationCompat.PRIORITY_MAX)

        // With no package name there is neither a title fallback nor a launch action; with a name
        // stored, the package name is not used as title.
        if (packageName.isNotEmpty()) {
            if (name.isEmpty()) {
                builder.setContentTitle(packageName)
            }

            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            if (launchIntent != null) {
                builder.setContentIntent(PendingIntent.getActivity(this, 1, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                builder.setAutoCancel(true)
            }
        }

        return builder.build()
    }

    private fun buildFailedNotification(name: String, errorCode: Int) : Notification {
        val builder = NotificationCompat.Builder(applicationContext, "111")
        builder.setSmallIcon(R.drawable.img_logo_white_trans_96)
        builder.setColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
        builder.setContentText(getString(R.string.install_failed))
        builder.setContentTitle(name)
        builder.setPriority(NotificationCompat.PRIORITY_MAX)
        // This text replaces the generic failure text set above. Example: status 4 gives
        // install_failed_ formatted with 4, and an intent without a status gives the -999 default.
        val contentText = when (errorCode) {
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> getString(R.string.install_failed_incompatible)
            else -> getString(R.string.install_failed_, errorCode)
        }
        builder.setContentText(contentText)

        return builder.build()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // Flagged intents come only from start() and never carry an install status.
        if (intent.getBooleanExtra(EXTRA_CHECK_PENDING_INSTALL_ITEM_FLAG, false)) {
            pollSessions()
            return START_NOT_STICKY
        }

        // The -999 default sends a status-less intent to the else branch, where it is reported as
        // a failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
                // New entries start in state 0 with the session's current progress, or 0 if the
                // installer no longer knows the id, and an empty name if none is stored.
                sessions[id] = SessionEntry(
                    0,
                    packageManager.packageInstaller.getSessionInfo(id)?.progress ?: 0f,
                    AppDataStore.getInstance().getValue(id.toString()) as String? ?: ""
                )
                val myApp = application as? MyApkApplication ?: return START_NOT_STICKY
                val confirmIntent: Intent = intent.getParcelableExtra(Intent.EXTRA_INTENT)
                    ?: return START_NOT_STICKY
                // In the foreground the confirm screen opens at once; otherwise a notification
                // with the same id waits for the user to tap it.
                if (myApp.isForeground()) {
                    AspkInstallerActivity
                        .launcher
                        .launch(this, confirmIntent)
                } else {
                    val notification = buildProgressNotification(
                        AppDataStore.getInstance().getValue(id.toString()) as String? ?: "",
                        true,
                        confirmIntent
                    )
                    notificationManager?.notify(id, notification)
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                val id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
                sessions.remove(id)
                val notification = buildSuccessNotification(
                    AppDataStore.getInstance().getValue(id.toString()) as String? ?: "",
                    intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME) ?: ""
                )
                notificationManager?.notify(id, notification)
                // The stored name is removed only after the notification has read it; the abort
                // and failure branches keep the same order.
                AppDataStore.getInstance().removeValue(id.toString())
                stopSelf()
            }
            PackageInstaller.STATUS_FAILURE_ABORTED -> {
                val id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
                sessions.remove(id)
                // An abort shows no result notification; it only clears whatever this session had
                // posted.
                notificationManager?.cancel(id)
                AppDataStore.getInstance().removeValue(id.toString())
                stopSelf()
            }
            else -> {
                val id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
                sessions.remove(id)
                val notification = buildFailedNotification(
                    AppDataStore.getInstance().getValue(id.toString()) as String? ?: "",
                    status
                )
                notificationManager?.notify(id, notification)
                AppDataStore.getInstance().removeValue(id.toString())
                stopSelf()
            }
        }

        return START_NOT_STICKY
    }

    private fun pollSessions() {
        // The explicit iterator lets entries be removed mid-loop without a
        // ConcurrentModificationException.
        val iterator = sessions.keys.iterator()
        while (iterator.hasNext()) {
            val id = iterator.next()
            val session = packageManager.packageInstaller.getSessionInfo(id)
            if (session == null) {
                notificationManager?.cancel(id)
                iterator.remove()
                continue
            }

            val entry = sessions[id] ?: continue

            // Entries whose progress has not moved, and entries already in state 1, are skipped.
            // Example: created at t=0 with progress 0.0, a poll at t=500 still sees 0.0 and keeps
            // the entry; after 3000 ms it is dropped. Only state-0 entries time out; state-1
            // entries leave only when the session disappears or a final status arrives.
            if (entry.progress == session.progress || entry.state == 1) {
                if (entry.state == 0 && System.currentTimeMillis() - entry.startTime > 3000) {
                    // still untouched after 3 s: stop tracking it
                    notificationManager?.cancel(id)
                    iterator.remove()
                }

                continue
            }

            // State 1 means progress has been seen, which turns off the 3 s timeout and switches
            // the notification to "installing".
            entry.state = 1
            entry.progress = session.progress
            notificationManager?.notify(id, buildProgressNotification(entry.name, false, null))
        }

        // Polling continues every 500 ms while any session is tracked; an empty map stops the
        // service.
        if (sessions.size > 0) {
            handler.postDelayed(pollRunnable, 500)
        } else {
            stopSelf()
        }
    }

    /**
     * state is 0 while waiting for the user and 1 once progress moves; startTime is the base of
     * the 3 s timeout.
     */
    private class SessionEntry(state: Int, progress: Float, name: String) {
        val startTime : Long
        val name : String
        var state : Int
        var progress : Float

        init {
            this.startTime = System.currentTimeMillis()
            this.name = name
            this.state = state
            this.progress = progress
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; earlier versions ignore the channel id
        // passed to the builders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = getString(R.string.notification_channel_aspk_installer)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel("111", channelName, importance)
            channel.setShowBadge(false)
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
