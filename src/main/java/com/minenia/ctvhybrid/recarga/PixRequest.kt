package com.minenia.ctvhybrid.recarga

/** Body of POST v1/payments for a PIX charge (payment_method_id "pix"). */
data class PixRequest(
    val transaction_amount: Double,
    val description: String,
    val payer: Payer,
    val external_reference: String,
    val payment_method_id: String = "pix"
)

data class Payer(val email: String)
