package com.minenia.ctvhybrid

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.minenia.ctvhybrid.canaisiptv.CanaisActivity
import com.minenia.ctvhybrid.splash.SplashActivity
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.IptvServer
import java.time.Duration

/** Lets the main looper and the app's background work run until [condicao] holds (15 s at most). */
fun esperar(condicao: () -> Boolean) {
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (condicao()) return
        Thread.sleep(50)
    }
    fail("a condição não se cumpriu")
}

/** Opens the live TV as a user does: the stand-in's address and login typed in the start menu, then "TV ao vivo". */
fun abrirTvAoVivo(iptv: IptvServer, senha: String = iptv.password): ActivityController<CanaisActivity> {
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    mapOf(R.id.editDns to "http://127.0.0.1", R.id.editPort to "${iptv.port}", R.id.editUser to iptv.user, R.id.editPassword to senha)
        .forEach { (id, valor) -> splash.findViewById<EditText>(id).setText(valor) }
    splash.findViewById<Button>(R.id.btnCanais).performClick()
    return Robolectric.buildActivity(CanaisActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
}

/** The names a list shows, through its adapter. */
fun ListView.nomes(): List<String> = (0 until (adapter?.count ?: 0)).map { adapter.getView(it, null, this).let { v -> (v as TextView).text.toString() } }
