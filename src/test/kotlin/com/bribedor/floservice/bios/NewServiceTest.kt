/*
 * Tests NewServiceActivity: the list of received services, its search filter, pull to refresh,
 * empty and failed loads, and the bottom-sheet action that marks a service not serviceable. open
 * waits until the adapter holds the expected number of rows. It then idles once more so the
 * RecyclerView can bind view holders before tests read them. Changes made through StandIn.post
 * must appear only after a refresh, or on other screens opened afterwards.
 */
package com.bribedor.floservice.bios

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bribedor.floservice.bios.Activity.NewServiceActivity
import com.bribedor.floservice.bios.Activity.ReturnServiceActivity
import com.bribedor.floservice.bios.Utils.URLs
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NewServiceTest {
    @Before
    fun setUp() {
        StandIn.reset()
        logInThroughApp()
    }

    private fun NewServiceActivity.list() = findViewById<RecyclerView>(R.id.activity_service_new_recycler_view)!!

    /**
     * The adapter count can be right before layout has run, and findViewHolderForAdapterPosition
     * needs views that are already bound, hence the extra idle.
     */
    private fun open(rows: Int) = Robolectric.buildActivity(NewServiceActivity::class.java).setup().get()
        .also { activity -> idleUntil { activity.list().adapter?.itemCount == rows }; idle() }

    @Test
    fun listsReceivedServicesAndSearchesAndRefreshesThem() {
        val activity = open(3)
        val status = activity.list().findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<TextView>(R.id.item_service_new_list_status)
        assertEquals("RECEIVED", status.text.toString())
        // A RECEIVED status is drawn in holo orange dark.
        assertEquals(ContextCompat.getColor(activity, android.R.color.holo_orange_dark), status.currentTextColor)
        assertTrue(shows(activity, "SR1001"))

        // Each pair is a query and the number of rows it must leave. Lower-case "sr100" keeps all
        // three rows, so matching ignores case and accepts part of the number. An empty query
        // restores the full list.
        for ((query, rows) in listOf("ANITA" to 1, "9123" to 1, "sr100" to 3, "sr1003" to 1, "nobody" to 0, "" to 3)) {
            search(activity, query)
            assertEquals(query, rows, activity.list().adapter!!.itemCount)
        }

        // Another client marks service 101 not serviceable, so the refresh must drop it and the
        // list goes from 3 rows to 2.
        StandIn.post("update_service_to_notservicable", "ser_prod_id" to "101", "remarks" to "elsewhere")
        pullToRefresh(activity.findViewById(R.id.activity_service_new_swipe_refresh)!!)
        idleUntil { activity.list().adapter!!.itemCount == 2 }
    }

    @Test
    fun noNewServicesShowsTheNoDataView() {
        // Marking all three services ready for delivery empties the new list before the screen
        // opens.
        for (id in listOf("101", "102", "103")) StandIn.post("update_rfd_status", "ser_prod_id" to id)
        val activity = Robolectric.buildActivity(NewServiceActivity::class.java).setup().get()
        idleUntil { activity.findViewById<View>(R.id.activity_service_new_no_data)!!.visibility == View.VISIBLE }
        idle()
        assertTrue(shows(activity, "No Data Found"))
    }

    @Test
    fun aRefreshAnsweredWithNoJsonEndsTheLoadingAndLeavesNoStaleCards() {
        val activity = open(3)
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.activity_service_new_swipe_refresh)!!
        // After the refresh that cannot be parsed, the spinner must stop and the list must hold no
        // child views, so no cards from the first load remain.
        refreshAnsweredWithNoJson(refresh, URLs::getNewService)
        idle()
        assertFalse(refresh.isRefreshing)
        assertEquals(0, activity.list().childCount)
    }

    @Test
    fun aFailedFirstLoadStillLetsTheUserSearch() = pointing(URLs::getNewService, missingCall) {
        val activity = Robolectric.buildActivity(NewServiceActivity::class.java).setup().get()
        idleUntil { activity.findViewById<View>(R.id.activity_service_new_no_data)!!.visibility == View.VISIBLE }
        search(activity, "sr")
        assertTrue(shows(activity, "No Data Found"))
    }

    /** Taps the first card and picks an action in its bottom sheet. */
    private fun pickAction(activity: NewServiceActivity, action: Int): BottomSheetDialog {
        activity.list().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        idle()
        // Passing false selects without animation. The idle lets the spinner's selection callback
        // run. Position 2 is the not-serviceable action in these tests.
        sheet.findViewById<Spinner>(R.id.layout_received_bottom_sheet_actions)!!.setSelection(action, false)
        idle()
        return sheet
    }

    @Test
    fun nonServiceableNeedsAReasonAndMovesTheServiceToReturns() {
        val activity = open(3)
        val sheet = pickAction(activity, 2)
        assertTrue(texts(sheet.window!!.decorView).contains("SR1001"))
        // Confirming with a blank reason only shows a toast. The raw list reply still contains the
        // service's number in lower case, so nothing was sent.
        clickAlert()
        assertEquals("Please Enter Reason", ShadowToast.getTextOfLatestToast())
        assertTrue(StandIn.post("get_new_service_list").contains("sr1001"))

        // A Spinner does not report the position that is already selected. Going back to 0 first
        // lets selecting 2 again open the alert again.
        sheet.findViewById<Spinner>(R.id.layout_received_bottom_sheet_actions)!!.setSelection(0, false)
        idle()
        pickAction(activity, 2)
        latestAlert().findViewById<TextInputEditText>(R.id.custom_user_input)!!.setText("Compressor seized")
        clickAlert()
        idleUntil { shows(activity, "Service marked as not serviceable") }
        idleUntil { activity.list().adapter!!.itemCount == 2 }

        // The service that was marked not serviceable must appear on the returns screen.
        val returns = Robolectric.buildActivity(ReturnServiceActivity::class.java).setup().get()
        idleUntil { shows(returns, "SR1001") }
    }
}
