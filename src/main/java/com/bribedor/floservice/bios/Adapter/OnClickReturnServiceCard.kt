/*
 * Callback receiving a tapped ReturnServiceModel together with its list position.
 */
package com.bribedor.floservice.bios.Adapter

import com.bribedor.floservice.bios.Model.ReturnServiceModel

interface OnClickReturnServiceCard {
    fun onClick(model: ReturnServiceModel, position: Int)
}
