package com.minenia.ctvhybrid.canaisiptv

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView

import com.minenia.ctvhybrid.R
import com.minenia.ctvhybrid.splash.SplashActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lists categories, their channels and the focused channel's EPG, and plays the chosen channel in
 * an ExoPlayer.
 */
class CategoryFragment : Fragment() {
    private var backPressedTime: Long = 0


    companion object {
        private const val ARG_CATEGORIES = "categories"

        /**
         * Categories travel as a JSON string in the arguments Bundle, so they survive fragment
         * re-creation.
         */
        fun newInstance(categoriesJson: String): CategoryFragment {
            val fragment = CategoryFragment()
            val args = Bundle()
            args.putString(ARG_CATEGORIES, categoriesJson)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var categoryListView: ListView
    private lateinit var channelListView: ListView
    private lateinit var playerView: View
    private lateinit var player: ExoPlayer
    private lateinit var categoryAdapter: ArrayAdapter<String>
    private lateinit var channelAdapter: ChannelAdapter
    private lateinit var currentKbpsTextView: TextView
    private lateinit var epgall: FrameLayout
    private lateinit var mLlTab: LinearLayout
    private lateinit var tabcanais: LinearLayout
    private var isUIHidden = false
    private lateinit var tabAdapter: TabAdapter
    private lateinit var dateListView: ListView
    private lateinit var programListView: ListView
    private var selectedCategory: Category? = null
    private var playerListener: Player.Listener? = null
    private var reconnectionAttempts = 0 // Tentativas de reconexão do canal escolhido; PlayStream cria um listener novo a cada tentativa
    private var bitrateListener: AnalyticsListener? = null
    private var backCallback: OnBackPressedCallback? = null
    private var currentChannelId: String? = null // Rastreia o canal atual que está em reprodução

    private var wakeLock: PowerManager.WakeLock? = null

    private var isLongPress = false // Flag para rastrear ações de clique longo
    private var lastClickedPosition = -1 // Armazenar a última posição clicada
    private val longPressHandler = Handler(Looper.getMainLooper()) // Handler para monitorar eventos de clique longo

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mLlTab = view.findViewById(R.id.mLlTab)
        categoryListView = view.findViewById(R.id.categoryListView)
        channelListView = view.findViewById(R.id.channelListView)
        playerView = view.findViewById(R.id.playerView)
        currentKbpsTextView = view.findViewById(R.id.currentKbpsTextView)
        epgall = view.findViewById(R.id.epgall)
        tabcanais = view.findViewById(R.id.tabcanais)
        dateListView = view.findViewById(R.id.mLvDate)
        programListView = view.findViewById(R.id.mLvEpg)

        categoryListView.isClickable = true
        categoryListView.isFocusable = true
        categoryListView.isFocusableInTouchMode = true
        channelListView.isFocusable = true
        channelListView.isFocusableInTouchMode = true

        val abas = listOf("Menu Inicial", "Recentes")
        // Inicialização do player
        player = ExoPlayer.Builder(requireContext()).build()
        val playerView = view.findViewById<PlayerView>(R.id.playerView)
        playerView.player = player

        // Recuperar categorias passadas como argumento
        val categoriesJson = arguments?.getString(ARG_CATEGORIES)
        // The fragment must be created through newInstance. Without the argument, Gson yields null
        // and the assignment to the non-null List<Category> fails here.
        val categories: List<Category> = Gson().fromJson(categoriesJson, object : TypeToken<List<Category>>() {}.type)

        tabAdapter = TabAdapter(requireContext(), abas)
        val tabListView = view.findViewById<ListView>(R.id.tabListView)
        tabListView.adapter = tabAdapter
        tabListView.setOnItemClickListener { _, _, position, _ -> if (position == 0) irmenu() else exibirRecentes(getRecentChannels()) }

        // Adapter para categorias
        categoryAdapter = CategoryAdapter(requireContext(), categories.map { it.category_name })
        categoryListView.adapter = categoryAdapter

        // Adapter para canais
        channelAdapter = ChannelAdapter(requireContext(), selectedCategory?.channels ?: emptyList())
        channelListView.adapter = channelAdapter

        // Teclas OK/Enter na lista de canais: clique simples reproduz o canal
        channelListView.setOnKeyListener { _, keyCode, event ->
            val position = channelListView.selectedItemPosition
            val category = selectedCategory
            if (category != null && position >= 0 && position < category.channels.size) {
                val channel = category.channels[position]
                when (event.action) {
                    KeyEvent.ACTION_DOWN -> {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                            isLongPress = false // Reseta o estado do clique longo
                            // If the key stays down for 500 ms, isLongPress is set and the
                            // matching ACTION_UP plays nothing. A shorter press is cancelled on
                            // ACTION_UP and counts as a simple click.
                            longPressHandler.postDelayed({
                                isLongPress = true // Considera um clique longo após 500ms
                                // Aqui você pode adicionar a ação de clique longo, se necessário
                            }, 500) // Ajuste o tempo conforme necessário
                        }
                    }
                    KeyEvent.ACTION_UP -> {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                            // Passing null clears every pending runnable on longPressHandler,
                            // which only ever carries this timer.
                            longPressHandler.removeCallbacksAndMessages(null) // Cancela o clique longo
                            if (!isLongPress) {
                                handleChannelClick(channel, position) // Clique simples
                            }
                        }
                    }
                }
            }
            // Returning false leaves the key to the ListView's own handling, so D-pad navigation
            // still moves the selection.
            false
        }
        channelListView.setOnItemClickListener { _, _, position, _ ->
            val category = selectedCategory
            if (category != null && position >= 0 && position < category.channels.size) {
                val channel = category.channels[position]
                handleChannelClick(channel, position) // Chamando a função handleChannelClick
            }
        }
        categoryListView.choiceMode = ListView.CHOICE_MODE_SINGLE
        categoryListView.requestFocus()

        categoryListView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // On first focus with nothing chosen, the first category is shown, so channels
                // appear as soon as any category exists.
                if (selectedCategory == null && categories.isNotEmpty()) {
                    selectedCategory = categories[0] // Seleciona a primeira categoria
                }

                // Atualiza os canais da categoria selecionada
                selectedCategory?.let { category ->
                    exibirCanaisDaCategoria(category)
                }
            }
        }


        categoryListView.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // RIGHT is consumed even when there are no channels, so focus stays on the
                // category list.
                if (channelListView.adapter != null && channelListView.adapter.count > 0) {
                    channelListView.requestFocus() // Move o foco para o primeiro canal
                    channelListView.setSelection(0)
                }
                true // Consome o evento
            } else {
                false
            }
        }

        categoryListView.setOnItemClickListener { _, _, position, _ ->
            val clickedCategory = categories[position]
            val nomeCategoria = clickedCategory.category_name.lowercase()

            // Verificar se a categoria é adulta (+18, adultos)
            if (nomeCategoria.contains("+18") || nomeCategoria.contains("adultos")) {
                exibirPopupSenha(clickedCategory)
            } else {
                selectedCategory = clickedCategory
                exibirCanaisDaCategoria(clickedCategory)

                // Transferir o foco para o primeiro canal
                if (channelListView.adapter != null && channelListView.adapter.count > 0) {
                    channelListView.requestFocus()
                    channelListView.setSelection(0)
                }
            }
        }


        channelListView.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val category = selectedCategory
                if (category != null && position >= 0 && position < category.channels.size) {
                    val channel = category.channels[position]
                    exibirEpg(channel)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Nenhum item selecionado
            }
        }
        channelListView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val position = channelListView.selectedItemPosition
                val category = selectedCategory
                if (category != null && position >= 0 && position < category.channels.size) {
                    val channel = category.channels[position]
                    exibirEpg(channel)
                }
            }
        }

        // Center/Enter on the player brings the hidden lists back. Other keys pass through to
        // PlayerView.
        playerView.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        toggleUIVisibility(true)
                        true
                    }
                    else -> false
                }
            } else {
                false
            }
        }

        // Any touch down on the video re-shows the lists and consumes the touch.
        playerView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                toggleUIVisibility(true)
                true
            } else {
                false
            }
        }

        // Moving through channels refreshes the EPG panel for the highlighted channel.
        channelListView.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val category = selectedCategory
                if (category != null && position >= 0 && position < category.channels.size) {
                    val channel = category.channels[position]
                    // Atualizar o EPG do canal atualmente focado
                    exibirEpg(channel)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Nenhum item selecionado
            }
        }
        val menuTextView = view.findViewById<TextView>(R.id.menuTextView)
        // Starting SplashActivity and finishing this activity keeps Back from returning here.
        menuTextView.setOnClickListener {
            // Iniciar a SplashActivity
            val intent = Intent(requireContext(), SplashActivity::class.java)
            startActivity(intent)

            // Finalizar a activity atual
            requireActivity().finish()

        }
}

    private fun exibirRecentes(recentChannels: List<Channel>) {
        if (recentChannels.isNotEmpty()) {
            selectedCategory = Category(null, "Recentes", recentChannels) // os cliques leem os canais de selectedCategory
            channelAdapter = ChannelAdapter(requireContext(), recentChannels)
            channelListView.adapter = channelAdapter
            channelAdapter.notifyDataSetChanged()
        } else {
            Toast.makeText(requireContext(), "Nenhum canal recente disponível.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads the list written by saveChannelToRecent. A missing key gives an empty list.
     */
    private fun getRecentChannels(): List<Channel> {
        val prefs = requireContext().getSharedPreferences("RecentesCanais", Context.MODE_PRIVATE)
        val recentChannelsJson = prefs.getString("recentChannels", null)
        return if (recentChannelsJson != null) {
            val type = object : TypeToken<List<Channel>>() {}.type
            Gson().fromJson(recentChannelsJson, type)
        } else {
            emptyList() // Retorna uma lista vazia se não houver canais recentes
        }
    }
    private fun handleChannelTouch(channel: Channel, position: Int) {
        // Verifica se o canal clicado é o mesmo que está em reprodução
        if (channel.stream_id.toString() == currentChannelId) {
            // Se for o mesmo canal, apenas mostre os elementos da UI
            toggleUIVisibility(true)
        } else {
            // Se for um novo canal, pare a stream atual e inicie a nova
            stopCurrentStream()
            PlayStream(channel.stream_id.toString())

            toggleUIVisibility(false)

            // Atualizar a lista de recentes e notificar o adaptador
            saveChannelToRecent(channel)
            channelAdapter.notifyDataSetChanged()
        }
    }
    /**
     * Identity is stream_id as a string compared with currentChannelId. The same channel again
     * only restores the UI and does not restart the stream.
     */
    private fun handleChannelClick(channel: Channel, position: Int) {
        // Verifica se o canal clicado é o mesmo que está em reprodução
        if (channel.stream_id.toString() == currentChannelId) {
            // Se for o mesmo canal, apenas mostre os elementos da UI
            toggleUIVisibility(true)
        } else {
            // Se for um novo canal, pare a stream atual e inicie a nova
            stopCurrentStream()
            PlayStream(channel.stream_id.toString())

            // Hides the lists so the video fills the screen. lastClickedPosition lets
            // toggleUIVisibility(true) return focus to this row.
            toggleUIVisibility(false)
            // Atualize o ID do canal atual e salve a posição do clique
            currentChannelId = channel.stream_id.toString()
            reconnectionAttempts = 0
            lastClickedPosition = position

            // Atualizar a lista de recentes e notificar o adaptador
            saveChannelToRecent(channel)
            channelAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Keeps at most 15 recent channels, newest first, with no duplicate stream_id. Re-watching a
     * stored channel moves it to the front without changing the size. With 15 stored, a new
     * channel goes to index 0 and the oldest is dropped.
     */
    private fun saveChannelToRecent(channel: Channel) {
        val prefs = requireContext().getSharedPreferences("RecentesCanais", Context.MODE_PRIVATE)
        val editor = prefs.edit()

        // Recuperar a lista de canais recentes
        val recentChannelsJson = prefs.getString("recentChannels", null)
        val recentChannels: MutableList<Channel> = if (recentChannelsJson != null) {
            val type = object : TypeToken<MutableList<Channel>>() {}.type
            Gson().fromJson(recentChannelsJson, type)
        } else {
            mutableListOf()
        }

        // Remover o canal se já estiver na lista
        recentChannels.removeAll { it.stream_id == channel.stream_id }

        // Adicionar o canal ao início da lista
        recentChannels.add(0, channel)

        // Limitar a lista a 15 itens
        if (recentChannels.size > 15) {
            // Each call adds exactly one channel, so the list is at most 16 here and removing a
            // single item restores the limit.
            recentChannels.removeAt(recentChannels.size - 1)
        }

        // Salvar de volta no SharedPreferences
        editor.putString("recentChannels", Gson().toJson(recentChannels))
        editor.apply()
    }
    /**
     * Stops only while isPlaying. A paused or buffering player is left as is here, and PlayStream
     * clears media items itself.
     */
    private fun stopCurrentStream() {
        if (player.isPlaying) {
            player.stop() // Para a reprodução atual
            player.clearMediaItems() // Limpa itens de mídia anteriores
        }
    }

    private fun exibirEpg(channel: Channel) {
        val epgList = channel.epg ?: emptyList()

        // Programs are grouped by local calendar day. start_timestamp is in seconds, hence the
        // multiplication by 1000 to get the milliseconds that Date expects.
        val epgPorDia = epgList.groupBy { epg ->
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(Date(epg.start_timestamp * 1000))
        }

        if (epgPorDia.isNotEmpty()) {
            // "yyyy-MM-dd" strings sort chronologically as plain strings. Today goes first, then
            // the other days in ascending order. If today has no programs it is not listed, and
            // the program list is set to empty.
            val diasDisponiveis = epgPorDia.keys.sorted()
            val hoje = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
            val diasExibicao = mutableListOf<String>()

            if (diasDisponiveis.contains(hoje)) {
                diasExibicao.add(hoje) // Adiciona o dia atual
            }
            diasExibicao.addAll(diasDisponiveis.filter { it != hoje }) // Adiciona os outros dias disponíveis

            val dateAdapter = DateAdapter(requireContext(), diasExibicao)
            dateListView.adapter = dateAdapter

            // Exibe os programas do dia atual
            atualizarProgramas(epgPorDia[hoje] ?: emptyList())

            // These listeners are replaced on every call, so they always read this channel's
            // epgPorDia and diasExibicao.
            dateListView.setOnItemClickListener { _, _, position, _ ->
                val dataSelecionada = diasExibicao[position]
                atualizarProgramas(epgPorDia[dataSelecionada] ?: emptyList()) // Atualiza programas para a data selecionada
            }

            dateListView.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    val position = dateListView.selectedItemPosition
                    // selectedItemPosition is -1 when nothing is selected, so the bounds check
                    // also covers that case.
                    if (position >= 0 && position < dateListView.adapter.count) {
                        val dataSelecionada = (dateListView.adapter as DateAdapter).getItem(position)
                        atualizarProgramas(epgPorDia[dataSelecionada] ?: emptyList()) // Atualiza programas com base na data selecionada
                    }
                    // Center/Enter is consumed even without a valid selection.
                    true
                } else {
                    false
                }
            }
        } else {
            // Se não houver dados EPG, limpa a lista de dias e programas
            dateListView.adapter = null
            programListView.adapter = null
        }
    }

    /**
     * Four single-character fields make up the PIN. setCancelable(false) means Back or an outside
     * touch cannot dismiss the dialog, only its two buttons can.
     */
    private fun exibirPopupSenha(category: Category) {
        val builder = AlertDialog.Builder(requireContext())
        val inflater = LayoutInflater.from(requireContext())
        val view = inflater.inflate(R.layout.password_dialog, null)

        builder.setView(view)
        builder.setCancelable(false)

        val mEditFirst = view.findViewById<EditText>(R.id.mEditFirst)
        val mEditSecond = view.findViewById<EditText>(R.id.mEditSecond)
        val mEditThird = view.findViewById<EditText>(R.id.mEditThird)
        val mEditFourth = view.findViewById<EditText>(R.id.mEditFourth)
        val mButtonTwoConfirm = view.findViewById<Button>(R.id.mButtonTwoConfirm)
        val mButtonCancel = view.findViewById<Button>(R.id.mButtonCancel)

        // Função para limpar os campos
        fun limparCampos(vararg editTexts: EditText) {
            for (editText in editTexts) {
                editText.setText("")
            }
        }

        // Função para mover o foco para o próximo EditText
        fun configurarAutoAvanco(editAtual: EditText, proximoEdit: EditText) {
            editAtual.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    if (s?.length == 1) {
                        proximoEdit.requestFocus()
                    }
                }
            })
        }

                // The dialog is created and shown before the button listeners are set, because
                // they need it to dismiss.
                val dialog = builder.create()
        dialog.show()

        // Ação ao clicar em "Confirmar"
        mButtonTwoConfirm.setOnClickListener {
            val primeiroDigito = mEditFirst.text
            val segundoDigito = mEditSecond.text
            val terceiroDigito = mEditThird.text
            val quartoDigito = mEditFourth.text

            // Concatena os valores dos EditTexts
            val senha = "$primeiroDigito$segundoDigito$terceiroDigito$quartoDigito"

            // Validação de senha
            if (senha == "8888") {
                // Senha correta
                dialog.dismiss()
                // The category is shown and becomes selectedCategory before focus moves to the
                // channel list.
                exibirCanaisDaCategoria(category)
                // Atualizar a categoria selecionada e exibir os canais
                selectedCategory = category
                channelListView.requestFocus()
            } else {
                // Senha incorreta
                Toast.makeText(requireContext(), "Senha incorreta", Toast.LENGTH_SHORT).show()
                // A wrong entry clears all four fields and restarts at the first. This dialog sets
                // no limit on attempts.
                limparCampos(mEditFirst, mEditSecond, mEditThird, mEditFourth)
                mEditFirst.requestFocus() // Voltar ao primeiro campo
            }
        }

        // Ação ao clicar em "Cancelar"
        mButtonCancel.setOnClickListener {
            dialog.dismiss()
            categoryListView.requestFocus()
        }

        // Configurar auto avanço de foco entre os campos
        configurarAutoAvanco(mEditFirst, mEditSecond)
        configurarAutoAvanco(mEditSecond, mEditThird)
        configurarAutoAvanco(mEditThird, mEditFourth)
    }

    private fun atualizarProgramas(programas: List<Epg>) {
        val epgAdapter = EpgAdapter(requireContext(), programas)
        programListView.adapter = epgAdapter
    }

    private fun exibirCanaisDaCategoria(category: Category) {
        channelAdapter = ChannelAdapter(requireContext(), category.channels)
        channelListView.adapter = channelAdapter
    }
    // Função para alternar a visibilidade da UI
    private fun toggleUIVisibility(show: Boolean) {
        if (show) {
            mLlTab.visibility = View.VISIBLE
            epgall.visibility = View.VISIBLE
            tabcanais.visibility = View.VISIBLE
            isUIHidden = false

            // Restaurar o foco na lista de canais quando a UI aparecer
            if (lastClickedPosition != -1) {
                channelListView.requestFocus()
                channelListView.setSelection(lastClickedPosition)
            }
        } else {
            epgall.visibility = View.GONE
            mLlTab.visibility = View.GONE
            tabcanais.visibility = View.GONE
            isUIHidden = true
        }
    }
    /**
     * Builds "<dns>:<port>/<user_name>/<password>/<streamId>", so dns must already carry the
     * scheme and host. For example, port "8080" and stream id 42 give
     * "…:8080/<user_name>/<password>/42".
     */
    private fun PlayStream(streamId: String) {
        // Recuperar credenciais e DNS a partir do SharedPreferences
        val prefs = requireContext().getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
        val userName = prefs.getString("user_name", "") ?: ""
        val password = prefs.getString("password", "") ?: ""

        val dnsPrefs = requireContext().getSharedPreferences("dns_prefs", Context.MODE_PRIVATE)
        val dns = dnsPrefs.getString("dns", "") ?: ""
        val port = dnsPrefs.getString("port", "") ?: ""

        try {
            // Parar e limpar mídias anteriores
            player.clearMediaItems()

            // Remover o listener anterior antes de substituir o vídeo
            playerListener?.let { player.removeListener(it) }

            // Construir a URL da stream dinamicamente
            val streamUrl = "$dns:$port/$userName/$password/$streamId"

            // Configurar DataSource para conexões HTTP/HTTPS
            val dataSourceFactory = DefaultHttpDataSource.Factory()
                .setUserAgent("CTV Hybrid/1.0")
            val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(streamUrl))

            // Preparar e iniciar a reprodução
            player.setMediaSource(mediaSource)
            player.prepare()
            player.play()

            monitorBitrateWithBandwidth() // Método para monitorar bitrate

            // Adicionar o listener de reconexão para o novo streamId
            playerListener = createPlayerListener(streamId)
            player.addListener(playerListener!!)

        } catch (e: Exception) {
            e.printStackTrace() // Captura qualquer exceção inesperada
        }
    }

    // Listener para gerenciar a reprodução e reconexão para o stream atual
    private fun createPlayerListener(streamId: String): Player.Listener {
        return object : Player.Listener {
            private val maxReconnectionAttempts = 5
            private val reconnectionDelay = 2000L  // 2 segundos entre tentativas

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Only READY and BUFFERING keep the rate display. IDLE or ENDED resets it to "0
                // KB/S".
                if (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING) {
                } else {
                    currentKbpsTextView.post { currentKbpsTextView.setText("0 KB/S") }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Caso haja erro, indicar que o canal está offline
                currentKbpsTextView.post { currentKbpsTextView.setText("0 KB/S") }
                Toast.makeText(requireContext(), "Canal offline! Tentando reconectar...", Toast.LENGTH_SHORT).show()

                // Tentar reconectar, se ainda houver tentativas disponíveis
                if (reconnectionAttempts < maxReconnectionAttempts) {
                    reconnectionAttempts++
                    Handler(Looper.getMainLooper()).postDelayed({
                        // Só reconecta o canal ainda escolhido e com a tela à vista (onStart prepara o canal de novo)
                        if (streamId == currentChannelId && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) PlayStream(streamId)
                    }, reconnectionDelay)
                } else {
                    Toast.makeText(requireContext(), "Não foi possível reconectar ao canal.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // Método para monitorar a banda do player usando o AnalyticsListener
    private fun monitorBitrateWithBandwidth() {
        bitrateListener?.let { player.removeAnalyticsListener(it) }
        bitrateListener = object : AnalyticsListener {
            override fun onBandwidthEstimate(
                eventTime: AnalyticsListener.EventTime,
                totalLoadTimeMs: Int,
                totalBytesLoaded: Long,
                bitrateEstimate: Long
            ) {
                // bitrateEstimate is in bits per second, and dividing by 8 gives bytes per second.
                // For example, 12,000,000 gives 1,500,000 B/s, shown as "1.50 MB/S", and 4,000,000
                // gives 500,000 B/s, shown as "500 KB/S". String.format uses the default locale,
                // so the decimal separator may be a comma.
                val bytesPerSecond = bitrateEstimate / 8.0 // Convertendo bits por segundo para bytes por segundo
                val megaBytesPerSecond = bytesPerSecond / 1000000
                val kiloBytesPerSecond = bytesPerSecond / 1000

                val bitrateText = when {
                    megaBytesPerSecond >= 1.0 -> {
                        String.format("%.2f MB/S", megaBytesPerSecond)
                    }
                    else -> {
                        String.format("%.0f KB/S", kiloBytesPerSecond)
                    }
                }

                currentKbpsTextView.text = bitrateText
            }
        }
        player.addAnalyticsListener(bitrateListener!!)
    }
    override fun onStart() {
        super.onStart()
        // Retoma o canal parado em onStop; sem canal escolhido não há o que preparar
        if (::player.isInitialized && player.mediaItemCount > 0) player.prepare()
    }
    override fun onStop() {
        super.onStop()
        // player is assigned in onViewCreated, so this guard covers a fragment whose view was
        // never created. It is only stopped here, so onStart can resume it; onDestroy releases it.
        if (::player.isInitialized) { // Verifica se o player já foi inicializado
            player.stop()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        wakeLock?.release() // Release do wakeLock para economizar recursos
        if (::player.isInitialized) { // Verifica se o player já foi inicializado
            player.stop()
            player.release()
        }
    }
    private fun irmenu() {
        val intent = Intent(requireContext(), SplashActivity::class.java)
        startActivity(intent)

        // Finalizar a activity atual
        requireActivity().finish()
    }

    override fun onResume() {
        super.onResume()

        // Registrar o OnBackPressedCallback somente enquanto CategoryFragment está ativo
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Voltar mostra novamente os elementos da UI
                toggleUIVisibility(true)
            }
        }

        // Obter o dispatcher e adicionar o callback, no lugar do registrado no resume anterior
        backCallback?.remove()
        backCallback = callback
        val dispatcher = requireActivity().onBackPressedDispatcher
        // Binding to viewLifecycleOwner removes the callback when the view is destroyed.
        dispatcher.addCallback(viewLifecycleOwner, callback)
    }



}
