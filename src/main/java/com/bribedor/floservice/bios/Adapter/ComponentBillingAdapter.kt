/*
 * Binds each ComponentBillingModel in the given list to one item_billing_componets_list row,
 * showing its code, quantity, unit price and a computed line amount. RecyclerView calls
 * onCreateViewHolder to inflate rows and onBindViewHolder to fill them. The adapter holds the
 * caller's list object, so changes to it show only after the caller notifies the adapter.
 */
package com.bribedor.floservice.bios.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bribedor.floservice.bios.Model.ComponentBillingModel
import com.bribedor.floservice.bios.R
import com.google.android.material.textview.MaterialTextView

class ComponentBillingAdapter(private val model: ArrayList<ComponentBillingModel>) :
        RecyclerView.Adapter<ComponentBillingViewHolder>() {

    /**
     * Taken from the parent on each inflate and used only to get the inflater.
     */
    private lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ComponentBillingViewHolder {
        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.item_billing_componets_list, parent, false)
        return ComponentBillingViewHolder(view)
    }

    override fun getItemCount(): Int = model.size

    override fun onBindViewHolder(holder: ComponentBillingViewHolder, position: Int) {
        // This local shadows the list property for the rest of the method.
        val model: ComponentBillingModel = model[position]
        holder.itemView.findViewById<MaterialTextView>(R.id.item_billing_component_list_component_name).setText("Item Name: ${model.mat_code}")
        holder.itemView.findViewById<MaterialTextView>(R.id.item_billing_component_list_component_count).setText("Quantity: ${model.mat_qty}")

        val count = model.mat_qty.toInt()
        // The whole price, fraction included, is multiplied: price 12.75 with quantity 3 shows 38.25.
        val amount = model.mat_price.toBigDecimal() * count.toBigDecimal()

        holder.itemView.findViewById<MaterialTextView>(R.id.item_billing_component_list_component_price).setText("Material price: ${model.mat_price}/-")
        holder.itemView.findViewById<MaterialTextView>(R.id.item_billing_component_list_component_amount).setText("Amount: ${amount}/-")
    }
}
