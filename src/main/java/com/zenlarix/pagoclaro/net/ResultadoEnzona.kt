package com.zenlarix.pagoclaro.net

/**
 * Resultado del chequeo contra EnZona.
 *  - Ok: se llegó a EnZona.
 *  - Fallo(razon): no se llegó a EnZona; [RazonFalloEnzona] dice por qué.
 *  - SinRed: no hay red.
 */
sealed class ResultadoEnzona {
    object Ok : ResultadoEnzona()
    /**
     * Carries why EnZona was not reached; no network is SinRed instead.
     */
    data class Fallo(val razon: RazonFalloEnzona) : ResultadoEnzona()
    object SinRed : ResultadoEnzona()
}
