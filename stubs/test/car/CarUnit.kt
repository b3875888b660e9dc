// Stand-in for the car's infotainment unit, SocketClient's peer (a device, not rebuilt here): a TCP
// server on this machine at SocketClient.SERVER_PORT that reads writeUTF messages and writes replies.
// It is not app code: only the tests compile it.
package car

import com.syvodor.infotainmentcompanion.http.SocketClient
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import kotlin.concurrent.thread

class CarUnit : AutoCloseable {
    private val server = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getLoopbackAddress(), SocketClient.SERVER_PORT))
    }
    @Volatile private var phone: Socket? = null
    val messages = LinkedBlockingQueue<String>()
    val accepted = Semaphore(0)
    val closed = Semaphore(0)

    init {
        thread(isDaemon = true) {
            try {
                while (true) {
                    val socket = server.accept()
                    phone = socket
                    accepted.release()
                    thread(isDaemon = true) { read(socket) }
                }
            } catch (ignored: IOException) {
            }
        }
    }

    private fun read(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        try {
            while (true) messages.put(input.readUTF())
        } catch (e: IOException) {
            closed.release()
        }
    }

    /** Writes a message (an InputMessage JSON) to the phone last connected. */
    fun reply(message: String) {
        DataOutputStream(phone!!.getOutputStream()).apply { writeUTF(message); flush() }
    }

    override fun close() {
        server.close()
        phone?.close()
    }
}
