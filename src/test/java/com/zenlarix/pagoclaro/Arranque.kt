package com.zenlarix.pagoclaro

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Arranque de la app en su anfitrión, Robolectric (ver README): lanza la MainActivity real e
 * imprime lo que muestra la pantalla principal. No es una prueba: surefire solo lo corre con
 * -Dtest=Arranque.
 */
@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test
    fun arrancar() {
        val actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        esperarHasta { actividad.findViewById<TextView>(R.id.subtitulo_licencia)?.text?.isNotEmpty() == true }
        imprimir(actividad.window.decorView)
    }

    private fun imprimir(vista: View) {
        if (vista is TextView && vista.visibility == View.VISIBLE && vista.text.isNotEmpty()) println(vista.text)
        if (vista is ViewGroup) for (i in 0 until vista.childCount) imprimir(vista.getChildAt(i))
    }
}
