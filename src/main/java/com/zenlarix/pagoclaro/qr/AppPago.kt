package com.zenlarix.pagoclaro.qr

/**
 * Apps de pago soportadas. Para cada una guardamos su paquete Android
 * (que sirve tanto para comprobar si está instalada como para abrir su
 * ficha en una tienda de apps) y su nombre legible para mostrar al usuario.
 */
enum class AppPago(val paquete: String, val nombreLegible: String) {
    /**
     * The package name also forms the APKLIS link built by AppExterna.
     */
    TRANSFERMOVIL("cu.etecsa.cubacel.tr.tm", "Transfermóvil"),
    ENZONA("cu.xetid.apk.enzona", "EnZona")
}
