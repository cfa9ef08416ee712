/*
 * Robolectric tests of QR scanning: the scanner activity starts a camera activity for result, and
 * escanear() answers it with a SCAN_RESULT extra as a scanning app would. The tests then check the
 * shown title and detail, the one entry written to HistorialEscaneosQr and its listing in the
 * history screen, the cancel path, and the button that opens the payment app or its store page
 * depending on whether the package manager reports it installed. reglasDelClasificador() calls
 * QrClassifier directly, with no screen.
 */
package com.zenlarix.pagoclaro

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.TextView
import com.zenlarix.pagoclaro.qr.AppPago
import com.zenlarix.pagoclaro.qr.HistorialEscaneosActivity
import com.zenlarix.pagoclaro.qr.HistorialEscaneosQr
import com.zenlarix.pagoclaro.qr.QrClassifier
import com.zenlarix.pagoclaro.qr.QrScannerActivity
import com.zenlarix.pagoclaro.qr.TipoQr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Trabajo 8: escanear un QR de pago, clasificarlo, guardarlo y abrir la app de pago. */
@RunWith(RobolectricTestRunner::class)
class QrTest : PruebaConServidorLicencia() {

    /**
     * A getter, so each use gets the application of the current test run.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /** Abre el escáner desde la pantalla principal y devuelve [contenido] como lo haría la cámara. */
    private fun escanear(contenido: String): QrScannerActivity {
        // Each call opens a new main screen and scanner, so two calls in one test give independent
        // scanner instances.
        val principal = abrir(MainActivity::class.java)
        esperarHasta { principal.findViewById<TextView>(R.id.boton_escanear_qr) != null }
        principal.tocar(R.id.boton_escanear_qr)
        // The scanner is built from the intent the main screen actually launched.
        val escaner = abrir(QrScannerActivity::class.java, shadowOf(principal).nextStartedActivity)
        val camara = shadowOf(escaner).nextStartedActivityForResult.intent
        // SCAN_RESULT is the extra the scanner reads the decoded content from.
        shadowOf(escaner).receiveResult(camara, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", contenido))
        return escaner
    }

    @Test
    fun escaneoSeMuestraSeGuardaYApareceEnElHistorial() {
        // The stored raw content below shows the surrounding spaces trimmed while the trailing
        // comma is kept.
        val escaner = escanear(" TRANSFERMOVIL_ETECSA,TRANSFERENCIA,9200129912345678,55551234, ")
        assertTrue(escaner.texto(R.id.titulo_qr).contains("Transferencia Transfermóvil"))
        assertEquals("Cuenta destino: 9200129912345678", escaner.texto(R.id.detalle_qr))

        // single() also proves exactly one entry was written.
        val guardado = HistorialEscaneosQr.leerTodos(app).single()
        assertEquals(TipoQr.TRANSFERMOVIL_TRANSFERENCIA.name, guardado.tipo)
        assertEquals("TRANSFERMOVIL_ETECSA,TRANSFERENCIA,9200129912345678,55551234,", guardado.contenidoCrudo)
        assertFalse(guardado.esAdvertencia)

        val historial = abrir(HistorialEscaneosActivity::class.java)
        assertTrue(textos(historial.window.decorView).any { it.contains("Transferencia Transfermóvil") })
    }

    @Test
    fun escaneoCanceladoCierraSinGuardar() {
        // Opened directly; the scanner starts the camera request itself, and a cancelled result
        // must finish it with nothing stored.
        val escaner = abrir(QrScannerActivity::class.java)
        shadowOf(escaner).receiveResult(shadowOf(escaner).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(escaner.isFinishing)
        assertTrue(HistorialEscaneosQr.leerTodos(app).isEmpty())
    }

    @Test
    fun abreLaAppDePagoOSuFichaEnApklis() {
        // Before the package is registered the button offers installation and opens the store page
        // for that package.
        val noInstalada = escanear("0123456789abcdef0123456789ABCDEF01")
        assertEquals("Instalar EnZona desde APKLIS", noInstalada.texto(R.id.boton_abrir_app))
        noInstalada.tocar(R.id.boton_abrir_app)
        assertEquals("https://www.apklis.cu/application/cu.xetid.apk.enzona", shadowOf(noInstalada).nextStartedActivity.dataString)

        // Registering a launcher activity for the package makes it count as installed, so the
        // second scan offers to open it and launches that exact component.
        val componente = ComponentName(AppPago.ENZONA.paquete, "${AppPago.ENZONA.paquete}.Inicio")
        shadowOf(app.packageManager).addActivityIfNotPresent(componente)
        shadowOf(app.packageManager).addIntentFilterForActivity(componente,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val instalada = escanear("0123456789abcdef0123456789ABCDEF01")
        assertEquals("Abrir EnZona", instalada.texto(R.id.boton_abrir_app))
        instalada.tocar(R.id.boton_abrir_app)
        assertEquals(componente, shadowOf(instalada).nextStartedActivity.component)
    }

    @Test
    fun reglasDelClasificador() {
        // Only the type is compared, except where the detail text is checked as well.
        fun tipo(qr: String) = QrClassifier.clasificar(qr).tipo
        assertEquals(TipoQr.TRANSFERMOVIL_OTRO, tipo("TRANSFERMOVIL_ETECSA,PAGO,123"))
        assertEquals("Tipo de operación: PAGO", QrClassifier.clasificar("TRANSFERMOVIL_ETECSA,PAGO,123").detalle)
        // A JSON object with numero_proveedor is an online payment, and that number appears in the
        // detail.
        assertEquals(TipoQr.TRANSFERMOVIL_PAGO_EN_LINEA, tipo("""{"id_transaccion":"7","numero_proveedor":"4711"}"""))
        assertEquals("Comercio N° 4711", QrClassifier.clasificar("""{"numero_proveedor":"4711"}""").detalle)
        // Exactly 34 hexadecimal characters in mixed case are valid; the next case changes only
        // the last one.
        assertEquals(TipoQr.ENZONA_VALIDO, tipo("0123456789abcdef0123456789ABCDEF01"))
        // Casi 34 hexadecimales, con un carácter roto; JSON sin comercio; palabra clave suelta.
        assertEquals(TipoQr.POSIBLE_LECTURA_MALA, tipo("0123456789abcdef0123456789ABCDEF0-"))
        // JSON without numero_proveedor and a loose keyword both count as a possible misreading
        // rather than unknown.
        assertEquals(TipoQr.POSIBLE_LECTURA_MALA, tipo("""{"monto":5}"""))
        assertEquals(TipoQr.POSIBLE_LECTURA_MALA, tipo("pago ETECSA"))
        // A plain URL matches no rule and is classified as unknown.
        assertEquals(TipoQr.DESCONOCIDO, tipo("https://example.org/menu"))
    }
}
