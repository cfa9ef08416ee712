package com.zenlarix.pagoclaro.telefonia

/**
 * Resultado de la prueba USSD real.
 */
enum class ResultadoUssd {
    /**
     * Only means a reply arrived; its content is never read or kept.
     */
    RESPONDIO,
    FALLO,
    SIN_PERMISO,
    SIN_SOPORTE
}
