/*
 * Callback that NewServiceAdapter invokes with the tapped row's model and its position.
 */
package com.bribedor.floservice.bios.Adapter

import com.bribedor.floservice.bios.Model.NewServiceModel

interface OnClickNewServiceCard {
    fun onClick(model: NewServiceModel, position: Int)
}
