/*
 * Builds the scan history screen by reading every saved scan from HistorialEscaneosQr and adding
 * one card per scan to the binding's container. pintarHistorial clears that container and rebuilds
 * it from storage, so it runs once in onCreate and again after each review click. The binding must
 * be set before it runs. Warning scans not yet reviewed get a button that saves the reviewed flag
 * by list position and then redraws the screen.
 */
package com.zenlarix.pagoclaro.qr

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zenlarix.pagoclaro.R
import com.zenlarix.pagoclaro.databinding.ActivityHistorialEscaneosBinding
import com.zenlarix.pagoclaro.tema.TemaActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Pantalla del historial de escaneos QR. Muestra cada escaneo guardado con
 * su título, fecha y detalle. Los escaneos con advertencia tienen un botón
 * "Marcar como revisado (era válido)" para marcarlos como revisados.
 */
class HistorialEscaneosActivity : TemaActivity() {

    /**
     * Assigned in onCreate before pintarHistorial touches contenedorHistorialQr; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityHistorialEscaneosBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHistorialEscaneosBinding.inflate(layoutInflater)
        setContentView(binding.root)
        pintarHistorial()
    }

    private fun pintarHistorial() {
        // Clearing first keeps a repaint after a click from stacking a second copy of every card.
        binding.contenedorHistorialQr.removeAllViews()
        // Read from SharedPreferences on each paint so a revisado flag that was just saved shows
        // up at once.
        val lista = HistorialEscaneosQr.leerTodos(this)
        // With no saved scans the screen shows only this dim message and returns without building
        // any cards.
        if (lista.isEmpty()) {
            val vacio = TextView(this).apply {
                text = "Todavía no escaneaste ningún QR con esta app."
                setTextColor(ContextCompat.getColor(this@HistorialEscaneosActivity,
                    R.color.pc_text_dim))
            }
            binding.contenedorHistorialQr.addView(vacio)
            return
        }

        // One formatter is reused for all cards; it prints local time as day/month/year and
        // 24-hour hours:minutes.
        val formateadorFecha = SimpleDateFormat(
            "dd/MM/yyyy HH:mm", Locale.getDefault()
        )
        lista.forEachIndexed { i, escaneo ->
            val tarjeta = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(ContextCompat.getColor(this@HistorialEscaneosActivity,
                    R.color.pc_surface))
                // Converts dp to pixels: at density 2.0, 16 dp gives 32 px, and toInt truncates
                // any fraction.
                val margen = (16 * resources.displayMetrics.density).toInt()
                setPadding(margen, margen, margen, margen)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = (10 * resources.displayMetrics.density).toInt() }
            }

            // esAdvertencia picks both the icon and the title colour, so the two always agree.
            val icono = if (escaneo.esAdvertencia) "\u26a0\ufe0f" else "\u2705"
            val tvTitulo = TextView(this).apply {
                text = "$icono ${escaneo.titulo}"
                setTextColor(ContextCompat.getColor(this@HistorialEscaneosActivity,
                    if (escaneo.esAdvertencia) R.color.pc_warn
                    else R.color.pc_ok))
                setTypeface(null, Typeface.BOLD)
            }
            tarjeta.addView(tvTitulo)

            val tvFecha = TextView(this).apply {
                text = formateadorFecha.format(Date(escaneo.fechaMillis))
                setTextColor(ContextCompat.getColor(this@HistorialEscaneosActivity,
                    R.color.pc_text_dim))
                textSize = 12f
            }
            tarjeta.addView(tvFecha)

            // A detail that is empty or only whitespace adds no line to the card.
            if (escaneo.detalle.isNotBlank()) {
                val tvDetalle = TextView(this).apply {
                    text = escaneo.detalle
                    setTextColor(Color.parseColor("#F2F5F7"))
                    textSize = 13f
                    setPadding(0, (6 * resources.displayMetrics.density).toInt(), 0, 0)
                }
                tarjeta.addView(tvDetalle)
            }

            // Only warning scans show a review state; ok scans end after the date and detail.
            if (escaneo.esAdvertencia) {
                // Once reviewed, the card shows a plain label instead of the button, so it cannot
                // be marked again.
                if (escaneo.revisado) {
                    val tvRevisadoYa = TextView(this).apply {
                        text = "\u2714 Marcado como revisado"
                        setTextColor(ContextCompat.getColor(this@HistorialEscaneosActivity,
                            R.color.pc_ok))
                        textSize = 12f
                        setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
                    }
                    tarjeta.addView(tvRevisadoYa)
                } else {
                    // Botón para marcar la advertencia como revisada; el
                    // índice coincide con la posición en el historial guardado.
                    Button(this).apply {
                        text = "Marcar como revisado (era válido)"
                        textSize = 12f
                        setOnClickListener {
                            // marcarRevisado ignores an out-of-range index; the repaint then swaps
                            // this button for the reviewed label.
                            HistorialEscaneosQr.marcarRevisado(this@HistorialEscaneosActivity, i)
                            pintarHistorial()
                        }
                    }.also { tarjeta.addView(it) }
                }
            }

            // Cards are added in list order, so the newest scan appears at the top.
            binding.contenedorHistorialQr.addView(tarjeta)
        }
    }
}
