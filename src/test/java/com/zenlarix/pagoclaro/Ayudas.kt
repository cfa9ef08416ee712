package com.zenlarix.pagoclaro

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.zenlarix.pagoclaro.licencia.LicenciaManager
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf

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
        servidor?.stop(0)
        System.clearProperty(LicenciaManager.PROPIEDAD_SERVIDOR)
    }
}

/** Textos visibles bajo [vista]. */
fun textos(vista: android.view.View): List<String> = when (vista) {
    is android.widget.TextView -> listOf(vista.text.toString())
    is android.view.ViewGroup -> (0 until vista.childCount).flatMap { textos(vista.getChildAt(it)) }
    else -> emptyList()
}

/** La primera vista bajo [vista] que muestra [texto]. */
fun vistaConTexto(vista: android.view.View, texto: String): android.view.View? = when {
    vista is android.widget.TextView && vista.text.toString() == texto -> vista
    vista is android.view.ViewGroup -> (0 until vista.childCount).firstNotNullOfOrNull { vistaConTexto(vista.getChildAt(it), texto) }
    else -> null
}
