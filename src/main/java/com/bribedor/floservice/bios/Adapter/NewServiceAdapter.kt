/*
 * Lists NewServiceModel entries in a RecyclerView, inflating one item_service_new_list row per
 * entry and filling its text fields from the entry at that position. onCreateViewHolder stores the
 * parent's context, and onBindViewHolder then uses it for the rupee label and the status colours.
 * Tapping a row passes that row's model and position to the OnClickNewServiceCard given at
 * construction.
 */
package com.bribedor.floservice.bios.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bribedor.floservice.bios.Model.NewServiceModel
import com.bribedor.floservice.bios.R
import kotlinx.android.synthetic.main.item_service_new_list.view.*
import java.util.Locale

class NewServiceAdapter(
    private val model: ArrayList<NewServiceModel>,
    private val onClickNewServiceCard: OnClickNewServiceCard
) : RecyclerView.Adapter<NewServiceViewHolder>() {

    /**
     * Set only in onCreateViewHolder; reading it before any holder has been created throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewServiceViewHolder {
        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.item_service_new_list, parent, false)
        return NewServiceViewHolder(view)
    }

    override fun getItemCount(): Int {
        return model.size
    }

    override fun onBindViewHolder(holder: NewServiceViewHolder, position: Int) {
        // This local shadows the list property, so from here on `model` means the single entry for
        // this row.
        val model = model[position]
        // The position is captured at bind time, so the click reports that index until the row is
        // bound again.
        holder.itemView.setOnClickListener {
            onClickNewServiceCard.onClick(model, position)
        }
        // Default-locale upper-casing follows the device language, so results can differ between
        // locales (for example, Turkish maps "i" to a dotted capital I).
        holder.itemView.item_service_new_list_service_number.text =
            model.service_no.uppercase(Locale.getDefault())
        holder.itemView.item_service_new_list_service_date.text =
            model.service_date
        holder.itemView.item_service_new_list_customer_name.text =
            model.cust_name.capitalize()
        holder.itemView.item_service_new_list_customer_phone_number.text =
            model.cust_ph_no
        holder.itemView.item_service_new_list_brand_name.text =
            model.brand_name.uppercase(Locale.getDefault())
        // capitalize() raises only the first character, so "mobile phone" shows as "Mobile phone".
        holder.itemView.item_service_new_list_model_name.text =
            model.model_name.capitalize()
        holder.itemView.item_service_new_list_category_name.text =
            model.category.uppercase(Locale.getDefault())
        holder.itemView.item_service_new_list_issue_category.text =
            model.issue_category.capitalize()
        holder.itemView.item_service_new_list_status.text =
            model.status
        // The label is the R.string.rupee text, one space, then the amount exactly as stored, e.g.
        // "1500" gives "<rupee text> 1500".
        holder.itemView.item_service_new_list_est_amount.text =
            context.resources.getString(R.string.rupee) + " " + model.estimated_amount


        val status = model.status
        // This replaces the text set above with the upper-cased form, e.g. "received" shows as
        // "RECEIVED", matching what the branches below compare.
        holder.itemView.item_service_new_list_status.text =
            status.uppercase(Locale.getDefault())
        // Matching is on the upper-cased status, so "completed" and "Completed" both turn green;
        // any other status gets the layout's black, whatever a recycled row showed before.
        when {
            status.uppercase(Locale.getDefault()) == "RECEIVED" -> holder.itemView.item_service_new_list_status.setTextColor(
                ContextCompat.getColor(context, android.R.color.holo_orange_dark)
            )
            // NOTSERVICEABLE and RETURNED both use holo_red_light, so the colour alone does not
            // tell those two statuses apart.
            status.uppercase(Locale.getDefault()) == "NOTSERVICEABLE" -> holder.itemView.item_service_new_list_status.setTextColor(
                ContextCompat.getColor(context, android.R.color.holo_red_light)
            )
            status.uppercase(Locale.getDefault()) == "SERVICEABLE" -> holder.itemView.item_service_new_list_status.setTextColor(
                ContextCompat.getColor(context, android.R.color.holo_blue_dark)
            )

            status.uppercase(Locale.getDefault()) == "COMPLETED" -> holder.itemView.item_service_new_list_status.setTextColor(
                ContextCompat.getColor(context, R.color.green)
            )
            status.uppercase(Locale.getDefault()) == "RETURNED" -> holder.itemView.item_service_new_list_status.setTextColor(
                ContextCompat.getColor(context, android.R.color.holo_red_light)
            )
            else -> holder.itemView.item_service_new_list_status.setTextColor(
                ContextCompat.getColor(context, R.color.black)
            )
        }
    }
}
