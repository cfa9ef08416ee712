package com.zenlarix.pagoclaro.reporte

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import com.zenlarix.pagoclaro.R
import com.zenlarix.pagoclaro.databinding.ActivityReportarBinding
import com.zenlarix.pagoclaro.tema.TemaActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Pantalla "Reportar un simpacash".
 *
 * No hay envío automático: el botón abre la hoja de compartir del sistema
 * (WhatsApp, Telegram, correo, etc.) con un texto prellenado.
 */
class ReportarActivity : TemaActivity() {

    private lateinit var binding: ActivityReportarBinding

    // Foto opcional de captura, sacada con la cámara o elegida de galería.
    private var fotoUri: Uri? = null

    // Archivo al que apunta la cámara; pasa a ser la foto solo si la captura sale bien.
    private var fotoPendiente: Uri? = null

    /**
     * The camera result reports only success or failure, not where it wrote, so the photo is taken
     * from fotoPendiente, which is set before launch; a cancelled capture keeps the earlier photo.
     */
    private val tomarFotoLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { exito ->
        if (exito) {
            fotoUri = fotoPendiente
            mostrarFoto(fotoUri)
        }
    }

    private val elegirFotoLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // A gallery pick replaces any earlier camera photo; only the last chosen photo is
            // shared.
            fotoUri = uri
            mostrarFoto(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityReportarBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.botonTomarFoto.setOnClickListener { iniciarTomarFoto() }
        binding.botonElegirFoto.setOnClickListener { elegirFotoLauncher.launch("image/*") }
        binding.botonCompartir.setOnClickListener { compartirReporte() }
    }

    /** Crea un JPEG vacío en la caché y lanza la cámara apuntando a él. */
    private fun iniciarTomarFoto() {
        // The name has one-second resolution, so two captures within the same second write to the
        // same file.
        val directorio = File(cacheDir, "reportes").apply { mkdirs() }
        val archivo = File(
            directorio,
            "reporte_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".jpg"
        )
        // The authority must match the FileProvider declared in the manifest, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(
            this, "com.zenlarix.pagoclaro.fileprovider", archivo
        )
        fotoPendiente = uri
        tomarFotoLauncher.launch(uri)
    }

    private fun mostrarFoto(uri: Uri?) {
        if (uri == null) return
        binding.fotoPreview.visibility = View.VISIBLE
        try {
            contentResolver.openInputStream(uri)?.use { stream ->
                binding.fotoPreview.setImageBitmap(BitmapFactory.decodeStream(stream))
            }
        } catch (e: Exception) {
            // Si la miniatura no carga la foto igual sigue viajando adjunta.
        }
    }

    /** Arma el texto (y la foto, si hay) y abre la hoja de compartir del sistema. */
    private fun compartirReporte() {
        // When blank, the text is just header and footer separated by one blank line.
        val problema = binding.descripcionEditText.text.toString().trim()

        val texto = buildString {
            append(getString(R.string.reportar_texto_encabezado)).append("\n\n")
            if (problema.isNotEmpty()) {
                append(problema).append("\n\n")
            }
            append(getString(R.string.reportar_texto_pie))
        }

        val intent = Intent(Intent.ACTION_SEND).apply {
            // Con foto va como imagen; sin foto, texto plano.
            type = if (fotoUri != null) "image/jpeg" else "text/plain"
            putExtra(Intent.EXTRA_TEXT, texto)
            fotoUri?.let {
                putExtra(Intent.EXTRA_STREAM, it)
                // Without this flag the receiving app cannot open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        // A chooser is shown every time instead of reusing a default app.
        startActivity(
            Intent.createChooser(intent, getString(R.string.reportar_compartir_boton))
        )
    }
}
