package com.zenlarix.pagoclaro.net

/**
 * Resultado del chequeo de salida a internet.
 *  - CONECTADO_REAL: hay salida real a internet.
 *  - WIFI_SIN_INTERNET: hay Wi-Fi conectado pero NO hay salida real.
 *  - SIN_CONEXION: no hay red.
 */
enum class EstadoConexion { CONECTADO_REAL, WIFI_SIN_INTERNET, SIN_CONEXION }
