package com.zenlarix.pagoclaro

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.zenlarix.pagoclaro.databinding.ActivityMainBinding
import com.zenlarix.pagoclaro.licencia.EstadoLicencia
import com.zenlarix.pagoclaro.licencia.LicenciaActivity
import com.zenlarix.pagoclaro.licencia.LicenciaManager
import com.zenlarix.pagoclaro.net.ConectividadChecker
import com.zenlarix.pagoclaro.net.EstadoConexion
import com.zenlarix.pagoclaro.net.RazonFalloEnzona
import com.zenlarix.pagoclaro.net.ResultadoEnzona
import com.zenlarix.pagoclaro.qr.HistorialEscaneosActivity
import com.zenlarix.pagoclaro.qr.QrScannerActivity
import com.zenlarix.pagoclaro.reporte.ReportarActivity
import com.zenlarix.pagoclaro.telefonia.ResultadoUssd
import com.zenlarix.pagoclaro.telefonia.UssdChecker
import com.zenlarix.pagoclaro.tema.AcentoPagoClaro
import com.zenlarix.pagoclaro.tema.PreferenciasAcento
import com.zenlarix.pagoclaro.tema.PreferenciasTema
import com.zenlarix.pagoclaro.tema.TemaActivity
import com.zenlarix.pagoclaro.ui.AcercaDeActivity
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pantalla principal.
 *
 *  - Compuerta de licencia antes de mostrar la UI principal
 *  - Verificación manual de conexión (botón "Verificar ahora") y de EnZona
 *  - Botón "Probar USSD": sin soporte -> avisa; sin permiso -> pide CALL_PHONE;
 *    con permiso -> prueba USSD
 *  - Accesos a escaneo QR, historial, reportes, licencia, "Acerca de", tema y acento
 */
class MainActivity : TemaActivity() {

    private lateinit var binding: ActivityMainBinding

    // Último estado de la licencia leído (ver onCreate). Lo usan el botón "Licencia" y la
    // tarjetita del menú.
    private var estadoLicenciaPendiente: EstadoLicencia? = null

    private val permisoLlamadaLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { concedido ->
        if (concedido) {
            probarUssd()
        } else {
            // Reaching this callback requires tapping the USSD button, which exists only after
            // binding is set.
            binding.ussdResultado.text = getString(R.string.main_ussd_sin_permiso)
        }
    }

    // Resultado de la pantalla de licencia abierta por bloqueo. Si no vuelve con RESULT_OK,
    // se cierra la app entera.
    private val licenciaLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { resultado ->
        if (resultado.resultCode == RESULT_OK) {
            // This reuses the state cached in onCreate instead of re-reading it, so the license
            // card reflects what was read before the license screen opened.
            mostrarPantallaPrincipal(estadoLicenciaPendiente)
        } else {
            // Any result other than RESULT_OK closes the app, including the user backing out of
            // the license screen.
            finish()
        }
    }

    // Licencia entrada VOLUNTARIAMENTE (desde el botón "Licencia" del menú). A diferencia de
    // licenciaLauncher, NUNCA cierra la app: al volver, sea cual sea el resultado, se
    // refresca la tarjetita del menú.
    private val licenciaVoluntariaLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { _ ->
        actualizarTarjetaLicencia()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // El tema guardado (claro, oscuro o sistema) se aplica al arrancar.
        PreferenciasTema.aplicarGuardado(this)
        super.onCreate(savedInstanceState)

        // Compuerta de licencia. ANTES de inflar ni montar la UI principal se resuelve el
        // estado de la licencia en segundo plano. Si está bloqueada, se lanza
        // LicenciaActivity y no se muestra la pantalla principal.
        lifecycleScope.launch {
            // The license state is read off the main thread before any layout exists. Until
            // mostrarPantallaPrincipal runs, binding is uninitialized, so nothing here may touch
            // it.
            val estado = withContext(Dispatchers.IO) { LicenciaManager.estadoEfectivo(this@MainActivity) }
            estadoLicenciaPendiente = estado
            if (LicenciaManager.bloqueada(estado)) {
                val intent = Intent(this@MainActivity, LicenciaActivity::class.java).apply {
                    // These are the same extra keys and types that abrirLicenciaVoluntaria sends,
                    // so both launch paths must be changed together.
                    putExtra("status", estado.status)
                    putExtra("dias", estado.diasRestantes)
                    putExtra("precio", estado.precioAnualCup)
                    putExtra("tarjeta", estado.tarjetaDestino)
                    putExtra("titular", estado.titularTarjeta)
                    putExtra("telefono", estado.telefonoDestino)
                }
                // If the license screen cannot be started, the main screen is shown anyway rather
                // than leaving an empty activity.
                try {
                    licenciaLauncher.launch(intent)
                } catch (e: Exception) {
                    // Si la pantalla de licencia no se puede abrir, no dejar al usuario con
                    // una app inutilizable: mostrar la pantalla principal.
                    mostrarPantallaPrincipal(estado)
                }
            } else {
                mostrarPantallaPrincipal(estado)
            }
        }
    }

    // Infla la pantalla principal UNA vez y deja listos todos los listeners. Una re-entrada
    // (por ejemplo, volver de LicenciaActivity tras activarla) solo actualiza el aviso de
    // versión nueva y la tarjetita "Licencia", sin volver a inflar ni reinstalar listeners.
    private fun mostrarPantallaPrincipal(licencia: EstadoLicencia?) {
        // The binding doubles as a "screen already built" flag. Returning from LicenciaActivity
        // calls this again, and re-inflating would replace the views and lose the listeners
        // installed below.
        if (!::binding.isInitialized) {
            binding = ActivityMainBinding.inflate(layoutInflater)
            setContentView(binding.root)

            binding.botonVerificar.setOnClickListener { verificarConexion() }
            binding.botonProbarUssd.setOnClickListener { onBotonProbarUssd() }
            binding.botonEscanearQr.setOnClickListener {
                startActivity(Intent(this, QrScannerActivity::class.java))
            }
            binding.botonHistorialQr.setOnClickListener {
                startActivity(Intent(this, HistorialEscaneosActivity::class.java))
            }
            binding.botonReportar.setOnClickListener {
                startActivity(Intent(this, ReportarActivity::class.java))
            }
            binding.botonLicencia.setOnClickListener { abrirLicenciaVoluntaria() }
            binding.botonAcercaDe.setOnClickListener {
                startActivity(Intent(this, AcercaDeActivity::class.java))
            }
            actualizarSubtituloTema()
            binding.botonTema.setOnClickListener { elegirTema() }
            actualizarSubtituloAcento()
            binding.botonAcento.setOnClickListener { elegirAcento() }
        }

        if (licencia != null) {
            mostrarAvisoActualizacionSiHaceFalta(licencia)
            pintarTarjetaLicencia(licencia)
        }
    }

    /** Muestra en la tarjetita del menú el estado de la licencia (activa, vencida o en prueba). */
    private fun pintarTarjetaLicencia(licencia: EstadoLicencia) {
        // Any status other than "pagado" or "vencido" is shown as a trial with its remaining days.
        val texto = when (licencia.status) {
            "pagado" -> "Activa - gracias por tu apoyo ✅"
            "vencido" -> "Tu prueba gratis venció - toca para activarla"
            else -> "Prueba gratis: quedan ${licencia.diasRestantes} día(s) - toca para comprar ahora"
        }
        binding.subtituloLicencia.text = texto
    }

    /** Vuelve a leer el estado actual de la licencia y refresca la tarjetita del menú. */
    private fun actualizarTarjetaLicencia() {
        lifecycleScope.launch {
            val licencia = withContext(Dispatchers.IO) { LicenciaManager.estadoEfectivo(this@MainActivity) }
            // This refreshes the cache as well, so the next tap on "Licencia" decides with the
            // current status.
            estadoLicenciaPendiente = licencia
            pintarTarjetaLicencia(licencia)
        }
    }

    /**
     * Abre LicenciaActivity por iniciativa del usuario (botón "Licencia" del menú). Si la
     * licencia ya está activa no hay nada que desplegar y se informa con un aviso corto en vez
     * de abrir la pantalla.
     */
    private fun abrirLicenciaVoluntaria() {
        // The cached state can be null before the first read finishes. In that case the extras
        // fall back to "prueba", 0 days, 0.0 price and empty strings.
        val estado = estadoLicenciaPendiente
        // Only "pagado" skips the screen. "vencido", trial or a null state all open it.
        if (estado?.status == "pagado") {
            Toast.makeText(this, "Ya tienes tu licencia activa - gracias por tu apoyo.", Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(this, LicenciaActivity::class.java).apply {
            putExtra("status", estado?.status ?: "prueba")
            putExtra("dias", estado?.diasRestantes ?: 0)
            putExtra("precio", estado?.precioAnualCup ?: 0.0)
            putExtra("tarjeta", estado?.tarjetaDestino ?: "")
            putExtra("titular", estado?.titularTarjeta ?: "")
            putExtra("telefono", estado?.telefonoDestino ?: "")
        }
        try {
            licenciaVoluntariaLauncher.launch(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "No se pudo abrir la pantalla de licencia.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Muestra un aviso persistente (no desaparece solo) si hay una versión más nueva, y al
     * cerrarse el aviso (tocando el botón o descartándolo) lo marca como "ya se vio esta
     * versión". El botón abre la URL de descarga.
     */
    private fun mostrarAvisoActualizacionSiHaceFalta(estado: EstadoLicencia) {
        if (!LicenciaManager.hayActualizacion(this, estado, 24)) return

        Snackbar.make(
            binding.root,
            getString(R.string.licencia_hay_actualizacion),
            Snackbar.LENGTH_INDEFINITE
        ).setAction(getString(R.string.licencia_descargar_actualizacion)) {
            // The update is marked as seen before opening the link, so the notice stays closed
            // even if no app can handle the URL.
            LicenciaManager.marcarActualizacionCerrada(this, estado.versionCodeDisponible)
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(estado.urlDescarga)))
            } catch (e: Exception) {
            }
        }.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                // This also runs when the action button dismisses the bar, so the update is
                // recorded as seen on every way the notice closes.
                LicenciaManager.marcarActualizacionCerrada(this@MainActivity, estado.versionCodeDisponible)
            }
        }).show()
    }

    private fun verificarConexion() {
        // Both placeholders are set first so each field shows progress before either coroutine
        // writes a result.
        binding.conexionResultado.text = getString(R.string.main_conexion_verificando)
        binding.enzonaResultado.text = getString(R.string.main_enzona_verificando)

        // Las dos pruebas corren en paralelo.
        lifecycleScope.launch {
            // Prueba 1: conexión real a internet
            val estado = ConectividadChecker.verificarAhora(this@MainActivity)
            // Both coroutines write on the main thread in whatever order they finish. With no
            // network, this branch and the SinRed case both leave enzonaResultado empty, so the
            // order does not change the outcome.
            binding.conexionResultado.text = when (estado.estado) {
                EstadoConexion.CONECTADO_REAL ->
                    getString(R.string.main_conexion_ok, estado.tipoRed)
                EstadoConexion.WIFI_SIN_INTERNET ->
                    // Wi-Fi conectado pero sin acceso a internet.
                    getString(R.string.main_conexion_falsa, estado.tipoRed)
                EstadoConexion.SIN_CONEXION -> {
                    // Sin red: no tiene sentido mostrar resultado DNS/HTTPS
                    binding.enzonaResultado.text = ""
                    getString(R.string.main_conexion_sin_conexion)
                }
            }
        }

        lifecycleScope.launch {
            // Prueba 2: EnZona
            binding.enzonaResultado.text = when (val resultado = ConectividadChecker.verificarEnzona(this@MainActivity)) {
                is ResultadoEnzona.Ok ->
                    getString(R.string.main_enzona_ok)
                is ResultadoEnzona.Fallo ->
                    // El mensaje varía según la razón real del fallo.
                    when (resultado.razon) {
                        RazonFalloEnzona.SEGURIDAD_TLS ->
                            getString(R.string.main_enzona_fallo_seguridad)
                        RazonFalloEnzona.SIN_DNS ->
                            getString(R.string.main_enzona_fallo_dns)
                        RazonFalloEnzona.TIEMPO_AGOTADO ->
                            getString(R.string.main_enzona_fallo_tiempo)
                        RazonFalloEnzona.OTRO ->
                            getString(R.string.main_enzona_fallo)
                    }
                is ResultadoEnzona.SinRed ->
                    // Sin conexión: dejar el área de resultado en blanco (mismo criterio que el
                    // caso SIN_CONEXION de arriba).
                    ""
            }
        }
    }

    // ─── Botón Probar USSD ───────────────────────────────────────────────────────

    private fun onBotonProbarUssd() {
        // Support is checked before the permission, so unsupported devices never see a CALL_PHONE
        // prompt.
        if (!UssdChecker.soportado()) {
            binding.ussdResultado.text = getString(R.string.main_ussd_sin_soporte)
            return
        }

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.CALL_PHONE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            probarUssd()
        } else {
            permisoLlamadaLauncher.launch(Manifest.permission.CALL_PHONE)
        }
    }

    private fun probarUssd() {
        // Below API 26 this returns without touching the text or the button.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        binding.ussdResultado.text = getString(R.string.main_ussd_probando)
        // The button stays disabled while a probe runs, so taps cannot start overlapping probes.
        // It is re-enabled after every result.
        binding.botonProbarUssd.isEnabled = false

        lifecycleScope.launch {
            val resultado = UssdChecker.probar(this@MainActivity)
            binding.ussdResultado.text = when (resultado) {
                ResultadoUssd.RESPONDIO  -> getString(R.string.main_ussd_ok)
                ResultadoUssd.FALLO      -> getString(R.string.main_ussd_fallo)
                ResultadoUssd.SIN_PERMISO -> getString(R.string.main_ussd_sin_permiso)
                ResultadoUssd.SIN_SOPORTE -> getString(R.string.main_ussd_sin_soporte)
            }
            binding.botonProbarUssd.isEnabled = true
        }
    }

    // ─── Tema ────────────────────────────────────────────────────────────────────

    private fun actualizarSubtituloTema() {
        binding.subtituloTema.text = when (PreferenciasTema.modoGuardado(this)) {
            "claro" -> "Claro"
            "oscuro" -> "Oscuro"
            else -> "Sigue el tema del sistema"
        }
    }

    private fun elegirTema() {
        val etiquetas = arrayOf<CharSequence>(
            "Claro",
            "Oscuro",
            "Sigue el tema del sistema"
        )
        // The order here must match etiquetas, because which indexes both arrays.
        val valores = arrayOf("claro", "oscuro", "sistema")
        // indexOf gives -1 for an unrecognized saved value. Coercing to 0 keeps a valid checked
        // item: -1 → 0 checks "Claro".
        val seleccionActual = valores.indexOf(PreferenciasTema.modoGuardado(this)).coerceAtLeast(0)

        AlertDialog.Builder(this)
            .setTitle("Tema")
            .setSingleChoiceItems(etiquetas, seleccionActual) { dialog, which ->
                PreferenciasTema.guardarModo(this, valores[which])
                // recreate() runs onCreate again, which repeats the license check and builds a new
                // binding.
                dialog.dismiss()
                // Re-crea la Activity para aplicar el nuevo modo de inmediato sin tener que
                // cerrar y reabrir la app a mano.
                recreate()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    // ─── Color de acento ─────────────────────────────────────────────────────────

    private fun actualizarSubtituloAcento() {
        val acento = PreferenciasAcento.obtener(this)
        binding.subtituloAcento.text = "Color de acento: " + acento.etiqueta
    }

    private fun elegirAcento() {
        // The enum declaration order sets both the order of the labels and the value saved for
        // which, so reordering entries changes what each row stores.
        val acentos = AcentoPagoClaro.entries.toTypedArray()
        val etiquetas = acentos.map { it.etiqueta }.toTypedArray<CharSequence>()
        // An unmatched stored accent gives -1, which is coerced to the first entry.
        val seleccionActual = acentos.indexOf(PreferenciasAcento.obtener(this)).coerceAtLeast(0)

        AlertDialog.Builder(this)
            .setTitle("Color de acento")
            .setSingleChoiceItems(etiquetas, seleccionActual) { dialog, which ->
                PreferenciasAcento.guardar(this, acentos[which])
                dialog.dismiss()
                // Igual que elegirTema(): recrear para aplicar el cambio de color sin tener
                // que cerrar y reabrir la app a mano.
                recreate()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
}
