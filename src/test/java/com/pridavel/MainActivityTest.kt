/*
 * Starts MainActivity under Robolectric and checks how its WebView is set up and how it handles
 * links, progress, the back key and console output. The helpers here are shared by the other
 * tests. startMainActivity builds and runs the activity. webView and bridge reach its WebView and
 * its AndroidNative interface. pictureFile maps a file-provider uri to the file in the app's
 * external Pictures folder. These helpers read the activity's live state, so call them only after
 * startMainActivity.
 */
package com.pridavel

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** Starts MainActivity as Robolectric hosts it, with the posted sign-in page load run. */
fun startMainActivity(savedState: Bundle? = null): ActivityController<MainActivity> {
    // FileProvider keeps its folders for the process; each test has folders of its own, as a new app process would
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
    // setup runs the activity through create, start and resume; when a saved bundle is given, the
    // activity is created from it.
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    if (savedState == null) controller.setup() else controller.setup(savedState)
    // The page load is posted, so it only runs once the main looper is idled.
    shadowOf(Looper.getMainLooper()).idle()
    return controller
}

val MainActivity.webView: WebView get() = findViewById(R.id.webview)

/**
 * The bridge is whatever object was registered as AndroidNative, so tests call its methods
 * directly instead of through page JavaScript.
 */
val MainActivity.bridge: AndroidBridge get() = shadowOf(webView).getJavascriptInterface("AndroidNative") as AndroidBridge

/** The file in the app's external Pictures folder that a com.pridavel.fileprovider uri names. */
fun MainActivity.pictureFile(uri: Uri) = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.lastPathSegment!!)

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnTheSignInPageAndRestoresSavedState() {
        val controller = startMainActivity()
        val webView = controller.get().webView
        assertTrue(controller.get().findViewById<View>(R.id.progressBar) is ProgressBar)
        assertTrue(webView.settings.javaScriptEnabled)
        // Every kind of file access is off, and http content is refused inside https pages.
        assertFalse(webView.settings.allowFileAccess || webView.settings.allowFileAccessFromFileURLs ||
            webView.settings.allowUniversalAccessFromFileURLs)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidNative") is AndroidBridge)
        assertEquals("https://login.service.example/", shadowOf(webView).lastLoadedUrl)

        // After saving with a history entry, a new activity started from that bundle shows the
        // saved entry rather than loading the sign-in page again.
        shadowOf(webView).pushEntryToHistory("https://login.service.example/home")
        val saved = Bundle()
        controller.saveInstanceState(saved)
        val restored = startMainActivity(saved).get().webView
        assertEquals("https://login.service.example/home", shadowOf(restored).lastLoadedUrl)
    }

    @Test
    fun routesLinksInsideOrToOutsideApps() {
        val activity = startMainActivity().get()
        // The JSON escape \\. reaches the regex as \., which matches a literal dot.
        activity.bridge.init("""{"urlWhitelist":"https://docs\\.example/.* https://help\\.example/.*"}""")
        val client = shadowOf(activity.webView).webViewClient
        // whether the WebView client took the link, and the action of the outside app it started
        fun route(url: String): Pair<Boolean, String?> {
            // A main-frame GET with a gesture, as a tap on a link makes.
            val request = object : WebResourceRequest {
                override fun getUrl() = Uri.parse(url)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }
            val handled = client.shouldOverrideUrlLoading(activity.webView, request)
            // Any activity that gets started must carry the link as its data.
            return handled to shadowOf(activity).nextStartedActivity?.also { assertEquals(url, it.dataString) }?.action
        }
        // These stay in the WebView: the sign-in host, the other sign-in host even in upper case,
        // a subdomain of system.service.example, and a whitelisted page.
        for (url in listOf("https://login.service.example/b",
                "https://LOGIN.microsoftonline.com/x", "https://tenant.system.service.example/c",
                "https://help.example/page")) {
            assertEquals(url, false to null, route(url))
        }
        // Other hosts, and plain http even for the inside hosts, open in an outside viewer while
        // the WebView keeps its page.
        for (url in listOf("https://elsewhere.example/", "http://login.service.example/a", "http://tenant.system.service.example/c")) {
            assertEquals(url, true to Intent.ACTION_VIEW, route(url))
        }
        // tel goes to the dialer and mailto to a mail app. The ftp link is taken by the client,
        // but nothing is started.
        assertEquals(true to Intent.ACTION_DIAL, route("tel:123"))
        assertEquals(true to Intent.ACTION_SENDTO, route("mailto:a@b.example"))
        assertEquals(true to null, route("ftp://files.example/"))
    }

    @Test
    fun showsProgressWhileLoading() {
        val activity = startMainActivity().get()
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
        val chrome = shadowOf(activity.webView).webChromeClient
        // Below 100 the bar shows the given progress; at 100 it is removed from the layout.
        chrome.onProgressChanged(activity.webView, 40)
        assertEquals(View.VISIBLE, progressBar.visibility)
        assertEquals(40, progressBar.progress)
        chrome.onProgressChanged(activity.webView, 100)
        assertEquals(View.GONE, progressBar.visibility)
    }

    @Test
    fun backKeyAndConsoleGoToThePageAndTheLog() {
        val activity = startMainActivity().get()
        // The back key is passed to the page's mm_backCallback instead of leaving the activity.
        activity.onBackPressed()
        assertEquals("javascript:mm_backCallback()", shadowOf(activity.webView).lastLoadedUrl)
        assertFalse(activity.isFinishing)

        shadowOf(activity.webView).webChromeClient
            .onConsoleMessage(ConsoleMessage("page says hi", "page.js", 1, ConsoleMessage.MessageLevel.LOG))
        // Console messages from the page are logged under the MyActivity tag.
        assertEquals("page says hi", ShadowLog.getLogsForTag("MyActivity").last().msg)
    }
}
