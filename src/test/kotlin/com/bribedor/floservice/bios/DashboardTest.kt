/*
 * Robolectric tests of the MainActivity dashboard, run against the server that StandIn provides,
 * after a login through the app in setUp. openDashboard waits until the first reply has filled in
 * the counts. StandIn.post changes records the way another client would, and a pull to refresh
 * must show those changes. The tests also check the settings screen and that logging out blanks
 * the saved user.
 */
package com.bribedor.floservice.bios

import android.view.View
import com.bribedor.floservice.bios.Activity.LogInActivity
import com.bribedor.floservice.bios.Activity.MainActivity
import com.bribedor.floservice.bios.Activity.NewServiceActivity
import com.bribedor.floservice.bios.Activity.SettingsActivity
import com.bribedor.floservice.bios.Utils.URLs
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @Before
    fun setUp() {
        // Reloading the records before logging in makes every test start from the same counts.
        StandIn.reset()
        logInThroughApp()
    }

    /**
     * The new-service count appearing is taken as the sign that the dashboard reply has arrived.
     */
    private fun openDashboard() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { activity -> idleUntil { shows(activity, "New Services : 3") } }

    @Test
    fun showsTheUserAndTheCountsAndRefreshesThem() {
        val activity = openDashboard()
        for (text in listOf("Ravi Kumar", "TECH01", "Pending Services : 2", "Return Services : 2")) {
            assertTrue(text, shows(activity, text))
        }

        // Marking services 104 and 105 ready for delivery removes both pending services, so after
        // the refresh the count goes from 2 to 0.
        StandIn.post("update_rfd_status", "ser_prod_id" to "104")
        StandIn.post("update_rfd_status", "ser_prod_id" to "105")
        pullToRefresh(activity.findViewById(R.id.activity_main_swipe_to_refresh)!!)
        idleUntil { shows(activity, "Pending Services : 0") }
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.activity_main_swipe_to_refresh)!!
        // With the dashboard call pointed at a page that is not JSON, the test only requires the
        // refresh spinner to stop.
        pointing(URLs::getDashBoardDetails, URLs.forgotPassword) {
            pullToRefresh(refresh)
            idleUntil { !refresh.isRefreshing }
        }

        // With nothing pending, tapping the card shows the no-data message and opens no screen.
        activity.findViewById<View>(R.id.pending_service_card_view)!!.performClick()
        idle()
        assertTrue(shows(activity, "No Data Found"))
        assertNull(shadowOf(activity).nextStartedActivity)

        activity.findViewById<View>(R.id.new_service_card_view)!!.performClick()
        // nextStartedActivity removes what it returns, so this reads only the activity started by
        // the click on the new service card.
        assertEquals(NewServiceActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsShowTheUserAndLogOutBlanksTheKey() {
        val main = openDashboard()
        shadowOf(main).clickMenuItem(R.id.main_menu_setting)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertTrue(shows(settings, "User Name: Ravi Kumar"))
        assertTrue(shows(settings, "User ID: TECH01"))

        settings.findViewById<View>(R.id.activity_settings_log_ot_button)!!.performClick()
        // Confirms the log-out dialog with its positive button.
        clickAlert()
        // Log out writes empty strings rather than removing the keys, because a read with a null
        // default returns the empty string here.
        assertEquals("", prefs().getString("api_key", null))
        assertEquals("", prefs().getString("user_id", null))
        assertEquals(LogInActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        // After log out, the launcher sends the user back to LogInActivity.
        assertTrue(launch() is LogInActivity)
    }
}
