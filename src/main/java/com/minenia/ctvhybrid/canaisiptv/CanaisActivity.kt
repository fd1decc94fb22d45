/*
 * Builds one player_api.php base URL from the saved server and login. On an IO coroutine it then
 * fetches the categories, the streams and one short guide per stream, one request after another.
 * It attaches each channel to the category with the same category_id and serializes that tree to
 * JSON. The JSON is handed to CategoryFragment on the main thread, and any exception instead shows
 * a toast and closes the activity.
 */
package com.minenia.ctvhybrid.canaisiptv

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.minenia.ctvhybrid.R
import com.zhy.autolayout.AutoLayoutActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * The live TV. Loads the categories, the streams and each stream's short guide from the user's IPTV
 * server (player_api.php), puts each channel under its category and shows CategoryFragment with them.
 */
class CanaisActivity : AutoLayoutActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_canais)
        // Loads only on first creation; after recreation the FragmentManager restores
        // CategoryFragment with its arguments, so a second download is skipped.
        if (savedInstanceState == null) carregarCanais()
    }

    private fun carregarCanais() {
        val loginPrefs = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
        val dnsPrefs = getSharedPreferences("dns_prefs", Context.MODE_PRIVATE)
        val api = "${dnsPrefs.getString("dns", "")}:${dnsPrefs.getString("port", "")}/player_api.php" +
            "?username=${loginPrefs.getString("user_name", "")}&password=${loginPrefs.getString("password", "")}&action="

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val client = OkHttpClient()
                val gson = Gson()
                // Any non-2xx reply becomes an IOException such as "HTTP 401", which the catch
                // below turns into the error toast.
                fun <T> buscar(action: String, tipo: TypeToken<T>): T {
                    val request = Request.Builder().url(api + action).build()
                    return client.newCall(request).execute().use { response ->
                        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                        gson.fromJson(response.body!!.string(), tipo.type)
                    }
                }

                val categorias = buscar("get_live_categories", object : TypeToken<List<Category>>() {})
                // One guide request per stream, run in sequence, so N streams cost N + 2 requests;
                // a guide without "epg_listings" leaves epg null.
                val canais = buscar("get_live_streams", object : TypeToken<List<Channel>>() {}).map { canal ->
                    val guia = buscar("get_short_epg&stream_id=${canal.stream_id}", object : TypeToken<Map<String, List<Epg>>>() {})
                    canal.copy(epg = guia["epg_listings"])
                }
                // A channel whose category_id matches no category is dropped from the tree.
                val json = gson.toJson(categorias.map { categoria ->
                    categoria.copy(channels = canais.filter { it.category_id == categoria.category_id })
                })

                // The transaction must run on the main thread; commitAllowingStateLoss still
                // commits when the reply arrives after the state was saved.
                withContext(Dispatchers.Main) {
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.canaisContainer, CategoryFragment.newInstance(json))
                        .commitAllowingStateLoss()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@CanaisActivity, "Erro ao carregar os canais: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
    }
}
