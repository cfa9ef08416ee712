package com.zenlarix.pagoclaro.net

/** Razón de fallo del chequeo contra EnZona, ya reducida a un motivo corto
 * que la UI puede mostrar sin trazas técnicas. */
enum class RazonFalloEnzona {
    /** Se agotó el tiempo esperando respuesta. */
    TIEMPO_AGOTADO,
    /** Hubo error de TLS/certificado. */
    SEGURIDAD_TLS,
    /** No se resolvió la dirección de EnZona (DNS). */
    SIN_DNS,
    /** Otro error técnico no clasificado. */
    OTRO
}
