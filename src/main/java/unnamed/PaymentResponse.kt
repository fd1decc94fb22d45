package unnamed

import com.minenia.ctvhybrid.recarga.PixResponse

/** Answer of GET v1/payments/search: the payments found. */
data class PaymentResponse(val results: List<PixResponse>)
