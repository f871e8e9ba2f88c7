/*
 * Robolectric tests that drive the service update screen the way a technician reaches it.
 * serviceableIntent opens the new services list, clicks the first card, picks the second bottom
 * sheet action and captures the intent that list starts; openUpdate launches
 * UpdateServicesActivity with that intent. The tests then enter amounts, add or swipe away
 * components and submit, and read what was stored back through StandIn.post. Every test runs after
 * StandIn.reset and logInThroughApp in setUp, and expects the first new service to be sr1001 with
 * ser_prod_id 101.
 */
package com.bribedor.floservice.bios

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.bribedor.floservice.bios.Activity.NewServiceActivity
import com.bribedor.floservice.bios.Activity.UpdateServicesActivity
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateServicesTest {
    @Before
    fun setUp() {
        StandIn.reset()
        logInThroughApp()
    }

    /** New services -> first card -> "Serviceable", as a technician opens the update screen. */
    private fun serviceableIntent(): Intent {
        // setup() takes the list through create, start and resume, so it loads its rows as it
        // would on screen.
        val list = Robolectric.buildActivity(NewServiceActivity::class.java).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.activity_service_new_recycler_view)!!
        idleUntil { rows.adapter?.itemCount == 3 }
        // findViewHolderForAdapterPosition gives null for a position with no bound view, so the
        // rows must be laid out after the count is reached and before position 0 is clicked.
        idle()
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog)
            .findViewById<Spinner>(R.id.layout_received_bottom_sheet_actions)!!.setSelection(1, false)
        idle()
        // nextStartedActivity returns the intent the list passed to startActivity and takes it off
        // Robolectric's queue.
        return shadowOf(list).nextStartedActivity
    }

    /**
     * Each call goes through the new services list again, so every test gets a fresh intent built
     * from the current records.
     */
    private fun openUpdate() = Robolectric.buildActivity(UpdateServicesActivity::class.java, serviceableIntent()).setup().get()

    private fun UpdateServicesActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * Clicking submit only opens an alert, so the submission goes ahead only once that alert is
     * answered.
     */
    private fun submit(activity: UpdateServicesActivity) {
        activity.findViewById<View>(R.id.activity_update_services_submit)!!.performClick()
        clickAlert()
    }

    private fun typeServiceAmount(activity: UpdateServicesActivity, amount: String) =
        activity.findViewById<TextInputEditText>(R.id.activity_update_services_component_service_amount_input_editText)!!.setText(amount)

    @Test
    fun serviceableOpensTheUpdateScreenWithTheService() {
        val intent = serviceableIntent()
        val expected = mapOf("customerName" to "Anita sharma", "customerPhone" to "9876543210",
            "date" to "2026-12-01 10:30:00", "productName" to "LG / Gl-t292", "issue" to "not cooling",
            "issueCategory" to "REFRIGERATOR", "serviceNo" to "sr1001", "ser_prod_id" to "101")
        // The extra's name is the assertion message, so a failure says which extra is wrong.
        for ((name, value) in expected) assertEquals(name, value, intent.getStringExtra(name))

        val activity = Robolectric.buildActivity(UpdateServicesActivity::class.java, intent).setup().get()
        // The extra holds "not cooling" but the screen is expected to show "Not cooling", with the
        // first letter capitalised.
        for (text in listOf("LG / Gl-t292", "Not cooling", "REFRIGERATOR", "Anita sharma", "9876543210")) {
            assertTrue(text, shows(activity, text))
        }
    }

    @Test
    fun withoutComponentsSendsTheServiceAmount() {
        val activity = openUpdate()
        activity.findViewById<View>(R.id.activity_update_services_without_components)!!.performClick()
        submit(activity)
        // With no components and no service amount the total is 0, so submitting is refused and
        // nothing is sent.
        assertTrue(shows(activity, "Cant update for Total amount 0"))

        typeServiceAmount(activity, "300")
        // Without components the estimated total equals the service amount alone: 300 gives 300.
        assertEquals("300", activity.text(R.id.activity_update_services_component_total_est_amount))
        submit(activity)
        idleUntil { activity.isFinishing }
        // A successful submission finishes the screen and returns to the new services list.
        assertEquals(NewServiceActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(StandIn.post("get_pending_service_list").contains("sr1001"))
        // sr1001 is now listed as pending, and because it was billed without components its
        // component list is empty.
        assertEquals("""{"error":false,"result":[]}""", StandIn.post("get_component_list_for_service", "ser_prod_id" to "101"))
    }

    /** FAB -> pick a component -> wait for its unit price; returns the dialog, still open. */
    private fun pickComponent(activity: UpdateServicesActivity, position: Int, unitPrice: String): AlertDialog {
        activity.findViewById<View>(R.id.activity_update_services_fab)!!.performClick()
        val dialog = latestAlert()
        val spinner = dialog.findViewById<Spinner>(R.id.item_add_component_view_spinner)!!
        // The spinner is filled asynchronously; once it holds its 5 entries, position can index
        // into them.
        idleUntil { spinner.adapter.count == 5 }
        idle()
        spinner.setSelection(position, false)
        // The unit price arrives only after the selection, so the wait ends when the expected
        // price is shown, not when the selection is made.
        idleUntil { dialog.findViewById<TextView>(R.id.item_add_component_view_unit_price)!!.text.toString() == unitPrice }
        return dialog
    }

    @Test
    fun withComponentsBillsTheRowsLeftAfterASwipe() {
        val activity = openUpdate()
        activity.findViewById<View>(R.id.activity_update_services_with_components)!!.performClick()
        typeServiceAmount(activity, "100")
        submit(activity)
        // With components selected, a service amount on its own is refused until at least one
        // component is added.
        assertTrue(shows(activity, "Please add components or Select without components"))

        val fanMotor = pickComponent(activity, 2, "13")
        repeat(2) { fanMotor.findViewById<View>(R.id.item_add_component_view_add)!!.performClick() }
        // The count starts at 1, and two clicks on add raise it to 3; the amount is 3 × 13 = 39.
        assertEquals("39", fanMotor.findViewById<TextView>(R.id.item_add_component_view_amount)!!.text.toString())
        clickAlert()
        pickComponent(activity, 3, "180")
        clickAlert()
        // Component amount is the sum of the rows: 39 for the fan motors plus 180 for one
        // Thermostat gives 219.
        assertEquals("219", activity.text(R.id.activity_update_services_component_amount))

        val rows = activity.findViewById<RecyclerView>(R.id.activity_update_services_component_recycler_view)!!
        idle()
        val first = rows.findViewHolderForAdapterPosition(0)!!
        assertTrue(texts(first.itemView).containsAll(listOf("Item Name: Fan Motor", "Quantity: 3", "Amount: 39")))
        // ItemTouchHelper is an ItemDecoration and keeps its callback in the private mCallback
        // field. Reading it from decoration 0 lets the test call onSwiped directly instead of
        // simulating a drag, which assumes the swipe helper is the list's first decoration.
        val swipe = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
            .get(rows.getItemDecorationAt(0)) as ItemTouchHelper.Callback
        swipe.onSwiped(first, ItemTouchHelper.LEFT)
        // Declining the removal keeps the Fan Motor row, so the count stays at 2.
        clickAlert(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(2, rows.adapter!!.itemCount)
        // Lay the rows out again before asking for a view holder; the row that was swiped is the
        // one looked up next.
        idle()
        // The same Fan Motor row is swiped the other way and the removal is confirmed. Both
        // directions lead to the same confirmation.
        swipe.onSwiped(rows.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.RIGHT)
        clickAlert()
        assertEquals(1, rows.adapter!!.itemCount)
        // With the fan motors gone only the Thermostat's 180 remains.
        assertEquals("180", activity.text(R.id.activity_update_services_component_amount))

        typeServiceAmount(activity, "100")
        // Total is the component amount plus the service amount: 180 + 100 = 280.
        assertEquals("280", activity.text(R.id.activity_update_services_component_total_est_amount))
        submit(activity)
        idleUntil { activity.isFinishing }
        // Only the Thermostat was billed; its price comes back in the server's two-decimal form,
        // 180.00.
        assertEquals("""{"error":false,"result":[{"mat_price":"180.00","mat_qty":"1","mat_code":"Thermostat"}]}""",
            StandIn.post("get_component_list_for_service", "ser_prod_id" to "101"))
    }

    @Test
    fun aComponentWaitsForItsOwnPriceBeforeItIsAdded() {
        val activity = openUpdate()
        activity.findViewById<View>(R.id.activity_update_services_with_components)!!.performClick()
        // Position 1 loads 250 first, so a later failure can show whether that older price is
        // reused.
        val dialog = pickComponent(activity, 1, "250")
        pointing(URLs::getComponentPrice, missingCall) {
            // Inside pointing, the price request for this second pick fails, so position 2 never
            // gets a price of its own.
            dialog.findViewById<Spinner>(R.id.item_add_component_view_spinner)!!.setSelection(2, false)
            idleUntil { shows(activity, "Server not responding") }
            clickAlert()
        }
        // The 250 loaded for position 1 is not used for position 2: adding is refused and the
        // component amount stays 0.
        assertTrue(shows(activity, "Please select the component"))
        assertEquals("0", activity.text(R.id.activity_update_services_component_amount))
    }

    @Test
    fun addWithoutLoadedComponentsIsRefused() = pointing(URLs::getComponents, missingCall) {
        val activity = openUpdate()
        activity.findViewById<View>(R.id.activity_update_services_with_components)!!.performClick()
        activity.findViewById<View>(R.id.activity_update_services_fab)!!.performClick()
        idleUntil { shows(activity, "Server not responding") }
        clickAlert()
        assertTrue(shows(activity, "Please select the component"))
    }

    @Test
    fun componentCountStaysFromOneToFive() {
        val activity = openUpdate()
        activity.findViewById<View>(R.id.activity_update_services_with_components)!!.performClick()
        val dialog = pickComponent(activity, 1, "250")
        val plus = dialog.findViewById<Button>(R.id.item_add_component_view_add)!!
        val minus = dialog.findViewById<Button>(R.id.item_add_component_view_minus)!!
        val count = dialog.findViewById<TextView>(R.id.item_add_component_view_component_count)!!
        assertTrue(plus.isEnabled)
        // The count starts at 1, which is the minimum, so minus starts disabled.
        assertFalse(minus.isEnabled)
        repeat(4) { plus.performClick() }
        assertEquals("5", count.text.toString())
        // 5 components at 250 each give 1250; 5 is the maximum, so add is now disabled.
        assertEquals("1250", dialog.findViewById<TextView>(R.id.item_add_component_view_amount)!!.text.toString())
        assertFalse(plus.isEnabled)
        assertTrue(minus.isEnabled)
        minus.performClick()
        assertEquals("4", count.text.toString())
        // At 4 the count is strictly inside the range 1 to 5, so both buttons are enabled.
        assertTrue(plus.isEnabled && minus.isEnabled)
    }
}
