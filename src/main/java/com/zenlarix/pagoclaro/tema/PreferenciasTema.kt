package com.zenlarix.pagoclaro.tema

import android.content.Context

import androidx.appcompat.app.AppCompatDelegate

/**
 * Preferencia de tema (claro, oscuro, o seguir la del sistema).
 * Se aplica con AppCompatDelegate.setDefaultNightMode.
 *
 * El estilo de color se decide aparte, en TemaActivity.kt, según
 * PreferenciasAcento.
 */
object PreferenciasTema {

    private const val PREFS = "pagoclaro_tema_prefs"
    private const val CLAVE_MODO = "modo" // "claro", "oscuro" o "sistema".

    /**
     * The elvis guards the nullable platform return. A missing key gives "sistema".
     */
    fun modoGuardado(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(CLAVE_MODO, "sistema") ?: "sistema"

    /** Guarda el modo y lo aplica. */
    fun guardarModo(context: Context, modo: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(CLAVE_MODO, modo).apply()
        // Applying right after saving makes the change immediate. AppCompat recreates activities
        // that are already started.
        aplicar(modo)
    }

    /** Aplica el modo guardado. */
    fun aplicarGuardado(context: Context) {
        aplicar(modoGuardado(context))
    }

    private fun aplicar(modo: String) {
        // Any string other than "claro" or "oscuro", including a typo or an old value, follows the
        // system setting.
        val modoNoche = when (modo) {
            "claro" -> AppCompatDelegate.MODE_NIGHT_NO
            "oscuro" -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        AppCompatDelegate.setDefaultNightMode(modoNoche)
    }
}
