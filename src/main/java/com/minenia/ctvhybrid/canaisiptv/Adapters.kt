package com.minenia.ctvhybrid.canaisiptv

import android.content.Context
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One line of text a row, given by [texto]. */
open class TextoAdapter<T>(context: Context, itens: List<T>, private val texto: (T) -> String) :
    ArrayAdapter<T>(context, android.R.layout.simple_list_item_1, itens) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (super.getView(position, convertView, parent) as TextView).apply { text = texto(getItem(position)!!) }
}

class CategoryAdapter(context: Context, nomes: List<String>) : TextoAdapter<String>(context, nomes, { it })

class TabAdapter(context: Context, abas: List<String>) : TextoAdapter<String>(context, abas, { it })

class ChannelAdapter(context: Context, canais: List<Channel>) : TextoAdapter<Channel>(context, canais, { it.name })

/** Days as "yyyy-MM-dd" keys, shown as weekday and date; getItem gives the key back. */
class DateAdapter(context: Context, dias: List<String>) : TextoAdapter<String>(context, dias, { dia ->
    SimpleDateFormat("EEE dd/MM", Locale.getDefault()).format(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(dia)!!)
})

/** Each programme as its local start time and its title, decoded from base64. */
class EpgAdapter(context: Context, programas: List<Epg>) : TextoAdapter<Epg>(context, programas, { epg ->
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(epg.start_timestamp * 1000)) + "  " +
        String(Base64.decode(epg.title, Base64.DEFAULT))
})
