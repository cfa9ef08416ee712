/*
 * Runs the licence flow through real activities under Robolectric, with the licence server from
 * the base class. Tests age the trial by rewriting the stored start time and open MainActivity.
 * They then inspect the LicenciaActivity intent it starts for result and feed a result back
 * through the shadow. Finally they check whether the main screen finishes or refreshes its licence
 * card.
 */
package com.zenlarix.pagoclaro

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.TextView
import com.zenlarix.pagoclaro.licencia.EstadoLicencia
import com.zenlarix.pagoclaro.licencia.LicenciaActivity
import com.zenlarix.pagoclaro.licencia.LicenciaManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Trabajos 1 a 4: compuerta, tarjeta y pantalla de licencia, aviso de versión nueva. */
@RunWith(RobolectricTestRunner::class)
class LicenciaTest : PruebaConServidorLicencia() {

    private val app: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Moves the start 31 days back, so dias is 30 - 31 = -1, coerced to 0, which gives vencido.
     * commit writes the value before the activity reads it. The file and key names copy private
     * constants of LicenciaManager and must change with them.
     */
    private fun vencerPrueba() {
        app.getSharedPreferences("pagoclaro_licencia", Context.MODE_PRIVATE).edit()
            .putLong("inicioPrueba", System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000).commit()
    }

    private fun arrancar(): MainActivity = abrir(MainActivity::class.java)

    private fun MainActivity.tarjeta() = findViewById<TextView>(R.id.subtitulo_licencia)?.text?.toString() ?: ""

    private fun MainActivity.licenciaAbierta(): Intent {
        // peek waits without consuming the start; the next line takes it off the queue, so a
        // second call needs a new start.
        esperarHasta { shadowOf(this).peekNextStartedActivityForResult() != null }
        return shadowOf(this).nextStartedActivityForResult.intent
    }

    @Test
    fun vencidaAbreLicenciaYSinOkCierraLaApp() {
        vencerPrueba()
        val actividad = arrancar()
        val intent = actividad.licenciaAbierta()
        assertEquals(LicenciaActivity::class.java.name, intent.component?.className)
        assertEquals("vencido", intent.getStringExtra("status"))
        assertEquals(0, intent.getIntExtra("dias", -1))
        assertEquals(1200.0, intent.getDoubleExtra("precio", 0.0), 0.0)
        assertEquals("9200 1111 2222 3333", intent.getStringExtra("tarjeta"))
        assertEquals("Ana Pérez", intent.getStringExtra("titular"))
        assertEquals("55551234", intent.getStringExtra("telefono"))
        assertEquals("", actividad.tarjeta())

        shadowOf(actividad).receiveResult(intent, Activity.RESULT_CANCELED, null)
        assertTrue(actividad.isFinishing)

        // Preferences persist within the test, so the second start is still expired and opens the
        // licence screen again. RESULT_OK keeps the app running, though the card still reports the
        // expiry.
        val otra = arrancar()
        shadowOf(otra).receiveResult(otra.licenciaAbierta(), Activity.RESULT_OK, null)
        assertFalse(otra.isFinishing)
        assertEquals("Tu prueba gratis venció - toca para activarla", otra.tarjeta())
    }

    @Test
    fun enPruebaMuestraLaTarjetaYElBotonAbreLicenciaYRefresca() {
        val actividad = arrancar()
        esperarHasta { actividad.tarjeta().isNotEmpty() }
        // On a fresh install inicio equals now, so 30 - 0 = 30 days remain.
        assertEquals("Prueba gratis: quedan 30 día(s) - toca para comprar ahora", actividad.tarjeta())
        actividad.tocar(R.id.boton_licencia)
        val intent = actividad.licenciaAbierta()
        assertEquals(LicenciaActivity::class.java.name, intent.component?.className)
        assertEquals("prueba", intent.getStringExtra("status"))
        assertEquals(30, intent.getIntExtra("dias", 0))
        assertEquals("Ana Pérez", intent.getStringExtra("titular"))

        // Expiring the trial before the result comes back checks that returning triggers a new
        // state read.
        vencerPrueba()
        shadowOf(actividad).receiveResult(intent, Activity.RESULT_CANCELED, null)
        esperarHasta { actividad.tarjeta().contains("venció") }
        assertFalse(actividad.isFinishing)
    }

    @Test
    fun comprobarPagoConElServidorQueRechazaNoDevuelveOk() {
        val intent = Intent(app, LicenciaActivity::class.java)
            .putExtra("status", "vencido").putExtra("dias", 0).putExtra("precio", 1200.0)
            .putExtra("tarjeta", "9200 1111 2222 3333").putExtra("titular", "Ana Pérez").putExtra("telefono", "55551234")
        val actividad = abrir(LicenciaActivity::class.java, intent)
        assertEquals("Tu prueba gratis venció.", actividad.texto(R.id.texto_estado))
        assertTrue(actividad.texto(R.id.texto_precio).startsWith("Licencia anual: 1200"))
        assertTrue(actividad.texto(R.id.texto_como_pagar).contains("9200 1111 2222 3333"))

        actividad.tocar(R.id.boton_comprobar)
        // The test expects the server's reply not to say pagado, so the check ends with the
        // not-confirmed text and no RESULT_OK.
        esperarHasta { actividad.texto(R.id.texto_resultado) == actividad.getString(R.string.licencia_no_confirmado) }
        assertNotEquals(Activity.RESULT_OK, shadowOf(actividad).resultCode)
        assertFalse(actividad.isFinishing)
    }

    @Test
    fun avisoDeVersionNuevaSeMuestraYSuBotonAbreLaDescarga() {
        iniciarServidorLicencia(versionCode = 2)
        val actividad = arrancar()
        esperarHasta { actividad.tarjeta().isNotEmpty() }
        assertTrue(textos(actividad.window.decorView).contains(actividad.getString(R.string.licencia_hay_actualizacion)))

        vistaConTexto(actividad.window.decorView, "Descargar")!!.performClick()
        val descarga = shadowOf(actividad).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, descarga.action)
        assertEquals("https://descargas.example/app.apk", descarga.dataString)
        // Runs pending main-thread work from the tap first. The final check passes only if that
        // tap recorded version 2 as closed within the last 24 hours.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(LicenciaManager.hayActualizacion(actividad, LicenciaManager.estadoEfectivo(actividad), 24))
    }

    @Test
    fun reglaDelAvisoDeActualizacion() {
        fun estado(version: Int) = EstadoLicencia("prueba", 30, 0.0, "", "", "", version, "")
        // La app instalada es la versionCode 1 del manifiesto.
        assertFalse(LicenciaManager.hayActualizacion(app, estado(1), 24))
        // Nothing is closed yet: the stored version defaults to 0, which differs from 2.
        assertTrue(LicenciaManager.hayActualizacion(app, estado(2), 24))
        LicenciaManager.marcarActualizacionCerrada(app, 2)
        // Version 2 was closed moments ago, so fewer than 24 hours have passed.
        assertFalse(LicenciaManager.hayActualizacion(app, estado(2), 24))
        // With 0 hours, any elapsed time is enough to show the notice again.
        assertTrue(LicenciaManager.hayActualizacion(app, estado(2), 0))
        // A version newer than the closed one shows again at once.
        assertTrue(LicenciaManager.hayActualizacion(app, estado(3), 24))
    }
}
