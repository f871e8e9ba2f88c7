/*
 * An ItemTouchHelper callback that turns a left or right swipe on a component row into a dialog
 * asking whether to remove it. It holds the same model list and total TextView that
 * ComponentsAdapter uses, so removing a row and recalculating the total both work on the list
 * shown on screen. Dragging to reorder is never allowed.
 */
package com.bribedor.floservice.bios.Adapter

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.bribedor.floservice.bios.Model.ComponentsModel
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar

/**
 * Swiping a billed component left or right asks to remove it. YES takes the row out of the list
 * that Submit serialises and recomputes the component total over that list; NO puts the row back.
 */
class ComponentsSwipeDeleteAdapter(
    private val context: Context,
    private val componentsAdapter: ComponentsAdapter,
    private val model: ArrayList<ComponentsModel>,
    private val totalAmount: TextView,
    private val recyclerView: RecyclerView
) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    /**
     * Returning false together with zero drag directions means rows can never be reordered.
     */
    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // The position is read once, when the swipe happens, and both dialog buttons use it.
        // Because the dialog cannot be cancelled, one button always runs. NO redraws the row that
        // the swipe moved off screen.
        val position = viewHolder.adapterPosition
        val component = model[position]
        MaterialAlertDialogBuilder(context)
            .setTitle("Remove component")
            .setMessage("Remove ${component.mat_code} from the bill?")
            .setCancelable(false)
            .setPositiveButton("YES") { _, _ ->
                componentsAdapter.deleteItem(position)
                // The total is recomputed after the delete, so it adds up only the rows that
                // remain.
                componentsAdapter.getTotalComponentAmount(model, totalAmount)
                Snackbar.make(recyclerView, "${component.mat_code} removed", Snackbar.LENGTH_SHORT).show()
            }
            .setNegativeButton("NO") { _, _ ->
                componentsAdapter.notifyItemChanged(position)
            }
            .show()
    }
}
