/*
 * Binds activity_licencia for LicenciaActivity: inflate builds the root without a parent, and the
 * constructor looks up five views by id and throws at once if one is missing. The activity fills
 * the three texts from its intent extras, and the button and result text run the payment check.
 */
package com.zenlarix.pagoclaro.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.zenlarix.pagoclaro.R

/** Enlace de vistas de activity_licencia.xml (el que generaría AGP con viewBinding). */
class ActivityLicenciaBinding private constructor(val root: View) {
    val textoEstado: TextView = ViewCompat.requireViewById(root, R.id.texto_estado)
    val textoPrecio: TextView = ViewCompat.requireViewById(root, R.id.texto_precio)
    val textoComoPagar: TextView = ViewCompat.requireViewById(root, R.id.texto_como_pagar)
    val botonComprobar: Button = ViewCompat.requireViewById(root, R.id.boton_comprobar)
    val textoResultado: TextView = ViewCompat.requireViewById(root, R.id.texto_resultado)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityLicenciaBinding(inflater.inflate(R.layout.activity_licencia, null, false))
    }
}
