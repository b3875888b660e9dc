/*
 * Runs the home screen. It stores the shared preferences and a static handle to itself, installs
 * the crash handler, shows a one-time intro dialog and wires the four buttons, then checks the
 * stored PIN and the camera permission. A live listener on the premium date reference fetches the
 * user's car again on each change, then either starts the connection service or disconnects the
 * client. startConnectionService repeats its own internet, username, premium and PIN checks before
 * starting anything. onConnect swaps the connect and disconnect buttons and the status text
 * through runOnUiThread, so callers on any thread can use it.
 */
package com.syvodor.infotainmentcompanion.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.syvodor.infotainmentcompanion.R
import com.syvodor.infotainmentcompanion.data.ApplicationData
import com.syvodor.infotainmentcompanion.data.FirebaseClass
import com.syvodor.infotainmentcompanion.entities.MyCar
import com.syvodor.infotainmentcompanion.http.ConnectionService
import com.syvodor.infotainmentcompanion.support.ExceptionHandler
import com.syvodor.infotainmentcompanion.support.QRCodeReader
import com.syvodor.infotainmentcompanion.support.RunnablePar
import com.syvodor.infotainmentcompanion.utils.Utility
import com.smb.glowbutton.NeonButton

class MainActivity : SSActivity() {
    companion object {
    	/**
    	 * Public static handle to the current instance, set in initializeLayout; onDestroy clears
    	 * it only while it still points to that instance.
    	 */
    	var mainActivity: MainActivity? = null
    }
   
    private lateinit var connectBtn: NeonButton
    private lateinit var disconnectBtn : NeonButton
    private lateinit var moreBtn : NeonButton
    private lateinit var myCarBtn : NeonButton
    /**
     * Kept next to premiumListener so onDestroy can detach the exact listener from the same
     * reference it was added to.
     */
    private var premiumReference: DatabaseReference? = null
    private var premiumListener: ValueEventListener? = null

    override fun initializeLayout() {
        // A private prefs file named PREFS is handed to ApplicationData ahead of the isFirstStart
        // check and the listeners below, which read ApplicationData.
        ApplicationData.preferences =
            getSharedPreferences(
                "PREFS",
                MODE_PRIVATE
            )

        mainActivity = this

        // Installed once: later starts find it already in place.
        if (Thread.getDefaultUncaughtExceptionHandler() !is ExceptionHandler)
            Thread.setDefaultUncaughtExceptionHandler(ExceptionHandler())

        setContentView(R.layout.activity_main)
        if (ApplicationData.isFirstStart) {
            // Cleared before the dialog is built, so the intro text is shown on the first start
            // only.
            ApplicationData.isFirstStart = false

            val title = getString(R.string.welcome)
            val text = getString(R.string.intro)
            Utility.oneLineDialog(this, title, text)
        }
        // Must come after setContentView: setListeners looks the buttons up by id, and onConnect
        // later uses the lateinit fields it assigns.
        setListeners()
        onPremiumAccountListener()
        checkUserPin()
        requestPermissions()
    }
    /**
     * Each gate is checked in turn: internet, a stored username, the fetched car being premium,
     * and its pin matching the stored pin. A failed early check returns silently. A non-premium
     * car only shows a toast, while a pin mismatch also logs the user out.
     */
    fun startConnectionService() {
        if(!Utility.isInternetAvailable(this))
            return

        val myUsername = ApplicationData.username ?: return

        FirebaseClass.getCarObject(myUsername, RunnablePar { data ->
            val carObj = data as MyCar

            if (carObj.isPremium) {
                if (carObj.pin == ApplicationData.pin) {
                    val serviceIntent = Intent(this, ConnectionService::class.java)
                    // From API 26 (O) the service is started as a foreground service; older
                    // versions use plain startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        startForegroundService(serviceIntent)
                    else
                        startService(serviceIntent)
                } else {
                    MyCar.logout(this)
                    Utility.showToast(this, getString(R.string.no_permissions_connect))
                }
            } else {
                Utility.showToast(this, getString(R.string.no_permissions_connect))
            }
        })
    }

    /**
     * Connect opens the QR reader, disconnect logs out, and more opens InfoActivity.
     */
    private fun setListeners() {
        connectBtn = findViewById<NeonButton>(R.id.main_connect).apply {
            setOnClickListener {
                QRCodeReader(this@MainActivity)
            }
        }
        disconnectBtn = findViewById<NeonButton>(R.id.main_disconnect).apply {
            setOnClickListener {
                MyCar.logout(this@MainActivity)
            }
        }
        moreBtn = findViewById<NeonButton>(R.id.main_more).apply {
            setOnClickListener {
                Utility.navigateTo(this@MainActivity, InfoActivity::class.java)
            }
        }
        myCarBtn = findViewById<NeonButton>(R.id.main_mycar).apply {
            setOnClickListener {
                // With no username there is no car to show, so the QR reader opens instead of
                // MyCarActivity.
                if(ApplicationData.username == null) {
                    QRCodeReader(this@MainActivity)
                    return@setOnClickListener
                }

                Utility.navigateTo(this@MainActivity, MyCarActivity::class.java)
            }
        }
    }

    /**
     * Reads the remote pin once. Any value that differs from the stored one, such as null against
     * a stored pin, logs the user out. If pinReference is null, nothing is read.
     */
    fun checkUserPin() {
        FirebaseClass.pinReference?.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.value != ApplicationData.pin) {
                   MyCar.logout(this@MainActivity)
                }
            }

            // Read errors are ignored, so a failed read leaves the user logged in.
            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }

    /**
     * Exactly one of the connect and disconnect buttons is visible after each call.
     */
    fun onConnect(isConnected: Boolean){
        runOnUiThread {
            if(isConnected) {
                connectBtn.visibility = View.GONE
                disconnectBtn.visibility = View.VISIBLE
            } else {
                connectBtn.visibility = View.VISIBLE
                disconnectBtn.visibility = View.GONE
            }

            findViewById<TextView>(R.id.main_stato).text =
                if (isConnected) getString(R.string.connesso)
                else getString(R.string.nonconnesso)
        }
    }

    private fun onPremiumAccountListener() {
        // Fires with the current value and again on every change. Each time it starts or stops the
        // connection based on canConnect. It is removed when this screen is destroyed.
        premiumReference = FirebaseClass.premiumDateReference
        premiumListener = premiumReference?.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The snapshot value itself is unused; the car is fetched again. Nothing happens
                // while no username is stored.
                val myUsername = ApplicationData.username ?: return

                FirebaseClass.getCarObject(myUsername, RunnablePar { p ->
                    val myCar = p as MyCar

                    // Passing canConnect is not enough to connect, because startConnectionService
                    // still applies its premium and pin checks.
                    if (ConnectionService.canConnect(myCar)) {
                        startConnectionService()
                    } else {
                        ConnectionService.disconnectClient(this@MainActivity)
                    }
                })
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }

    override fun onDestroy() {
        // Detaching the listener stops the reference from calling back into a destroyed activity.
        premiumListener?.let { premiumReference?.removeEventListener(it) }
        // The identity check keeps a newer instance's handle when an older instance is destroyed
        // after it.
        if (mainActivity == this) mainActivity = null
        super.onDestroy()
    }

    fun requestPermissions() {
        // The request is made only while the permission is denied; its request code is the one
        // QrCodeScanActivity defines.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.CAMERA),
                QrCodeScanActivity.CAMERA_PERM_ID
            )
        }
    }
}
