package com.pridavel

import b.n.a_2
import b.n.b_2
import b.n.d.e_2
import b.n.d.g

import c.b.a.j
import c.b.a.p

import java.io.IOException
import java.io.StringWriter
import java.util.Locale

import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface

class MessagePortCallback(private val port: b_2) : b_2.a_2() {
    override fun a(sourcePort: b_2, webMessage: a_2) {
        if (webMessage.a != null) {
            // just uppercase return string
            val writer = j()
            var event = writer.b(webMessage.a!!, MainActivity.MMEvent::class.java)
            event = MainActivity.MMEvent(event.payload.toUpperCase(Locale.ROOT))
            val os = StringWriter()
            try {
                writer.f(
                    event,
                    MainActivity.MMEvent::class.java,
                    writer.e(os)
                )
            } catch (e: IOException) {
                throw p(e)
            }

            val message = os.toString()
            if (a.a.a.a.a_2.y("WEB_MESSAGE_PORT_POST_MESSAGE")) {
                val reply = a_2(message)
                val portImpl = port as e_2
                val feature = g.a("WEB_MESSAGE_PORT_POST_MESSAGE")
                if (feature.c()) {
                    portImpl.c().postMessage(e_2.a(reply))
                } else {
                    if (!feature.d()) {
                        throw g.b()
                    }
                    val boundaryPort: WebMessagePortBoundaryInterface = portImpl.b()
                    boundaryPort.postMessage(e.a.a.a.a_2.a_3(b.n.d.b_2(reply)))
                }
            }
        }
    }
}
