/*
 * Tests ConectividadChecker against three loopback endpoints created for each test: a plain HTTP
 * server, an HTTPS server whose key pair is generated on the fly, and a socket that accepts
 * connections but never answers. The Robolectric ConnectivityManager shadow is set to Wi-Fi or to
 * no network, and system properties point the checker's two URLs at these endpoints. The
 * properties are cleared after each test so the defaults come back. Extending the licence-server
 * base lets MainActivity start in the button test.
 */
package com.zenlarix.pagoclaro

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.zenlarix.pagoclaro.net.ConectividadChecker
import com.zenlarix.pagoclaro.net.EstadoConexion
import com.zenlarix.pagoclaro.net.RazonFalloEnzona
import com.zenlarix.pagoclaro.net.ResultadoConectividad
import com.zenlarix.pagoclaro.net.ResultadoEnzona
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** Trabajos 5 y 6: chequeo de conexión y de EnZona, solo contra servidores de este equipo. */
@RunWith(RobolectricTestRunner::class)
class ConectividadTest : PruebaConServidorLicencia() {

    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each access fetches the manager from the current test's application.
     */
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)!!

    // Responde 204 en /generate_204 y 200 (como un portal cautivo) en lo demás.
    private lateinit var http: HttpServer
    // HTTPS con un certificado autofirmado, en el que el teléfono no confía.
    private lateinit var autofirmado: HttpsServer
    // Acepta conexiones y nunca contesta.
    private lateinit var mudo: ServerSocket
    /**
     * Port 0 at creation lets the OS pick a free port; this reads back the port it chose.
     */
    private val base get() = "127.0.0.1:${http.address.port}"

    @Before
    fun arrancarServidores() {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // A length of -1 sends headers with no body, which is enough because the checker reads
        // only the status code.
        http.createContext("/") { it.sendResponseHeaders(if (it.requestURI.path == "/generate_204") 204 else 200, -1); it.close() }
        http.start()
        // createTempFile reserves a unique name; the empty file is removed so keytool creates a
        // new store there instead of trying to load an empty one.
        val almacen = File.createTempFile("autofirmado", ".p12").apply { delete() }
        // waitFor blocks until keytool has written the key pair, because the next step loads that
        // file.
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "RSA",
            "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", almacen.path, "-storepass", "secreto")
            .start().waitFor()
        val claves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(KeyStore.getInstance("PKCS12").apply { almacen.inputStream().use { load(it, "secreto".toCharArray()) } },
                "secreto".toCharArray())
        }
        autofirmado = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Only key managers are needed: the server presents its certificate and verifies no peer.
        autofirmado.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(claves.keyManagers, null, null) })
        autofirmado.createContext("/") { it.sendResponseHeaders(200, -1); it.close() }
        autofirmado.start()
        // The socket never calls accept, but the OS still completes connections into its backlog
        // of 50. A client connects and then waits for a reply until its read timeout.
        mudo = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    }

    @After
    fun pararServidores() {
        http.stop(0)
        autofirmado.stop(0)
        mudo.close()
        System.clearProperty(ConectividadChecker.PROPIEDAD_URL_PRUEBA)
        System.clearProperty(ConectividadChecker.PROPIEDAD_URL_ENZONA)
    }

    /**
     * The network info and the capabilities are both set, because tipoRedActiva needs an active
     * network and then checks its transports to return Wi-Fi.
     */
    private fun conWifi() {
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val capacidades = ShadowNetworkCapabilities.newInstance()
        shadowOf(capacidades).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capacidades)
    }

    private fun ahora(prueba: String): ResultadoConectividad {
        System.setProperty(ConectividadChecker.PROPIEDAD_URL_PRUEBA, prueba)
        return runBlocking { ConectividadChecker.verificarAhora(app) }
    }

    private fun enzona(url: String): ResultadoEnzona {
        System.setProperty(ConectividadChecker.PROPIEDAD_URL_ENZONA, url)
        return runBlocking { ConectividadChecker.verificarEnzona(app) }
    }

    @Test
    fun conexionRealWifiSinInternetYSinRed() {
        conWifi()
        assertEquals(ResultadoConectividad(EstadoConexion.CONECTADO_REAL, "Wi-Fi"), ahora("http://$base/generate_204"))
        assertEquals(ResultadoConectividad(EstadoConexion.WIFI_SIN_INTERNET, "Wi-Fi"), ahora("http://$base/portal"))
        shadowOf(cm).setActiveNetworkInfo(null)
        // With no active network, the checker returns before any request, so only the state is
        // compared.
        assertEquals(EstadoConexion.SIN_CONEXION, ahora("http://$base/generate_204").estado)
    }

    @Test
    fun enzonaDaLaRazonRealDelFallo() {
        conWifi()
        assertEquals(ResultadoEnzona.Ok, enzona("http://$base/"))
        assertEquals(ResultadoEnzona.Fallo(RazonFalloEnzona.SEGURIDAD_TLS), enzona("https://127.0.0.1:${autofirmado.address.port}/"))
        // .invalid is a reserved top-level name that never resolves, which gives
        // UnknownHostException.
        assertEquals(ResultadoEnzona.Fallo(RazonFalloEnzona.SIN_DNS), enzona("https://enzona.invalid/"))
        // This case waits out the 8-second read timeout before SocketTimeoutException is thrown.
        assertEquals(ResultadoEnzona.Fallo(RazonFalloEnzona.TIEMPO_AGOTADO), enzona("http://127.0.0.1:${mudo.localPort}/"))
        // Opening and closing a socket leaves a port with nothing listening, so the connection is
        // refused and lands in the generic catch.
        val cerrado = ServerSocket(0).use { it.localPort }
        assertEquals(ResultadoEnzona.Fallo(RazonFalloEnzona.OTRO), enzona("http://127.0.0.1:$cerrado/"))
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals(ResultadoEnzona.SinRed, enzona("http://$base/"))
    }

    @Test
    fun botonVerificarMuestraAmbosResultados() {
        conWifi()
        System.setProperty(ConectividadChecker.PROPIEDAD_URL_PRUEBA, "http://$base/generate_204")
        System.setProperty(ConectividadChecker.PROPIEDAD_URL_ENZONA, "https://127.0.0.1:${autofirmado.address.port}/")
        val actividad = abrir(MainActivity::class.java)
        esperarHasta { actividad.findViewById<TextView>(R.id.boton_verificar) != null }
        actividad.tocar(R.id.boton_verificar)
        val conexion = actividad.requireViewById<TextView>(R.id.conexion_resultado)
        val resultadoEnzona = actividad.requireViewById<TextView>(R.id.enzona_resultado)
        // Both results are written asynchronously, so the test waits until each text has moved
        // past its in-progress string.
        esperarHasta {
            conexion.text != actividad.getString(R.string.main_conexion_verificando) &&
                resultadoEnzona.text != actividad.getString(R.string.main_enzona_verificando)
        }
        assertEquals(actividad.getString(R.string.main_conexion_ok, "Wi-Fi"), conexion.text.toString())
        assertEquals(actividad.getString(R.string.main_enzona_fallo_seguridad), resultadoEnzona.text.toString())
    }
}
