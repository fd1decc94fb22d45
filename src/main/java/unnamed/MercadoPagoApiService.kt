/*
 * Retrofit interface with two calls, a payment search by external_reference and a PixRequest POST,
 * each sending the caller's Authorization value unchanged.
 */
package unnamed

import com.minenia.ctvhybrid.recarga.PixRequest
import com.minenia.ctvhybrid.recarga.PixResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface MercadoPagoApiService {

    /**
     * The returned Call runs only once the caller executes or enqueues it.
     */
    @GET("v1/payments/search")
    fun consultarPagamento(
        @Header("Authorization") auth: String,
        @Query("external_reference") reference: String
    ): Call<PaymentResponse>

    @POST("v1/payments")
    fun gerarPix(@Header("Authorization") auth: String, @Body request: PixRequest): Call<PixResponse>

}
