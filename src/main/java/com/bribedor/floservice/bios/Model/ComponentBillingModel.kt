/*
 * Value holder for mat_price, mat_qty and mat_code, all kept as strings.
 */
package com.bribedor.floservice.bios.Model

data class ComponentBillingModel(
        val mat_price: String,
        val mat_qty: String,
        val mat_code: String
)
