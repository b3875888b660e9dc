/*
 * Covers the MyCar screen: brand logo lookup, the location button's premium, pin and network
 * checks, the premium button's route to checkout, and the main screen's more button. Each test
 * writes its own plate, then reopens the screen or clicks again so the new data is read.
 */
package com.syvodor.infotainmentcompanion

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.syvodor.infotainmentcompanion.activities.CheckoutActivity
import com.syvodor.infotainmentcompanion.activities.InfoActivity
import com.syvodor.infotainmentcompanion.activities.MainActivity
import com.syvodor.infotainmentcompanion.activities.MapsActivity
import com.syvodor.infotainmentcompanion.activities.MyCarActivity
import com.syvodor.infotainmentcompanion.activities.QrCodeScanActivity
import com.syvodor.infotainmentcompanion.data.ApplicationData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MyCarTest : AppTest() {
    /**
     * idle after setup lets the screen's database read arrive.
     */
    private fun myCar() = Robolectric.buildActivity(MyCarActivity::class.java).setup().get().also { idle() }

    private fun click(activity: AppCompatActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Null when no activity was started, so an equality assert also proves one was.
     */
    private fun nextScreen(activity: AppCompatActivity) = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun myCarShowsTheBrandLogo() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no stored plate, the car button opens QR scanning instead.
        click(main, R.id.main_mycar)
        assertEquals(QrCodeScanActivity::class.java.name, nextScreen(main))

        // The brand is written with a capital letter; the screen still finds the lowercase
        // drawable.
        writeCar("MC888HH", "1234", premium = true, brand = "Fiat")
        storeCar("MC888HH", "1234")
        click(main, R.id.main_mycar)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(MyCarActivity::class.java.name, intent.component?.className)
        val mycar = Robolectric.buildActivity(MyCarActivity::class.java, intent).setup().get()
        idle()
        assertEquals(R.drawable.fiat, shadowOf(mycar.findViewById<ImageView>(R.id.mycar_brand).drawable).createdFromResId)

        // An unknown brand has no drawable, so the screen falls back to car_icon; a new screen
        // rereads the brand.
        writeCar("MC888HH", "1234", premium = true, brand = "nobrand")
        assertEquals(R.drawable.car_icon, shadowOf(myCar().findViewById<ImageView>(R.id.mycar_brand).drawable).createdFromResId)
    }

    @Test
    fun carLocationOpensTheMapOnlyForAPremiumCarWithTheSamePin() {
        val mycar = myCar()
        // With no car stored, the button reports not premium rather than a missing car.
        click(mycar, R.id.mycar_location_btn)
        assertEquals(app.getString(R.string.car_not_premium), latestToast())

        writeCar("LC999II", "9999", premium = true)
        storeCar("LC999II", "1234")
        click(mycar, R.id.mycar_location_btn)
        // Premium, but stored pin 1234 against 9999, so canConnect fails.
        assertEquals(app.getString(R.string.no_permissions_connect), latestToast())

        ApplicationData.pin = "9999"
        click(mycar, R.id.mycar_location_btn)
        assertEquals(MapsActivity::class.java.name, nextScreen(mycar))

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the button shows network_err even for a car that passes both
        // checks.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        click(mycar, R.id.mycar_location_btn)
        assertEquals(app.getString(R.string.network_err), latestToast())
    }

    @Test
    fun premiumOpensTheCheckoutForACarThatIsNotPremium() {
        val mycar = myCar()
        click(mycar, R.id.mycar_premium)
        // No car stored gives no_auto here, unlike the location button.
        assertEquals(app.getString(R.string.no_auto), latestToast())

        writeCar("PR101JJ", "1234", premium = true)
        storeCar("PR101JJ", "1234")
        click(mycar, R.id.mycar_premium)
        assertEquals(app.getString(R.string.already_premium), latestToast())

        // Rewritten as expired; the next click reads it again and opens checkout.
        writeCar("PR101JJ", "1234", premium = false)
        click(mycar, R.id.mycar_premium)
        val intent = shadowOf(mycar).nextStartedActivity
        assertEquals(CheckoutActivity::class.java.name, intent.component?.className)
        assertNotNull(Robolectric.buildActivity(CheckoutActivity::class.java, intent).setup().get().findViewById(R.id.parent))
    }

    @Test
    fun moreOpensTheInfoScreenWithTheTopBar() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(main, R.id.main_more)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(InfoActivity::class.java.name, intent.component?.className)
        val info = Robolectric.buildActivity(InfoActivity::class.java, intent).setup().get()
        assertNotNull(info.findViewById(R.id.parent))
        // The top bar is the action bar's custom view, which holds the left icon.
        assertNotNull(info.supportActionBar!!.customView.findViewById(R.id.topbar_lefticon))
    }
}
