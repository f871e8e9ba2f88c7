/*
 * Carries one service record's fields, all as plain strings; being a data class, it gets value
 * equality, copy and component functions from them.
 */
package com.bribedor.floservice.bios.Model

data class ReturnServiceModel(
    val service_no: String,
    val ser_prod_id: String,
    val status: String,
    val service_date: String,
    val cust_name: String,
    val cust_ph_no: String,
    val category: String,
    val brand_name: String,
    val model_name: String,
    val issue_category: String,
    val estimated_amount: String,
)
