/*
 * Exercises the file chooser that MainActivity's WebChromeClient opens for the page. A capture
 * request goes to the camera and any other request goes to an image picker. Each request ends with
 * one call to the page's ValueCallback. The answer is a new file-provider uri whose image has been
 * turned by its EXIF orientation and scaled to fit maxPixels; the tests measure those files.
 */
package com.pridavel

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Writes a JPEG of the given size, with an EXIF orientation tag when one is given. */
fun writeJpeg(file: File, width: Int, height: Int, orientation: Int? = null) {
    // The image is all black; these tests only look at its size and its tag.
    ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file)
    orientation?.let {
        // ExifInterface rewrites the file with the tag, giving the orientation as its decimal
        // string.
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$it") }.saveAttributes()
    }
}

@RunWith(RobolectricTestRunner::class)
class FileChooserTest {
    /**
     * JUnit builds a new instance for each test, so every test starts with a fresh activity and an
     * empty answer list.
     */
    private val controller = startMainActivity()
    private val activity = controller.get()
    private val chrome = shadowOf(activity.webView).webChromeClient
    private val answers = mutableListOf<List<Uri>?>()
    /**
     * Records every call of the callback, keeping a null array as null, so a test can count the
     * answers.
     */
    private val callback = ValueCallback<Array<Uri>> { answers.add(it?.toList()) }

    /**
     * Asks for an image with capture enabled, which sends the chooser to the camera.
     */
    private val capture = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = true
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    /** The pixel size of the image that the page's callback got. */
    private fun answeredSize(): Pair<Int, Int> {
        // Fails unless the callback was called once with exactly one uri.
        val uri = answers.single()!!.single()
        assertEquals("com.pridavel.fileprovider", uri.authority)
        val image = ImageIO.read(activity.pictureFile(uri))
        return image.width to image.height
    }

    @Test
    fun captureAsksForTheCameraPermissionFirst() {
        // Without the CAMERA permission the chooser returns false and asks for the permission
        // instead.
        assertFalse(chrome.onShowFileChooser(activity.webView, callback, capture))
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun capturedPhotoIsTurnedByItsExifTagAndScaledDown() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        installCamera(activity)
        activity.bridge.init("""{"maxImageSize":5000}""")
        chrome.onShowFileChooser(activity.webView, callback, capture)
        // Opening the chooser again while a request is pending takes the new request and answers
        // the earlier one.
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, capture))
        assertEquals(listOf(null), answers) // the pending request was answered with null
        answers.clear()
        val started = shadowOf(activity).nextStartedActivityForResult // the newest
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        val output = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The photo is 100 by 200 and is tagged to be turned by 90 degrees.
        writeJpeg(activity.pictureFile(output), 100, 200, ExifInterface.ORIENTATION_ROTATE_90)

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        // Turned, it is 200 by 100, which is 20000 pixels. To fit 5000, each side is scaled by the
        // square root of 5000/20000, a half, giving 100 by 50.
        assertEquals(100 to 50, answeredSize())
    }

    @Test
    fun pickedImageIsScaledDownToMaxPixels() {
        activity.bridge.init("""{"maxImageSize":5000}""")
        // Even with null params the chooser asks for images only. It uses a chooser intent with
        // request code 123 that wraps GET_CONTENT.
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, null))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(123, started.requestCode)
        val pick = started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertArrayEquals(arrayOf("image/*"), pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        val photo = File.createTempFile("picked", ".jpg")
        writeJpeg(photo, 100, 200)

        // The picked file is not answered with its own uri but with a new file-provider uri, as
        // answeredSize checks.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // 100 by 200 is 20000 pixels, four times 5000, so each side is halved.
        assertEquals(50 to 100, answeredSize())
    }

    @Test
    fun cancelledOrEmptyResultsAndResumingAnswerNull() {
        // Three ways a request can end: cancelled, OK without data, or still pending when the
        // activity pauses and resumes. Each is answered with null.
        chrome.onShowFileChooser(activity.webView, callback, null)
        val first = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(first, Activity.RESULT_CANCELED, null)
        chrome.onShowFileChooser(activity.webView, callback, null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        chrome.onShowFileChooser(activity.webView, callback, null)
        controller.pause().resume()
        assertEquals(listOf(null, null, null), answers)
    }
}
