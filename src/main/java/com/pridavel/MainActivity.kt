/*
 * Hosts one WebView page and gives it native features: a JavaScript bridge for settings, exit,
 * barcode scans and photos, file chooser support, and a web message channel. Requests from the
 * page store a callback name and relay value on the activity and start another activity.
 * onActivityResult later turns the outcome into a JavaScript call or a file chooser answer. Photos
 * and picked images are downscaled to a pixel budget and saved again as JPEG behind a FileProvider
 * URI before they are handed back. filePathCallback holds the one pending file answer, and the
 * result paths answer it and then clear it.
 */
package com.pridavel

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import androidx.webkit.internal.WebMessageAdapter
import androidx.webkit.internal.WebMessageCallbackAdapter
import androidx.webkit.internal.WebMessagePortImpl
import androidx.webkit.internal.WebViewFeatureInternal
import androidx.webkit.internal.WebViewGlueCommunicator

import com.google.gson.Gson
import com.google.zxing.integration.android.IntentIntegrator

import com.journeyapps.barcodescanner.CaptureActivity

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

import kotlin.math.floor
import kotlin.math.sqrt

import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil
import org.json.JSONObject

/**
 * Accepts one or more identifiers joined by dots, each starting with a letter, underscore or
 * dollar sign; window.app.done matches, while done() or a name with spaces does not.
 */
private val callbackNamePattern = Regex("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")

/**
 * Builds the JavaScript call that reports a result to the page, or returns null when no callback
 * name is set or the name fails the pattern, so nothing is evaluated. Both arguments are quoted as
 * JSON string literals: callback app.done with relay r1 and result ABC gives app.done("r1",
 * "ABC"), and with no result just app.done("r1"). A null relay becomes the string "null".
 */
private fun callbackScript(callbackFunction: String?, relay: String?, result: String? = null): String? {
    if (callbackFunction == null || !callbackNamePattern.matches(callbackFunction)) {
        return null
    }
    val args = if (result == null) {
        JSONObject.quote(relay.toString())
    } else {
        "${JSONObject.quote(relay.toString())}, ${JSONObject.quote(result)}"
    }
    return "$callbackFunction($args)"
}

/**
 * Exposed to page scripts as AndroidNative; its annotated methods run on a WebView background
 * thread rather than the UI thread, which is why WebView calls made from them go through
 * runOnUiThread.
 */
class AndroidBridge(private val context: Context, private val activity: MainActivity) {
    /**
     * maxImageSize becomes the pixel budget for resizeImage, and urlWhitelist, split on single
     * spaces, becomes regular expressions that must match a whole URL in shouldOverrideUrlLoading.
     * "alpha.* beta.*" yields two patterns, and a null or absent whitelist keeps the current list.
     */
    @JavascriptInterface
    fun init(json: String) {
        val settings = Gson().fromJson(json, MainActivity.MMSettings::class.java)
        activity.maxPixels = settings.maxImageSize
        settings.urlWhitelist?.let {
            activity.urlWhitelist = it.split(" ").map { Regex(it) }
        }
    }

    /**
     * With closeApp true the activity finishes; otherwise nothing closes and only the prompt text
     * is shown as a short toast.
     */
    @JavascriptInterface
    fun exit(closeApp: Boolean, prompt: String) {
        if (closeApp) {
            activity.finish()
        } else {
            Toast.makeText(activity.baseContext, prompt, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The scan result reaches the page later through onActivityResult, which calls
     * callbackFunction with the stored relay and the scanned text. The name and relay are kept on
     * the activity, so a later bridge request replaces them.
     */
    @JavascriptInterface
    fun scanBarcode(callbackFunction: String, relay: String, prompt: String) {
        activity.callbackFunction = callbackFunction
        activity.relay = relay
        // Without camera permission no scan starts: access is requested and the page is answered
        // at once with the relay alone, so it has to call again after access is granted.
        if (!activity.hasPermission(Manifest.permission.CAMERA)) {
            if (activity.requestPermission(Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), activity.cameraRequestCode)
            }
            // return value on permissions failed:
            callbackScript(activity.callbackFunction, activity.relay)?.let {
                // The WebView may only be touched on the UI thread, so the call is evaluated
                // there.
                activity.runOnUiThread { activity.findViewById<WebView>(R.id.webview).evaluateJavascript(it, null) }
            }
            return
        }

        // Configure the scanner and start its capture activity
        val integrator = IntentIntegrator(activity)
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
        // addExtra only collects these values in moreExtras; they reach the scanner through the
        // copy loop below.
        integrator.addExtra("PROMPT_MESSAGE", prompt)
        integrator.addExtra("SCAN_ORIENTATION_LOCKED", false)
        integrator.addExtra("BEEP_ENABLED", false)
        integrator.addExtra("BARCODE_IMAGE_ENABLED", true)
        // Falls back to the library's default capture screen when none was configured.
        if (integrator.captureActivity == null) {
            integrator.setCaptureActivity(CaptureActivity::class.java)
        }
        val intent = Intent(activity, integrator.captureActivity)
        intent.action = "com.google.zxing.client.android.SCAN"
        // SCAN_FORMATS is a comma-separated list, for example QR_CODE,EAN_13 for two formats.
        if (IntentIntegrator.ALL_CODE_TYPES != null) {
            val builder = StringBuilder()
            for (format in IntentIntegrator.ALL_CODE_TYPES) {
                if (builder.isNotEmpty()) {
                    builder.append(',')
                }
                builder.append(format)
            }
            intent.putExtra("SCAN_FORMATS", builder.toString())
        }
        // CLEAR_TOP finishes activities above an existing capture screen instead of stacking
        // another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
        // putExtra has one overload per value type, so each extra is matched on its runtime type;
        // boxed primitives go through the Serializable overload and any other type is sent as its
        // toString text.
        for ((key, value) in integrator.moreExtras) {
            when {
                value is Int || value is Long || value is Boolean || value is Double || value is Float ->
                    intent.putExtra(key, value as Serializable)
                value is Bundle -> intent.putExtra(key, value)
                value is IntArray -> intent.putExtra(key, value)
                value is LongArray -> intent.putExtra(key, value)
                value is BooleanArray -> intent.putExtra(key, value)
                value is DoubleArray -> intent.putExtra(key, value)
                value is FloatArray -> intent.putExtra(key, value)
                value is Array<*> && value.isArrayOf<String>() ->
                    @Suppress("UNCHECKED_CAST")
                    intent.putExtra(key, value as Array<String>)
                else -> intent.putExtra(key, value.toString())
            }
        }
        // The result comes back with IntentIntegrator.REQUEST_CODE, the code parseActivityResult
        // in onActivityResult recognises.
        activity.startActivityForResult(intent, IntentIntegrator.REQUEST_CODE)
    }

    /**
     * Returns this app's versionName, or an empty string if the package lookup fails.
     */
    @JavascriptInterface
    fun getVersion(): String {
        return try {
            context.packageManager.getPackageInfo(activity.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    /**
     * The result reflects camera hardware only, not whether the camera permission has been
     * granted.
     */
    @JavascriptInterface
    fun isCamera(): Boolean {
        activity.requestPermission(Manifest.permission.CAMERA)
        return activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }

    /**
     * Masks the night bits of uiMode, so only UI_MODE_NIGHT_YES gives true; undefined and
     * not-night modes give false.
     */
    @JavascriptInterface
    fun isNightMode(): Boolean {
        val mode = activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return mode == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * launchCamera later reports the saved photo's content URI, or the relay alone, to this page
     * function.
     */
    @JavascriptInterface
    fun takePhoto(callbackFunction: String, relay: String, prompt: String) {
        activity.callbackFunction = callbackFunction
        activity.relay = relay
        activity.launchCamera()
    }


}

class MainActivity : AppCompatActivity() {
    /**
     * Page function and relay for the pending scan or photo request, written by the bridge and
     * read when the result comes back; a new request overwrites them.
     */
    var callbackFunction: String? = null
    var relay: String? = null
    /**
     * Content URI that the camera app writes its full-size photo to; set before the capture intent
     * starts and read in onActivityResult.
     */
    private var cameraImageUri: Uri? = null
    /**
     * Request codes that separate picker and camera results in onActivityResult; cameraRequestCode
     * also tags camera permission requests.
     */
    private val pickRequestCode = 123
    val cameraRequestCode = 1
    /**
     * The one pending receiver for a chosen or captured image, either the WebView's file chooser
     * callback or the one launchCamera builds; it gets null on cancel and is cleared after being
     * answered.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Patterns set by init; a URL that matches any of them as a whole stays inside the WebView.
     */
    var urlWhitelist: List<Regex>? = emptyList<Regex>()

    /**
     * Target pixel count for resizeImage, replaced by maxImageSize when the page calls init.
     */
    var maxPixels = 2000000

    /**
     * Message body on the web message channel; MessagePortCallback uppercases payload and sends it
     * back.
     */
    data class MMEvent(val payload: String = "")

    /**
     * Settings JSON from the page's init call, read with Gson.
     */
    data class MMSettings(
        val urlWhitelist: String? = null,
        val maxImageSize: Int = 3000000
    ) {
        override fun toString(): String {
            return "MMSettings(urlWhitelist=$urlWhitelist, maxImageSize=$maxImageSize)"
        }
    }

    /**
     * The name is the prefix, a yyyyMMdd_HHmmss timestamp, an underscore and random digits that
     * createTempFile adds, so two photos in the same second still get distinct files. If the app's
     * external pictures directory is unavailable (null), createTempFile uses the default temporary
     * directory.
     */
    private fun createImageFile(prefix: String, suffix: String): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "$prefix${timeStamp}_"
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName, suffix, storageDir)
    }

    /**
     * The callback installed in filePathCallback turns the outcome into a page call, so
     * onActivityResult can answer a takePhoto request the same way it answers the WebView's file
     * chooser.
     */
    fun launchCamera() {
        // the photo, or null without one, goes to the page's callback
        filePathCallback = ValueCallback { uris ->
            callbackScript(callbackFunction, relay, uris?.firstOrNull()?.toString())?.let {
                runOnUiThread { findViewById<WebView>(R.id.webview).evaluateJavascript(it, null) }
            }
        }
        // Without permission it requests access and answers at once with null, so the page gets
        // its callback with the relay alone.
        if (!hasPermission(Manifest.permission.CAMERA)) {
            if (requestPermission(Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), cameraRequestCode)
            }
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
            return
        }
        // The camera app writes into this file through the FileProvider URI; onActivityResult
        // reads it back through cameraImageUri.
        val photoFile: File = createImageFile("IMG_", ".jpg")
        photoFile.let {
            cameraImageUri = FileProvider.getUriForFile(
                this,
                "com.pridavel.fileprovider",
                it
            )
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                // The capture starts only when some activity can handle the intent.
                takePictureIntent.resolveActivity(packageManager)?.also {
                    startActivityForResult(takePictureIntent, cameraRequestCode)
                }
            }
        }
    }

    /**
     * Opens the image three times, for EXIF orientation, for its size only and for its pixels,
     * each with a new stream because use closes the previous one. It scales to about maxPixels
     * keeping the aspect ratio, applies the EXIF rotation, saves a JPEG at quality 80 in a new
     * file and returns that file's FileProvider URI. An IOException or an image that does not
     * decode gives null.
     */
    private fun resizeImage(uri: Uri): Uri? {
        val max = maxPixels
        var result: Bitmap? = null
        var rotation = 0f
        try {
            var inputStream = contentResolver.openInputStream(uri)
            val exif = inputStream.use { ExifInterface(it) }
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            // Only the three plain rotations are handled; any other orientation value, including
            // mirrored ones, leaves rotation at 0.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotation = 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> rotation = 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> rotation = 270f
            }
            inputStream = contentResolver.openInputStream(uri)
            inputStream?.let {
                var options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                // With inJustDecodeBounds the decode returns no bitmap but fills outWidth and
                // outHeight.
                var bitmap = it.use { stream -> BitmapFactory.decodeStream(stream, null, options) }
                val width = options.outWidth
                val height = options.outHeight
                // Target sides solve w*h = max with w/h = ratio. For 4000x3000 and max 2,000,000:
                // ratio 1.333, newHeight = floor(sqrt(2,666,667)) = 1632 and newWidth =
                // floor(1632/1.333) = 1224, giving 1,997,568 pixels. A 3000x4000 portrait gives
                // newWidth 1632 and newHeight 1224, so newHeight always ends as the horizontal
                // target and newWidth as the vertical one.
                val relationSide = width.toDouble() / height
                var newWidth = floor(sqrt(max / relationSide)).toInt()
                var newHeight =
                    if (relationSide > 1) {
                        floor(sqrt(max * relationSide)).toInt()
                    } else {
                        floor(newWidth * relationSide).toInt()
                    }
                newWidth = if (relationSide > 1) {
                    floor(newHeight / relationSide).toInt()
                } else {
                    newWidth
                }
                inputStream = contentResolver.openInputStream(uri)
                inputStream?.use {
                    // Scaling happens only when the horizontal target is below the source width; a
                    // 1000x800 image has target 1581, already fits, and is only rotated.
                    if (newHeight < width) {
                        options = BitmapFactory.Options().apply {
                            // inSampleSize cuts the decode cheaply by an integer factor, 4000/1632
                            // giving 2 and a 2000x1500 bitmap; the matrix then scales the rest of
                            // the way, 1632/2000 and 1224/1500, both 0.816.
                            inSampleSize = floor(width.toDouble() / newHeight).toInt()
                        }
                        bitmap = BitmapFactory.decodeStream(inputStream, null, options)
                        bitmap?.let {
                            val matrix = Matrix().apply {
                                setRotate(rotation, 0f, 0f)
                                postScale(
                                    newHeight.toFloat() / it.width,
                                    newWidth.toFloat() / it.height
                                )
                            }
                            result =
                                Bitmap.createBitmap(it, 0, 0, it.width, it.height, matrix, true)
                            // The sampled bitmap is released as soon as the scaled copy exists,
                            // which keeps peak memory down.
                            it.recycle()
                            System.gc()
                        }
                    } else {
                        result = BitmapFactory.decodeStream(inputStream)?.let {
                            Bitmap.createBitmap(it, 0, 0, it.width, it.height, Matrix().apply { setRotate(rotation) }, true)
                        }
                    }
                }
            }
        } catch (e: IOException) {
            Log.e("", e.message, e)
            result = null
        }
        result?.let {
            // Writes to a new file, leaving the source image untouched, and returns its content
            // URI under the same authority as the camera files.
            val file = createImageFile("IMG", ".jpg")
            FileOutputStream(file).use { out ->
                it.compress(Bitmap.CompressFormat.JPEG, 80, out)
            }
            return FileProvider.getUriForFile(
                this,
                "com.pridavel.fileprovider",
                file
            )
        }
        return null
    }

    // Passes scan results to JavaScript and chosen images to the file chooser callback
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // parseActivityResult returns null for any request code but the scanner's, so only scan
        // results take this branch. A cancelled scan (null contents) calls the page with the relay
        // alone, a scan with contents passes the text as well, and filePathCallback is left as it
        // is.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)
        if (result != null) {
            if (result.contents == null) {
                callbackScript(callbackFunction, relay)?.let {
                    findViewById<WebView>(R.id.webview).evaluateJavascript(it, null)
                }
            } else {
                callbackScript(callbackFunction, relay, result.contents)?.let {
                    findViewById<WebView>(R.id.webview).evaluateJavascript(it, null)
                }
            }
            return
        } else if (requestCode == cameraRequestCode && resultCode == Activity.RESULT_OK) {
            if (cameraImageUri != null) {
                val resizedUri = resizeImage(cameraImageUri!!)
                resizedUri?.let { filePathCallback?.onReceiveValue(arrayOf(it)) } ?: filePathCallback?.onReceiveValue(null)
            } else {
                filePathCallback?.onReceiveValue(null)
            }
        } else if (requestCode == pickRequestCode && resultCode == Activity.RESULT_OK) {
            var photoUri: Uri? = intent?.data
            if (photoUri != null) {
                photoUri = resizeImage(photoUri)
                photoUri?.let { filePathCallback?.onReceiveValue(arrayOf(it)) } ?: filePathCallback?.onReceiveValue(null)
            } else {
                filePathCallback?.onReceiveValue(null)
            }
        } else if (requestCode == cameraRequestCode || requestCode == pickRequestCode) {
            filePathCallback?.onReceiveValue(null)
        } else {
            // Unrelated codes go to the superclass and return early, leaving any pending callback
            // in place.
            super.onActivityResult(requestCode, resultCode, intent)
            return
        }
        // Clearing after the answer keeps the callback from being answered a second time, for
        // instance by onResume.
        filePathCallback = null
    }

    // Restores the WebView state when the activity is recreated
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // onCreate skips loading the login page when saved state exists and relies on this restore
        // for the page.
        findViewById<WebView>(R.id.webview).restoreState(savedInstanceState)
    }

    // Saves the WebView state together with the activity state
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<WebView>(R.id.webview).saveState(outState)
    }


    fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    // Always reports that the permission should be requested
    fun requestPermission(permission: String): Boolean {
        return true
    }

    /**
     * The back key neither navigates nor finishes the activity here; the page's mm_backCallback
     * handles it, and the bridge's exit is how page code can finish the activity.
     */
    override fun onBackPressed() = findViewById<WebView>(R.id.webview)
        .loadUrl("javascript:mm_backCallback()")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val androidBridge = AndroidBridge(this, this)
        WebView.setWebContentsDebuggingEnabled(false)

        val webView = findViewById<WebView>(R.id.webview).apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                useWideViewPort = true
                displayZoomControls = false
                builtInZoomControls = false
                // Every load goes to the network; cached copies are not used.
                cacheMode = WebSettings.LOAD_NO_CACHE
                allowFileAccess = false
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
                allowContentAccess = true
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
            // Page scripts reach AndroidBridge as window.AndroidNative.
            addJavascriptInterface(androidBridge, "AndroidNative")
        }

        packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

        // Only a fresh start loads the login page; a recreated activity gets its page back from
        // onRestoreInstanceState. Posting queues the load on the view's message queue.
        when (savedInstanceState) {
            null -> {
                webView.post(LoginLoader(webView))
            }
        }

        webView.webViewClient = object : WebViewClientCompat() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // Each finished page gets a new channel: port1 stays here with MessagePortCallback
                // and port2 is transferred to the page inside the init message.
                if (WebViewFeature.isFeatureSupported("CREATE_WEB_MESSAGE_CHANNEL")) {
                    val ports = WebViewCompat.createWebMessageChannel(webView)
                    val port1 = ports[0]
                    val port2 = ports[1]

                    if (WebViewFeature.isFeatureSupported("WEB_MESSAGE_PORT_SET_MESSAGE_CALLBACK")) {
                        val callback = MessagePortCallback(port1)
                        // The callback is attached through the platform port when the framework
                        // has the feature, wrapping each framework message back into compat types,
                        // and otherwise through the WebView provider's boundary interface; with
                        // neither, an UnsupportedOperationException is thrown.
                        val portImpl = port1 as WebMessagePortImpl
                        val feature = WebViewFeatureInternal.valueOf("WEB_MESSAGE_PORT_SET_MESSAGE_CALLBACK")
                        if (feature.isSupportedByFramework()) {
                            portImpl.frameworkPort.setWebMessageCallback(object : WebMessagePort.WebMessageCallback() {
                                override fun onMessage(port: WebMessagePort, message: WebMessage) {
                                    callback.onMessage(WebMessagePortImpl(port), WebMessagePortImpl.frameworkMessageToCompat(message))
                                }
                            })
                        } else {
                            if (!feature.isSupportedByWebView()) {
                                throw WebViewFeatureInternal.getUnsupportedOperationException()
                            }
                            val boundaryPort: WebMessagePortBoundaryInterface = BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessagePortBoundaryInterface::class.java, portImpl.invocationHandler)!!
                            boundaryPort.setWebMessageCallback(BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(WebMessageCallbackAdapter(callback)))
                        }
                    }

                    // The page receives this as a message event whose ports list holds port2, its
                    // end of the channel to MessagePortCallback.
                    if (WebViewFeature.isFeatureSupported("POST_WEB_MESSAGE")) {
                        // Send initial message to page:
                        val message = WebMessageCompat("{ type: \"init\" }", arrayOf(port2))
                        // The wildcard target is always swapped for Uri.EMPTY, the form the
                        // platform call takes for posting without an origin restriction.
                        var targetUri = Uri.parse("*")
                        if (Uri.parse("*") == targetUri) {
                            targetUri = Uri.EMPTY
                        }
                        val feature = WebViewFeatureInternal.valueOf("POST_WEB_MESSAGE")
                        // Posting follows the same framework-or-provider choice as setting the
                        // callback above.
                        if (feature.isSupportedByFramework()) {
                            webView.postWebMessage(WebMessagePortImpl.compatToFrameworkMessage(message), targetUri)
                        } else {
                            if (!feature.isSupportedByWebView()) {
                                throw WebViewFeatureInternal.getUnsupportedOperationException()
                            }
                            val provider: WebViewProviderBoundaryInterface = WebViewGlueCommunicator.getFactory().createWebView(webView)
                            provider.postMessageToMainFrame(BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(WebMessageAdapter(message)), targetUri)
                        }
                    }
                }
            }

            // Returning false lets the WebView load the URL and true cancels the load. Checks run
            // in order: the fixed sign-in hosts, then the whitelist, then external handling by
            // scheme; any other scheme is dropped.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                return when {
                    // urls kept inside the WebView
                    url.startsWith("https://login.service.example/") ||
                    url.startsWith("https://login.microsoftonline.com/", ignoreCase = true) ||
                    url.contains(Pattern.compile("^https://\\w+\\.system\\.service\\.example").toRegex())
                    -> false

                    // white listed urls:
                    urlWhitelist?.any { it.matches(url) } == true -> false
                    // opened with external apps/browser:
                    request.url.scheme.startsWith("http") -> {
                        // startsWith("http") covers both http and https, so any web link not kept
                        // above opens in an external browser or app.
                        startActivity(Intent(Intent.ACTION_VIEW, request.url))
                        true
                    }
                    request.url.scheme.startsWith("tel") -> {
                        // Phone links open the dialer with the number filled in, and mailto links
                        // open a compose screen.
                        startActivity(Intent(Intent.ACTION_DIAL, request.url))
                        true
                    }
                    request.url.scheme.startsWith("mailto") -> {
                        startActivity(Intent(Intent.ACTION_SENDTO, request.url))
                        true
                    }
                    else                                                                      -> {
                        // Other schemes are blocked without opening anything.
                        true
                    }
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Shows the bar while a load is below 100 percent, updates it on every step and hides
            // it at 100.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar?.let {
                    if (newProgress < 100 && it.visibility == ProgressBar.GONE) {
                        it.visibility = ProgressBar.VISIBLE
                    }

                    it.progress = newProgress

                    when (newProgress) {
                        100 -> it.visibility = ProgressBar.GONE
                    }
                }
            }

            // Returning true promises the WebView that filePathCallback will be answered later;
            // returning false leaves the request to the WebView and the callback unused.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // An input that asks for capture goes to the camera, anything else to a content
                // picker.
                if (fileChooserParams != null && fileChooserParams.isCaptureEnabled) {
                    this@MainActivity.filePathCallback?.let { callback -> // cancel a pending request
                        callback.onReceiveValue(null)
                        this@MainActivity.filePathCallback = null
                    }
                    // Without camera permission it asks for access and hands the request back with
                    // false, so the user has to try again.
                    if (!hasPermission(Manifest.permission.CAMERA)) {
                        if (requestPermission(Manifest.permission.CAMERA)) {
                            ActivityCompat.requestPermissions(
                                this@MainActivity,
                                arrayOf(Manifest.permission.CAMERA),
                                cameraRequestCode
                            )
                        }
                        return false
                    }
                    val photoFile: File = createImageFile("IMG_", ".jpg")
                    cameraImageUri = FileProvider.getUriForFile(
                        this@MainActivity,
                        "com.pridavel.fileprovider",
                        photoFile
                    )
                    Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)
                        // The WebView's own callback is stored, so onActivityResult answers the
                        // file input directly with the resized URI.
                        this@MainActivity.filePathCallback = filePathCallback
                        takePictureIntent.resolveActivity(packageManager)?.also {
                            startActivityForResult(takePictureIntent, cameraRequestCode)
                        }
                    }
                } else {
                    val intent: Intent = Intent(Intent.ACTION_PICK)
                        .apply {
                            type = "*/*"
                            putExtra(
                                Intent.EXTRA_MIME_TYPES,
                                fileChooserParams?.acceptTypes ?: arrayOf("image/*")
                            )
                            action = Intent.ACTION_GET_CONTENT
                        }
                    val chooserIntent = Intent.createChooser(intent, "")
                    this@MainActivity.filePathCallback = filePathCallback
                    startActivityForResult(
                        chooserIntent,
                        pickRequestCode
                    )
                }
                return true
            }

            // logging javascript messages to logcat
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                Log.i("MyActivity", consoleMessage?.message())
                return super.onConsoleMessage(consoleMessage)
            }
        }
    }

    /**
     * On return from a started activity, onActivityResult runs before onResume and has already
     * cleared a delivered callback, so one still pending here got no result and is answered with
     * null.
     */
    override fun onResume() {
        super.onResume()
        filePathCallback?.let { callback -> // cancel a pending request
            callback.onReceiveValue(null)
            filePathCallback = null
        }
    }
}
