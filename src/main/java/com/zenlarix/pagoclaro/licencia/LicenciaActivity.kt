/*
 * Shows the licence state taken from intent extras and lets the user ask the server again. A
 * confirmed payment closes the screen with RESULT_OK; any other answer leaves it open with a
 * message.
 */
package com.zenlarix.pagoclaro.licencia

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.zenlarix.pagoclaro.R
import com.zenlarix.pagoclaro.databinding.ActivityLicenciaBinding
import com.zenlarix.pagoclaro.tema.TemaActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pantalla de licencia: estado, días que quedan, precio anual y dónde pagar. El botón vuelve a
 * preguntar al servidor; solo si dice "pagado" devuelve RESULT_OK.
 */
class LicenciaActivity : TemaActivity() {

    private lateinit var binding: ActivityLicenciaBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLicenciaBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Los seis extras que envía MainActivity, con las mismas claves en sus dos caminos.
        binding.textoEstado.text = if (intent.getStringExtra("status") == "vencido") {
            getString(R.string.licencia_vencida)
        } else {
            getString(R.string.licencia_en_prueba, intent.getIntExtra("dias", 0))
        }
        binding.textoPrecio.text = getString(R.string.licencia_precio, intent.getDoubleExtra("precio", 0.0))
        binding.textoComoPagar.text = getString(
            R.string.licencia_como_pagar,
            intent.getStringExtra("tarjeta"),
            intent.getStringExtra("titular"),
            intent.getStringExtra("telefono")
        )
        binding.botonComprobar.setOnClickListener { comprobarPago() }
    }

    private fun comprobarPago() {
        // The button stays disabled while a check runs, so repeated taps can't start overlapping
        // requests. It is enabled again only when the answer is not a payment.
        binding.botonComprobar.isEnabled = false
        binding.textoResultado.text = getString(R.string.licencia_comprobando)
        lifecycleScope.launch {
            // estadoEfectivo does network I/O with 8-second connect and read timeouts, so it runs
            // on the IO dispatcher. If the server doesn't answer, it falls back to the last stored
            // response, so an earlier pagado still counts.
            val estado = withContext(Dispatchers.IO) { LicenciaManager.estadoEfectivo(this@LicenciaActivity) }
            if (estado.status == "pagado") {
                setResult(RESULT_OK)
                finish()
            } else {
                binding.textoResultado.text = getString(R.string.licencia_no_confirmado)
                binding.botonComprobar.isEnabled = true
            }
        }
    }
}
