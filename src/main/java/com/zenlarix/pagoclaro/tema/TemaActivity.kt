package com.zenlarix.pagoclaro.tema

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * Clase base de las actividades de la app.
 *
 * Su única tarea es poner el estilo de color (PreferenciasAcento) antes de
 * super.onCreate, porque eso se debe hacer antes de inflar cualquier vista.
 */
abstract class TemaActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // This must run before super.onCreate. Subclasses must inflate only after calling
        // super.onCreate.
        setTheme(PreferenciasAcento.obtener(this).resId)
        super.onCreate(savedInstanceState)
    }
}
