import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.minenia.ctvhybrid.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.IptvServer
import stubs.SportsServer
import java.io.File

/**
 * Stand-in for the Android device that hosts the app: `mvn -B test -Dtest=AppStart` starts the
 * stand-in servers, opens the launcher activity under Robolectric as a device would, prints the texts
 * on its screen and saves a picture of it to target/start.png. It is not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class AppStart {

    @Test
    fun start() {
        val esportes = SportsServer.daPasta()
        val iptv = IptvServer.daPasta()
        println("IPTV stand-in: server http://127.0.0.1, port ${iptv.port}, user ${iptv.user}, password ${iptv.password}")
        println("Sports stand-in: https://www.sofascore.com (127.0.0.1:443)")

        val tela = Robolectric.buildActivity(SplashActivity::class.java).setup().get().window.decorView
        fun textos(v: View): List<String> = when (v) {
            is EditText -> listOf("[${v.text.ifEmpty { v.hint }}]")
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
            else -> emptyList()
        }
        println("Screen of SplashActivity:")
        textos(tela).forEach { println("  $it") }

        val imagem = Bitmap.createBitmap(tela.width, tela.height, Bitmap.Config.ARGB_8888)
        tela.draw(Canvas(imagem))
        File("target/start.png").outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/start.png")
        esportes.stop()
        iptv.stop()
    }
}
