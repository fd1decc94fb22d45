/*
 * Robolectric tests for EsportesActivity against local HTTPS servers from stubs. They cover the
 * sport list with its counts, the football fragment shown first, the wake lock, choosing a sport
 * and going back, responses that arrive while the activity is stopped or destroyed, and the error
 * paths for 403, other HTTP codes and JSON without "live". Either SportsServer serves a list of
 * Evento, or servir installs a raw handler that records request paths and can block on a latch
 * until the test releases it.
 */
package com.minenia.ctvhybrid

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.minenia.ctvhybrid.esportes.EsportesActivity
import com.minenia.ctvhybrid.esportes.futebol.FutebolFragment
import com.minenia.ctvhybrid.esportes.tenis.TenisFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import stubs.SportsServer
import stubs.SportsServer.Evento
import stubs.responder
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class EsportesTest {
    private var servidor: AutoCloseable? = null
    private lateinit var controle: ActivityController<EsportesActivity>

    @After
    fun parar() = servidor?.close() ?: Unit

    /**
     * Keeps the controller in controle so tests can drive pause, stop, start and destroy later.
     */
    private fun abrir() = Robolectric.buildActivity(EsportesActivity::class.java).also { controle = it }.setup().get()

    private fun itens(activity: EsportesActivity): List<String> {
        val lista = activity.findViewById<RecyclerView>(R.id.recyclerEsportes)
        // Reads only attached children, so it sees rows once the RecyclerView has laid them out.
        return (0 until lista.childCount).map { (lista.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun listaOsEsportesComSuasContagensEMostraOFutebol() {
        val eventos = listOf(
            Evento("tennis", "ATP", "A", "B", 1, 0, "inprogress", "1st set"),
            Evento("football", "Liga", "C", "D", 0, 0, "notstarted", "Not started"),
            Evento("football", "Liga", "E", "F", 2, 1, "inprogress", "2nd half"),
            Evento("curling", "Copa", "G", "H", 0, 0, "inprogress", "1st end")
        )
        val sports = SportsServer(eventos)
        servidor = AutoCloseable { sports.stop() }
        val activity = abrir()
        esperar { itens(activity).isNotEmpty() }

        // The expected rows are football 1 of 2 and tennis 1 of 1 from the events, plus an "MMA -
        // UFC" row with 2 of 5 although no event is mma; the curling event gets no row. The wake
        // lock is held while the screen is open and released on destroy.
        assertEquals(listOf("football\nAo vivo: 1 / Total: 2", "MMA - UFC\nAo vivo: 2 / Total: 5", "tennis\nAo vivo: 1 / Total: 1"), itens(activity))
        esperar { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is FutebolFragment }
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        controle.pause().stop().destroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun respostaQueChegaComOAppEmSegundoPlanoMostraOFutebolAoVoltar() {
        val liberar = CountDownLatch(1)
        val pedidos = servir(200, """{"football": {"live": 1, "total": 2}}""") { liberar.await() }
        val activity = abrir()
        esperar { pedidos.isNotEmpty() }
        // The reply is released only after stop, and the football fragment must still be committed
        // while stopped; after resume the rows appear and the activity keeps running.
        controle.pause().stop()
        liberar.countDown()
        esperar { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is FutebolFragment }
        controle.start().resume()
        assertEquals(listOf("football\nAo vivo: 1 / Total: 2", "MMA - UFC\nAo vivo: 2 / Total: 5"), itens(activity))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun fecharAntesDaRespostaNaoMexeMaisNaActivity() {
        val liberar = CountDownLatch(1)
        val pedidos = servir(500, "{}") { liberar.await() }
        abrir()
        esperar { pedidos.isNotEmpty() }
        // The 500 reply arrives after destroy, so no toast may be shown for it.
        controle.pause().stop().destroy()
        liberar.countDown()
        // The sleep lets the blocked background request finish; idling the looper then runs
        // anything it posted to the main thread.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun umEsporteEscolhidoListaSeusEventosAoVivoEVoltarRetornaAoAnterior() {
        val sports = SportsServer(listOf(
            Evento("tennis", "ATP Finals", "Sinner J.", "Alcaraz C.", 1, 0, "inprogress", "2nd set"),
            Evento("tennis", "WTA", "X", "Y", 0, 0, "notstarted", "Not started"),
            Evento("tennis", "Challenger", "Z", "W", 2, 1, "finished", "Ended"),
            Evento("football", "Liga", "E", "F", 2, 1, "inprogress", "2nd half")
        ))
        servidor = AutoCloseable { sports.stop() }
        val activity = abrir()
        esperar { itens(activity).size == 3 }
        val futebol = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

        // Row 2 is tennis in the sorted list; only the "inprogress" tennis event is printed, and
        // back must restore the very same football fragment instance.
        activity.findViewById<RecyclerView>(R.id.recyclerEsportes).getChildAt(2).performClick()
        esperar { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is TenisFragment }
        val texto = activity.findViewById<TextView>(R.id.textEventos)
        esperar { texto.text.isNotEmpty() }
        assertEquals("ATP Finals: Sinner J. 1 x 0 Alcaraz C. (2nd set)", texto.text.toString())

        activity.onBackPressedDispatcher.onBackPressed()
        esperar { activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) === futebol }
    }

    private fun servir(codigo: Int, corpo: String, antes: () -> Unit = {}): MutableList<String> {
        val pedidos = mutableListOf<String>()
        // Server threads and the test thread both touch pedidos, hence the lock; antes runs before
        // the reply, for example to wait on a latch.
        val https = SportsServer.https { ex -> synchronized(pedidos) { pedidos.add(ex.requestURI.path) }; antes(); ex.responder(codigo, corpo) }
        servidor = AutoCloseable { https.stop(0) }
        return pedidos
    }

    @Test
    fun tresRespostas403TerminamAActivity() {
        val pedidos = servir(403, "{}")
        val activity = abrir()
        esperar { activity.isFinishing }
        // A 403 is retried: three requests in all, then the generic load-failure toast and finish.
        assertEquals(3, pedidos.size)
        assertTrue(ShadowToast.showedToast("🚫 Não foi possível carregar os dados."))
    }

    @Test
    fun outroCodigoHttpTerminaNaPrimeira() {
        val pedidos = servir(500, "{}")
        val activity = abrir()
        esperar { activity.isFinishing }
        // Any other error code ends on the first request with its status in the toast.
        assertEquals(1, pedidos.size)
        assertEquals("❌ Erro HTTP: 500", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun jsonSemLiveTerminaAActivity() {
        // Without "live" the JSON cannot be processed: no rows are shown, and a toast appears
        // before the activity finishes.
        servir(200, """{"football": {"total": 3}}""")
        val activity = abrir()
        esperar { activity.isFinishing }
        assertTrue(itens(activity).isEmpty())
        assertEquals("⚠️ Erro ao processar JSON", ShadowToast.getTextOfLatestToast())
    }
}
