package com.zenlarix.pagoclaro.net

/** Wrapper del resultado: el estado + qué tipo de red se detectó. */
data class ResultadoConectividad(val estado: EstadoConexion, val tipoRed: String)
