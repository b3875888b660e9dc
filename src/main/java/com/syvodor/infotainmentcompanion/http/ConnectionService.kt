/*
 * Foreground service that links the phone to the stored plate's car through a SocketClient. On
 * creation it posts its ongoing notification, registers a receiver for the app's notification
 * broadcast, then reads the car and opens a client to the car's ipv4. Each broadcast's text is
 * sent through the shared companion client. disconnectClient marks that client disconnected and
 * stops the service, whose onDestroy unregisters the receiver.
 */
package com.syvodor.infotainmentcompanion.http

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.syvodor.infotainmentcompanion.R
import com.syvodor.infotainmentcompanion.data.ApplicationData
import com.syvodor.infotainmentcompanion.data.FirebaseClass
import com.syvodor.infotainmentcompanion.entities.MyCar
import com.syvodor.infotainmentcompanion.support.RunnablePar

/**
 * Keeps the connection to the car in the foreground: it connects to the stored plate's car and
 * sends it every notification that NLSService broadcasts.
 */
class ConnectionService : Service() {
    companion object {
        private const val CHANNEL_ID = "connection"
        private const val NOTIFICATION_ID = 1

        var client: SocketClient? = null

        /**
         * Both conditions must hold: premium by the current clock, and the database pin equal to
         * the stored pin; a null stored pin matches only a null database pin.
         */
        fun canConnect(car: MyCar) = car.isPremium && car.pin == ApplicationData.pin

        /** Closes the client and stops the service. */
        fun disconnectClient(context: Context) {
            client?.isConnected = false
            context.stopService(Intent(context, ConnectionService::class.java))
        }
    }

    private val notificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // An intent without the extra is ignored, and with no client yet the message is
            // dropped.
            client?.sendMessage(intent.getStringExtra("notification") ?: return)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist from API 26 on; older versions build the notification
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        startForeground(
            NOTIFICATION_ID,
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.car_icon)
                .setContentTitle(getString(R.string.connesso))
                .build()
        )

        registerReceiver(notificationReceiver, IntentFilter("${getString(R.string.app_id)}.Notification"))

        // With no stored plate the service stays in the foreground without a client; a car with no
        // ipv4 also leaves the client null.
        FirebaseClass.getCarObject(ApplicationData.username ?: return, RunnablePar { p ->
            val ipv4 = (p as MyCar).ipv4 ?: return@RunnablePar
            client = SocketClient(ipv4, this).also { it.init() }
        })
    }

    override fun onDestroy() {
        unregisterReceiver(notificationReceiver)
        super.onDestroy()
    }
}
