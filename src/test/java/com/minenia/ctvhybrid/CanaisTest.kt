/*
 * Robolectric tests that open CanaisActivity through the start menu against a local IptvServer.
 * They check the category and channel lists, D-pad focus, the day guide, playback and
 * reconnection, the adult PIN dialog and the recent-channels tab. Most tests call abrir first,
 * which sets controle and activity and waits for the asynchronous load. The tests then read
 * iptv.streamRequests to see which stream paths the player asked for.
 */
package com.minenia.ctvhybrid

import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.media3.ui.PlayerView
import com.google.gson.Gson
import com.minenia.ctvhybrid.canaisiptv.CanaisActivity
import com.minenia.ctvhybrid.canaisiptv.Channel
import com.minenia.ctvhybrid.canaisiptv.DateAdapter
import com.minenia.ctvhybrid.splash.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.IptvServer
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class CanaisTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own server and request
     * log.
     */
    private val iptv = IptvServer.daPasta()
    private lateinit var controle: ActivityController<CanaisActivity>
    private lateinit var activity: CanaisActivity

    /**
     * Runs after every test, passed or failed, so no server outlives its test.
     */
    @After
    fun parar() = iptv.stop()

    private fun lista(id: Int) = activity.findViewById<ListView>(id)

    private fun abrir() {
        controle = abrirTvAoVivo(iptv)
        activity = controle.get()
        // A non-empty channel list means the download finished and CategoryFragment is attached
        // and bound.
        esperar { lista(R.id.channelListView)?.nomes()?.isNotEmpty() == true }
    }

    /**
     * Sends both halves of a key press, as a remote would, so handlers acting on either event
     * fire.
     */
    private fun tecla(codigo: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, codigo))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, codigo))
    }

    /**
     * Passing a null view still goes through the list's item-click listener, the same path as a
     * user selection.
     */
    private fun clicar(id: Int, posicao: Int) = lista(id).performItemClick(null, posicao, posicao.toLong())

    private fun listasVisiveis() = activity.findViewById<View>(R.id.tabcanais).visibility == View.VISIBLE

    /**
     * Seeds the recents as Gson JSON under RecentesCanais/recentChannels; commit writes
     * synchronously, so the next click already sees the list.
     */
    private fun recentes(canais: List<Channel>) = activity.getSharedPreferences("RecentesCanais", Context.MODE_PRIVATE)
        .edit().putString("recentChannels", Gson().toJson(canais)).commit()

    @Test
    fun listaCategoriasECanaisDaPrimeiraEDireitaLevaAosCanais() {
        abrir()
        // The first category is selected on open, so its two channels are listed; DPAD_RIGHT then
        // moves focus from categories to channels.
        assertEquals(listOf("Notícias", "Esportes", "Filmes", "Adultos +18"), lista(R.id.categoryListView).nomes())
        assertEquals(listOf("CTV Notícias", "Rádio Cidade TV"), lista(R.id.channelListView).nomes())
        tecla(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(lista(R.id.channelListView).hasFocus())
    }

    @Test
    fun senhaErradaMostraOAvisoETermina() {
        // The server rejects the wrong password with 401, which CanaisActivity shows as a toast
        // before finishing.
        activity = abrirTvAoVivo(iptv, senha = "errada").get()
        esperar { activity.isFinishing }
        assertEquals("Erro ao carregar os canais: HTTP 401", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun guiaDoCanalDestacadoPorDia() {
        abrir()
        tecla(KeyEvent.KEYCODE_DPAD_RIGHT)
        esperar { lista(R.id.mLvDate).adapter != null }
        val dias = lista(R.id.mLvDate).adapter as DateAdapter
        // The guide offers today and tomorrow as "yyyy-MM-dd" keys; the first day starts selected,
        // and clicking index 1 lists tomorrow's programmes.
        assertEquals(listOf(LocalDate.now(), LocalDate.now().plusDays(1)).map { it.toString() }, (0 until dias.count).map { dias.getItem(it) })
        assertEquals(listOf("07:00  Jornal da Manhã", "12:00  Meio-Dia em Foco", "20:00  Jornal da Noite"), lista(R.id.mLvEpg).nomes())

        clicar(R.id.mLvDate, 1)
        assertEquals(listOf("07:00  Jornal da Manhã", "21:00  Entrevista"), lista(R.id.mLvEpg).nomes())

        // Moving the highlight down to the next channel leaves both the day list and the programme
        // list without an adapter.
        tecla(KeyEvent.KEYCODE_DPAD_DOWN)
        esperar { lista(R.id.mLvDate).adapter == null }
        assertNull(lista(R.id.mLvEpg).adapter)
    }

    @Test
    fun okTocaOCanalEscondeAsListasEVoltarAsMostra() {
        abrir()
        tecla(KeyEvent.KEYCODE_DPAD_RIGHT)
        // OK plays the highlighted first channel, whose stream id 101 ends the requested path, and
        // hides the lists; back shows them again.
        tecla(KeyEvent.KEYCODE_DPAD_CENTER)
        esperar { iptv.streamRequests.isNotEmpty() }
        assertEquals("/ctv/teste123/101", iptv.streamRequests[0])
        assertTrue(!listasVisiveis())

        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(listasVisiveis())
    }

    /** Plays a channel that the server lacks, up to its first error; gives the requests that one play makes. */
    private fun tocarCanalRemovido(): Int {
        abrir()
        // Channel 999 is unknown to the server, so its stream request fails and triggers the
        // offline toast and the reconnection wait.
        recentes(listOf(Channel(999, "Canal Removido", "1", null), Channel(101, "CTV Notícias", "1", null)))
        // Tab 1 is the recents, so channel 0 of that list is the removed channel.
        clicar(R.id.tabListView, 1)
        clicar(R.id.channelListView, 0)
        esperar { ShadowToast.getTextOfLatestToast() == "Canal offline! Tentando reconectar..." }
        assertEquals("/ctv/teste123/999", iptv.streamRequests[0])
        return iptv.streamRequests.size
    }

    @Test
    fun canalQueOServidorNaoTemTentaCincoReconexoesEDesiste() {
        // Six times the per-play count means the first play plus five reconnection attempts, each
        // making the same requests.
        val porTentativa = tocarCanalRemovido()
        esperar { ShadowToast.getTextOfLatestToast() == "Não foi possível reconectar ao canal." }
        assertEquals(6 * porTentativa, iptv.streamRequests.size)
    }

    @Test
    fun sairDuranteAEsperaDaReconexaoNaoTentaDeNovo() {
        val pedidos = tocarCanalRemovido()
        // Destroying the activity during the wait must cancel the retry: after 3 simulated seconds
        // the request count is unchanged.
        controle.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(pedidos, iptv.streamRequests.size)
    }

    @Test
    fun trocarDeCanalDuranteAEsperaNaoVoltaAoCanalOffline() {
        tocarCanalRemovido()
        // Choosing channel 101 during the wait must win; after 3 seconds the player's current item
        // still points at 101, not 999.
        clicar(R.id.channelListView, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val tocando = activity.findViewById<PlayerView>(R.id.playerView).player?.currentMediaItem?.localConfiguration?.uri
        assertEquals("/ctv/teste123/101", tocando?.path)
    }

    @Test
    fun voltarAoAppRetomaOCanal() {
        abrir()
        clicar(R.id.channelListView, 0)
        esperar { iptv.streamRequests.size == 1 }
        // A full pause-stop-restart cycle must request the same stream again, so a second request
        // for 101 arrives.
        controle.pause().stop().restart().start().resume()
        esperar { iptv.streamRequests.size == 2 }
        assertEquals("/ctv/teste123/101", iptv.streamRequests[1])
    }

    @Test
    fun categoriaAdultaSoAbreCom8888() {
        abrir()
        // Index 3 is "Adultos +18", which opens the PIN dialog instead of switching. A wrong PIN
        // shows a toast, clears all four fields and keeps the previous channels. 8888 lists the
        // adult channel and dismisses the dialog.
        clicar(R.id.categoryListView, 3)
        val dialogo = ShadowDialog.getLatestDialog()
        val campos = listOf(R.id.mEditFirst, R.id.mEditSecond, R.id.mEditThird, R.id.mEditFourth).map { dialogo.findViewById<EditText>(it) }

        "1234".forEachIndexed { i, c -> campos[i].setText("$c") }
        dialogo.findViewById<Button>(R.id.mButtonTwoConfirm).performClick()
        assertEquals("Senha incorreta", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("", "", "", ""), campos.map { it.text.toString() })
        assertEquals(listOf("CTV Notícias", "Rádio Cidade TV"), lista(R.id.channelListView).nomes())

        campos.forEach { it.setText("8") }
        dialogo.findViewById<Button>(R.id.mButtonTwoConfirm).performClick()
        assertEquals(listOf("Canal Noturno"), lista(R.id.channelListView).nomes())
        assertTrue(!dialogo.isShowing)
    }

    @Test
    fun recentesListaOsCanaisTocadosSemRepetirETocaOEscolhido() {
        abrir()
        // Plays CTV Notícias, then CTV Esporte, then CTV Notícias again. The recents list the most
        // recent first with the repeat moved to the front, giving ["CTV Notícias", "CTV Esporte"];
        // index 1 plays stream 201.
        clicar(R.id.channelListView, 0)
        esperar { iptv.streamRequests.size == 1 }
        activity.onBackPressedDispatcher.onBackPressed()
        clicar(R.id.categoryListView, 1)
        clicar(R.id.channelListView, 0)
        esperar { iptv.streamRequests.size == 2 }
        activity.onBackPressedDispatcher.onBackPressed()
        clicar(R.id.categoryListView, 0)
        clicar(R.id.channelListView, 0)
        esperar { iptv.streamRequests.size == 3 }
        activity.onBackPressedDispatcher.onBackPressed()

        clicar(R.id.tabListView, 1)
        assertEquals(listOf("CTV Notícias", "CTV Esporte"), lista(R.id.channelListView).nomes())
        clicar(R.id.channelListView, 1)
        esperar { iptv.streamRequests.size == 4 }
        assertEquals("/ctv/teste123/201", iptv.streamRequests[3])
    }

    @Test
    fun recentesGuardaNoMaximo15() {
        abrir()
        // With 15 seeded, playing one more puts CTV Notícias first and drops "Canal 15", so the
        // list stays at 15 entries.
        recentes((1..15).map { Channel(it, "Canal $it", "1", null) })
        clicar(R.id.channelListView, 0)
        clicar(R.id.tabListView, 1)
        assertEquals(listOf("CTV Notícias") + (1..14).map { "Canal $it" }, lista(R.id.channelListView).nomes())
    }

    @Test
    fun semRecentesAvisaEMenuInicialVoltaAoInicio() {
        abrir()
        // An empty recents tab only shows a toast; tab 0 starts SplashActivity and finishes this
        // activity.
        clicar(R.id.tabListView, 1)
        assertEquals("Nenhum canal recente disponível.", ShadowToast.getTextOfLatestToast())

        clicar(R.id.tabListView, 0)
        assertEquals(SplashActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }
}
