// Stand-in for the channel into the embedded UI engine's page: "open" loads its link in the page's
// WebView.
package bridge

import android.webkit.WebView

class MethodChannel(private val webView: WebView) {

    fun invokeMethod(method: String, arguments: Any?, callback: ((Any?) -> Unit)?) {
        if (method == "open") webView.loadUrl(arguments as String)
    }
}
