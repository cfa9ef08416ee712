package com.zenlarix.pagoclaro

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.zenlarix.pagoclaro.licencia.LicenciaManager
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Deja correr el hilo principal (y el trabajo en segundo plano) hasta que se cumpla [condicion]. */
fun esperarHasta(condicion: () -> Boolean) {
    val limite = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condicion()) return
        check(System.currentTimeMillis() < limite) { "La condición no se cumplió a tiempo" }
        Thread.sleep(20)
    }
}

/**
 * Base de las pruebas que arrancan la app: el servidor de licencias es el stand-in de stubs/
 * en este equipo (siempre rechaza), y la app apunta a él con su propiedad.
 */
abstract class PruebaConServidorLicencia {
    private var servidor: HttpServer? = null
    private val abiertas = mutableListOf<ActivityController<*>>()

    /** Abre una pantalla; al terminar la prueba se destruye (si no, AppCompat la seguiría recreando). */
    fun <T : Activity> abrir(clase: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(clase, intent).also { abiertas += it }.setup().get()

    /** Arranca el stand-in anunciando [versionCode] como la versión más nueva. */
    fun iniciarServidorLicencia(versionCode: Int = 1) {
        servidor?.stop(0)
        servidor = ServidorLicencia.iniciar(0, "1200", "9200 1111 2222 3333", "Ana Pérez", "55551234",
            versionCode, "https://descargas.example/app.apk")
        System.setProperty(LicenciaManager.PROPIEDAD_SERVIDOR, "http://127.0.0.1:${servidor!!.address.port}/")
    }

    @Before
    fun arrancarServidorLicencia() = iniciarServidorLicencia()

    @After
    fun pararServidorLicencia() {
        abiertas.forEach { runCatching { it.pause().stop().destroy() } }
        servidor?.stop(0)
        System.clearProperty(LicenciaManager.PROPIEDAD_SERVIDOR)
    }
}

/** Toca la vista [id] de la pantalla. */
fun Activity.tocar(id: Int) = requireViewById<TextView>(id).performClick()

/** El texto que muestra la vista [id] de la pantalla. */
fun Activity.texto(id: Int) = requireViewById<TextView>(id).text.toString()

/** Textos visibles bajo [vista]. */
fun textos(vista: View): List<String> = when (vista) {
    is TextView -> listOf(vista.text.toString())
    is ViewGroup -> (0 until vista.childCount).flatMap { textos(vista.getChildAt(it)) }
    else -> emptyList()
}

/** La primera vista bajo [vista] que muestra [texto]. */
fun vistaConTexto(vista: View, texto: String): View? = when {
    vista is TextView && vista.text.toString() == texto -> vista
    vista is ViewGroup -> (0 until vista.childCount).firstNotNullOfOrNull { vistaConTexto(vista.getChildAt(it), texto) }
    else -> null
}
