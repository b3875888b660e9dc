/*
 * Listens to posted notifications and, while a socket client is connected, drops low-priority,
 * group-summary, untitled and not-newer ones. It reduces the rest to a NotificationData and
 * broadcasts it as JSON in an intent whose action is the app id plus ".Notification". Each
 * forwarded StatusBarNotification is appended to the shared notifications list, and the id sent
 * with it equals its index there, so SocketClient can find the original when a reply arrives.
 */
package com.syvodor.infotainmentcompanion.http

import android.app.Notification
import android.content.Intent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.syvodor.infotainmentcompanion.R
import com.syvodor.infotainmentcompanion.utils.Utility

class NLSService : NotificationListenerService() {

    class NotificationData(val title: String, val text: String, val appName: String, val packageName: String, val id: Int)
    class InputMessage(val message: String, val notificationId: Int, val packageName: String)

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if(sbn == null) return

        handleNotificationPosted(sbn)
    }

    /**
     * Post time of the last forwarded notification per package; a package with no entry compares
     * against 0.
     */
    private val pkgLastNotificationWhen = mutableMapOf<String, Long>()
    private fun handleNotificationPosted(sbn: StatusBarNotification) {
        // Connessione al server assente
        if(ConnectionService.client?.isConnected != true) return

        // Notfica di bassa priorità
        if(sbn.notification.priority < Notification.PRIORITY_DEFAULT) return

        // Notifica riepilogo di gruppo
        if(sbn.notification.flags and Notification.FLAG_GROUP_SUMMARY != 0) return

        // Null means the notification was filtered out, so nothing is broadcast or stored.
        val notificationObj = getElaboratedNotificationObject(sbn) ?: return

        // Invio notifica in broadcast
        sendNotificationToBroadcast(notificationObj)
        // Added after the id was taken from the list size, so the id matches this index: with 3
        // stored, the id is 3 and this lands at index 3.
        notifications.add(sbn)
    }

    private fun getElaboratedNotificationObject(sbn: StatusBarNotification): NotificationData? {
        val pkg = sbn.packageName

        val extras = sbn.notification.extras
        val appName = APPS[pkg] ?: UNKNOWN

        val rawTitle = extras.getString(Notification.EXTRA_TITLE) ?: return null
        // Keeps the text before any "(" and then before any ":", e.g. "Family (2 messages): Anna"
        // becomes "Family".
        val title = rawTitle.split("(")[0].split(":")[0].trim()
        // A WhatsApp notification titled with the app name itself is not forwarded.
        if(appName == title && pkg == ID_WHATSAPP) return null

        // Notifiche non più recenti dell'ultima inviata per il pacchetto
        val lastWhen = pkgLastNotificationWhen[pkg] ?: 0
        // Equal times are dropped too: last 1000 and new 1000 returns null, so each package's
        // forwarded times strictly increase.
        if(lastWhen >= sbn.notification.`when`) return null

        pkgLastNotificationWhen[pkg] = sbn.notification.`when`

        // If the message is a whatsapp message in a group, extract the username
        val text = if(pkg == ID_WHATSAPP && extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION)) {
            // In a group title the part after the last ":" is the sender, e.g. "Anna" from the
            // example above, and it is prefixed to the text.
            val username = rawTitle.split(":").last().trim()
            "$username: ${extras.getString(Notification.EXTRA_TEXT)?.trim() ?: return null}"
        }
        else extras.getString(Notification.EXTRA_TEXT)?.trim() ?: return null

        val id = notifications.size
        return NotificationData(title, text, appName, pkg, id)
    }

    private fun sendNotificationToBroadcast(notificationData: NotificationData){
        val intent = Intent("${getString(R.string.app_id)}.Notification")
        intent.putExtra("notification", Utility.objectToJsonString(notificationData))
        sendBroadcast(intent)
    }

    companion object {
        const val ID_INSTAGRAM: String = "com.instagram.android"
        const val ID_WHATSAPP: String = "com.whatsapp"
        const val UNKNOWN = "UNKNOWN"

        /**
         * Shared with SocketClient, which looks up a reply's target by the index sent as its id.
         */
        var notifications = mutableListOf<StatusBarNotification>()
        val APPS = hashMapOf(
            Pair(ID_WHATSAPP, "WhatsApp"),
            Pair(ID_INSTAGRAM, "Instagram")
        )
    }
}
