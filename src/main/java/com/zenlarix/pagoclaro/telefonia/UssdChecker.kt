package com.zenlarix.pagoclaro.telefonia

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Prueba USSD real con la API pública de Android:
 * [TelephonyManager.sendUssdRequest] (API 26+).
 *
 * Marca `*222#` por defecto. La app no lee ni guarda la respuesta: solo
 * registra si llegó o falló.
 */
object UssdChecker {

    /** Código USSD de prueba por defecto. */
    const val CODIGO_USSD_PRUEBA = "*222#"

    /** Tope de espera por si no llega respuesta. */
    private const val TIMEOUT_MS = 20_000L

    /**
     * sendUssdRequest exists from API 26 (O); older versions return SIN_SOPORTE before it is
     * called.
     */
    fun soportado(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /**
     * sendUssdRequest requires CALL_PHONE; checking first gives SIN_PERMISO instead of relying on
     * the exception.
     */
    fun tienePermiso(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Ejecuta la prueba y espera el resultado. Devuelve [ResultadoUssd.RESPONDIO]
     * si el teléfono contestó, [ResultadoUssd.FALLO] si el intento falló o no hubo
     * respuesta a tiempo, [ResultadoUssd.SIN_PERMISO] si falta CALL_PHONE, o
     * [ResultadoUssd.SIN_SOPORTE] si el Android del teléfono es viejo.
     */
    suspend fun probar(
        context: Context,
        codigo: String = CODIGO_USSD_PRUEBA
    ): ResultadoUssd {
        if (!soportado()) return ResultadoUssd.SIN_SOPORTE
        if (!tienePermiso(context)) return ResultadoUssd.SIN_PERMISO

        val telephonyManager = context.applicationContext
            .getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            ?: return ResultadoUssd.FALLO

        // On timeout the block is cancelled and yields null, which maps to FALLO below.
        return withTimeoutOrNull(TIMEOUT_MS) {
            suspendCancellableCoroutine<ResultadoUssd> { continuation ->
                try {
                    // Callbacks are delivered on the main looper through this Handler.
                    telephonyManager.sendUssdRequest(
                        codigo,
                        object : TelephonyManager.UssdResponseCallback() {
                            override fun onReceiveUssdResponse(
                                telephonyManager: TelephonyManager,
                                request: String,
                                response: CharSequence
                            ) {
                                // A second resume would throw, and a response after the timeout
                                // must be dropped, so only the first outcome counts.
                                if (continuation.isActive) {
                                    continuation.resume(ResultadoUssd.RESPONDIO)
                                }
                            }

                            override fun onReceiveUssdResponseFailed(
                                telephonyManager: TelephonyManager,
                                request: String,
                                failureCode: Int
                            ) {
                                if (continuation.isActive) {
                                    continuation.resume(ResultadoUssd.FALLO)
                                }
                            }
                        },
                        Handler(Looper.getMainLooper())
                    )
                } catch (e: SecurityException) {
                    // The permission can be revoked between the earlier check and this call.
                    if (continuation.isActive) {
                        continuation.resume(ResultadoUssd.SIN_PERMISO)
                    }
                } catch (e: Exception) {
                    if (continuation.isActive) {
                        continuation.resume(ResultadoUssd.FALLO)
                    }
                }
            }
        } ?: ResultadoUssd.FALLO
    }
}
