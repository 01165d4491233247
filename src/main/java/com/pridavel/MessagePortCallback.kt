/*
 * Answers messages from the page on the app's end of the web message channel. Each message with
 * data is parsed as JSON into MMEvent, its payload is uppercased with the root locale, written
 * back as JSON and posted on the port given at construction rather than on sourcePort. For example
 * {"payload":"abc"} is answered with {"payload":"ABC"}. Posting uses the platform port when the
 * framework supports it and the WebView provider's boundary interface otherwise, and without the
 * feature no reply is sent.
 */
package com.pridavel

import androidx.webkit.WebMessageCompat
import androidx.webkit.WebMessagePortCompat
import androidx.webkit.WebViewFeature
import androidx.webkit.internal.WebMessageAdapter
import androidx.webkit.internal.WebMessagePortImpl
import androidx.webkit.internal.WebViewFeatureInternal

import com.google.gson.Gson
import com.google.gson.JsonIOException

import java.io.IOException
import java.io.StringWriter
import java.util.Locale

import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil

class MessagePortCallback(private val port: WebMessagePortCompat) : WebMessagePortCompat.WebMessageCallbackCompat() {
    override fun onMessage(sourcePort: WebMessagePortCompat, webMessage: WebMessageCompat?) {
        // Messages with null data get no reply.
        if (webMessage?.data != null) {
            // just uppercase return string
            val gson = Gson()
            var event = gson.fromJson(webMessage.data!!, MainActivity.MMEvent::class.java)
            event = MainActivity.MMEvent(event.payload.uppercase(Locale.ROOT))
            val out = StringWriter()
            try {
                gson.toJson(
                    event,
                    MainActivity.MMEvent::class.java,
                    gson.newJsonWriter(out)
                )
            } catch (e: IOException) {
                // Gson's unchecked JsonIOException wraps writer failures, so the override keeps
                // its signature.
                throw JsonIOException(e)
            }

            val message = out.toString()
            if (WebViewFeature.isFeatureSupported("WEB_MESSAGE_PORT_POST_MESSAGE")) {
                val reply = WebMessageCompat(message)
                val portImpl = port as WebMessagePortImpl
                val feature = WebViewFeatureInternal.valueOf("WEB_MESSAGE_PORT_POST_MESSAGE")
                if (feature.isSupportedByFramework()) {
                    portImpl.frameworkPort.postMessage(WebMessagePortImpl.compatToFrameworkMessage(reply))
                } else {
                    if (!feature.isSupportedByWebView()) {
                        throw WebViewFeatureInternal.getUnsupportedOperationException()
                    }
                    val boundaryPort: WebMessagePortBoundaryInterface = BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessagePortBoundaryInterface::class.java, portImpl.invocationHandler)!!
                    boundaryPort.postMessage(BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(WebMessageAdapter(reply)))
                }
            }
        }
    }
}
