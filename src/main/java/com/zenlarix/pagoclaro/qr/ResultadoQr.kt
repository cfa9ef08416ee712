package com.zenlarix.pagoclaro.qr

/**
 * Resultado de interpretar un QR: describe el tipo detectado y el detalle
 * amigable para el cliente.
 */
data class ResultadoQr(
    /** Tipo detectado del QR. */
    val tipo: TipoQr,
    /** Descripción amigable ya armada para mostrar al cliente. */
    val detalle: String,
    /** Contenido crudo del QR. */
    val contenidoOriginal: String
)
