package stubs

import com.google.gson.Gson
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin

/**
 * Stand-in for the user's IPTV server, which the app reaches at the address, port, user and password
 * typed at the start. Plain HTTP on a free loopback port; only [user] with [password] gets answers
 * (others get 401). It speaks the Xtream-style player_api.php (get_live_categories, get_live_streams,
 * get_short_epg with base64 titles) and serves each stream at /<user>/<password>/<stream_id> as a
 * generated WAV tone. Programme days and hours are placed on today and the next days when it starts.
 */
class IptvServer(val user: String, val password: String, private val categorias: List<Categoria>) {

    data class Categoria(val id: String, val name: String, val channels: List<Canal>)
    data class Canal(val id: Int, val name: String, val guide: List<Programa>?)
    /** [day] 0 is today; the programme runs an hour from [hour]. */
    data class Programa(val day: Int, val hour: Int, val title: String)

    /** Paths of the streams asked for, in order. */
    val streamRequests = CopyOnWriteArrayList<String>()
    private val hoje = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond()
    private val canais = categorias.flatMap { c -> c.channels.map { it to c.id } }.toMap()
    private val canalPorId = canais.keys.associateBy { it.id.toString() }

    private val server = httpServer { ex ->
        val q = ex.parametros()
        val caminho = ex.requestURI.path
        if (caminho == "/player_api.php") {
            if (q["username"] != user || q["password"] != password) return@httpServer ex.responder(401, "{}")
            val resposta: Any? = when (q["action"]) {
                "get_live_categories" -> categorias.map { mapOf("category_id" to it.id, "category_name" to it.name, "parent_id" to 0) }
                "get_live_streams" -> canais.map { (canal, categoria) ->
                    mapOf("num" to canal.id, "name" to canal.name, "stream_type" to "live", "stream_id" to canal.id, "category_id" to categoria)
                }
                "get_short_epg" -> canalPorId[q["stream_id"]]?.let { canal ->
                    mapOf("epg_listings" to canal.guide.orEmpty().map { p ->
                        val inicio = hoje + p.day * 86400L + p.hour * 3600L
                        mapOf("title" to Base64.getEncoder().encodeToString(p.title.toByteArray()),
                            "start_timestamp" to inicio.toString(), "stop_timestamp" to (inicio + 3600).toString())
                    })
                }
                else -> null
            }
            ex.responder(if (resposta == null) 404 else 200, Gson().toJson(resposta))
        } else {
            streamRequests.add(caminho)
            val ok = caminho.split("/").let { it.size == 4 && it[1] == user && it[2] == password && it[3] in canalPorId }
            if (ok) ex.responder(200, tom, "audio/wav") else ex.responder(404, "{}")
        }
    }

    val port get() = server.address.port

    fun stop() = server.stop(0)

    companion object {
        /** Ten seconds of a 440 Hz tone, 8 kHz mono 16-bit PCM in a WAV file. */
        private val tom: ByteArray by lazy {
            val taxa = 8000
            val amostras = taxa * 10
            val wav = ByteBuffer.allocate(44 + amostras * 2).order(ByteOrder.LITTLE_ENDIAN)
            wav.put("RIFF".toByteArray()).putInt(36 + amostras * 2).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(taxa).putInt(taxa * 2).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(amostras * 2)
            for (i in 0 until amostras) wav.putShort((sin(2 * PI * 440 * i / taxa) * 8000).toInt().toShort())
            wav.array()
        }

        private class Dados(val user: String, val password: String, val categories: List<Categoria>)

        fun daPasta() = Gson().fromJson(File("stubs/data/iptv.json").readText(), Dados::class.java)
            .let { IptvServer(it.user, it.password, it.categories) }
    }
}
