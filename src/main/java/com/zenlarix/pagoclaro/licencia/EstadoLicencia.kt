package com.zenlarix.pagoclaro.licencia

/**
 * Estado efectivo de la licencia, ya resuelto por [LicenciaManager].
 *  - status: "prueba", "vencido" o "pagado".
 *  - Los datos de pago y de la versión nueva vienen de la última respuesta del servidor.
 */
data class EstadoLicencia(
    val status: String,
    val diasRestantes: Int,
    val precioAnualCup: Double,
    val tarjetaDestino: String,
    val titularTarjeta: String,
    val telefonoDestino: String,
    val versionCodeDisponible: Int,
    val urlDescarga: String
)
