/*
 * Shows a list of PendingServiceModel records in a RecyclerView, one item_service_pending_list
 * card per entry. onCreateViewHolder inflates a card and keeps the parent's Context.
 * onBindViewHolder later uses that Context for the rupee prefix and the status colors. Each bind
 * writes the record's fields into the card's text views, colors the status label, and sends taps
 * to OnCardClick with the record and its position. The adapter only reads the list and never
 * changes it.
 */
package com.bribedor.floservice.bios.Adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bribedor.floservice.bios.Model.PendingServiceModel
import com.bribedor.floservice.bios.R
import com.google.android.material.textview.MaterialTextView
import java.util.ArrayList

class PendingServiceAdapter(private val dataList: ArrayList<PendingServiceModel>,
                            private val onCardClick: OnCardClick)
    : RecyclerView.Adapter<ServicePendingViewHolder>() {

    /**
     * Set in onCreateViewHolder and read in onBindViewHolder, so binding relies on RecyclerView
     * creating a holder before it binds any item.
     */
    private lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServicePendingViewHolder {
        context = parent.context
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_service_pending_list, parent, false)
        return ServicePendingViewHolder(view)
    }

    /**
     * One card per list entry, so an empty list shows no cards.
     */
    override fun getItemCount() = dataList.size

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ServicePendingViewHolder, position: Int) {
        val model = dataList[position]

        // Views are found by id on every bind, and every field is written each time, so a recycled
        // card keeps no text from its previous record.
        holder.itemView.findViewById<MaterialTextView>(R.id.item_service_pending_list_service_number)
            .text = model.service_no.toUpperCase()

        // capitalize raises only the first character, so "john smith" shows as "John smith".
        holder.itemView.findViewById<MaterialTextView>(R.id.item_service_pending_list_customer_name)
            .text = model.cust_name.capitalize()

        holder.itemView.findViewById<MaterialTextView>(R.id.item_service_pending_list_customer_phone_number)
            .text = model.cust_ph_no

        holder.itemView.findViewById<MaterialTextView>(R.id.item_service_pending_list_brand_name)
            .text = model.brand_name.toUpperCase()

        holder.itemView.findViewById<MaterialTextView>(R.id.item_service_pending_list_model_name)
            .text = model.model_name.capitalize()

        holder.itemView.findViewById<MaterialTextView>(R.id.item_service_pending_list_category_name)
            .text = model.category.toUpperCase()

        holder.itemView.findViewById<MaterialTextView>(R.id.item_service_pending_list_issue_category)
            .text = model.issue_category.capitalize()

        // The rupee string resource, a space, then the amount: an amount of 500 shows as that
        // symbol followed by " 500".
        holder.itemView.findViewById<MaterialTextView>(R.id.item_service_pending_list_est_amount)
            .text = "${context.resources.getString(R.string.rupee)} ${model.estimated_amount}"

        // Keeps the first 10 characters, so a 19-character value shows only its first 10. A value
        // shorter than 10 characters makes substring throw StringIndexOutOfBoundsException.
        holder.itemView.findViewById<MaterialTextView>(R.id.item_service_pending_list_service_date)
            .text = model.service_date.substring(0, 10)

        // The lambda captures the position as it was at bind time and passes the record from that
        // bind.
        holder.itemView.setOnClickListener {
            onCardClick.onClick(model, position)
        }

        val status = holder.itemView.findViewById<MaterialTextView>(R.id.item_service_pending_list_status)
        // The status is uppercased before it is compared, so "received" and "Received" both match
        // the RECEIVED branch below.
        val text = model.status.toUpperCase()
        status.text = text

        // NOTSERVICEABLE and SERVICEABLE share blue, and COMPLETED and APPROVED share green. Any
        // other status gets the layout's black, whatever a recycled card showed.
        if (text == "RECEIVED"){
            status.setTextColor(ContextCompat.getColor(context, android.R.color.holo_orange_dark))
        }else if (text == "NOTSERVICEABLE"){
            status.setTextColor(ContextCompat.getColor(context, android.R.color.holo_blue_dark))
        }else if (text == "SERVICEABLE"){
            status.setTextColor(ContextCompat.getColor(context, android.R.color.holo_blue_dark))
        }else if (text == "COMPLETED"){
            status.setTextColor(ContextCompat.getColor(context, R.color.green))
        }else if (text == "RETURNED"){
            status.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_light))
        }else if (text == "APPROVED"){
            status.setTextColor(ContextCompat.getColor(context, R.color.green))
        }else{
            status.setTextColor(ContextCompat.getColor(context, R.color.black))
        }
    }

}
