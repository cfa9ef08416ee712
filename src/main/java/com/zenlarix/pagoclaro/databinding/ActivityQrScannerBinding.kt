/*
 * Binds activity_qr_scanner: a title and a detail text for the classified code, and two buttons,
 * one to open or install the payment app and one to scan again. Each is resolved by id when the
 * binding is built.
 */
package com.zenlarix.pagoclaro.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.zenlarix.pagoclaro.R

/** Enlace de vistas de activity_qr_scanner.xml (el que generaría AGP con viewBinding). */
class ActivityQrScannerBinding private constructor(val root: View) {
    val tituloQr: TextView = ViewCompat.requireViewById(root, R.id.titulo_qr)
    val detalleQr: TextView = ViewCompat.requireViewById(root, R.id.detalle_qr)
    val botonAbrirApp: Button = ViewCompat.requireViewById(root, R.id.boton_abrir_app)
    val botonEscanearOtro: Button = ViewCompat.requireViewById(root, R.id.boton_escanear_otro)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityQrScannerBinding(inflater.inflate(R.layout.activity_qr_scanner, null, false))
    }
}
