/*
 * Holds one TCP connection to the server at SERVER_IP on port 8080, opened on a background thread
 * by init. Once connected, a second thread reads strings in a loop, parses each as an InputMessage
 * and, for WhatsApp, answers the stored notification through its wearable reply actions. Outgoing
 * strings are written by sendMessage, each on a fresh thread. Any read or write failure sets
 * isConnected to false, whose setter tells MainActivity, clears ConnectionService.client, closes
 * the socket and streams and ends the read loop.
 */
package com.syvodor.infotainmentcompanion.http

import android.app.Notification
import android.app.RemoteInput
import android.app.Service
import android.content.Intent
import android.os.Bundle
import com.google.gson.Gson
import com.syvodor.infotainmentcompanion.activities.MainActivity
import com.syvodor.infotainmentcompanion.http.NLSService.InputMessage
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

class SocketClient(val SERVER_IP: String, val context: Service) {
    private var socket: Socket? = null

    private var output: DataOutputStream? = null
    private var input: DataInputStream? = null

    var isConnecting = false

    companion object {
        const val TIMEOUT = 5000
        const val SERVER_PORT = 8080
    }

    /**
     * Every assignment, true or false, is reported to MainActivity before the field changes.
     */
    var isConnected = false
        set(value) {
            MainActivity.mainActivity?.onConnect(value)

            field = value
            if(!value){
                // Dropping the shared client makes NLSService stop forwarding notifications until
                // a new client connects.
                ConnectionService.client = null

                socket?.close()
                output?.close()
                input?.close()
                // Ends messageListener's loop.
                input = null
            }
        }

    /**
     * Connecting blocks for up to TIMEOUT milliseconds, so it runs off the calling thread.
     */
    fun init(){
        Thread{
            connectToServer()
        }.start()
    }

    /** Tries connection to server */
    private fun connectToServer() {
        try {
            isConnecting = true
            socket = Socket()
            socket!!.connect(InetSocketAddress(SERVER_IP, SERVER_PORT), TIMEOUT)

            println("Connesso a $SERVER_IP:$SERVER_PORT con successo!")

            output = DataOutputStream(socket!!.getOutputStream())
            input = DataInputStream(socket!!.getInputStream())

            isConnecting = false
            // Set only after both streams exist, so the listener started next and sendMessage find
            // them ready.
            isConnected = true
            Thread(::messageListener).start()
        } catch (e: IOException) {
            isConnected = false
            isConnecting = false

            println(e.message.toString())
        }
    }

    private fun messageListener(){
        // Ricezione messaggi dal server
        while(input != null){
            try {
                // readUTF blocks until a length-prefixed modified UTF-8 string arrives.
                val messageReceived = input?.readUTF() ?: continue
                println("Messaggio ricevuto: $messageReceived.")
                onMessageReceived(messageReceived)
            } catch (e: IOException){
                // The connection is lost (the car closed it): closing it here ends this loop.
                if (isConnected) isConnected = false
            }
        }
    }

    private fun onMessageReceived(messageReceived: String){
        val message = Gson().fromJson(messageReceived, InputMessage::class.java)
        if(message.packageName == NLSService.ID_WHATSAPP){
            // The id is an index into the shared list; an id out of range is ignored.
            val sbn = NLSService.notifications.getOrNull(message.notificationId) ?: return
            // Each wearable action is tried in turn with the same text.
            for (a in Notification.WearableExtender(sbn.notification).actions) {
                if(a == null) return

                whatsappReply(a, message.message)
            }
        }
    }

    private fun whatsappReply(action: Notification.Action, msg: String) {
        try {
            val intent = Intent()
            val replyContent = Bundle()

            // Every remote input of the action receives the same text under its own result key.
            for (ri in action.remoteInputs)
                replyContent.putCharSequence(ri.resultKey, msg)

            RemoteInput.addResultsToIntent(action.remoteInputs, intent, replyContent)
            // Firing the action's pending intent with the filled intent delivers the reply as if
            // typed into the notification.
            action.actionIntent.send(context, 0, intent)
        } catch (e: Exception) {
        }
    }

    @Throws(IOException::class)
    fun sendMessage(content: String){
        println(content)
        Thread{
            try {
                // writeUTF prefixes the string with its two-byte encoded length, the same framing
                // readUTF expects for incoming messages.
                output!!.writeUTF(content)
                output!!.flush()
                println("$content inviato con successo.")
            } catch (e: Exception) {
                println(e.message)
                // A failed write tears the connection down through the isConnected setter.
                isConnected = false
            }
        }.start()
    }


}
