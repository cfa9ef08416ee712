package com.zenlarix.pagoclaro.qr

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/**
 * Utilidades para comprobar si una app de pago está instalada en este equipo,
 * abrirla, o llevar al usuario a su ficha en APKLIS.
 */
object AppExterna {

    /** Devuelve true si el paquete está instalado en el equipo actual. */
    fun estaInstalada(context: Context, app: AppPago): Boolean {
        // getPackageInfo throws NameNotFoundException when the package is absent, so reaching the
        // next line means it is installed.
        return try {
            context.packageManager.getPackageInfo(app.paquete, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Intenta lanzar la app instalada con su Intent de "abrir". Devuelve
     * true si se pudo abrir. Devuelve false si no hay Intent de lanzamiento
     * para ese paquete.
     */
    fun abrir(context: Context, app: AppPago): Boolean {
        // Null when the package is not installed or declares no launch activity.
        val intent = context.packageManager.getLaunchIntentForPackage(app.paquete)
            ?: return false
        // Required because the given context need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return true
    }

    /**
     * Abre la ficha de la app dentro de APKLIS
     * (https://www.apklis.cu/application/<paquete>).
     */
    fun abrirEnApklis(context: Context, app: AppPago) {
        val url = "https://www.apklis.cu/application/${app.paquete}"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
