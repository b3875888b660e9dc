/*
 * Base class for Robolectric tests. Before each test it resets the app's static state to what a
 * new process would have, and after each it marks the client disconnected and closes the CarUnit.
 * Its helpers write car nodes, store plate and pin, drain the main looper and poll for background
 * work.
 */
package com.syvodor.infotainmentcompanion

import android.content.Context
import android.os.Looper
import car.CarUnit
import com.google.firebase.database.FirebaseDatabase
import com.syvodor.infotainmentcompanion.activities.MainActivity
import com.syvodor.infotainmentcompanion.data.ApplicationData
import com.syvodor.infotainmentcompanion.http.ConnectionService
import com.syvodor.infotainmentcompanion.http.NLSService
import com.syvodor.stradesicure.UI.ToastSS
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Each test starts as a fresh app process would; a test uses its own plate, as listeners stay in the database. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds one instance per test, so every test gets its own CarUnit.
     */
    val car = CarUnit()

    @Before
    fun freshProcess() {
        // Android's runtime always has a default handler; ExceptionHandler reads it.
        if (Thread.getDefaultUncaughtExceptionHandler() == null)
            Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace() }
        // Statics outlive a test within one JVM, so each is reset by hand; the private toast field
        // of ToastSS is cleared by reflection.
        MainActivity.mainActivity = null
        NLSService.notifications.clear()
        ToastSS::class.java.getDeclaredField("toast").apply { isAccessible = true }.set(ToastSS, null)
        ApplicationData.preferences = app.getSharedPreferences("PREFS", Context.MODE_PRIVATE)
    }

    @After
    fun closeConnections() {
        ConnectionService.client?.isConnected = false
        car.close()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits for work on other threads, then runs what it posted to the main thread. */
    fun waitFor(condition: () -> Boolean) {
        // Five-second limit, polled every 10 ms; on timeout check throws IllegalStateException.
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
        idle()
    }

    /**
     * The plate is written as given, not uppercased, so callers pass uppercase plates to meet
     * carReference. premiumDate is one hour (3,600,000 ms) ahead of or behind now, so isPremium is
     * settled at once and stays so through the test.
     */
    fun writeCar(plate: String, pin: String, premium: Boolean, brand: String = "fiat") =
        FirebaseDatabase.getInstance().getReference("cars").child(plate).setValue(
            mapOf(
                "pin" to pin, "brand" to brand, "ipv4" to "127.0.0.1",
                "premiumDate" to System.currentTimeMillis() + if (premium) 3_600_000 else -3_600_000
            )
        )

    fun storeCar(plate: String?, pin: String?) {
        ApplicationData.username = plate
        ApplicationData.pin = pin
    }

    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()
}
