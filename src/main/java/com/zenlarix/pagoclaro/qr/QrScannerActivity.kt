/*
 * Scans a QR through the scanner's activity contract, classifies the text and shows a title
 * coloured as a warning or a success. Every shown result is stored in the history. For payment
 * codes it sets up a button that opens the matching app or its store listing. The scan-again
 * button relaunches the same launcher, and each result replaces the previous display and button
 * handler.
 */
package com.zenlarix.pagoclaro.qr

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.zenlarix.pagoclaro.R
import com.zenlarix.pagoclaro.databinding.ActivityQrScannerBinding
import com.zenlarix.pagoclaro.tema.TemaActivity

/**
 * Escanea un QR de pago con la cámara, lo clasifica con [QrClassifier], lo muestra, lo guarda en
 * el historial y, si es de Transfermóvil o EnZona, ofrece abrir esa app (o su ficha en APKLIS).
 * Un escaneo cancelado cierra la pantalla sin guardar nada.
 */
class QrScannerActivity : TemaActivity() {

    private lateinit var binding: ActivityQrScannerBinding

    /**
     * Registered as a field so that it exists before the activity starts, which
     * registerForActivityResult requires.
     */
    private val escanearLauncher = registerForActivityResult(ScanContract()) { resultado ->
        val contenido = resultado.contents
        if (contenido == null) finish() else mostrar(QrClassifier.clasificar(contenido))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityQrScannerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.botonEscanearOtro.setOnClickListener { escanear() }
        // Runs only on a fresh start. After recreation the launcher registered on the new instance
        // receives the pending result, so no second scanner opens.
        if (savedInstanceState == null) escanear()
    }

    private fun escanear() {
        escanearLauncher.launch(
            ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setBeepEnabled(false)
        )
    }

    private fun mostrar(resultado: ResultadoQr) {
        val titulo = when (resultado.tipo) {
            TipoQr.TRANSFERMOVIL_PAGO_EN_LINEA -> "Pago en línea Transfermóvil"
            TipoQr.TRANSFERMOVIL_TRANSFERENCIA -> "Transferencia Transfermóvil"
            TipoQr.TRANSFERMOVIL_OTRO -> "QR de Transfermóvil no reconocido"
            TipoQr.ENZONA_VALIDO -> "Pago EnZona"
            TipoQr.POSIBLE_LECTURA_MALA -> "Posible lectura mala del QR: escanéalo de nuevo"
            TipoQr.DESCONOCIDO -> "QR sin firma de pago conocida"
        }
        // These three types get the warning colour and prefix; every other type counts as a
        // recognised payment.
        val esAdvertencia = resultado.tipo in setOf(
            TipoQr.POSIBLE_LECTURA_MALA, TipoQr.TRANSFERMOVIL_OTRO, TipoQr.DESCONOCIDO
        )
        binding.tituloQr.text = if (esAdvertencia) "\u26a0\ufe0f $titulo" else "\u2705 $titulo"
        binding.tituloQr.setTextColor(
            ContextCompat.getColor(this, if (esAdvertencia) R.color.pc_warn else R.color.pc_ok)
        )
        binding.detalleQr.text = resultado.detalle
        // The stored type is the enum name, so renaming a TipoQr constant changes what new history
        // entries carry.
        HistorialEscaneosQr.agregar(
            this, resultado.tipo.name, titulo, resultado.detalle, resultado.contenidoOriginal, esAdvertencia
        )

        val app = when (resultado.tipo) {
            TipoQr.TRANSFERMOVIL_PAGO_EN_LINEA, TipoQr.TRANSFERMOVIL_TRANSFERENCIA,
            TipoQr.TRANSFERMOVIL_OTRO -> AppPago.TRANSFERMOVIL
            TipoQr.ENZONA_VALIDO -> AppPago.ENZONA
            else -> null
        }
        // POSIBLE_LECTURA_MALA and DESCONOCIDO map to no app, so the button is hidden and the
        // method stops here.
        binding.botonAbrirApp.visibility = if (app == null) View.GONE else View.VISIBLE
        if (app == null) return
        // Checked once per result and captured by the listener, so an app installed while the
        // screen is open still leads to the store until the next scan.
        val instalada = AppExterna.estaInstalada(this, app)
        binding.botonAbrirApp.text =
            if (instalada) "Abrir ${app.nombreLegible}" else "Instalar ${app.nombreLegible} desde APKLIS"
        binding.botonAbrirApp.setOnClickListener {
            // abrir is tried only when the app is installed; if it returns false, the store
            // listing opens instead.
            if (!(instalada && AppExterna.abrir(this, app))) AppExterna.abrirEnApklis(this, app)
        }
    }
}
