package com.zenlarix.pagoclaro.tema

import com.zenlarix.pagoclaro.R

/**
 * Estilos de color ("acentos") disponibles.
 *
 * 'resId' es el identificador del estilo del tema, que se aplica con
 * setTheme antes de inflar el layout.
 */
enum class AcentoPagoClaro(val etiqueta: String, val resId: Int) {
    /**
     * The constant name, not the label or position, is what gets saved, so renaming a constant
     * sends users who picked it back to AZUL.
     */
    AZUL("Azul (el de siempre)", R.style.Theme_PagoClaro),
    VERDE("Verde", R.style.Theme_PagoClaro_Verde),
    MORADO("Morado", R.style.Theme_PagoClaro_Morado)
}
