/*
 * Inflates activity_historial_escaneos and looks up one LinearLayout by id as the object is built;
 * requireViewById throws if the layout lacks that id.
 */
package com.zenlarix.pagoclaro.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import com.zenlarix.pagoclaro.R

/** Enlace de vistas de activity_historial_escaneos.xml (el que generaría AGP con viewBinding). */
class ActivityHistorialEscaneosBinding private constructor(val root: View) {
    val contenedorHistorialQr: LinearLayout = ViewCompat.requireViewById(root, R.id.contenedor_historial_qr)

    companion object {
        // The parent is null, so the root gets its layout params from setContentView.
        fun inflate(inflater: LayoutInflater) =
            ActivityHistorialEscaneosBinding(inflater.inflate(R.layout.activity_historial_escaneos, null, false))
    }
}
