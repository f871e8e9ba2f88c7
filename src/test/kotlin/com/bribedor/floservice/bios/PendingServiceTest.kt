/*
 * Tests PendingServiceActivity: its list, search and refresh, and the bottom-sheet actions on a
 * card. sheet taps a card and waits until the sheet's separate components request has answered,
 * which shows as a text starting with "No components" or "Component". act picks an action by
 * spinner position. What a position does depends on the service: on SR1004 position 1 approves it,
 * on the approved sr1005 position 2 removes it from the list, and on service 101 position 2 asks
 * for a reason. Records changed through StandIn.post appear after a refresh or on screens opened
 * later.
 */
package com.bribedor.floservice.bios

import android.view.View
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bribedor.floservice.bios.Activity.MainActivity
import com.bribedor.floservice.bios.Activity.PendingServiceActivity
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

@RunWith(RobolectricTestRunner::class)
class PendingServiceTest {
    @Before
    fun setUp() {
        StandIn.reset()
        logInThroughApp()
    }

    private fun PendingServiceActivity.list() = findViewById<RecyclerView>(R.id.activity_service_pending_recycler_view)!!

    /**
     * Waits for the expected row count, then idles once more so view holders are bound before rows
     * are read.
     */
    private fun open(rows: Int) = Robolectric.buildActivity(PendingServiceActivity::class.java).setup().get()
        .also { activity -> idleUntil { activity.list().adapter?.itemCount == rows }; idle() }

    private fun row(activity: PendingServiceActivity, position: Int) =
        texts(activity.list().findViewHolderForAdapterPosition(position)!!.itemView)

    /** Taps a card and waits until its sheet has asked for the service's components. */
    private fun sheet(activity: PendingServiceActivity, position: Int): BottomSheetDialog {
        activity.list().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        idleUntil { texts(sheet.window!!.decorView).any { it.startsWith("No components") || it.startsWith("Component") } }
        idle()
        return sheet
    }

    private fun act(sheet: BottomSheetDialog, action: Int) {
        // Passing false selects without animation. The idle lets the selection callback open its
        // alert.
        sheet.findViewById<Spinner>(R.id.layout_serviceable_bottom_sheet_actions)!!.setSelection(action, false)
        idle()
    }

    @Test
    fun listsPendingServicesAndSearchesAndRefreshesThem() {
        val activity = open(2)
        // The first row shows the service number, a date and the SERVICEABLE status.
        assertTrue(row(activity, 0).containsAll(listOf("SR1004", "2026-11-28", "SERVICEABLE")))
        search(activity, "fatima")
        assertEquals(1, activity.list().adapter!!.itemCount)
        search(activity, "")
        assertEquals(2, activity.list().adapter!!.itemCount)

        // Services 104 and 105 are marked ready for delivery one at a time, so the rows go 2, then
        // 1, then 0. At zero the no-data view shows and no child views remain.
        StandIn.post("update_rfd_status", "ser_prod_id" to "104")
        pullToRefresh(activity.findViewById(R.id.activity_service_pending_swipe_refresh)!!)
        idleUntil { activity.list().adapter!!.itemCount == 1 }
        StandIn.post("update_rfd_status", "ser_prod_id" to "105")
        pullToRefresh(activity.findViewById(R.id.activity_service_pending_swipe_refresh)!!)
        idleUntil { activity.findViewById<View>(R.id.activity_service_pending_no_data)!!.visibility == View.VISIBLE }
        idle()
        assertEquals(0, activity.list().childCount)
    }

    @Test
    fun aRefreshAnsweredWithNoJsonEndsTheLoading() {
        val activity = open(2)
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.activity_service_pending_swipe_refresh)!!
        refreshAnsweredWithNoJson(refresh, URLs::getPendingServiceList)
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun serviceableSheetBillsTheStoredComponentsAndApproves() {
        val activity = open(2)
        val sheet = sheet(activity, 0)
        assertTrue(texts(sheet.window!!.decorView).containsAll(listOf("Component Details", "Item Name: Fan Motor",
            "Quantity: 3", "Material price: 12.75/-", "Amount: 38.25/-")))
        act(sheet, 1)
        clickAlert()
        idleUntil { shows(activity, "Service approved") }
        // Approving keeps the row in the list and only changes its status to APPROVED.
        idleUntil { activity.list().adapter!!.itemCount == 2 && row(activity, 0).contains("APPROVED") }
    }

    @Test
    fun approvedServiceGoesReadyForDeliveryAndTheCountsChange() {
        val activity = open(2)
        // Searching first puts sr1005 at position 0, so the sheet opens for that service.
        search(activity, "sr1005")
        idle()
        act(sheet(activity, 0), 2)
        clickAlert()
        idleUntil { activity.list().adapter!!.itemCount == 1 }
        val dashboard = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The dashboard's pending count falls from 2 to 1.
        idleUntil { shows(dashboard, "Pending Services : 1") }
    }

    @Test
    fun nonServiceableFromAPendingServiceNeedsAReason() {
        // Storing no components for service 101 adds it to the pending list, giving 3 rows, and
        // its sheet reports no components.
        StandIn.post("put_service_details", "ser_prod_id" to "101", "component" to "0", "component_data" to "[]")
        val activity = open(3)
        val sheet = sheet(activity, 0)
        assertTrue(texts(sheet.window!!.decorView).contains("No components are available"))
        act(sheet, 2)
        latestAlert().findViewById<TextInputEditText>(R.id.custom_user_input)!!.setText("Panel cracked")
        clickAlert()
        idleUntil { activity.list().adapter!!.itemCount == 2 }
        // The raw reply of the returned-service list now contains service 101.
        assertTrue(StandIn.post("get_retunred_service_list").contains("sr1001"))
    }
}
