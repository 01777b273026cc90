/*
 * Drives MainActivity's file chooser, geolocation prompt and download listener under Robolectric,
 * and checks what the activity asks of the system in return. Every answer the chooser gives the
 * page lands in the shared `given` list through `callback`, one entry per call, so assertions read
 * the entries in order. Permission flows pass through the app's rationale dialog first. Then comes
 * a system request, which the tests answer by calling onRequestPermissionsResult themselves. The
 * helpers start, web, clickDialog, dialogContent and snackbar come from MainActivityTest.kt.
 */
package com.bratevex.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    /**
     * Answers handed back to the page's file callback, in arrival order. A null entry means the
     * callback received null, that is, no file.
     */
    private val given = mutableListOf<List<Uri>?>()
    /**
     * The array is turned into a list so that assertEquals compares contents; arrays would be
     * compared by identity.
     */
    private val callback = ValueCallback<Array<Uri>> { given += it?.toList() }

    // FileProvider garde ses dossiers d'un test à l'autre ; Robolectric en donne de nouveaux à chaque test
    @Before
    fun forgetFileProviderRoots() {
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
    }

    /**
     * Only the mode and the accept types vary. Capture is off and createIntent returns an empty
     * Intent, so any OPEN_DOCUMENT or camera intent seen later comes from the activity, not from
     * these params.
     */
    private fun params(mode: Int, vararg types: String) = object : FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    /**
     * Calls onShowFileChooser on the chrome client the activity set on its web view. The Boolean
     * result tells whether the client kept the callback.
     */
    private fun chooseFile(activity: MainActivity, params: FileChooserParams) =
        shadowOf(activity.web()).webChromeClient.onShowFileChooser(activity.web(), callback, params)

    // Démarre avec les permissions média et un appareil photo
    private fun startWithMedia(): MainActivity {
        val activity = start()
        // With all three permissions held and a camera declared, the media rationale dialog is not
        // expected, so callers go straight to the picker or the source list.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        return activity
    }

    @Test
    fun uploadExplainsMissingPermissions() {
        val activity = start()
        // Even without permissions the client returns true: it keeps the callback and answers
        // later.
        assertTrue(chooseFile(activity, params(FileChooserParams.MODE_OPEN, "image/*")))
        // The rationale names the missing permissions joined by ", " in storage, camera,
        // microphone order. For example, three names a, b and c become "a, b, c", which is
        // inserted into permission_media_rationale.
        val names = listOf(R.string.permission_storage, R.string.permission_camera, R.string.permission_microphone).joinToString(", ") { activity.getString(it) }
        assertEquals(
            Triple(R.drawable.ic_dialog_camera, activity.getString(R.string.permission_media_title), activity.getString(R.string.permission_media_rationale, names)),
            dialogContent()
        )
        clickDialog(positive = false)
        // Declining the rationale still answers the page, with null, so the web view is not left
        // waiting.
        assertEquals(listOf(null), given)

        // Le sélecteur attend la réponse du système (une activité par demande) : refus, puis accord
        fun answerSystem(asking: MainActivity, result: Int) {
            chooseFile(asking, params(FileChooserParams.MODE_OPEN, "application/pdf"))
            clickDialog(positive = true)
            val request = shadowOf(asking).lastRequestedPermission
            assertEquals(
                listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                request.requestedPermissions.toList()
            )
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(asking).nextStartedActivityForResult.intent.action)
            // Robolectric records the system request as an activity started for result with the
            // REQUEST_PERMISSIONS action. This null check proves that only one such request was
            // launched.
            assertNull(shadowOf(asking).nextStartedActivityForResult)
            // One result per requested permission, all three denied or all three granted.
            asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3) { result })
        }
        answerSystem(activity, PackageManager.PERMISSION_DENIED)
        // A system denial also ends with a null answer, so the list now holds two nulls.
        assertEquals(listOf(null, null), given)
        val granted = start()
        answerSystem(granted, PackageManager.PERMISSION_GRANTED)
        // After a grant, the picker opens at once as an OPEN_DOCUMENT intent.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(granted).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun uploadCopiesPickedDocumentsIntoTheCache() {
        val activity = startWithMedia()
        chooseFile(activity, params(FileChooserParams.MODE_OPEN_MULTIPLE, "image/*", "application/pdf"))
        // MODE_OPEN_MULTIPLE becomes OPEN_DOCUMENT with ALLOW_MULTIPLE set, and the accept types
        // pass unchanged into EXTRA_MIME_TYPES.
        val multiple = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, multiple.action)
        assertTrue(multiple.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertArrayEquals(arrayOf("image/*", "application/pdf"), multiple.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        // Plusieurs documents, copiés dans la même milliseconde, gardent chacun leur fichier
        val texts = (1..5).map { "document $it" }
        // Five temp PDFs, exposed through the app's own FileProvider authority, play the documents
        // the user picked.
        val picked = texts.map { FileProvider.getUriForFile(activity, "com.bratevex.app.fileprovider", File.createTempFile("doc", ".pdf", activity.cacheDir).apply { writeText(it) }) }
        // A multiple selection arrives as ClipData: the first URI is the raw-uri item and the
        // other four are added after it.
        val clip = ClipData.newRawUri(null, picked[0]).apply { picked.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(multiple, Activity.RESULT_OK, Intent().apply { clipData = clip })
        // single() also proves that the whole selection produced exactly one callback call.
        val copies = given.single()!!
        // The page gets copies, not the picked URIs. Each copy is served by the same provider, has
        // a name starting with upload_, is typed application/pdf, and holds the text of its source
        // in the same order.
        assertEquals(listOf("com.bratevex.app.fileprovider"), copies.map { it.authority }.distinct())
        assertTrue(copies.all { it.lastPathSegment!!.startsWith("upload_") })
        assertEquals(listOf("application/pdf"), copies.map { activity.contentResolver.getType(it) }.distinct())
        assertEquals(texts, copies.map { activity.contentResolver.openInputStream(it)!!.use { s -> String(s.readBytes()) } })

        // Sans type accepté, même avec un appareil photo : tout fichier
        chooseFile(activity, params(FileChooserParams.MODE_OPEN))
        val single = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, single.action)
        assertArrayEquals(arrayOf("*/*"), single.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        shadowOf(activity).receiveResult(single, Activity.RESULT_CANCELED, null)
        // A cancelled picker answers null.
        assertEquals(null, given.last())
    }

    @Test
    fun photoFromTheCameraGoesToThePage() {
        val activity = startWithMedia()
        // Opens a single-image chooser, clicks the first row of the source list dialog, which is
        // expected to be the camera, and returns the intent that was launched.
        fun takePhoto(): Intent {
            chooseFile(activity, params(FileChooserParams.MODE_OPEN, "image/png"))
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
            return shadowOf(activity).nextStartedActivityForResult.intent
        }
        val camera = takePhoto()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The capture writes to EXTRA_OUTPUT: a FileProvider URI for a file the activity has
        // already created in its external Pictures folder.
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.bratevex.app.fileprovider", photo.authority)
        assertTrue(File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.lastPathSegment!!).exists())
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        // RESULT_OK without data still gives the page that same URI, because the photo sits at the
        // output location.
        assertEquals(listOf(photo), given.last())

        // A cancelled capture answers null.
        shadowOf(activity).receiveResult(takePhoto(), Activity.RESULT_CANCELED, null)
        assertEquals(null, given.last())
    }

    @Test
    fun geolocationAsksThenFollowsTheAnswer() {
        val answers = mutableListOf<Boolean>()
        // Each answer to the prompt appends its allow flag, so `answers` records the sequence of
        // decisions.
        fun ask(activity: MainActivity) = shadowOf(activity.web()).webChromeClient.onGeolocationPermissionsShowPrompt(
            HOME, GeolocationPermissions.Callback { _, allow, _ -> answers += allow }
        )
        // Une activité par demande au système : il n'en traite qu'une à la fois
        fun answerSystem(result: Int): MainActivity {
            val activity = start()
            ask(activity)
            clickDialog(positive = true)
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(
                listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                request.requestedPermissions.toList()
            )
            // Two results, one for the fine permission and one for the coarse.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result, result))
            return activity
        }

        val activity = start()
        ask(activity)
        assertEquals(
            Triple(R.drawable.ic_dialog_location, activity.getString(R.string.permission_location_title), activity.getString(R.string.permission_location_rationale)),
            dialogContent()
        )
        clickDialog(positive = false)
        // Declining the rationale answers false without any system request.
        assertEquals(listOf(false), answers)

        val denied = answerSystem(PackageManager.PERMISSION_DENIED)
        // A denial shows permission_location_denied in a snackbar and does not reload the page.
        assertEquals(activity.getString(R.string.permission_location_denied), denied.snackbar())
        assertEquals(0, shadowOf(denied.web()).reloadInvocations)
        // A grant reloads the web view exactly once.
        assertEquals(1, shadowOf(answerSystem(PackageManager.PERMISSION_GRANTED).web()).reloadInvocations)

        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        ask(activity)
        // Once both permissions are held, the prompt is answered true at once with no dialog. The
        // list reads: rationale declined, system denial, system grant, already granted.
        assertEquals(listOf(false, false, true, true), answers)
    }

    @Test
    fun downloadIsQueuedAndItsEndShown() {
        val activity = start()
        // The cookie stored for the home URL must reach the download request as a Cookie header.
        CookieManager.getInstance().setCookie(HOME, "session=abc")
        // The activity creates its download notification channel at startup.
        assertNotNull(activity.getSystemService(NotificationManager::class.java).getNotificationChannel("mylocal_downloads"))
        // The saved name comes from the quoted filename in the Content-Disposition header, here
        // facture.pdf.
        shadowOf(activity.web()).downloadListener.onDownloadStart(
            "https://app-home.example/files/get?id=7", "UA", "attachment; filename=\"facture.pdf\"", "application/pdf", 1000
        )
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(manager.getRequest(0))
        assertEquals("https://app-home.example/files/get?id=7", request.uri.toString())
        // The file goes to the public Downloads folder under that name.
        assertEquals(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "facture.pdf").toURI().path, request.destination.path)
        assertEquals("application/pdf", request.mimeType)
        // Headers in this order: the cookie, then the user agent given by the listener.
        assertEquals(listOf("Cookie" to "session=abc", "User-Agent" to "UA"), request.requestHeaders.map { it.first to it.second })
        assertEquals(activity.getString(R.string.download_started, "facture.pdf"), ShadowToast.getTextOfLatestToast())

        // The receiver only runs once the main looper is idled. It then shows the completion
        // toast.
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L))
        ShadowLooper.idleMainLooper()
        assertEquals("Téléchargement terminé", ShadowToast.getTextOfLatestToast())
    }
}
