/*
 * Plain holder for a ComponentsAdapter row; binding finds views through itemView.
 */
package com.bribedor.floservice.bios.Adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ComponentsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
