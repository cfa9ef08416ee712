package com.zenlarix.pagoclaro.qr

import org.json.JSONObject

object QrClassifier {

    private val ENZONA_HEX_REGEX = Regex("^[0-9a-fA-F]{34}$")

    fun clasificar(contenidoOriginal: String): ResultadoQr {
        // Trimmed once so the prefix, "{" and anchored regex checks ignore surrounding whitespace.
        // The result stores this trimmed text.
        val contenido = contenidoOriginal.trim()

        // --- Transfermóvil prefijado (formato con comas) ---
        if (contenido.startsWith("TRANSFERMOVIL_ETECSA,")) {
            val partes = contenido.split(",")
            // Missing fields become "", so "TRANSFERMOVIL_ETECSA," yields TRANSFERMOVIL_OTRO with
            // an empty type instead of throwing.
            val tipoOperacion = partes.getOrNull(1)?.trim() ?: ""
            val cuentaDestino = partes.getOrNull(2)?.trim() ?: ""
            return when {
                tipoOperacion.equals("TRANSFERENCIA", ignoreCase = true) ->
                    ResultadoQr(
                        TipoQr.TRANSFERMOVIL_TRANSFERENCIA,
                        detalle = if (cuentaDestino.isNotEmpty()) "Cuenta destino: $cuentaDestino" else "",
                        contenidoOriginal = contenido
                    )
                else ->
                    ResultadoQr(
                        TipoQr.TRANSFERMOVIL_OTRO,
                        detalle = "Tipo de operación: $tipoOperacion",
                        contenidoOriginal = contenido
                    )
            }
        }

        // --- Transfermóvil pago en línea (JSON con numero_proveedor) ---
        if (contenido.startsWith("{")) {
            try {
                val json = JSONObject(contenido)
                if (json.has("numero_proveedor")) {
                    val numProv = json.optString("numero_proveedor", "?")
                    return ResultadoQr(
                        TipoQr.TRANSFERMOVIL_PAGO_EN_LINEA,
                        detalle = "Comercio N° $numProv",
                        contenidoOriginal = contenido
                    )
                }
            } catch (e: Exception) {
                /* JSON inválido: no es Transfermóvil, seguimos evaluando */
            }
        }

        // --- Enzona válido (34 caracteres hex) ---
        if (ENZONA_HEX_REGEX.matches(contenido)) {
            // Must run before pareceLecturaMala, because any 34-char hex string also falls in the
            // 28..40 near-alphanumeric range.
            return ResultadoQr(TipoQr.ENZONA_VALIDO, detalle = "", contenidoOriginal = contenido)
        }

        // --- Heurística de lectura mala ---
        if (pareceLecturaMala(contenido)) {
            return ResultadoQr(TipoQr.POSIBLE_LECTURA_MALA, detalle = "", contenidoOriginal = contenido)
        }

        // --- Cualquier otro QR ---
        return ResultadoQr(TipoQr.DESCONOCIDO, detalle = "", contenidoOriginal = contenido)
    }

    /**
     * Heurística: un QR parece lectura mala si:
     * - Contiene palabras clave de Transfermóvil sin estar completo, o
     * - Empieza con { pero no se reconoció como pago en línea, o
     * - Tiene entre 28 y 40 caracteres y como mucho 3 no alfanuméricos.
     */
    private fun pareceLecturaMala(contenido: String): Boolean {
        // Palabras clave que sugieren QR incompleto de Transfermóvil
        if (contenido.contains("TRANSFERMOVIL", ignoreCase = true) ||
            contenido.contains("ETECSA", ignoreCase = true)) {
            return true
        }

        // JSON inválido o sin numero_proveedor
        if (contenido.trim().startsWith("{")) {
            // Any content starting with "{" that reaches here is flagged, so such JSON never ends
            // up as DESCONOCIDO.
            return true
        }

        // Longitud cercana a la de Enzona y casi todo alfanumérico
        val len = contenido.length
        // isLetterOrDigit already rejects whitespace, so spaces count as non-valid too. Example: a
        // 34-char string with two dashes gives noValidos = 2 and is flagged.
        val noValidos = len - contenido.count { it.isLetterOrDigit() && !it.isWhitespace() }
        if (len in 28..40 && noValidos <= 3) {
            return true
        }

        return false
    }
}
