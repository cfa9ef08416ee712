package com.zenlarix.pagoclaro.licencia

import android.content.Context
import android.net.Uri
import androidx.core.content.pm.PackageInfoCompat
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Licencia de la app. La prueba gratis se cuenta en el teléfono desde el primer arranque, así
 * que funciona sin red. La última respuesta del servidor de licencias se guarda en
 * SharedPreferences y se renueva cada vez que el servidor contesta; solo esa respuesta puede
 * decir "pagado" para esta instalación.
 */
object LicenciaManager {

    /** Propiedad del sistema que apunta la app a otro servidor de licencias (p. ej. este equipo). */
    const val PROPIEDAD_SERVIDOR = "pagoclaro.servidorLicencia"
    private const val SERVIDOR_REAL = "https://licencias.zenlarix.com/pagoclaro/licencia"

    private const val DIAS_PRUEBA = 30
    private const val DIA_MILLIS = 24 * 60 * 60 * 1000L
    private const val TIEMPO_LIMITE_MS = 8_000

    private const val PREFS = "pagoclaro_licencia"
    private const val CLAVE_INSTALACION = "instalacion"
    private const val CLAVE_INICIO_PRUEBA = "inicioPrueba"
    private const val CLAVE_ULTIMA_VEZ = "ultimaVez"
    private const val CLAVE_RESPUESTA = "respuestaServidor"
    private const val CLAVE_VERSION_CERRADA = "versionCerrada"
    private const val CLAVE_CIERRE_MILLIS = "cierreMillis"

    /** Lee el estado (hace red: llamar fuera del hilo principal). */
    fun estadoEfectivo(context: Context): EstadoLicencia {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // La hora más tardía ya vista: atrasar el reloj no alarga la prueba.
        val ahora = maxOf(System.currentTimeMillis(), prefs.getLong(CLAVE_ULTIMA_VEZ, 0L))
        val inicio = prefs.getLong(CLAVE_INICIO_PRUEBA, ahora)
        val instalacion = prefs.getString(CLAVE_INSTALACION, null) ?: UUID.randomUUID().toString()
        val editor = prefs.edit()
            .putLong(CLAVE_ULTIMA_VEZ, ahora)
            .putLong(CLAVE_INICIO_PRUEBA, inicio)
            .putString(CLAVE_INSTALACION, instalacion)
        consultarServidor(instalacion)?.let { editor.putString(CLAVE_RESPUESTA, it.toString()) }
        editor.apply()

        val respuesta = JSONObject(prefs.getString(CLAVE_RESPUESTA, null) ?: "{}")
        val dias = (DIAS_PRUEBA - ((ahora - inicio) / DIA_MILLIS).toInt()).coerceIn(0, DIAS_PRUEBA)
        val status = when {
            respuesta.optString("status") == "pagado" -> "pagado"
            dias > 0 -> "prueba"
            else -> "vencido"
        }
        return EstadoLicencia(
            status = status,
            diasRestantes = dias,
            precioAnualCup = respuesta.optDouble("precioAnualCup", 0.0),
            tarjetaDestino = respuesta.optString("tarjetaDestino"),
            titularTarjeta = respuesta.optString("titularTarjeta"),
            telefonoDestino = respuesta.optString("telefonoDestino"),
            versionCodeDisponible = respuesta.optInt("versionCodeDisponible", 0),
            urlDescarga = respuesta.optString("urlDescarga")
        )
    }

    /** Prueba vencida y sin pagar. */
    fun bloqueada(estado: EstadoLicencia): Boolean = estado.status == "vencido"

    /**
     * True si el servidor anuncia una versión más nueva que la instalada y el aviso de esa
     * versión no se cerró en las últimas [horas] horas.
     */
    fun hayActualizacion(context: Context, estado: EstadoLicencia, horas: Int): Boolean {
        val instalada = PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0)
        )
        if (estado.versionCodeDisponible <= instalada) return false
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cerradoHace = System.currentTimeMillis() - prefs.getLong(CLAVE_CIERRE_MILLIS, 0L)
        return prefs.getInt(CLAVE_VERSION_CERRADA, 0) != estado.versionCodeDisponible ||
            cerradoHace >= horas * 60 * 60 * 1000L
    }

    fun marcarActualizacionCerrada(context: Context, versionCode: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(CLAVE_VERSION_CERRADA, versionCode)
            .putLong(CLAVE_CIERRE_MILLIS, System.currentTimeMillis())
            .apply()
    }

    /** Respuesta del servidor para esta instalación, o null si no contestó bien. */
    private fun consultarServidor(instalacion: String): JSONObject? = try {
        val url = Uri.parse(System.getProperty(PROPIEDAD_SERVIDOR) ?: SERVIDOR_REAL).buildUpon()
            .appendQueryParameter("instalacion", instalacion).build().toString()
        val conexion = URL(url).openConnection() as HttpURLConnection
        conexion.connectTimeout = TIEMPO_LIMITE_MS
        conexion.readTimeout = TIEMPO_LIMITE_MS
        try {
            if (conexion.responseCode == HttpURLConnection.HTTP_OK) {
                JSONObject(conexion.inputStream.bufferedReader().use { it.readText() })
            } else null
        } finally {
            conexion.disconnect()
        }
    } catch (_: Exception) {
        null
    }
}
