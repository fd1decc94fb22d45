/*
 * Fetches per-sport event counts over HTTP on a background coroutine, then on the main thread
 * turns them into a horizontal list of sports whose taps swap a matching fragment into the
 * container, starting with FutebolFragment. The activity also forces fullscreen, keeps the screen
 * on and holds a partial wake lock that onDestroy releases. Request failures either retry up to
 * three times or show repeated toasts and close the activity. chamareventos must run after
 * setContentView, because its result handler looks up views from the inflated layout.
 */
package com.minenia.ctvhybrid.esportes

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.minenia.ctvhybrid.R
import com.minenia.ctvhybrid.esportes.badminton.BadmintonFragment
import com.minenia.ctvhybrid.esportes.baseball.BaseballFragment
import com.minenia.ctvhybrid.esportes.basquete.BasqueteFragment
import com.minenia.ctvhybrid.esportes.cricket.CricketFragment
import com.minenia.ctvhybrid.esportes.esports.EsportsFragment
import com.minenia.ctvhybrid.esportes.fut.FutFragment
import com.minenia.ctvhybrid.esportes.futamericano.AmericanoFragment
import com.minenia.ctvhybrid.esportes.futebol.FutebolFragment
import com.minenia.ctvhybrid.esportes.futsal.FutsalFragment
import com.minenia.ctvhybrid.esportes.handball.HandballFragment
import com.minenia.ctvhybrid.esportes.hockei.HockeiFragment
import com.minenia.ctvhybrid.esportes.mma.MMAFragment
import com.minenia.ctvhybrid.esportes.rugbi.RugbiFragment
import com.minenia.ctvhybrid.esportes.tenis.TenisFragment
import com.minenia.ctvhybrid.esportes.tenisdemesa.TenisdemesaFragment
import com.minenia.ctvhybrid.esportes.volei.VoleiFragment
import com.google.firebase.FirebaseApp
import com.zhy.autolayout.AutoLayoutActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Single activity that hosts the sports list and the fragment container, with both taken from
 * activity_esportes.
 */
class EsportesActivity : AutoLayoutActivity() {

    private lateinit var powerManager: PowerManager
    /**
     * Stays null until onCreate creates it, so the nullable calls in onDestroy are harmless if
     * creation never got that far.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Configurações de janela e energia
        setContentView(R.layout.activity_esportes)
        // Runs after the layout is set and before any request starts, so Firebase is ready before
        // the fragments that the network result creates.
        FirebaseApp.initializeApp(this)

        // FLAG_FULLSCREEN, together with the system bar hiding below, gives an immersive layout,
        // and KEEP_SCREEN_ON stops the display from sleeping while the activity is visible.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running even if the screen turns off.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SplashActivity::WakeLockTag")
        // The timeout is 10 * 60 * 60 * 1000 = 36,000,000 ms, which is 10 hours, after which the
        // system releases the lock by itself.
        wakeLock?.acquire(10 * 60 * 60 * 1000L)

        // API 30 and later hide the bars through WindowInsetsController, while older releases fall
        // back to the deprecated systemUiVisibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController!!.hide(WindowInsets.Type.systemBars())
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    )
        }
        // Called last, once the layout exists and the window is set up.
        chamareventos()
    }

    /**
     * Loads the counts with at most three attempts, where only a 403 response or an IOException
     * uses up an attempt. A success, any other HTTP code or any other exception ends the coroutine
     * right away.
     */
    fun chamareventos(){
        // lifecycleScope ties the coroutine to the activity, and the blocking execute() call runs
        // on the IO dispatcher.
        lifecycleScope.launch(Dispatchers.IO) {
            val client = OkHttpClient()
            val url = "https://www.sofascore.com/api/v1/sport/-10800/event-count"
            val maxRetries = 3
            var attempt = 0

            // For example, three 403 responses push attempt to 3, the loop exits, and the failure
            // block after it closes the activity.
            while (attempt < maxRetries) {
                try {
                    val request = Request.Builder()
                        .url(url)
                        .header("User-Agent", "Mozilla/5.0")
                        .build()

                    // use closes the response even when the block leaves through return@launch.
                    client.newCall(request).execute().use { response ->

                        if (response.isSuccessful) {
                            // The body is read here on the IO thread, because string() is a
                            // blocking read and can only be done once.
                            val responseData = response.body?.string()

                            withContext(Dispatchers.Main) {
                                Log.e("chamarufc", "✅ JSON recebido:\n$responseData")

                                try {
                                    // A null body becomes an empty object, which yields a list
                                    // holding only the MMA entry.
                                    val json = JSONObject(responseData ?: "{}")

                                    // 🔧 Seus esportes desejados
                                    val esportesDesejados = listOf(
                                        "football",
                                        "basketball",
                                        "MMA - UFC",
                                        "volleyball",
                                        "futsal",
                                        "american-football",
                                        "tennis",
                                        "baseball",
                                        "esports",
                                        "ice-hockey",
                                        "minifootball",
                                        "table-tennis",
                                        "handball",
                                        "cricket",
                                        "rugby",
                                        "badminton"
                                    )

                                    // 🧱 Cria um mapa com os esportes presentes no JSON
                                    val esportesDoJson = mutableMapOf<String, Esporte>()

                                    // A sport is added only if its key exists. If a present key
                                    // lacks "live" or "total", getInt throws a JSONException,
                                    // which is handled by the catch below.
                                    esportesDesejados.forEach { nome ->
                                        if (json.has(nome)) {
                                            val obj = json.getJSONObject(nome)
                                            // Each entry keeps the live count as ativos and the
                                            // total as total, with both read straight from the
                                            // sport's object.
                                            esportesDoJson[nome] = Esporte(
                                                nome = nome,
                                                ativos = obj.getInt("live"),
                                                total = obj.getInt("total")
                                            )
                                        }
                                     }
                                    // 🧩 Garante que o MMA estará sempre na lista (mesmo que o JSON não inclua)
                                    esportesDoJson["MMA - UFC"] = Esporte(
                                        nome = "MMA - UFC",
                                        ativos = 2,   // Valor fixo
                                        total = 5
                                    )


                                    // 🪄 Mantém a mesma ordem definida na lista original
                                    val esportesDados = esportesDesejados.mapNotNull { esportesDoJson[it] }


                                    // ✅ Configura o RecyclerView
                                    val recyclerView = findViewById<RecyclerView>(R.id.recyclerEsportes)
                                    // The layout manager and adapter are both replaced on every
                                    // successful load.
                                    recyclerView.layoutManager = LinearLayoutManager(
                                        this@EsportesActivity, LinearLayoutManager.HORIZONTAL, false
                                    )

                                    // Each tap creates a new fragment instance. For example, with
                                    // only "tennis" and "football" in the JSON, the list shows
                                    // football, MMA - UFC and tennis in that order, and tapping
                                    // tennis shows TenisFragment.
                                    recyclerView.adapter = EsporteAdapter(esportesDados) { esporte ->
                                        val fragmento: Fragment? = when (esporte.nome) {
                                            "football" -> FutebolFragment()
                                            "volleyball" -> VoleiFragment()
                                            "basketball" -> BasqueteFragment()
                                            "ice-hockey" -> HockeiFragment()
                                            "baseball" -> BaseballFragment()
                                            "badminton" -> BadmintonFragment()
                                            "esports" -> EsportsFragment()
                                            "MMA - UFC" -> MMAFragment()
                                            "futsal" -> FutsalFragment()
                                            "american-football" -> AmericanoFragment()
                                            "tennis" -> TenisFragment()
                                            "handball" -> HandballFragment()
                                            "cricket" -> CricketFragment()
                                            "rugby" -> RugbiFragment()
                                            "minifootball" -> FutFragment()
                                            "table-tennis" -> TenisdemesaFragment()
                                            else -> null // nenhum fragmento para este esporte
                                        }

                                        // The null check covers names with no case in the when,
                                        // though every name in esportesDesejados has one.
                                        if (fragmento != null) {
                                            // Each tap adds a back-stack entry, so Back steps
                                            // through the sports opened earlier before it leaves
                                            // the activity.
                                            supportFragmentManager.beginTransaction()
                                                .replace(R.id.fragmentContainer, fragmento)
                                                .addToBackStack(null)
                                                .commit()
                                        }
                                    }


                                    // ⚽ Fragmento inicial (a resposta pode chegar com o app em segundo plano)
                                    supportFragmentManager.beginTransaction()
                                        .replace(R.id.fragmentContainer, FutebolFragment())
                                        .addToBackStack(null)
                                        .commitAllowingStateLoss()



                                } catch (e: JSONException) {
                                    // A malformed body or a missing field closes the activity
                                    // instead of leaving the list half built.
                                    showLongToast(this@EsportesActivity,"⚠️ Erro ao processar JSON")
                                    Log.e("chamarufc", "❌ Erro JSON: ${e.message}")
                                    this@EsportesActivity.finish()
                                }
                            }
                            // Returning from launch skips both the retry loop and the failure
                            // block after it.
                            return@launch
                        } else if (response.code == 403) {
                            Log.e("chamarufc", "⚠️ Tentativa ${attempt + 1}: Erro 403")
                            withContext(Dispatchers.Main) {
                                showLongToast(this@EsportesActivity,"⚠️ Acesso negado (403) - Tentativa ${attempt + 1}")
                            }
                            // The attempt count grows only after the toast, so the message shows
                            // the attempt number counting from 1.
                            attempt++
                            delay(1000)
                        } else {
                            // Any status other than success or 403 is treated as final, with no
                            // retry.
                            Log.e("chamarufc", "❌ HTTP ${response.code}")
                            withContext(Dispatchers.Main) {
                                showLongToast(this@EsportesActivity,"❌ Erro HTTP: ${response.code}")
                                this@EsportesActivity.finish()
                            }
                            return@launch
                        }
                    }

                } catch (e: IOException) {
                    // Network errors such as timeouts or refused connections count as a failed
                    // attempt and wait one second before the next try.
                    Log.e("chamarufc", "🔌 Erro de rede: ${e.message}")
                    withContext(Dispatchers.Main) {
                        showLongToast(this@EsportesActivity,"🔌 Erro de conexão: ${e.localizedMessage}")
                    }
                    attempt++
                    delay(1000)
                } catch (e: Exception) {
                    // This catches anything not already handled above and closes the activity
                    // without retrying.
                    Log.e("chamarufc", "💥 Erro inesperado: ${e.message}")
                    withContext(Dispatchers.Main) {
                        showLongToast(this@EsportesActivity,"💥 Erro inesperado: ${e.localizedMessage}")
                        this@EsportesActivity.finish()
                    }
                    return@launch
                }
            }

            // Reached only when all three attempts failed through 403 or IOException.
            withContext(Dispatchers.Main) {
                Log.e("chamarufc", "🚫 Falhou após $maxRetries tentativas.")
                showLongToast(this@EsportesActivity,"🚫 Não foi possível carregar os dados.")
                this@EsportesActivity.finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The check guards against the lock being gone, since the 10-hour timeout may already have
        // released it.
        if (wakeLock?.isHeld == true) wakeLock?.release()
    }

    /**
     * Shows the same Toast object repeatedly to keep a message on screen longer than one long
     * toast would last.
     */
    fun showLongToast(context: Context, message: String) {
        val toast = Toast.makeText(context, message, Toast.LENGTH_LONG)
        val handler = Handler(Looper.getMainLooper())
        val repetitions = 6  // 🔁 Quantidade total de toasts desejados
        val delay = 3500L    // ⏱️ Intervalo entre cada toast (em milissegundos)

        // The shows are posted at 0, 3500, 7000, 10500, 14000 and 17500 ms, so the message repeats
        // for about 21 seconds. The calls are posted to the main looper, so they still run even
        // after the activity finishes.
        for (i in 0 until repetitions) {
            handler.postDelayed({ toast.show() }, i * delay)
        }

    }

}
