/*
 * Binds a fixed list of Esporte to TextView rows inflated from item_esporte and passes the clicked
 * sport to aoEscolher.
 */
package com.minenia.ctvhybrid.esportes

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.minenia.ctvhybrid.R

/** One item per sport with its live and total counts; a click, or OK on the D-pad, chooses it. */
class EsporteAdapter(
    private val esportes: List<Esporte>,
    private val aoEscolher: (Esporte) -> Unit
) : RecyclerView.Adapter<EsporteAdapter.ViewHolder>() {

    class ViewHolder(val texto: TextView) : RecyclerView.ViewHolder(texto)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_esporte, parent, false) as TextView)

    override fun getItemCount() = esportes.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val esporte = esportes[position]
        // For example, football with 1 live and 2 total reads "football\nAo vivo: 1 / Total: 2".
        holder.texto.text = "${esporte.nome}\nAo vivo: ${esporte.ativos} / Total: ${esporte.total}"
        // The listener is set again on every bind, so a recycled holder reports the sport it now
        // shows.
        holder.texto.setOnClickListener { aoEscolher(esporte) }
    }
}
