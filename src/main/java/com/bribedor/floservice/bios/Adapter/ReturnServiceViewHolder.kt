/*
 * Holds one RecyclerView row view and adds no fields or methods of its own.
 */
package com.bribedor.floservice.bios.Adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class ReturnServiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

}
