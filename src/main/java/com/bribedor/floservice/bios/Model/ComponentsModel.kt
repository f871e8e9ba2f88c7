/*
 * Record of five string fields; mat_total is stored as given, not computed from mat_amount and
 * mat_qty.
 */
package com.bribedor.floservice.bios.Model

data class ComponentsModel(
    val mat_code: String,
    val mat_id: String,
    val mat_amount: String,
    val mat_qty: String,
    val mat_total: String
)
