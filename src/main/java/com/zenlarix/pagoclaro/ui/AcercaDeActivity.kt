/*
 * Shows the about screen: once the base class applies the saved colour style, it inflates the
 * layout, shows the installed version name, and wires two buttons that each open a fixed
 * invitation address through an ACTION_VIEW intent.
 */
package com.zenlarix.pagoclaro.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle

import com.zenlarix.pagoclaro.databinding.ActivityAcercaDeBinding
import com.zenlarix.pagoclaro.tema.TemaActivity

/**
 * Datos de la app, la versión y las comunidades.
 */
class AcercaDeActivity : TemaActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate must run before inflating, because TemaActivity sets the theme there and
        // the views take their colours from it.
        super.onCreate(savedInstanceState)
        val binding = ActivityAcercaDeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.txtVersionApp.text = "Versión ${versionReal()}"

        binding.btnGrupoWhatsapp.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.whatsapp.com/INVITACION_GRUPO")))
        }
        binding.btnGrupoTelegram.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/+INVITACION_CANAL")))
        }
    }

    /** La versión real del build, o "?" si no se puede leer. */
    private fun versionReal(): String = try {
        // Flag 0 asks for no extra package details; a null versionName also falls back to "?".
        packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
    } catch (e: PackageManager.NameNotFoundException) {
        "?"
    }
}
