/*
 * Binds activity_reportar: an EditText for the description, buttons to take or choose a photo, an
 * ImageView preview and a share button. Each is looked up by id in the constructor, so a missing
 * id throws as soon as inflate runs.
 */
package com.zenlarix.pagoclaro.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.core.view.ViewCompat
import com.zenlarix.pagoclaro.R

/** Enlace de vistas de activity_reportar.xml (el que generaría AGP con viewBinding). */
class ActivityReportarBinding private constructor(val root: View) {
    val descripcionEditText: EditText = ViewCompat.requireViewById(root, R.id.descripcion_edit_text)
    val botonTomarFoto: Button = ViewCompat.requireViewById(root, R.id.boton_tomar_foto)
    val botonElegirFoto: Button = ViewCompat.requireViewById(root, R.id.boton_elegir_foto)
    val fotoPreview: ImageView = ViewCompat.requireViewById(root, R.id.foto_preview)
    val botonCompartir: Button = ViewCompat.requireViewById(root, R.id.boton_compartir)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityReportarBinding(inflater.inflate(R.layout.activity_reportar, null, false))
    }
}
