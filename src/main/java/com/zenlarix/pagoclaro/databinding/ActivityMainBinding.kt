/*
 * Looks up fifteen views of activity_main, mostly buttons paired with the TextViews that show
 * their outcome. All are resolved in the constructor through requireViewById, so a layout without
 * one of these ids fails as soon as the binding is created.
 */
package com.zenlarix.pagoclaro.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.zenlarix.pagoclaro.R

/** Enlace de vistas de activity_main.xml (el que generaría AGP con viewBinding). */
class ActivityMainBinding private constructor(val root: View) {
    val botonVerificar: Button = ViewCompat.requireViewById(root, R.id.boton_verificar)
    val conexionResultado: TextView = ViewCompat.requireViewById(root, R.id.conexion_resultado)
    val enzonaResultado: TextView = ViewCompat.requireViewById(root, R.id.enzona_resultado)
    val botonProbarUssd: Button = ViewCompat.requireViewById(root, R.id.boton_probar_ussd)
    val ussdResultado: TextView = ViewCompat.requireViewById(root, R.id.ussd_resultado)
    val botonEscanearQr: Button = ViewCompat.requireViewById(root, R.id.boton_escanear_qr)
    val botonHistorialQr: Button = ViewCompat.requireViewById(root, R.id.boton_historial_qr)
    val botonReportar: Button = ViewCompat.requireViewById(root, R.id.boton_reportar)
    val botonLicencia: Button = ViewCompat.requireViewById(root, R.id.boton_licencia)
    /**
     * The startup run and the licence tests wait for this text to become non-empty before they go
     * on.
     */
    val subtituloLicencia: TextView = ViewCompat.requireViewById(root, R.id.subtitulo_licencia)
    val botonAcercaDe: Button = ViewCompat.requireViewById(root, R.id.boton_acerca_de)
    val botonTema: Button = ViewCompat.requireViewById(root, R.id.boton_tema)
    val subtituloTema: TextView = ViewCompat.requireViewById(root, R.id.subtitulo_tema)
    val botonAcento: Button = ViewCompat.requireViewById(root, R.id.boton_acento)
    val subtituloAcento: TextView = ViewCompat.requireViewById(root, R.id.subtitulo_acento)

    companion object {
        // The root is inflated with no parent and must be handed to setContentView.
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
