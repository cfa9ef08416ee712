package com.zenlarix.pagoclaro.tema

import android.content.Context

/**
 * Preferencia de estilo de color. Se aplica en el arranque (TemaActivity.kt
 * la lee en onCreate) antes de inflar el layout. Se guarda por su nombre
 * ('Enum.name'), no por su posición, con AZUL como valor por defecto.
 */
object PreferenciasAcento {

    private const val PREFS = "pagoclaro_acento_prefs"
    private const val CLAVE = "acento"

    fun obtener(context: Context): AcentoPagoClaro {
        val nombre =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(CLAVE, null)
        // A missing key (null on first run) or a name that matches no constant falls back to AZUL
        // instead of failing.
        return AcentoPagoClaro.entries.firstOrNull { it.name == nombre }
            ?: AcentoPagoClaro.AZUL
    }

    /**
     * The saved accent takes effect the next time a TemaActivity runs onCreate. Open screens keep
     * their old colors.
     */
    fun guardar(context: Context, acento: AcentoPagoClaro) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(CLAVE, acento.name).apply()
    }
}
