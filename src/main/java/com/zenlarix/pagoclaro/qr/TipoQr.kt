package com.zenlarix.pagoclaro.qr

/**
 * Tipos de QR que la app distingue para mostrarle al cliente lo que está viendo.
 */
enum class TipoQr {
    /** "Pago en línea Transfermóvil <comercio>". */
    TRANSFERMOVIL_PAGO_EN_LINEA,

    /** "Transferencia Transfermóvil <número>". */
    TRANSFERMOVIL_TRANSFERENCIA,

    /** Contiene la palabra TRANSFERMOVIL pero no encaja en los patrones conocidos. */
    TRANSFERMOVIL_OTRO,

    /** Señales de EnZona válidas. */
    ENZONA_VALIDO,

    /** Parece una lectura deteriorada del QR. */
    POSIBLE_LECTURA_MALA,

    /** Sin firma clara. */
    DESCONOCIDO
}
