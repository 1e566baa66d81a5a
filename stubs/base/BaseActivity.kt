// Stand-in for the embedded UI engine's activity, which can't run here: a plain Activity whose
// screen is one WebView, the app's page.
package base

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

open class BaseActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(WebView(this))
    }
}
