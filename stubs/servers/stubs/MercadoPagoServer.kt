package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for Mercado Pago's payments API, a billing service that is not rebuilt here: plain HTTP on a
 * free loopback port, answering only `Authorization: Bearer <token>`. POST /v1/payments creates a
 * payment from the request, with an id and a PIX copy-and-paste code computed from it, always pending;
 * GET /v1/payments/search?external_reference=... lists the payments with that reference. Only a test's
 * own call to [aprovar] marks a payment approved.
 */
class MercadoPagoServer(private val token: String) {

    private val pagamentos = CopyOnWriteArrayList<JsonObject>()

    private val server = httpServer { ex ->
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $token") return@httpServer ex.responder(401, """{"message":"unauthorized"}""")
        when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "POST /v1/payments" -> {
                val pedido = JsonParser.parseString(ex.requestBody.reader().readText()).asJsonObject
                val pagamento = synchronized(pagamentos) {
                    val id = 1000L + pagamentos.size + 1
                    val valor = pedido["transaction_amount"].asDouble
                    JsonObject().apply {
                        addProperty("id", id)
                        addProperty("status", "pending")
                        addProperty("transaction_amount", valor)
                        listOf("description", "payment_method_id", "external_reference", "payer").forEach { add(it, pedido[it]) }
                        add("point_of_interaction", JsonObject().apply {
                            add("transaction_data", JsonObject().apply { addProperty("qr_code", codigoPix(id, valor)) })
                        })
                    }.also { pagamentos.add(it) }
                }
                ex.responder(201, pagamento.toString())
            }
            "GET /v1/payments/search" -> {
                val referencia = ex.parametros()["external_reference"]
                val resultados = JsonArray().apply { pagamentos.filter { it["external_reference"]?.asString == referencia }.forEach { add(it) } }
                ex.responder(200, JsonObject().apply { add("results", resultados) }.toString())
            }
            else -> ex.responder(404, "{}")
        }
    }

    val url get() = "http://127.0.0.1:${server.address.port}/"

    fun aprovar(id: Long) = pagamentos.first { it["id"].asLong == id }.addProperty("status", "approved")

    fun stop() = server.stop(0)

    /** A PIX "copia e cola" code in the BR Code layout (EMV fields, CRC16-CCITT at the end). */
    private fun codigoPix(id: Long, valor: Double): String {
        fun campo(tag: String, v: String) = tag + "%02d".format(v.length) + v
        val corpo = campo("00", "01") + campo("26", campo("00", "br.gov.bcb.pix") + campo("01", "pagamentos@ctvhybrid.test")) +
            campo("52", "0000") + campo("53", "986") + campo("54", String.format(Locale.US, "%.2f", valor)) + campo("58", "BR") +
            campo("59", "CTV HYBRID") + campo("60", "SAO PAULO") + campo("62", campo("05", "MP$id")) + "6304"
        var crc = 0xFFFF
        for (b in corpo.toByteArray()) {
            crc = crc xor (b.toInt() shl 8)
            repeat(8) { crc = (if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1) and 0xFFFF }
        }
        return corpo + "%04X".format(crc)
    }
}
