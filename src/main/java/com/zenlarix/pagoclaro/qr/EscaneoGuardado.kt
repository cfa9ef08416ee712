package com.zenlarix.pagoclaro.qr

/** Un escaneo guardado, ya decodificado a campos simples para la pantalla. */
data class EscaneoGuardado(
    val tipo: String,
    val titulo: String,
    val detalle: String,
    val contenidoCrudo: String,
    val fechaMillis: Long,
    val esAdvertencia: Boolean,
    val revisado: Boolean
)
