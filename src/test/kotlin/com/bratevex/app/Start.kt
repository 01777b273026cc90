/*
 * Launches MainActivity once under Robolectric, with InstallServer running, and prints what a user
 * would see: the title, the requested page, whether the progress bar and the loading text are
 * visible, and whether the install was tracked. A non-blank url system property is sent as a VIEW
 * intent; otherwise a launcher MAIN intent is used.
 */
package com.bratevex.app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.InstallServer

/**
 * Démarrage de l'application comme par un utilisateur, Robolectric tenant le rôle du téléphone
 * (ce n'est pas un test) : mvn -q test -Dtest=Start [-Durl=https://app-home.example/...]
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val server = InstallServer.start()
        try {
            val url = System.getProperty("url")
            val intent = if (url.isNullOrBlank()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                else Intent(Intent.ACTION_VIEW, Uri.parse(url))
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            // Waits up to five seconds so the printout reflects the server's answer.
            val tracked = activity.awaitTracked()

            // Any visibility other than VISIBLE, including INVISIBLE, is printed as hidden.
            fun state(id: Int) = if (activity.findViewById<View>(id).visibility == View.VISIBLE) "visible" else "caché"
            println("Titre : ${activity.supportActionBar?.title}")
            println("Page demandée : ${shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl}")
            println("Barre de progression : ${state(R.id.progress_bar)}")
            println("${activity.findViewById<TextView>(R.id.tv_loading).text} : ${state(R.id.tv_loading)}")
            println("Installation suivie : $tracked")
        } finally {
            server.stop(0)
        }
    }
}
