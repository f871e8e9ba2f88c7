/*
 * Tests ReturnServiceActivity: the two returned services in the loaded records, the search filter,
 * and a refresh that picks up a service another client marked not serviceable. It also checks that
 * a refresh answered with a reply that is not JSON stops the spinner, and that the no-data view
 * appears once both returned services are moved on.
 */
package com.bribedor.floservice.bios

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bribedor.floservice.bios.Activity.ReturnServiceActivity
import com.bribedor.floservice.bios.Utils.URLs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReturnServiceTest {
    @Before
    fun setUp() {
        StandIn.reset()
        logInThroughApp()
    }

    @Test
    fun listsReturnedServicesAndSearchesAndRefreshesThem() {
        val activity = Robolectric.buildActivity(ReturnServiceActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.activity_service_return_recycler_view)!!
        idleUntil { list.adapter?.itemCount == 2 }
        // The idle lets the rows bind, so shows can find the status text.
        idle()
        assertTrue(shows(activity, "NOTSERVICEABLE"))
        search(activity, "vikram")
        assertEquals(1, list.adapter!!.itemCount)
        search(activity, "")
        assertEquals(2, list.adapter!!.itemCount)

        // Service 102 marked not serviceable joins the returns after the refresh, so the list goes
        // from 2 rows to 3.
        StandIn.post("update_service_to_notservicable", "ser_prod_id" to "102", "remarks" to "no spares")
        pullToRefresh(activity.findViewById(R.id.activity_service_return_swipe_refresh)!!)
        idleUntil { list.adapter!!.itemCount == 3 }
    }

    @Test
    fun aRefreshAnsweredWithNoJsonEndsTheLoading() {
        val activity = Robolectric.buildActivity(ReturnServiceActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.activity_service_return_recycler_view)!!
        idleUntil { list.adapter?.itemCount == 2 }
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.activity_service_return_swipe_refresh)!!
        refreshAnsweredWithNoJson(refresh, URLs::getReturnService)
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun noReturnedServicesShowsTheNoDataView() {
        // Marking services 107 and 108 ready for delivery removes both, so the screen opens with
        // the no-data view.
        for (id in listOf("107", "108")) StandIn.post("update_rfd_status", "ser_prod_id" to id)
        val activity = Robolectric.buildActivity(ReturnServiceActivity::class.java).setup().get()
        idleUntil { activity.findViewById<View>(R.id.activity_service_return_no_data)!!.visibility == View.VISIBLE }
        idle()
        assertTrue(shows(activity, "No Data Found"))
    }
}
