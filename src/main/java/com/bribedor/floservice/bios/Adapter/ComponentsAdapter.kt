/*
 * Shows a mutable list of ComponentsModel rows in the same row layout as the billing list, with an
 * integer line amount. Callers can remove rows and total a list. deleteItem changes the list this
 * adapter displays, while getTotalComponentAmount sums whatever list it is given and writes the
 * result into a TextView.
 */
package com.bribedor.floservice.bios.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bribedor.floservice.bios.Model.ComponentsModel
import com.bribedor.floservice.bios.R
import com.google.android.material.textview.MaterialTextView

class ComponentsAdapter(private val model: ArrayList<ComponentsModel>) : RecyclerView.Adapter<ComponentsViewHolder>() {

    private lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ComponentsViewHolder {
        context = parent.context
        val view =
                LayoutInflater.from(context).inflate(R.layout.item_billing_componets_list, parent, false)
        return ComponentsViewHolder(view)
    }

    override fun getItemCount(): Int = model.size

    override fun onBindViewHolder(holder: ComponentsViewHolder, position: Int) {
        val model: ComponentsModel = model[position]
        holder.itemView.findViewById<MaterialTextView>(R.id.item_billing_component_list_component_name).setText("Item Name: ${model.mat_code}")
        holder.itemView.findViewById<MaterialTextView>(R.id.item_billing_component_list_component_count).setText("Quantity: ${model.mat_qty}")
        holder.itemView.findViewById<MaterialTextView>(R.id.item_billing_component_list_component_price).setText("Material price: ${model.mat_amount}")

        val count = model.mat_qty.toInt()
        val price = model.mat_amount.toInt()
        // Integer product of quantity and mat_amount: quantity 3 at 40 shows Amount: 120.
        val amount = count * price

        holder.itemView.findViewById<MaterialTextView>(R.id.item_billing_component_list_component_amount).setText("Amount: ${amount}")
    }

    /**
     * position must be a valid index. The row is removed before notifying, so the count
     * RecyclerView reads matches the list.
     */
    fun deleteItem(position: Int) {
        model.removeAt(position)
        notifyItemRemoved(position)
    }

    fun getTotalComponentAmount(model: ArrayList<ComponentsModel>, textView: TextView) {

        var totalAmount = 0
        // Adds mat_total, not the amount shown in each row. An empty list gives the range 0..-1,
        // so the loop never runs and the view shows 0.
        for (i in 0..(model.size - 1)) {
            totalAmount += model[i].mat_total.toInt()
        }

        textView.setText(totalAmount.toString())
    }
}
