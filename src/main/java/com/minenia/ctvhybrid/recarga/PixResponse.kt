package com.minenia.ctvhybrid.recarga

/** A payment as Mercado Pago answers it; for PIX, the code to copy and paste is in point_of_interaction. */
data class PixResponse(
    val id: Long,
    val status: String,
    val external_reference: String?,
    val point_of_interaction: PointOfInteraction?
)

data class PointOfInteraction(val transaction_data: TransactionData?)

data class TransactionData(val qr_code: String?)
