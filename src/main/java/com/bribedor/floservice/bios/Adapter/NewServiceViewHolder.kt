/*
 * Wraps one inflated item_service_new_list row, whose views NewServiceAdapter reaches through
 * itemView.
 */
package com.bribedor.floservice.bios.Adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class NewServiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
