/*
 * Drives connection flows end to end: QR pairing, starting and stopping ConnectionService,
 * reacting to pin and premium changes in the database, and relaying notifications to the CarUnit
 * and its replies back. Robolectric does not run started services, so tests take the next
 * started-service intent and build the service by hand. waitFor bridges socket threads and the
 * main looper.
 */
package com.syvodor.infotainmentcompanion

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.View
import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import com.google.zxing.Result
import com.syvodor.infotainmentcompanion.activities.MainActivity
import com.syvodor.infotainmentcompanion.activities.QrCodeScanActivity
import com.syvodor.infotainmentcompanion.data.ApplicationData
import com.syvodor.infotainmentcompanion.http.ConnectionService
import com.syvodor.infotainmentcompanion.http.NLSService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.TimeUnit.SECONDS

class ConnectionTest : AppTest() {
    /** The host's step: Android creates the service that the app started. */
    private fun runStartedService(): ConnectionService {
        // Taking the intent consumes it from the queue, so a later nextStartedService sees only
        // newer starts.
        val intent = shadowOf(app).nextStartedService
        assertEquals(ConnectionService::class.java.name, intent.component?.className)
        val service = Robolectric.buildService(ConnectionService::class.java, intent).create().get()
        idle()
        // The car must accept the socket within five seconds before the client is expected to be
        // connected.
        assertTrue(car.accepted.tryAcquire(5, SECONDS))
        waitFor { ConnectionService.client?.isConnected == true }
        return service
    }

    private fun startConnected(plate: String): ActivityController<MainActivity> {
        // Same pin on both sides and premium, so canConnect holds and the main screen starts the
        // service.
        writeCar(plate, "1234", premium = true)
        storeCar(plate, "1234")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        runStartedService()
        return main
    }

    private fun assertScreen(main: MainActivity, connected: Boolean) {
        assertEquals(app.getString(if (connected) R.string.connesso else R.string.nonconnesso),
            main.findViewById<TextView>(R.id.main_stato).text)
        assertEquals(if (connected) View.VISIBLE else View.GONE, main.findViewById<View>(R.id.main_disconnect).visibility)
        assertEquals(if (connected) View.GONE else View.VISIBLE, main.findViewById<View>(R.id.main_connect).visibility)
    }

    @Test
    fun qrCodePairsWithTheCar() {
        writeCar("AB123CD", "1234", premium = true)
        writeCar("QR555EE", "5555", premium = false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.main_connect).performClick()
        val scan = Robolectric.buildActivity(QrCodeScanActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

        // The payload's lowercase targa is stored uppercased, as the asserts below show.
        scan.handleResult(Result("""{"ipv4":"127.0.0.1","targa":"ab123cd","pin":"1234"}""", null, null, null))
        idle()
        assertEquals("1234", ApplicationData.pin)
        assertEquals("AB123CD", ApplicationData.username)
        // The ${auto} placeholder of connected_to is replaced with the plate.
        assertEquals(app.getString(R.string.connected_to).replace("\${auto}", "AB123CD"), latestToast())
        assertEquals(ConnectionService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        // A non-premium car gets the not-premium toast, yet its plate and pin are still stored, as
        // the asserts after the next scan show.
        scan.handleResult(Result("""{"ipv4":"127.0.0.1","targa":"qr555ee","pin":"5555"}""", null, null, null))
        idle()
        assertEquals(app.getString(R.string.car_not_premium), latestToast())

        // Text that is not a car payload leaves the stored plate and pin untouched.
        scan.handleResult(Result("not a car", null, null, null))
        assertEquals("5555", ApplicationData.pin)
        assertEquals("QR555EE", ApplicationData.username)
    }

    @Test
    fun connectsToThePremiumCarWithTheSamePin() {
        val main = startConnected("CN111AA").get()
        // The client's context is the service, whose last foreground notification shows
        // startForeground ran.
        assertNotNull(shadowOf(ConnectionService.client!!.context).lastForegroundNotification)
        assertScreen(main, connected = true)

        // Closing the car side must clear the client and turn the screen to disconnected.
        car.close()
        waitFor { ConnectionService.client == null }
        assertScreen(main, connected = false)

        // A stored pin different from the database pin makes startConnectionService log out
        // instead of connecting.
        ApplicationData.pin = "0000"
        main.startConnectionService()
        idle()
        assertNull(ApplicationData.username)
        assertEquals(app.getString(R.string.no_permissions_connect), latestToast())
    }

    @Test
    fun disconnectLogsOut() {
        val main = startConnected("DS222BB").get()
        main.findViewById<View>(R.id.main_disconnect).performClick()

        assertNull(ApplicationData.username)
        assertNull(ApplicationData.pin)
        assertTrue(car.closed.tryAcquire(5, SECONDS))
        assertEquals(ConnectionService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        idle()
        assertScreen(main, connected = false)
    }

    @Test
    fun premiumDateChangesDisconnectAndReconnect() {
        val main = startConnected("PW333CC")
        val premiumDate = FirebaseDatabase.getInstance().getReference("cars/PW333CC/premiumDate")

        // A past date makes the car non-premium, which must close the socket and clear the client.
        premiumDate.setValue(System.currentTimeMillis() - 1000)
        idle()
        assertTrue(car.closed.tryAcquire(5, SECONDS))
        assertNull(ConnectionService.client)

        // A future date starts the service again, which runStartedService then creates and
        // connects.
        premiumDate.setValue(System.currentTimeMillis() + 3_600_000)
        idle()
        runStartedService()

        // Recreating registers a new screen; the old screen's listener must not start the service
        // as well.
        main.recreate()
        idle()
        premiumDate.setValue(System.currentTimeMillis() + 7_200_000)
        idle()
        // One start from the new screen's first read, one from the change: none from the old screen.
        assertEquals(2, generateSequence { shadowOf(app).nextStartedService }.count())
    }

    @Test
    fun differentRemotePinAtStartLogsOut() {
        // Remote pin 9999 differs from stored 1234, so opening the main screen logs out.
        writeCar("PC444DD", "9999", premium = true)
        storeCar("PC444DD", "1234")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        assertNull(ApplicationData.username)
    }

    /**
     * FLAG_MUTABLE lets the sent broadcast carry the RemoteInput results filled in at reply time.
     */
    private val replyIntent by lazy { PendingIntent.getBroadcast(app, 0, Intent("reply"), PendingIntent.FLAG_MUTABLE) }

    /**
     * Posts a group message from NLSService.ID_WHATSAPP whose reply action lives in a
     * WearableExtender with a RemoteInput keyed reply_text.
     */
    private fun post(nls: NLSService, priority: Int = Notification.PRIORITY_DEFAULT, summary: Boolean = false) {
        val reply = Notification.Action.Builder(null as Icon?, "Rispondi", replyIntent)
            .addRemoteInput(RemoteInput.Builder("reply_text").build()).build()
        val notification = Notification.Builder(app, "chat")
            .setContentTitle("Mario").setContentText("ciao ").setWhen(1000).setPriority(priority)
            .setGroup("chat").setGroupSummary(summary)
            .extend(Notification.WearableExtender().addAction(reply)).build()
        nls.onNotificationPosted(StatusBarNotification(NLSService.ID_WHATSAPP, NLSService.ID_WHATSAPP, 1, null, 0, 0,
            notification, Process.myUserHandle(), null, 1000))
        idle()
    }

    /**
     * The service is built directly, with no screen involved.
     */
    private fun connectAndPostWhatsApp(plate: String) {
        writeCar(plate, "1234", premium = true)
        storeCar(plate, "1234")
        Robolectric.buildService(ConnectionService::class.java).create()
        idle()
        waitFor { ConnectionService.client?.isConnected == true }
        val nls = Robolectric.buildService(NLSService::class.java).create().get()
        // Three posts: low priority, group summary and a normal one; only one message is expected
        // to reach the car.
        post(nls, priority = Notification.PRIORITY_LOW)
        post(nls, summary = true)
        post(nls)
    }

    @Test
    fun notificationsReachTheCar() {
        connectAndPostWhatsApp("NT666FF")
        // Title and trimmed text go out as JSON with appName, packageName and id 0; "ciao " with a
        // trailing space arrives as "ciao".
        assertEquals("""{"title":"Mario","text":"ciao","appName":"WhatsApp","packageName":"com.whatsapp","id":0}""",
            car.messages.poll(5, SECONDS))
        // No second message within 300 ms, so the low-priority and summary posts were filtered
        // out.
        assertNull(car.messages.poll(300, java.util.concurrent.TimeUnit.MILLISECONDS))
    }

    @Test
    fun carReplySendsTheWhatsAppReply() {
        connectAndPostWhatsApp("RP777GG")
        car.messages.poll(5, SECONDS)
        // The car answers with the text and the notificationId the phone assigned, 0.
        car.reply("""{"message":"arrivo","notificationId":0,"packageName":"com.whatsapp"}""")

        // The reply leaves through the PendingIntent broadcast, whose RemoteInput bundle carries
        // the typed text.
        waitFor { shadowOf(app).broadcastIntents.any { it.action == "reply" } }
        val sent = shadowOf(app).broadcastIntents.first { it.action == "reply" }
        assertEquals("arrivo", RemoteInput.getResultsFromIntent(sent)?.getCharSequence("reply_text"))
    }
}
