/*
 * Hosts the site in a full-screen WebView and links web features to Android: file uploads from the
 * camera or document picker, geolocation, downloads through DownloadManager, a small JavaScript
 * bridge and a one-time install report. The WebViewClient and WebChromeClient callbacks hand work
 * to helper methods. Those helpers first show a custom rationale dialog, then call an
 * activity-result launcher, and the launcher's result comes back through callbacks parked in
 * fields. The file-chooser flow needs fileChooserCallback to be set before openFileChooser runs.
 * Whichever launcher or dialog finishes the flow must answer that callback once and then clear it.
 * The launchers are registered as property initializers, so they exist before the activity starts,
 * as registerForActivityResult requires.
 */
package com.bratevex.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * All of this state belongs to one activity instance. On recreation only the WebView's own history
 * survives, through onSaveInstanceState. Pending chooser callbacks and permission callbacks are
 * not saved.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate and setupWebView. Launcher and receiver callbacks read webView, which
     * is safe here because they only fire after onCreate has run.
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvLoading: TextView

    // Stocke le callback de file chooser HTML
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    // URI utilisée pour la caméra
    private var cameraImageUri: Uri? = null
    // Indique si la prise de photo est en cours
    private var pendingTakePhoto = false
    // Indique qu'on est sur une page bloquée
    private var isBlockedPage = false
    private var currentUrl = ""
    // Réponses en attente de la demande de permissions au système
    private var pendingLocationResult: ((Boolean) -> Unit)? = null
    /**
     * Holds the onResult passed to requestMediaPermissions, but only from the positive click until
     * mediaLauncher returns.
     */
    private var pendingMediaResult: ((Boolean) -> Unit)? = null

    // ---- Launchers permissions ----

    private val locationLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allGranted = permissions.values.all { it }
        // The callback is invoked first and then cleared, so a later result can't answer a stale
        // origin. If the system returns an empty result map, all{} on it yields true, and that
        // counts as granted.
        pendingLocationResult?.invoke(allGranted)
        pendingLocationResult = null
        if (allGranted) {
            // A grant reloads the page, so its scripts run again with the permission now held. A
            // denial only shows a snackbar, since the WebView callback has already been answered
            // with false.
            webView.reload()
        } else {
            showError(getString(R.string.permission_location_denied))
        }
    }

    private val mediaLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allGranted = permissions.values.all { it }
        // When this is false, openFileChooser's lambda answers the page's chooser with null, so
        // the upload is cancelled as well as reported.
        if (!allGranted) {
            showError(getString(R.string.permission_media_denied))
        }
        pendingMediaResult?.invoke(allGranted)
        pendingMediaResult = null
    }

    // ---- Launcher: Prendre une photo ----

    private val takePhotoLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (fileChooserCallback != null) {
            // TakePicture reports true only when the camera app wrote to the FileProvider URI made
            // in launchCamera. That URI is then returned to the page as the chosen file.
            if (success && cameraImageUri != null) {
                fileChooserCallback?.onReceiveValue(arrayOf(cameraImageUri!!))
            } else {
                // Passing null tells WebView the selection was cancelled. Without this call, the
                // page's file input would not get an answer.
                fileChooserCallback?.onReceiveValue(null)
            }
            // Resetting these three fields ends the chooser flow. If a result arrives with no
            // pending callback, the outer check ignores it.
            fileChooserCallback = null
            cameraImageUri = null
            pendingTakePhoto = false
        }
    }

    // ---- Launcher: Choisir une image (galerie / fichiers) ----

    private val pickFileLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (fileChooserCallback != null) {
            if (uri != null) {
                // The picked document is copied into the cache, and the page receives the app's
                // own FileProvider URI instead of the picker's URI.
                val copiedUri = copyToTempFile(uri)
                fileChooserCallback?.onReceiveValue(arrayOf(copiedUri))
            } else {
                fileChooserCallback?.onReceiveValue(null)
            }
            fileChooserCallback = null
            // Also clears any camera URI, so the next chooser starts from an empty state.
            cameraImageUri = null
        }
    }

    // Permet de choisir plusieurs fichiers
    private val pickMultipleLauncher = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (fileChooserCallback != null) {
            // OpenMultipleDocuments gives an empty list when cancelled, never null. Each URI is
            // copied on its own, so picking 3 documents leaves 3 cache files.
            if (uris.isNotEmpty()) {
                val copiedUris = uris.map { copyToTempFile(it) }.toTypedArray()
                fileChooserCallback?.onReceiveValue(copiedUris)
            } else {
                fileChooserCallback?.onReceiveValue(null)
            }
            fileChooserCallback = null
            cameraImageUri = null
        }
    }

    // Copie l'URI externe vers un fichier temporaire et retourne une URI FileProvider
    private fun copyToTempFile(uri: Uri): Uri {
        // Prendre la permission persistante sur l'URI source
        try {
            // The provider throws SecurityException if it offers no persistable grant. That is
            // ignored, because the copy below only needs the temporary read grant.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: Exception) {}
        // Ouvrir le flux depuis l'URI source
        return try {
            // If the resolver gives no stream, the source URI is returned unchanged instead of a
            // copy.
            val inputStream = contentResolver.openInputStream(uri) ?: return uri
            // The extension comes from the MIME type. For example, "application/pdf" gives ".pdf".
            // When no extension is found, ".jpg" is used.
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri))?.let { ".$it" } ?: ".jpg"
            // createTempFile puts random digits between "upload_" and the extension, so repeated
            // uploads don't overwrite each other.
            val tempFile = File.createTempFile("upload_", ext, cacheDir)
            inputStream.use { input -> FileOutputStream(tempFile).use { out -> input.copyTo(out) } }
            // This throws IllegalArgumentException if the authority or the cache path isn't set up
            // for FileProvider. The catch below then returns the source URI.
            FileProvider.getUriForFile(this, "${packageName}.fileprovider", tempFile)
        } catch (_: Exception) {
            uri
        }
    }

    // ---- Lifecycle ----

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // This is process-wide: it applies to every WebView in the app, whatever the build type.
        WebView.setWebContentsDebuggingEnabled(true)

        webView = findViewById(R.id.webview)
        progressBar = findViewById(R.id.progress_bar)
        tvLoading = findViewById(R.id.tv_loading)

        // Runs on every creation. Creating a channel whose ID already exists doesn't add a second
        // one.
        createNotificationChannel()

        // downloadCompleteReceiver is declared further down, but property initializers run when
        // the activity is constructed, so it already exists here. It is registered once per
        // onCreate and removed in onDestroy.
        registerReceiver(
            downloadCompleteReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                Context.RECEIVER_NOT_EXPORTED
            else
                0
        )

        if (savedInstanceState != null) {
            // Restores the back/forward history. It runs before setupWebView, and the clients are
            // attached right after.
            webView.restoreState(savedInstanceState)
        }

        setupWebView()

        // Tracker l'installation (une seule fois)
        trackInstall()

        // An incoming link is used only if isAppUrl accepts it; otherwise the home page loads.
        // When a bundle is present, nothing is loaded, so the restored history isn't replaced.
        val targetUrl = intent?.dataString?.takeIf { isAppUrl(it) } ?: HOME_URL
        if (savedInstanceState == null) {
            loadUrl(targetUrl)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that isn't
            // registered, and the catch absorbs it.
            unregisterReceiver(downloadCompleteReceiver)
        } catch (_: Exception) {}
    }

    // ---- WebView Setup ----

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val settings: WebSettings = webView.settings

        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        // Lets HTTPS pages load HTTP subresources.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        settings.setGeolocationDatabasePath(applicationContext.filesDir.path)
        settings.safeBrowsingEnabled = true

        // Cookies
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // The third-party cookie setting is per WebView, unlike setAcceptCookie, which is global.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Clearing the flag at the start of each page means onPageFinished judges each
                // page on its own.
                currentUrl = url ?: ""
                isBlockedPage = false
                progressBar.visibility = View.VISIBLE
                tvLoading.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
                tvLoading.visibility = View.GONE
                // Runs after every finished load, including reloads and back navigation.
                checkForBlockedPage()
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // With no URL, WebView goes ahead with its normal loading.
                val url = request?.url?.toString() ?: return false

                // Returning false leaves these links to WebView itself.
                if (url.startsWith("tel:") || url.startsWith("mailto:")) return false

                // These schemes go to an external app. If no app handles them,
                // ActivityNotFoundException is caught and false lets WebView try the URL.
                if (url.startsWith("whatsapp://") || url.startsWith("tg://")) {
                    return try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        true
                    } catch (_: Exception) { false }
                }

                if (url.startsWith("intent://")) {
                    return try {
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        // Limiter l'intent aux activités ouvrables depuis le web
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        // With component and selector removed, only action, data, package and
                        // categories choose the target. BROWSABLE then limits the match to
                        // activities that declare that category.
                        intent.component = null
                        intent.selector = null
                        startActivity(intent)
                        true
                    } catch (_: Exception) { false }
                }

                // Every other link, http and https included, stays in this WebView.
                return false
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Subresource failures are ignored. For the main frame, only DNS and connect
                // failures show a message, so a timeout, for example, stays silent.
                if (request?.isForMainFrame == true && error != null) {
                    if (error.errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                        error.errorCode == WebViewClient.ERROR_CONNECT) {
                        showError(getString(R.string.error_no_connection))
                    }
                }
            }

            @SuppressLint("WebViewClientOnReceivedSslError")
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Toujours afficher un dialog pour laisser l'utilisateur choisir
                val message = when (error?.primaryError) {
                    SslError.SSL_EXPIRED -> getString(R.string.ssl_expired)
                    SslError.SSL_IDMISMATCH -> getString(R.string.ssl_mismatch)
                    SslError.SSL_NOTYETVALID -> getString(R.string.ssl_not_yet_valid)
                    SslError.SSL_UNTRUSTED -> getString(R.string.ssl_untrusted)
                    else -> getString(R.string.ssl_error)
                }
                // The dialog can't be cancelled, so the handler always gets either proceed or
                // cancel from one of its two buttons.
                showPermissionDialog(
                    R.drawable.ic_dialog_ssl,
                    getString(R.string.ssl_title),
                    message,
                    positiveAction = { handler?.proceed() },
                    negativeAction = { handler?.cancel() }
                )
            }
        }

        webView.webChromeClient = object : WebChromeClient() {

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // WebView reports progress from 0 to 100.
                progressBar.progress = newProgress
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                // supportActionBar is null when the theme has no action bar, and then the title is
                // dropped.
                supportActionBar?.title = title
            }

            // File chooser — déclenché par <input type="file"> dans le HTML
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Overwrites any earlier callback. Returning true tells WebView the app will call
                // it later.
                fileChooserCallback = filePathCallback
                // Intercepter la demande pour proposer caméra + galerie
                return openFileChooser(fileChooserParams)
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                // The callback is answered now, or later from the dialog or locationLauncher.
                requestLocationPermission(origin, callback)
            }
        }

        // Téléchargements
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            downloadFile(url, userAgent, contentDisposition, mimeType, contentLength)
        }

        // User Agent personnalisé
        val defaultUA = WebSettings.getDefaultUserAgent(this)
        // Removes the WebView markers from the default user agent. For example, "(Linux; Android
        // 13; Model; wv) ... Version/4.0 X" becomes "(Linux; Android 13; Model) ... X". The regex
        // needs the trailing space, so the space is removed too.
        settings.userAgentString = defaultUA
            .replace("; wv", "")
            .replace(Regex("Version/[\\d.]+ "), "")

        settings.setGeolocationEnabled(true)

        // JavaScript Interface pour communication avec la page web
        webView.addJavascriptInterface(WebAppInterface(), "Android")
    }

    // ---- Interface JavaScript ----

    inner class WebAppInterface {
        /**
         * A fixed literal, the same as the app_version sent by trackInstall. Keep both in step.
         */
        @JavascriptInterface
        fun getAppVersion(): String = "1.0.0"

        /**
         * Methods of this bridge run on a WebView background thread, not the main thread.
         */
        @JavascriptInterface
        fun shareUrl(url: String, title: String) {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, url)
                putExtra(Intent.EXTRA_SUBJECT, title)
            }
            startActivity(Intent.createChooser(intent, getString(R.string.share)))
        }

        @JavascriptInterface
        fun getDeviceInfo(): String {
            val info = StringBuilder()
            // Produces, for example, "Android 13, Maker Model".
            info.append("Android ${Build.VERSION.RELEASE}, ")
            info.append("${Build.MANUFACTURER} ${Build.MODEL}")
            return info.toString()
        }

        /**
         * WebView may only be touched on the UI thread, so the call is posted there.
         */
        @JavascriptInterface
        fun goHome() {
            runOnUiThread { webView.loadUrl(HOME_URL) }
        }

        @JavascriptInterface
        fun goBack() {
            runOnUiThread { if (webView.canGoBack()) webView.goBack() }
        }
    }

    // ---- Tracking d'installation (une seule fois) ----

    private fun trackInstall() {
        // The flag is set only after an HTTP 200. Any failure is retried on the next onCreate,
        // recreation included, and each try starts a new thread.
        val prefs = getSharedPreferences("mylocal_install", MODE_PRIVATE)
        if (prefs.getBoolean("tracked", false)) return // déjà tracké

        // Runs off the main thread, because network I/O there throws NetworkOnMainThreadException.
        Thread {
            try {
                // ANDROID_ID can be null. It is then sent as an empty device_id.
                val deviceId = Settings.Secure.getString(
                    contentResolver, Settings.Secure.ANDROID_ID
                )
                val model = "${Build.MANUFACTURER} ${Build.MODEL}"
                // Each value is form-encoded. For example, a model "Maker X 1" becomes
                // "Maker+X+1".
                val params = "device_id=${URLEncoder.encode(deviceId ?: "", "UTF-8")}" +
                    "&model=${URLEncoder.encode(model, "UTF-8")}" +
                    "&os_version=${URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8")}" +
                    "&app_version=${URLEncoder.encode("1.0.0", "UTF-8")}"

                val url = URL("https://app-home.example/api/track-install")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.outputStream.write(params.toByteArray())
                // Reading responseCode sends the request and waits for the status. Any code other
                // than 200 leaves the flag unset.
                val code = conn.responseCode
                conn.disconnect()

                if (code == 200) {
                    // apply() writes the flag asynchronously, so a crash right after could lose it
                    // and the install would be reported again.
                    prefs.edit().putBoolean("tracked", true).apply()
                }
            } catch (_: Exception) {
                // Tracking silencieux
            }
        }.start()
    }

    // ---- Helpers ----

    private fun loadUrl(url: String) {
        // A blank string is ignored instead of being loaded.
        if (url.isNotBlank()) webView.loadUrl(url)
    }

    // Vérifie que l'URL reçue pointe vers le site de l'application
    private fun isAppUrl(url: String): Boolean {
        // Accepts only http or https on the same host as HOME_URL, with host compared
        // case-insensitively. A same-host link with another scheme fails, and so does a string
        // with no scheme, because its scheme is null.
        val uri = Uri.parse(url)
        val home = Uri.parse(HOME_URL)
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        return (scheme == "https" || scheme == "http") &&
            uri.host.equals(home.host, ignoreCase = true)
    }

    private fun downloadFile(
        url: String,
        userAgent: String,
        contentDisposition: String?,
        mimeType: String?,
        @Suppress("UNUSED_PARAMETER") contentLength: Long
    ) {
        // The name is guessed from Content-Disposition first, then from the URL path and the MIME
        // type.
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setTitle(getString(R.string.download_title))
            setDescription(fileName)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            setMimeType(mimeType ?: "*/*")
            // Passes the WebView's cookies for this URL, so DownloadManager requests the file with
            // the same session as the page.
            addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
            addRequestHeader("User-Agent", userAgent)
            allowScanningByMediaScanner()
        }
        val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The returned download ID isn't kept. The receiver below reacts to any completion it
        // gets.
        dm.enqueue(request)
        Toast.makeText(this, getString(R.string.download_started, fileName), Toast.LENGTH_SHORT).show()
    }

    // ---- File Chooser ----

    /**
     * Intercepte le file chooser HTML et propose caméra et/ou galerie
     * selon le type accepté par <input accept="...">.
     */
    private fun openFileChooser(params: WebChromeClient.FileChooserParams?): Boolean {
        // If everything is already granted, the lambda runs at once. Otherwise it runs after the
        // dialog or mediaLauncher. Either way the method returns true immediately, and the page
        // waits on fileChooserCallback.
        requestMediaPermissions { granted ->
            if (!granted) {
                // A refusal of any missing media permission cancels the page's chooser.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = null
                return@requestMediaPermissions
            }

            val acceptTypes = params?.acceptTypes?.filter { it.isNotBlank() } ?: emptyList()
            val isImageOnly = acceptTypes.isNotEmpty() && acceptTypes.all { it.startsWith("image/") }
            val isMultiple = params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE

            val hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)

            // Order matters here. A single image-only input with a camera gets the choice dialog.
            // Any multiple input goes to the multi-picker, even for images. Everything else goes
            // to the single document picker.
            when {
                // Image seule + caméra dispo → demander : caméra ou galerie
                isImageOnly && hasCamera && !isMultiple -> {
                    showChooseActionDialog()
                }
                // Multiple → sélection multiple
                isMultiple -> {
                    pickMultipleLauncher.launch(if (acceptTypes.isEmpty()) arrayOf("*/*") else acceptTypes.toTypedArray())
                }
                // Fallback → DocumentPicker
                else -> {
                    pickFileLauncher.launch(if (acceptTypes.isEmpty()) arrayOf("*/*") else acceptTypes.toTypedArray())
                }
            }
        }
        return true
    }

    private fun showChooseActionDialog() {
        // Item indexes 0 and 1 are matched in the when below. Reordering the labels means changing
        // those branches too.
        val options = arrayOf<CharSequence>("Appareil photo", "Galerie / Fichiers")
        AlertDialog.Builder(this)
            .setTitle("Choisir une action")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> launchCamera()
                    1 -> pickFileLauncher.launch(arrayOf("image/*"))
                }
            }
            .setOnCancelListener {
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = null
            }
            .show()
    }

    private fun launchCamera() {
        val photoFile = try {
            // createTempFile adds random digits after the timestamp prefix, so two photos in the
            // same second still get separate files.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            // getExternalFilesDir returns null when external storage is unavailable, and the
            // gallery fallback below is used instead.
            if (storageDir != null) File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir) else null
        } catch (_: Exception) {
            null
        }

        if (photoFile != null) {
            // The camera app receives this content URI and writes the photo into the app-specific
            // file through it.
            val photoUri = FileProvider.getUriForFile(
                this, "${packageName}.fileprovider", photoFile
            )
            cameraImageUri = photoUri
            pendingTakePhoto = true
            takePhotoLauncher.launch(photoUri)
        } else {
            // Fallback galerie
            pickFileLauncher.launch(arrayOf("image/*"))
        }
    }

    // ---- Permissions ----

    private fun requestLocationPermission(origin: String?, callback: GeolocationPermissions.Callback?) {
        // The dialog is skipped only when both fine and coarse location are already held.
        val notGranted = LOCATION_PERMISSIONS.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (notGranted.isEmpty()) {
            // retain=false makes WebView ask again on the page's next request instead of
            // remembering the answer.
            callback?.invoke(origin, true, false)
        } else {
            showPermissionDialog(
                icon = R.drawable.ic_dialog_location,
                title = getString(R.string.permission_location_title),
                message = getString(R.string.permission_location_rationale),
                positiveAction = {
                    pendingLocationResult = { callback?.invoke(origin, it, false) }
                    locationLauncher.launch(LOCATION_PERMISSIONS)
                },
                negativeAction = { callback?.invoke(origin, false, false) }
            )
        }
    }

    /**
     * Only the missing permissions are listed and requested. onResult is called exactly once: at
     * once, from the negative button, or through pendingMediaResult.
     */
    private fun requestMediaPermissions(onResult: (Boolean) -> Unit) {
        val notGranted = MEDIA_PERMISSIONS.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (notGranted.isEmpty()) {
            onResult(true)
        } else {
            // Builds the readable list for the message. For example, missing CAMERA and
            // RECORD_AUDIO give "<camera label>, <mic label>". Both storage permissions share one
            // label.
            val permList = notGranted.joinToString(", ") { perm ->
                when (perm) {
                    Manifest.permission.CAMERA -> getString(R.string.permission_camera)
                    Manifest.permission.RECORD_AUDIO -> getString(R.string.permission_microphone)
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_MEDIA_IMAGES -> getString(R.string.permission_storage)
                    else -> perm
                }
            }
            val hasCamera = notGranted.any { it == Manifest.permission.CAMERA }
            val hasMic = notGranted.any { it == Manifest.permission.RECORD_AUDIO }
            // The camera icon takes priority over the microphone icon, and the generic icon is
            // used when only storage is missing.
            val icon = when {
                hasCamera -> R.drawable.ic_dialog_camera
                hasMic -> R.drawable.ic_dialog_mic
                else -> R.drawable.ic_dialog_permission
            }
            showPermissionDialog(
                icon = icon,
                title = getString(R.string.permission_media_title),
                message = getString(R.string.permission_media_rationale, permList),
                positiveAction = {
                    pendingMediaResult = onResult
                    mediaLauncher.launch(notGranted.toTypedArray())
                },
                negativeAction = { onResult(false) }
            )
        }
    }

    /**
     * NotificationChannel needs API 26 or higher, and this is called unconditionally.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.channel_downloads),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.channel_downloads_desc)
        }
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(channel)
    }

    /**
     * Vérifie si la page affiche le message de blocage.
     * Si oui, affiche un message avec un bouton pour recharger la page d'accueil.
     */
    private fun checkForBlockedPage() {
        // Only the first 200 characters of the body text are checked, so a keyword further down
        // the page is not found. The result arrives on the main thread as a JSON-encoded string,
        // or as "null".
        webView.evaluateJavascript(
            "document.body && document.body.innerText ? document.body.innerText.substring(0,200) : ''"
        ) { text ->
            if (text != null && text.contains(BLOCKED_KEYWORD)) {
                isBlockedPage = true
                // The snackbar stays until the action is tapped. Each finished load that matches
                // can show another one.
                Snackbar.make(webView, getString(R.string.blocked_message), Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.retry)) {
                        webView.loadUrl(HOME_URL)
                    }
                    .show()
            }
        }
    }

    private fun showError(message: String) {
        // Anchored to the WebView, so it needs onCreate to have run.
        Snackbar.make(webView, message, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Affiche un dialog personnalisé avec message d'explication.
     * @param positiveAction callback quand l'utilisateur accepte
     * @param negativeAction callback quand l'utilisateur refuse
     */
    private fun showPermissionDialog(
        icon: Int,
        title: String,
        message: String,
        positiveAction: () -> Unit,
        negativeAction: () -> Unit
    ) {
        // The dialog can't be cancelled, so every close goes through one of the two buttons, and
        // exactly one action runs.
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.dialog_permission)
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialog.findViewById<ImageView>(R.id.dialog_icon).setImageResource(icon)
        dialog.findViewById<TextView>(R.id.dialog_title).text = title
        dialog.findViewById<TextView>(R.id.dialog_message).text = message

        dialog.findViewById<TextView>(R.id.dialog_btn_positive).setOnClickListener {
            // Dismissing before the action means a dialog or launcher opened by the action doesn't
            // sit under this one.
            dialog.dismiss()
            positiveAction()
        }
        dialog.findViewById<TextView>(R.id.dialog_btn_negative).setOnClickListener {
            dialog.dismiss()
            negativeAction()
        }

        dialog.show()
    }

    /**
     * Steps back through WebView history first. The activity's default back handling runs only
     * when there is none.
     */
    override fun onBackPressed() {
        // Retour = navigation dans la WebView
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            // Plus d'historique : comportement par défaut
            super.onBackPressed()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView's history in the bundle. When that bundle is present, onCreate skips
        // the initial load.
        webView.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Runs after onStart. The same bundle has already been applied once in onCreate.
        webView.restoreState(savedInstanceState)
    }

    // ---- BroadcastReceiver téléchargements ----

    private val downloadCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing extra gives -1, and the check below then shows nothing. The ID isn't
            // compared with the one returned by enqueue.
            val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
            if (id > 0) {
                Toast.makeText(this@MainActivity, "Téléchargement terminé", Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        private const val HOME_URL = "https://app-home.example/"
        /**
         * Matched case-sensitively against the page text, and only within its first 200
         * characters.
         */
        private const val BLOCKED_KEYWORD = "Accès temporairement restreint"
        private const val CHANNEL_ID = "mylocal_downloads"
        private const val NOTIFICATION_ID = 1001

        private val LOCATION_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        /**
         * From API 33, READ_MEDIA_IMAGES takes the place of READ_EXTERNAL_STORAGE. The array is
         * built once, when the companion object is initialized.
         */
        private val MEDIA_PERMISSIONS: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
            )
        } else {
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
            )
        }
    }
}
