package com.minenia.ctvhybrid.splash

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.minenia.ctvhybrid.R
import com.minenia.ctvhybrid.canaisiptv.CanaisActivity
import com.minenia.ctvhybrid.esportes.EsportesActivity
import com.zhy.autolayout.AutoLayoutActivity

/**
 * The start menu. The user enters the IPTV server (address with its scheme, port) and the login, saved
 * to the prefs that CategoryFragment and CanaisActivity read, then opens the live TV or the sports hub.
 */
class SplashActivity : AutoLayoutActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val loginPrefs = getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE)
        val dnsPrefs = getSharedPreferences("dns_prefs", Context.MODE_PRIVATE)
        // Campo da tela -> (preferências, chave)
        val campos = mapOf(
            R.id.editDns to (dnsPrefs to "dns"),
            R.id.editPort to (dnsPrefs to "port"),
            R.id.editUser to (loginPrefs to "user_name"),
            R.id.editPassword to (loginPrefs to "password")
        )
        campos.forEach { (id, pref) -> findViewById<EditText>(id).setText(pref.first.getString(pref.second, "")) }

        fun abrir(destino: Class<*>) {
            campos.forEach { (id, pref) ->
                pref.first.edit().putString(pref.second, findViewById<EditText>(id).text.toString().trim()).apply()
            }
            startActivity(Intent(this, destino))
        }
        findViewById<Button>(R.id.btnCanais).setOnClickListener { abrir(CanaisActivity::class.java) }
        findViewById<Button>(R.id.btnEsportes).setOnClickListener { abrir(EsportesActivity::class.java) }
    }
}
