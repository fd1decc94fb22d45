package com.minenia.ctvhybrid.esportes

/** A sport of the hub: its name (the API's slug, or "MMA - UFC"), live events and all events today. */
data class Esporte(val nome: String, val ativos: Int, val total: Int)
