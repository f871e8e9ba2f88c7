/*
 * Shows a list of ReturnServiceModel records in a RecyclerView, one item_service_return_list card
 * per entry. It follows the same flow as the pending-list adapter. onCreateViewHolder inflates a
 * card and keeps the parent's Context for the rupee prefix and status colors. Each bind sets the
 * tap callback first, then fills the text fields and colors the status label by its uppercased
 * value. Unlike the pending list, it shows the service date unchanged.
 */
package com.bribedor.floservice.bios.Adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bribedor.floservice.bios.Model.ReturnServiceModel
import com.bribedor.floservice.bios.R
import com.google.android.material.textview.MaterialTextView
import java.util.ArrayList

/**
 * The full list backing the cards. The adapter only reads it.
 */
class ReturnServiceAdapter(private val model: ArrayList<ReturnServiceModel>,
                           private val onClickReturnServiceCard: OnClickReturnServiceCard)
    :RecyclerView.Adapter<ReturnServiceViewHolder>(){

    /**
     * Assigned when a holder is created; onBindViewHolder reads it for resources, so binding
     * depends on a holder having been created first.
     */
    private lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReturnServiceViewHolder {
        context = parent.context
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_service_return_list, parent, false)
        return ReturnServiceViewHolder(view)
    }

    /**
     * One card per list entry, so an empty list shows nothing.
     */
    override fun getItemCount() = model.size

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ReturnServiceViewHolder, position: Int) {
        val data = model[position]

        // The click hands over the record and the position captured during this bind.
        holder.itemView.setOnClickListener {
            onClickReturnServiceCard.onClick(data, position)
        }

        holder.itemView.findViewById<MaterialTextView>(R.id.item_service_return_list_service_number)
            .text = data.service_no.toUpperCase()

        // The date is shown whole, with no substring, so this field has no minimum length.
        holder.itemView.findViewById<MaterialTextView>(R.id.item_service_return_list_service_date)
            .text = data.service_date

        holder.itemView.findViewById<MaterialTextView>(R.id.item_service_return_list_customer_name)
            .text = data.cust_name.capitalize()

        holder.itemView.findViewById<MaterialTextView>(R.id.item_service_return_list_customer_phone_number)
            .text = data.cust_ph_no

        holder.itemView.findViewById<MaterialTextView>(R.id.item_service_return_list_brand_name)
            .text = data.brand_name.toUpperCase()

        // capitalize changes only the first character, so "smart tv" shows as "Smart tv".
        holder.itemView.findViewById<MaterialTextView>(R.id.item_service_return_list_model_name)
            .text = data.model_name.capitalize()

        holder.itemView.findViewById<MaterialTextView>(R.id.item_service_return_list_category_name)
            .text = data.category.toUpperCase()

        holder.itemView.findViewById<MaterialTextView>(R.id.item_service_return_list_issue_category)
            .text = data.issue_category.capitalize()

        val status = holder.itemView.findViewById<MaterialTextView>(R.id.item_service_return_list_status)
        // Uppercasing lets a status such as "returned" match the RETURNED branch below.
        val text = data.status.toUpperCase()
        status.text = text

        // Formatted as the rupee string, a space, then the amount, so 1200 shows as that symbol
        // followed by " 1200".
        holder.itemView.findViewById<MaterialTextView>(R.id.item_service_return_list_est_amount)
            .text = "${context.resources.getString(R.string.rupee)} ${data.estimated_amount}"

        // Unlike the pending list, NOTSERVICEABLE is red here, the same as RETURNED, and APPROVED
        // has no branch. Unmatched statuses get the layout's black, whatever a recycled card showed.
        if (text == "RECEIVED"){
            status.setTextColor(ContextCompat.getColor(context, android.R.color.holo_orange_dark))
        }else if (text == "NOTSERVICEABLE"){
            status.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_light))
        }else if (text == "SERVICEABLE"){
            status.setTextColor(ContextCompat.getColor(context, android.R.color.holo_blue_dark))
        }else if (text == "COMPLETED"){
            status.setTextColor(ContextCompat.getColor(context, R.color.green))
        }else if (text == "RETURNED"){
            status.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_light))
        }else{
            status.setTextColor(ContextCompat.getColor(context, R.color.black))
        }
    }
}
