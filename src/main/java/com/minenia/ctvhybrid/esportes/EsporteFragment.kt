/*
 * Fetches the live events of one sport from the SofaScore API on an IO coroutine and formats each
 * event as a single line. The lines go into textEventos on the main thread, or a toast appears if
 * anything throws. The subclasses differ only in the slug that goes into the URL path.
 */
package com.minenia.ctvhybrid.esportes

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.minenia.ctvhybrid.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException

/** Lists the live events of the sport [slug], one line each; each sport's fragment only names its slug. */
open class EsporteFragment(private val slug: String) : Fragment(R.layout.fragment_esporte) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val textEventos = view.findViewById<TextView>(R.id.textEventos)

        // The view's lifecycle scope is cancelled when the view is destroyed, so the main-thread
        // updates below are tied to that view.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("https://www.sofascore.com/api/v1/sport/$slug/events/live")
                    .header("User-Agent", "Mozilla/5.0")
                    .build()
                // A non-2xx status throws IOException("HTTP 500") and reaches the toast in the
                // catch.
                val body = OkHttpClient().newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    response.body!!.string()
                }
                // A body without an "events" array throws JSONException, which also ends in the
                // toast.
                val eventos = JSONObject(body).getJSONArray("events")
                // An event in progress gives "ATP Finals: Sinner J. 1 x 0 Alcaraz C. (2nd set)";
                // optInt makes a missing "current" score 0, but a missing team or score object
                // throws.
                val linhas = (0 until eventos.length()).map { i ->
                    val evento = eventos.getJSONObject(i)
                    "${evento.getJSONObject("tournament").getString("name")}: " +
                        "${evento.getJSONObject("homeTeam").getString("name")} " +
                        "${evento.getJSONObject("homeScore").optInt("current")} x " +
                        "${evento.getJSONObject("awayScore").optInt("current")} " +
                        "${evento.getJSONObject("awayTeam").getString("name")} " +
                        "(${evento.getJSONObject("status").getString("description")})"
                }
                withContext(Dispatchers.Main) {
                    // An empty array shows the no-live-events message rather than an empty text.
                    textEventos.text = if (linhas.isEmpty()) "Nenhum evento ao vivo agora." else linhas.joinToString("\n")
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(textEventos.context, "Erro ao carregar eventos: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
