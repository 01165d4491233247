/*
 * Drives the object that MainActivity registers as the page's AndroidNative interface by calling
 * its methods directly from the test. The bridge answers the page with JavaScript, which the tests
 * read from the WebView shadow. The form is callback("id") when there is no result and
 * callback("id", "value") when there is one. Camera and scanner calls need the CAMERA permission
 * first; without it the bridge asks for the permission and answers with the id alone. Activities
 * the bridge starts are finished with receiveResult, which plays the other app's answer back into
 * the activity.
 */
package com.pridavel

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import com.google.zxing.integration.android.IntentIntegrator
import com.journeyapps.barcodescanner.CaptureActivity
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Makes an activity of another app answer the camera's ACTION_IMAGE_CAPTURE, as a device's camera does. */
fun installCamera(activity: Activity) {
    // Robolectric's package manager has no camera app, so one is added. Its filter carries
    // CATEGORY_DEFAULT because implicit intents passed to startActivity only match filters that
    // list it.
    val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
    shadowOf(activity.packageManager).addActivityIfNotPresent(camera)
    shadowOf(activity.packageManager).addIntentFilterForActivity(camera,
        IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
}

@RunWith(RobolectricTestRunner::class)
class AndroidBridgeTest {
    @Test
    fun initReadsSettings() {
        val activity = startMainActivity().get()
        // maxImageSize sets maxPixels directly. urlWhitelist is split on spaces, and each piece is
        // kept as a regex pattern in the given order.
        activity.bridge.init("""{"maxImageSize":5000,"urlWhitelist":"a.* b.*"}""")
        assertEquals(5000, activity.maxPixels)
        assertEquals(listOf("a.*", "b.*"), activity.urlWhitelist!!.map { it.pattern })
        // When neither key is given, maxPixels goes back to 3000000 and the whitelist still holds
        // two patterns.
        activity.bridge.init("{}")
        assertEquals(3000000, activity.maxPixels)
        assertEquals(2, activity.urlWhitelist!!.size)
    }

    @Test
    fun exitFinishesOrShowsThePrompt() {
        val activity = startMainActivity().get()
        // With false the text is shown as a toast and the activity keeps running; with true the
        // activity finishes.
        activity.bridge.exit(false, "Press again to leave")
        assertEquals("Press again to leave", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.bridge.exit(true, "")
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(qualifiers = "night")
    fun reportsVersionCameraAndNightMode() {
        val activity = startMainActivity().get()
        assertEquals("1.0", activity.bridge.getVersion())
        // The night qualifier on this test is what makes isNightMode true. isCamera follows the
        // package manager's FEATURE_CAMERA_ANY flag, which is off until the test sets it.
        assertTrue(activity.bridge.isNightMode())
        assertFalse(activity.bridge.isCamera())
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        assertTrue(activity.bridge.isCamera())
    }

    @Test
    fun takePhotoStartsTheCameraAndHandsThePhotoToThePage() {
        val activity = startMainActivity().get()
        installCamera(activity)
        // Without the CAMERA permission the page is answered at once with only the request id, and
        // the one activity started is the system permission request.
        activity.bridge.takePhoto("page.onPhoto", "r0", "Take a photo")
        assertEquals("page.onPhoto(\"r0\")", shadowOf(activity.webView).lastEvaluatedJavascript)
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)
        assertNull(shadowOf(activity).nextStartedActivity) // no camera without the permission

        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // With the permission, the bridge starts the camera app for result with request code 1 and
        // gives it a file-provider uri to write the photo to.
        activity.bridge.takePhoto("page.onPhoto", "r", "Take a photo")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        assertEquals(1, started.requestCode)
        val output = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.pridavel.fileprovider", output.authority)
        // Writes a 4 by 4 JPEG into the file the output uri names, so the result has a picture to
        // pass on.
        writeJpeg(activity.pictureFile(output), 4, 4)

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        // The second argument is a uri string escaped as in JSON, so its slashes arrive as \/ and
        // are turned back before the file is looked up.
        val answer = Regex("page\\.onPhoto\\(\"r\", \"(.+)\"\\)").matchEntire(shadowOf(activity.webView).lastEvaluatedJavascript)!!
        assertTrue(activity.pictureFile(Uri.parse(answer.groupValues[1].replace("\\/", "/"))).length() > 0)
    }

    @Test
    fun scanBarcodeHandsTheScannedTextToThePage() {
        val activity = startMainActivity().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Once the permission is granted, the scan goes straight to the scanner screen inside this
        // app.
        activity.bridge.scanBarcode("page.onScan", "r1", "Point at a code")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ComponentName(activity, CaptureActivity::class.java), started.intent.component)
        assertEquals("com.google.zxing.client.android.SCAN", started.intent.action)
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode)
        assertEquals("Point at a code", started.intent.getStringExtra("PROMPT_MESSAGE"))
        assertEquals(false, started.intent.extras!!.get("SCAN_ORIENTATION_LOCKED"))
        assertEquals(false, started.intent.extras!!.get("BEEP_ENABLED"))
        assertEquals(true, started.intent.extras!!.get("BARCODE_IMAGE_ENABLED"))

        // The text from SCAN_RESULT is passed on unchanged as the second argument.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "4006381333931"))
        assertEquals("page.onScan(\"r1\", \"4006381333931\")", shadowOf(activity.webView).lastEvaluatedJavascript)
    }

    @Test
    fun scanBarcodeReportsCancelsBadNamesAndMissingPermission() {
        val activity = startMainActivity().get()
        thread { activity.bridge.scanBarcode("page.onScan", "r2", "") }.join() // on the bridge's own thread
        assertNull(shadowOf(activity.webView).lastEvaluatedJavascript) // the WebView is called on the main thread only
        // Idling the main looper runs what the bridge posted: the permission request and the
        // answer with only the id.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals("page.onScan(\"r2\")", shadowOf(activity.webView).lastEvaluatedJavascript)
        assertEquals(listOf(PackageManager.ACTION_REQUEST_PERMISSIONS),
            generateSequence { shadowOf(activity).nextStartedActivity }.map { it.action }.toList())

        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.bridge.scanBarcode("page.onScan", "r3", "")
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        // A cancelled scan is answered with the id alone, the same as a missing permission.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, Intent())
        assertEquals("page.onScan(\"r3\")", shadowOf(activity.webView).lastEvaluatedJavascript)

        activity.bridge.scanBarcode("alert(1);page.onScan", "r4", "")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", "x"))
        // A callback name holding a call and a semicolon gets no answer, so the last script is
        // still the answer to r3.
        assertEquals("page.onScan(\"r3\")", shadowOf(activity.webView).lastEvaluatedJavascript)
    }
}
