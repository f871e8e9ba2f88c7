/*
 * Callback receiving a tapped PendingServiceModel together with its list position.
 */
package com.bribedor.floservice.bios.Adapter

import com.bribedor.floservice.bios.Model.PendingServiceModel

interface OnCardClick {
    fun onClick(model: PendingServiceModel, position: Int)
}
