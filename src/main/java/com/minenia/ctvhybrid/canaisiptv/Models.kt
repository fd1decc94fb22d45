package com.minenia.ctvhybrid.canaisiptv

/** A live category of the IPTV server (get_live_categories) with the channels put under it. */
data class Category(val category_id: String?, val category_name: String, val channels: List<Channel>)

/** A live stream (get_live_streams) and its short guide (get_short_epg). */
data class Channel(val stream_id: Int, val name: String, val category_id: String?, val epg: List<Epg>?)

/** A programme of the guide; the server sends the title base64-encoded, start_timestamp in seconds. */
data class Epg(val title: String, val start_timestamp: Long)
