/*
 * Checks MainActivity's web view setup, navigation rules, error handling, JavaScript bridge, back
 * key, state restore and install reporting under Robolectric, and defines top-level helpers shared
 * with the other test classes. start builds and fully sets up an activity, optionally with a VIEW
 * intent carrying a deep link. web, snackbar, dialogContent and clickDialog then read or drive
 * what that activity shows. Callbacks are called directly on the shadowed WebViewClient and
 * WebChromeClient rather than reached through page loads. The install test starts and stops
 * InstallServer around the activities it creates.
 */
package com.bratevex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Build
import android.provider.Settings
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.R as MaterialR
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebSettings
import stubs.InstallServer
import java.util.Date

/**
 * The page loaded by default. It is also the only host a deep link may open, and the target of
 * goHome and of the blocked-page action.
 */
const val HOME = "https://app-home.example/"

/**
 * setup() runs the activity through create, start and resume. A null url passes no intent.
 */
fun start(url: String? = null): MainActivity = Robolectric.buildActivity(
    MainActivity::class.java, url?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
).setup().get()

fun Activity.web(): WebView = findViewById(R.id.webview)

/**
 * The flag the activity keeps in the mylocal_install preferences; it stays false until the install
 * is accepted.
 */
fun Activity.tracked() = getSharedPreferences("mylocal_install", 0).getBoolean("tracked", false)

// Attend (5 s au plus) que le suivi d'installation soit accepté
fun Activity.awaitTracked(): Boolean {
    val end = System.currentTimeMillis() + 5000
    // Polls every 50 ms. The flag is read once more after the loop, so a flag set right at the
    // deadline still counts.
    while (!tracked() && System.currentTimeMillis() < end) Thread.sleep(50)
    return tracked()
}

fun Activity.snackbar(): String? {
    // Idling the main looper first lets a pending Snackbar attach to the decor view. Returns null
    // when no snackbar is shown.
    ShadowLooper.idleMainLooper()
    return window.decorView.findViewById<TextView>(MaterialR.id.snackbar_text)?.text?.toString()
}

// Dialog de permission_dialog affiché en dernier : icône, titre, message
fun dialogContent(): Triple<Int, String, String> {
    // Only the most recent dialog is read, so callers check it right after the action that opened
    // it.
    val dialog = ShadowDialog.getLatestDialog()
    return Triple(
        shadowOf(dialog.findViewById<ImageView>(R.id.dialog_icon).drawable).createdFromResId,
        dialog.findViewById<TextView>(R.id.dialog_title).text.toString(),
        dialog.findViewById<TextView>(R.id.dialog_message).text.toString()
    )
}

fun clickDialog(positive: Boolean) {
    ShadowDialog.getLatestDialog().findViewById<View>(if (positive) R.id.dialog_btn_positive else R.id.dialog_btn_negative).performClick()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A main-frame GET with a user gesture; it feeds shouldOverrideUrlLoading and onReceivedError.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startLoadsHomeAndFollowsThePage() {
        // A fixed default agent makes the result predictable. The activity drops "; wv" and
        // "Version/4.0 " and keeps the rest, as the expected string below shows.
        ShadowWebSettings.setDefaultUserAgent(
            "Mozilla/5.0 (Linux; Android 15; Pixel; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/120.0 Mobile Safari/537.36"
        )
        val activity = start()
        val web = shadowOf(activity.web())
        val progress = activity.findViewById<ProgressBar>(R.id.progress_bar)
        val loading = activity.findViewById<View>(R.id.tv_loading)
        assertEquals(HOME, web.lastLoadedUrl)
        // Le cache suit les règles d'expiration du site
        assertEquals(WebSettings.LOAD_DEFAULT, activity.web().settings.cacheMode)
        assertEquals(
            "Mozilla/5.0 (Linux; Android 15; Pixel) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36",
            activity.web().settings.userAgentString
        )

        // A finished load hides the progress bar even when no start was seen.
        web.webViewClient.onPageFinished(activity.web(), HOME)
        assertEquals(View.GONE, progress.visibility)
        // A page start shows both the bar and the loading text. Progress and title are copied to
        // the bar and the action bar, and the finish hides both views again.
        web.webViewClient.onPageStarted(activity.web(), HOME, null)
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(View.VISIBLE, loading.visibility)
        web.webChromeClient.onProgressChanged(activity.web(), 40)
        assertEquals(40, progress.progress)
        web.webChromeClient.onReceivedTitle(activity.web(), "Accueil")
        assertEquals("Accueil", activity.supportActionBar!!.title)
        web.webViewClient.onPageFinished(activity.web(), HOME)
        assertEquals(View.GONE, progress.visibility)
        assertEquals(View.GONE, loading.visibility)
    }

    @Test
    fun deepLinkLoadsOnlyTheAppHost() {
        // Only an https link on the app host is opened. Another host or another scheme falls back
        // to HOME.
        assertEquals("https://app-home.example/page?id=3", shadowOf(start("https://app-home.example/page?id=3").web()).lastLoadedUrl)
        assertEquals(HOME, shadowOf(start("https://autre.example/page").web()).lastLoadedUrl)
        assertEquals(HOME, shadowOf(start("ftp://app-home.example/page").web()).lastLoadedUrl)
    }

    @Test
    fun linksToOtherApps() {
        val activity = start()
        val client = shadowOf(activity.web()).webViewClient
        val started = shadowOf(activity)

        // tel: is left to the web view: the method returns false and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(activity.web(), request("tel:0102030405")))
        assertNull(started.nextStartedActivity)

        // Other custom schemes open through ACTION_VIEW and return true.
        assertTrue(client.shouldOverrideUrlLoading(activity.web(), request("tg://resolve?domain=x")))
        val tg = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tg.action)
        assertEquals("tg://resolve?domain=x", tg.dataString)

        assertTrue(client.shouldOverrideUrlLoading(activity.web(), request(
            "intent://scan/#Intent;scheme=zxing;package=com.example.scan;component=com.example.scan/.Main;SEL;action=a;end"
        )))
        // The intent: URI is parsed into a BROWSABLE intent. The explicit component and the
        // selector it named are removed.
        val intent = started.nextStartedActivity
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(intent.component)
        assertNull(intent.selector)

        // An intent: URI that cannot be parsed returns false and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(activity.web(), request("intent://x#Intent;inconnu=1;end")))
        assertNull(started.nextStartedActivity)
    }

    @Test
    fun noConnectionSnackbarOnlyForMainFrameConnectionErrors() {
        fun error(code: Int) = object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription() = "erreur"
        }
        val activity = start()
        val client = shadowOf(activity.web()).webViewClient
        // A host lookup failure on a subresource and a timeout on the main frame show no snackbar.
        // Only ERROR_CONNECT on the main frame shows error_no_connection.
        client.onReceivedError(activity.web(), request("https://app-home.example/img.png", false), error(WebViewClient.ERROR_HOST_LOOKUP))
        client.onReceivedError(activity.web(), request(HOME), error(WebViewClient.ERROR_TIMEOUT))
        assertNull(activity.snackbar())
        client.onReceivedError(activity.web(), request(HOME), error(WebViewClient.ERROR_CONNECT))
        assertEquals(activity.getString(R.string.error_no_connection), activity.snackbar())
    }

    @Test
    fun certificateErrorDialogProceedsOrCancels() {
        val activity = start()
        val calls = mutableListOf<String>()
        val handler = object : SslErrorHandler() {
            override fun proceed() { calls += "proceed" }
            override fun cancel() { calls += "cancel" }
        }
        val certificate = SslCertificate("app-home.example", "CA", Date(), Date())
        val kinds = mapOf(
            SslError.SSL_EXPIRED to R.string.ssl_expired,
            SslError.SSL_IDMISMATCH to R.string.ssl_mismatch,
            SslError.SSL_NOTYETVALID to R.string.ssl_not_yet_valid,
            SslError.SSL_UNTRUSTED to R.string.ssl_untrusted,
            SslError.SSL_INVALID to R.string.ssl_error
        )
        // mapOf keeps insertion order, so the handler's calls line up with `kinds`. Only the
        // expired case is accepted, which gives one proceed followed by four cancels. Every kind
        // shows the same dialog with its own message.
        for ((kind, message) in kinds) {
            shadowOf(activity.web()).webViewClient.onReceivedSslError(activity.web(), handler, SslError(kind, certificate, HOME))
            assertEquals(Triple(R.drawable.ic_dialog_ssl, activity.getString(R.string.ssl_title), activity.getString(message)), dialogContent())
            clickDialog(positive = kind == SslError.SSL_EXPIRED)
        }
        assertEquals(listOf("proceed", "cancel", "cancel", "cancel", "cancel"), calls)
    }

    @Test
    fun blockedPageOffersToReloadHome() {
        val activity = start("https://app-home.example/page")
        val web = shadowOf(activity.web())
        web.webViewClient.onPageFinished(activity.web(), "https://app-home.example/page")
        // onPageFinished runs a script whose result comes back as a JSON-quoted string. Ordinary
        // page text shows nothing.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"Bienvenue\"")
        assertNull(activity.snackbar())

        web.webViewClient.onPageFinished(activity.web(), "https://app-home.example/page")
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"Accès temporairement restreint, réessayez\"")
        // The main looper is advanced 30 seconds so that any delayed posting has run before the
        // snackbar is read.
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(activity.getString(R.string.blocked_message), activity.snackbar())
        // The snackbar action loads HOME.
        activity.window.decorView.findViewById<View>(MaterialR.id.snackbar_action).performClick()
        assertEquals(HOME, web.lastLoadedUrl)
    }

    @Test
    fun javascriptBridge() {
        val activity = start("https://app-home.example/page")
        val web = shadowOf(activity.web())
        // The bridge is registered under the name "Android".
        val bridge = web.getJavascriptInterface("Android") as MainActivity.WebAppInterface
        assertEquals("1.0.0", bridge.getAppVersion())
        assertEquals("Android ${Build.VERSION.RELEASE}, ${Build.MANUFACTURER} ${Build.MODEL}", bridge.getDeviceInfo())

        // Sharing opens a chooser around an intent that carries the URL as EXTRA_TEXT and the
        // title as EXTRA_SUBJECT.
        bridge.shareUrl("https://app-home.example/article", "Article")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://app-home.example/article", share.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Article", share.getStringExtra(Intent.EXTRA_SUBJECT))

        bridge.goHome()
        assertEquals(HOME, web.lastLoadedUrl)
        // goBack only acts when the web view can go back.
        bridge.goBack()
        assertEquals(0, web.goBackInvocations)
        web.setCanGoBack(true)
        bridge.goBack()
        assertEquals(1, web.goBackInvocations)
    }

    @Test
    fun backKeyGoesBackInHistoryThenLeaves() {
        val activity = start()
        val web = shadowOf(activity.web())
        web.setCanGoBack(true)
        // Back first steps through web history. The activity finishes only when there is no
        // history left.
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        web.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreationRestoresTheWebViewInsteadOfLoading() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(controller.get().web()).pushEntryToHistory("https://app-home.example/page")
        // After recreation, the page in the saved history is shown instead of HOME being loaded
        // again.
        controller.recreate()
        assertEquals("https://app-home.example/page", shadowOf(controller.get().web()).lastLoadedUrl)
    }

    @Test
    fun installIsSentUntilTheServerAcceptsIt() {
        // installs is a shared object list, so it is cleared before counting.
        InstallServer.installs.clear()
        // No server is listening yet, so the report fails and the flag stays false.
        val offline = start() // serveur arrêté : l'envoi échoue
        Thread.sleep(1000)
        assertFalse(offline.tracked())

        val server = InstallServer.start()
        try {
            val first = start()
            assertTrue(first.awaitTracked())
            // ANDROID_ID may be null, in which case device_id is sent empty.
            val fields = mapOf(
                "device_id" to (Settings.Secure.getString(first.contentResolver, Settings.Secure.ANDROID_ID) ?: ""),
                "model" to "${Build.MANUFACTURER} ${Build.MODEL}",
                "os_version" to Build.VERSION.RELEASE,
                "app_version" to "1.0.0"
            )
            assertEquals(listOf(fields), InstallServer.installs)

            // The flag persists in preferences, so a later activity sends nothing and the count
            // stays at 1.
            start()
            Thread.sleep(1000)
            assertEquals(1, InstallServer.installs.size)
        } finally {
            // Stopping at once frees port 443 for the next server.
            server.stop(0)
        }
    }
}
