/*
 * Tests LogInActivity against the StandIn server. A correct password saves the user's fields and
 * opens the QR screen. A rejected password, or a reply that is not JSON, saves nothing. An empty
 * field never sends a request. The camera permission is checked when the screen opens, and the
 * forgot-password link opens the reset page.
 */
package com.bribedor.floservice.bios

import android.Manifest
import android.content.Intent
import android.view.View
import com.bribedor.floservice.bios.Activity.LogInActivity
import com.bribedor.floservice.bios.Utils.URLs
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LogInTest {
    @Before
    fun setUp() = StandIn.reset()

    /**
     * Fills in the fields and taps Log In without waiting, unlike logInThroughApp, so each test
     * waits for its own outcome.
     */
    private fun logInWith(userId: String, password: String): LogInActivity {
        val activity = Robolectric.buildActivity(LogInActivity::class.java).setup().get()
        activity.findViewById<TextInputEditText>(R.id.input_text_user_id)!!.setText(userId)
        activity.findViewById<TextInputEditText>(R.id.input_text_password)!!.setText(password)
        activity.findViewById<View>(R.id.button_log_in)!!.performClick()
        return activity
    }

    @Test
    fun rightPasswordSavesTheUserAndOpensQRCodeLogIn() {
        logInThroughApp()
        assertEquals("tech01", prefs().getString("user_id", null))
        assertEquals("Ravi Kumar", prefs().getString("user_name", null))
        assertEquals("technician", prefs().getString("user_privilage", null))
        // The server issues the key value, so the test only checks that it is not empty.
        assertTrue(prefs().getString("api_key", "")!!.isNotEmpty())
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndSavesNothing() {
        val activity = logInWith("tech01", "wrong")
        idleUntil { shows(activity, "Invalid User ID or Password") }
        assertFalse(activity.isFinishing)
        // A null result here means the key was never written, not just that it is blank.
        assertNull(prefs().getString("api_key", null))
    }

    @Test
    fun aReplyThatIsNoJsonEndsTheWaitAndSavesNothing() = pointing(URLs::logInUrl, URLs.forgotPassword) {
        val activity = logInWith("tech01", "pass@123")
        idleUntil { !ShadowDialog.getLatestDialog().isShowing }
        assertTrue(shows(activity, "Server not responding"))
        assertNull(prefs().getString("api_key", null))
    }

    @Test
    fun emptyFieldAsksForBothAndSendsNothing() {
        val activity = logInWith("tech01", "")
        idle()
        assertTrue(shows(activity, "UserID and Password Required"))
        // No dialog was ever created, which shows that no request was started.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun cameraPermissionIsCheckedOnTheLogInScreen() {
        val denied = Robolectric.buildActivity(LogInActivity::class.java).setup().get()
        idle()
        // Robolectric denies permissions unless they are granted, so the first screen shows the
        // prompt.
        assertTrue(shows(denied, "Please provide permission[" + Manifest.permission.CAMERA + "]"))

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val granted = Robolectric.buildActivity(LogInActivity::class.java).setup().get()
        idle()
        assertFalse(shows(granted, "Please provide permission"))
    }

    @Test
    fun forgotPasswordLinkOpensTheResetPage() {
        val activity = Robolectric.buildActivity(LogInActivity::class.java).setup().get()
        viewWithText(activity.window.decorView, "Forgot Password?")!!.performClick()
        val browse = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        // The first assert fixes the link to the reset path under StandIn.url. The second checks
        // that the screen opens URLs.forgotPassword itself.
        assertEquals(StandIn.url + "/bios/Authentication/ForgotPassword", browse.data.toString())
        assertEquals(URLs.forgotPassword, browse.data.toString())
    }
}
