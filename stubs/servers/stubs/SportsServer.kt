package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the sports data service that EsportesActivity and the sport fragments call as
 * https://www.sofascore.com. It serves HTTPS on 127.0.0.1:443 with the self-signed certificate that
 * android-build.sh makes; runs and tests reach it under that name through the JVM hosts file and trust
 * store made beside it. Its answers are computed from the events it is given:
 * GET /api/v1/sport/<offset>/event-count and GET /api/v1/sport/<slug>/events/live.
 */
class SportsServer(private val eventos: List<Evento>) {

    /** status: "inprogress", "notstarted" or "finished"; description as the service words it. */
    data class Evento(
        val sport: String, val tournament: String, val home: String, val away: String,
        val homeScore: Int, val awayScore: Int, val status: String, val description: String
    )

    private val server = https { ex ->
        val partes = ex.requestURI.path.removePrefix("/api/v1/sport/").split("/")
        when (partes.drop(1)) {
            listOf("event-count") -> ex.responder(200, Gson().toJson(eventos.groupBy { it.sport }.mapValues { (_, lista) ->
                mapOf("live" to lista.count { it.status == "inprogress" }, "total" to lista.size)
            }))
            listOf("events", "live") -> ex.responder(200, Gson().toJson(mapOf("events" to eventos
                .filter { it.sport == partes[0] && it.status == "inprogress" }
                .map { e ->
                    mapOf(
                        "tournament" to mapOf("name" to e.tournament),
                        "homeTeam" to mapOf("name" to e.home), "awayTeam" to mapOf("name" to e.away),
                        "homeScore" to mapOf("current" to e.homeScore), "awayScore" to mapOf("current" to e.awayScore),
                        "status" to mapOf("type" to e.status, "description" to e.description)
                    )
                })))
            else -> ex.responder(404, "{}")
        }
    }

    fun stop() = server.stop(0)

    companion object {
        fun daPasta() = SportsServer(Gson().fromJson(File("stubs/data/sports.json").readText(), Array<Evento>::class.java).toList())

        /** HTTPS on 127.0.0.1:443 as www.sofascore.com; tests serve their own answers through it too. */
        fun https(handler: (HttpExchange) -> Unit): HttpsServer {
            val senha = "changeit".toCharArray()
            val chaves = KeyStore.getInstance("PKCS12").apply { File("target/sports.p12").inputStream().use { load(it, senha) } }
            val ssl = SSLContext.getInstance("TLS")
            ssl.init(KeyManagerFactory.getInstance("SunX509").apply { init(chaves, senha) }.keyManagers, null, null)
            return HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(ssl)
                createContext("/") { handler(it) }
                start()
            }
        }
    }
}
