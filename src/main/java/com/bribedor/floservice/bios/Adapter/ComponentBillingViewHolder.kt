/*
 * Plain holder for a ComponentBillingAdapter row; binding finds views through itemView.
 */
package com.bribedor.floservice.bios.Adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ComponentBillingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
