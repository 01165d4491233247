/*
 * Loads the fixed login page into the given WebView when run as a posted task.
 */
package com.pridavel

import android.webkit.WebView

class LoginLoader (val view: WebView) : Runnable {
    override fun run() {
        view.loadUrl("https://login.service.example/")
    }
}
