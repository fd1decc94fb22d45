/*
 * Checks that SplashActivity is the only launcher activity and that the sports button opens
 * EsportesActivity. It also checks that the values typed before that click are saved and shown
 * again by a fresh SplashActivity.
 */
package com.minenia.ctvhybrid

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.minenia.ctvhybrid.esportes.EsportesActivity
import com.minenia.ctvhybrid.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    @Test
    fun oLancadorGuardaOServidorEAbreOsEsportes() {
        val app = RuntimeEnvironment.getApplication()
        val lancador = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() throws unless exactly one activity answers the launcher intent.
        assertEquals(SplashActivity::class.java.name, app.packageManager.queryIntentActivities(lancador, 0).single().activityInfo.name)

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.findViewById<EditText>(R.id.editDns).setText("http://127.0.0.1")
        splash.findViewById<EditText>(R.id.editPort).setText("8080")
        // The click saves every field to its prefs before starting the next activity, which is why
        // the port survives below.
        splash.findViewById<Button>(R.id.btnEsportes).performClick()
        assertEquals(EsportesActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)

        val deNovo = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // A new instance fills its fields from dns_prefs and LoginPrefs, so the port typed earlier
        // reappears.
        assertEquals("8080", deNovo.findViewById<EditText>(R.id.editPort).text.toString())
    }
}
