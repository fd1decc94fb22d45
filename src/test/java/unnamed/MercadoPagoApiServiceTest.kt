package unnamed

import com.minenia.ctvhybrid.recarga.Payer
import com.minenia.ctvhybrid.recarga.PixRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stubs.MercadoPagoServer

class MercadoPagoApiServiceTest {
    private val mercadoPago = MercadoPagoServer("TEST-token")

    @After
    fun parar() = mercadoPago.stop()

    /**
     * This must stay below mercadoPago, because initializers run from top to bottom and url needs
     * the started server's port.
     */
    private val api = Retrofit.Builder().baseUrl(mercadoPago.url).addConverterFactory(GsonConverterFactory.create()).build()
        .create(MercadoPagoApiService::class.java)

    @Test
    fun pixCriadoEEncontradoPelaReferenciaPendente() {
        val pix = api.gerarPix("Bearer TEST-token", PixRequest(29.9, "Recarga CTV", Payer("cliente@example.com"), "pedido-42")).execute().body()!!
        assertEquals("pending", pix.status)
        val codigo = pix.point_of_interaction!!.transaction_data!!.qr_code!!
        assertTrue(codigo.isNotEmpty())

        val busca = api.consultarPagamento("Bearer TEST-token", "pedido-42").execute().body()!!
        assertEquals(listOf(pix), busca.results)
        assertEquals(0, api.consultarPagamento("Bearer TEST-token", "outro").execute().body()!!.results.size)
    }
}
