/*
 * Checks the message channel MainActivity opens when a page finishes loading. The page's port
 * posts JSON with a payload and gets back the same JSON with the payload upper-cased.
 */
package com.pridavel

import android.os.Looper
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageChannelTest {
    @Test
    fun pageFinishedOpensAChannelThatAnswersUpperCased() {
        val activity = startMainActivity().get()
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, "https://login.service.example/")
        // The test talks through port 1, the end of the channel the page would hold.
        val pagePort = shadowOf(activity.webView).createdPorts.single()[1]
        val replies = mutableListOf<String>()
        pagePort.setWebMessageCallback(object : WebMessagePort.WebMessageCallback() {
            override fun onMessage(port: WebMessagePort, message: WebMessage) {
                replies.add(message.data)
            }
        })
        pagePort.postMessage(WebMessage("""{"payload":"hello"}"""))
        pagePort.postMessage(WebMessage("{}"))
        // Replies are posted to the main looper. A message without a payload comes back with an
        // empty one.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("""{"payload":"HELLO"}""", """{"payload":""}"""), replies)
    }
}
