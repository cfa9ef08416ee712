package com.zenlarix.pagoclaro.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Chequeos de red del botón "Verificar ahora": salida real a internet y llegada a EnZona.
 * Las dos direcciones se pueden cambiar con propiedades del sistema (p. ej. a este equipo).
 */
object ConectividadChecker {

    const val PROPIEDAD_URL_PRUEBA = "pagoclaro.urlPrueba"
    const val PROPIEDAD_URL_ENZONA = "pagoclaro.urlEnzona"

    /** Responde 204 solo si hay salida real; un portal cautivo contesta otra cosa. */
    private const val URL_PRUEBA = "http://connectivitycheck.gstatic.com/generate_204"
    private const val URL_ENZONA = "https://www.enzona.net"
    private const val TIEMPO_LIMITE_MS = 8_000

    suspend fun verificarAhora(context: Context): ResultadoConectividad {
        val tipoRed = tipoRedActiva(context)
            ?: return ResultadoConectividad(EstadoConexion.SIN_CONEXION, "")
        val real = try {
            pedir(System.getProperty(PROPIEDAD_URL_PRUEBA) ?: URL_PRUEBA) == HttpURLConnection.HTTP_NO_CONTENT
        } catch (_: Exception) {
            false
        }
        return ResultadoConectividad(
            if (real) EstadoConexion.CONECTADO_REAL else EstadoConexion.WIFI_SIN_INTERNET, tipoRed
        )
    }

    suspend fun verificarEnzona(context: Context): ResultadoEnzona {
        if (tipoRedActiva(context) == null) return ResultadoEnzona.SinRed
        return try {
            // Cualquier respuesta HTTP significa que se llegó a EnZona.
            pedir(System.getProperty(PROPIEDAD_URL_ENZONA) ?: URL_ENZONA)
            ResultadoEnzona.Ok
        } catch (_: SocketTimeoutException) {
            ResultadoEnzona.Fallo(RazonFalloEnzona.TIEMPO_AGOTADO)
        } catch (_: SSLException) {
            ResultadoEnzona.Fallo(RazonFalloEnzona.SEGURIDAD_TLS)
        } catch (_: UnknownHostException) {
            ResultadoEnzona.Fallo(RazonFalloEnzona.SIN_DNS)
        } catch (_: Exception) {
            ResultadoEnzona.Fallo(RazonFalloEnzona.OTRO)
        }
    }

    /** Nombre del tipo de la red activa, o null si no hay red. */
    private fun tipoRedActiva(context: Context): String? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val red = cm.activeNetwork ?: return null
        val capacidades = cm.getNetworkCapabilities(red)
        return when {
            capacidades?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "Wi-Fi"
            capacidades?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "datos móviles"
            else -> "la red"
        }
    }

    /** Hace la petición fuera del hilo principal y devuelve el código HTTP. */
    private suspend fun pedir(direccion: String): Int = withContext(Dispatchers.IO) {
        val conexion = URL(direccion).openConnection() as HttpURLConnection
        conexion.connectTimeout = TIEMPO_LIMITE_MS
        conexion.readTimeout = TIEMPO_LIMITE_MS
        try {
            conexion.responseCode
        } finally {
            conexion.disconnect()
        }
    }
}
