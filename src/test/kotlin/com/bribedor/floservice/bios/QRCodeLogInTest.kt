/*
 * Tests QRCodeLogInActivity after a login through the app. scan mimics the scanner: it takes the
 * intent started for a result and feeds back Intents.Scan.RESULT, which parseActivityResult reads.
 * The centre's code must close the screen and open MainActivity. Any other code must leave the
 * screen open with the server's message.
 */
package com.bribedor.floservice.bios

import android.app.Activity
import android.content.Intent
import android.view.View
import com.bribedor.floservice.bios.Activity.MainActivity
import com.bribedor.floservice.bios.Activity.QRCodeLogInActivity
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QRCodeLogInTest {
    @Before
    fun setUp() {
        StandIn.reset()
        logInThroughApp()
    }

    /** Taps Scan and hands back what the camera read, as the scanner screen does. */
    private fun scan(code: String): QRCodeLogInActivity {
        val activity = Robolectric.buildActivity(QRCodeLogInActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.activity_qr_code_log_in_scan)!!.performClick()
        val scanner = shadowOf(activity).nextStartedActivityForResult
        // Checks that Scan starts the ZXing CaptureActivity.
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.intent.component!!.className)
        // receiveResult matches the started intent to its request code and delivers the result to
        // onActivityResult.
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, code))
        return activity
    }

    @Test
    fun centresCodeOpensTheDashboard() {
        val activity = scan("FLO-BIOS-CENTRE-7731")
        idleUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongCodeStaysWithTheServersMessage() {
        val activity = scan("SOME-OTHER-CODE")
        idleUntil { shows(activity, "Invalid QR code") }
        assertFalse(activity.isFinishing)
    }
}
