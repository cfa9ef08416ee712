package com.zenlarix.pagoclaro.qr

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/**
 * Historial local de escaneos de QR. Cada escaneo se guarda como JSON
 * en SharedPreferences del propio equipo, del más reciente al más antiguo.
 */
object HistorialEscaneosQr {

    private const val PREFS = "pagoclaro_historial_qr"
    private const val CLAVE = "escaneos"
    private const val MAXIMO_GUARDADOS = 200

    /**
     * Guarda un escaneo nuevo al principio de la lista y descarta los más
     * antiguos si se supera [MAXIMO_GUARDADOS].
     */
    fun agregar(
        context: Context,
        tipo: String,
        titulo: String,
        detalle: String,
        contenidoCrudo: String,
        esAdvertencia: Boolean
    ) {
        val lista = leerTodosMutable(context)
        val nuevo = JSONObject().apply {
            put("tipo", tipo)
            put("titulo", titulo)
            put("detalle", detalle)
            put("contenidoCrudo", contenidoCrudo)
            // The timestamp is taken here, not from the caller.
            put("fechaMillis", System.currentTimeMillis())
            put("esAdvertencia", esAdvertencia)
            put("revisado", false)
        }
        lista.add(0, nuevo) // más reciente primero
        // Trims from the tail, where the oldest entries are; at 201 entries one is removed.
        while (lista.size > MAXIMO_GUARDADOS) lista.removeAt(lista.size - 1)
        guardar(context, lista)
    }

    /**
     * Marca el escaneo en la posición [indice] como "revisado", sin borrarlo.
     * Un índice fuera de rango se ignora.
     */
    fun marcarRevisado(context: Context, indice: Int) {
        val lista = leerTodosMutable(context)
        // Positions count from the newest entry, matching the order shown on the history screen.
        if (indice in lista.indices) {
            lista[indice].put("revisado", true)
            guardar(context, lista)
        }
    }

    fun leerTodos(context: Context): List<EscaneoGuardado> {
        // Missing detalle, contenidoCrudo or revisado fall back to empty or false; the other
        // fields are required and throw JSONException if absent.
        return leerTodosMutable(context).map { j ->
            EscaneoGuardado(
                tipo = j.getString("tipo"),
                titulo = j.getString("titulo"),
                detalle = j.optString("detalle", ""),
                contenidoCrudo = j.optString("contenidoCrudo", ""),
                fechaMillis = j.getLong("fechaMillis"),
                esAdvertencia = j.getBoolean("esAdvertencia"),
                revisado = j.optBoolean("revisado", false)
            )
        }
    }

    private fun leerTodosMutable(context: Context): MutableList<JSONObject> {
        val crudo = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(CLAVE, null) ?: return mutableListOf()
        // Unparseable stored text reads as an empty history, which the next save overwrites.
        val arr = try {
            JSONArray(crudo)
        } catch (_: Exception) {
            return mutableListOf()
        }
        return MutableList(arr.length()) { arr.getJSONObject(it) }
    }

    private fun guardar(context: Context, lista: List<JSONObject>) {
        val arr = JSONArray()
        lista.forEach { arr.put(it) }
        // apply() updates memory at once and writes to disk in the background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(CLAVE, arr.toString()).apply()
    }
}
