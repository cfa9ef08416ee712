/*
 * Robolectric tests that start from the main screen and drive each feature screen: the USSD probe
 * and its permission request, the QR scan history, the report share sheet, the about screen, and
 * the theme and accent pickers. Each test gets a MainActivity from principal(), taps a button,
 * then checks views or opens the launched screen with siguiente(), which builds it from the intent
 * recorded by the activity's shadow. elegir() picks a dialog row and then opens a new main screen
 * to read the applied choice. The default night mode is process-wide, so it is reset after every
 * test to keep the tests independent.
 */
package com.zenlarix.pagoclaro

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.TypedValue
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.zenlarix.pagoclaro.qr.HistorialEscaneosActivity
import com.zenlarix.pagoclaro.qr.HistorialEscaneosQr
import com.zenlarix.pagoclaro.reporte.ReportarActivity
import com.zenlarix.pagoclaro.tema.PreferenciasTema
import com.zenlarix.pagoclaro.ui.AcercaDeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Trabajos 7, 9, 10, 11, 12 y 13, cada uno desde la pantalla principal. */
@RunWith(RobolectricTestRunner::class)
class PantallasTest : PruebaConServidorLicencia() {

    /**
     * A getter rather than a stored value, so it looks up the application of the current
     * Robolectric run on every use.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /**
     * AppCompatDelegate keeps the night mode in static state, so without this reset the dark mode
     * chosen in the theme test would carry into later tests.
     */
    @After
    fun restaurarModoNoche() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    /**
     * Polls until the verify button exists, meaning the layout is inflated; callers tap buttons
     * right after, so they need the views present.
     */
    private fun principal(): MainActivity {
        val actividad = abrir(MainActivity::class.java)
        esperarHasta { actividad.findViewById<TextView>(R.id.boton_verificar) != null }
        return actividad
    }


    /** Abre la pantalla que [actividad] acaba de lanzar. */
    private fun <T : Activity> siguiente(actividad: Activity, clase: Class<T>): T =
        abrir(clase, shadowOf(actividad).nextStartedActivity)

    /**
     * First denies CALL_PHONE and checks the no-permission text, then grants it: the button is
     * disabled while probing and enabled again once the 20 s limit passes with no reply.
     */
    @Test
    fun probarUssdPidePermisoYTerminaConResultado() {
        val actividad = principal()
        actividad.tocar(R.id.boton_probar_ussd)
        // The shadow records what the activity asked for; its request code is fed back so the
        // activity's own result handler runs.
        val pedido = shadowOf(actividad).lastRequestedPermission
        assertEquals(Manifest.permission.CALL_PHONE, pedido.requestedPermissions.single())
        actividad.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(actividad.getString(R.string.main_ussd_sin_permiso), actividad.texto(R.id.ussd_resultado))

        // With the permission granted, the second tap goes straight to probing, as the assertion
        // on the probando text shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        actividad.tocar(R.id.boton_probar_ussd)
        assertEquals(actividad.getString(R.string.main_ussd_probando), actividad.texto(R.id.ussd_resultado))
        assertFalse(actividad.requireViewById<TextView>(R.id.boton_probar_ussd).isEnabled)
        // Bajo Robolectric ninguna respuesta USSD llega: vence el tope de 20 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        // The 21 s of fake looper time is one second past the 20 s limit, so the timeout has run
        // and the failure text must be shown.
        assertEquals(actividad.getString(R.string.main_ussd_fallo), actividad.texto(R.id.ussd_resultado))
        // The button must be usable again so the probe can be retried.
        assertTrue(actividad.requireViewById<TextView>(R.id.boton_probar_ussd).isEnabled)
    }

    /**
     * An empty history shows only the empty message; after a warning entry is added, marking it
     * reviewed must show the check mark and survive reopening the history.
     */
    @Test
    fun historialVacioYAdvertenciaMarcadaComoRevisada() {
        val actividad = principal()
        actividad.tocar(R.id.boton_historial_qr)
        // Filtering on "QR" keeps other screen labels out of the comparison.
        assertEquals(listOf("Todavía no escaneaste ningún QR con esta app."),
            textos(siguiente(actividad, HistorialEscaneosActivity::class.java).window.decorView).filter { it.contains("QR") })

        // Written straight into the stored history, so the next opening has a warning row to mark.
        HistorialEscaneosQr.agregar(app, "DESCONOCIDO", "QR sin firma", "", "hola", esAdvertencia = true)
        actividad.tocar(R.id.boton_historial_qr)
        val historial = siguiente(actividad, HistorialEscaneosActivity::class.java)
        // The !! fails the test with a NullPointerException if no view shows that text.
        vistaConTexto(historial.window.decorView, "Marcar como revisado (era válido)")!!.performClick()
        assertTrue(textos(historial.window.decorView).contains("\u2714 Marcado como revisado"))
        // Opened as a new activity, so the mark has to come from stored history rather than from
        // the previous screen's views.
        val reabierto = abrir(HistorialEscaneosActivity::class.java)
        assertTrue(textos(reabierto.window.decorView).contains("\u2714 Marcado como revisado"))
    }

    @Test
    fun reporteVaALaHojaDeCompartir() {
        val actividad = principal()
        actividad.tocar(R.id.boton_reportar)
        val reporte = siguiente(actividad, ReportarActivity::class.java)
        val encabezado = reporte.getString(R.string.reportar_texto_encabezado)
        val pie = reporte.getString(R.string.reportar_texto_pie)
        // The share intent travels inside the chooser's EXTRA_INTENT, so every assertion targets
        // that inner intent.
        fun compartido(): Intent {
            reporte.tocar(R.id.boton_compartir)
            val selector = shadowOf(reporte).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, selector.action)
            return selector.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        }

        // With no description the text is just header and footer with a blank line between them.
        assertEquals("$encabezado\n\n$pie", compartido().getStringExtra(Intent.EXTRA_TEXT))
        // Spaces are typed around the text; the expected result shows the description is trimmed
        // before being placed between header and footer.
        reporte.requireViewById<EditText>(R.id.descripcion_edit_text).setText("  El pago salió dos veces  ")
        val texto = compartido()
        assertEquals("text/plain", texto.type)
        assertEquals("$encabezado\n\nEl pago salió dos veces\n\n$pie", texto.getStringExtra(Intent.EXTRA_TEXT))

        // The gallery pick is answered with RESULT_OK and a content URI, which becomes the shared
        // stream.
        reporte.tocar(R.id.boton_elegir_foto)
        val foto = Uri.parse("content://media/external/images/media/7")
        shadowOf(reporte).receiveResult(shadowOf(reporte).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(foto))
        val conFoto = compartido()
        // With a photo the type becomes image/jpeg, the URI goes in EXTRA_STREAM and read
        // permission is granted so the receiving app can open it.
        assertEquals("image/jpeg", conFoto.type)
        assertEquals(foto, conFoto.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertTrue(conFoto.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // Abrir la cámara y cancelar no cambia la foto elegida por un archivo vacío.
        reporte.tocar(R.id.boton_tomar_foto)
        // A cancelled camera result with null data must keep the gallery photo.
        shadowOf(reporte).receiveResult(shadowOf(reporte).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(foto, compartido().getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        reporte.tocar(R.id.boton_tomar_foto)
        // The camera intent carries its target URI in EXTRA_OUTPUT; an OK result with null data
        // means the photo went there, so that URI replaces the earlier one.
        val camara = shadowOf(reporte).nextStartedActivityForResult.intent
        shadowOf(reporte).receiveResult(camara, Activity.RESULT_OK, null)
        assertEquals(camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java), compartido().getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    /**
     * Checks the version label and that each community button launches an intent whose data starts
     * with the expected prefix.
     */
    @Test
    fun acercaDeMuestraLaVersionYAbreLasComunidades() {
        val actividad = principal()
        actividad.tocar(R.id.boton_acerca_de)
        val acerca = siguiente(actividad, AcercaDeActivity::class.java)
        assertEquals("Versión 1.0", acerca.texto(R.id.txt_version_app))
        acerca.tocar(R.id.btn_grupo_whatsapp)
        assertTrue(shadowOf(acerca).nextStartedActivity.dataString!!.startsWith("https://chat.whatsapp.com/"))
        acerca.tocar(R.id.btn_grupo_telegram)
        assertTrue(shadowOf(acerca).nextStartedActivity.dataString!!.startsWith("https://t.me/"))
    }

    /** Elige la fila [fila] del diálogo que abre [boton] y devuelve la pantalla principal recreada. */
    private fun elegir(boton: Int, fila: Int): MainActivity {
        principal().tocar(boton)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, fila, fila.toLong())
        // Idling runs the posted click handling, so the choice is saved before the main screen is
        // opened again.
        shadowOf(Looper.getMainLooper()).idle()
        return principal()
    }

    /**
     * Row 1 of the theme dialog stores "oscuro"; resetting to follow-system and opening the main
     * screen again checks that startup reapplies it as MODE_NIGHT_YES.
     */
    @Test
    fun temaElegidoSeGuardaAplicaYMuestra() {
        val actividad = elegir(R.id.boton_tema, 1)
        assertEquals("oscuro", PreferenciasTema.modoGuardado(app))
        assertEquals("Oscuro", actividad.texto(R.id.subtitulo_tema))
        // Al arrancar de nuevo la app se aplica el modo guardado.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        principal()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    /**
     * Row 1 of the accent dialog is green; the screen opened next must resolve colorPrimary to the
     * expected ARGB value.
     */
    @Test
    fun acentoElegidoSeAplicaALaSiguientePantalla() {
        val actividad = elegir(R.id.boton_acento, 1)
        assertEquals("Color de acento: Verde", actividad.texto(R.id.subtitulo_acento))
        actividad.tocar(R.id.boton_acerca_de)
        val acerca = siguiente(actividad, AcercaDeActivity::class.java)
        val color = TypedValue()
        // Passing true follows references, so color.data holds the final color rather than a
        // resource id.
        acerca.theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, color, true)
        assertEquals(0xFF2E7D32.toInt(), color.data)
    }
}
