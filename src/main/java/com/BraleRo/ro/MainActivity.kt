/*
 * Hosts a web app inside a full-screen WebView and links it to native code through a JavaScript
 * bridge. onCreate creates the update manager, hides the system bars, locks portrait, and
 * configures the WebView before loading the page, so the bridge and clients are in place for the
 * first load. The page reaches back through AndroidBridge to switch orientation, read version
 * data, and run update checks and downloads. Results return as JavaScript calls to optional window
 * callbacks. Links to APK files or to hosts outside the app's domain are handed to other apps
 * instead of loading in the WebView.
 */
package com.BraleRo.ro

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.BraleRo.ro.util.ApkUpdateManager

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    // Adresa aplicației web încărcate în WebView
    private val appUrl = "https://game-portal.example"

    private lateinit var updateManager: ApkUpdateManager

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must be assigned before any page loads, because the bridge methods read this lateinit
        // field on every version or update call.
        updateManager = ApkUpdateManager(this)

        // Ținem ecranul aprins și activăm modul imersiv fullscreen imediat la pornire
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The system bars are hidden here, before the layout is set, and hidden again on focus,
        // resume and page load.
        enableImmersiveFullscreen()
        
        // Setăm orientarea portrait inițială
        setOrientationPortrait()

        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        // setupWebView runs before loadUrl so the page's first load already sees
        // window.AndroidBridge and the custom clients.
        setupWebView()

        // Gestionarea butonului BACK Physical sau Gestural Swipe
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back walks the WebView history first and closes the activity only when no
                // earlier page remains.
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })

        // Încărcăm adresa aplicației
        webView.loadUrl(appUrl)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Re-hides the bars whenever the window regains focus, for example after a dialog closes
        // or the user returns from another app.
        if (hasFocus) {
            enableImmersiveFullscreen()
        }
    }

    override fun onResume() {
        super.onResume()
        enableImmersiveFullscreen()
        // Keeps the WebView's pause state in step with the activity's lifecycle.
        webView.onResume()
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy, while the activity still owns it.
        webView.destroy()
        super.onDestroy()
    }

    // --- FUNCTII JAVASCRIPT <-> NATIV ORIENTATION ---

    fun setOrientationPortrait() {
        // Bridge calls arrive off the main thread, so the change is posted to the UI thread. The
        // value is written only when it differs, so the page observer's repeated calls do nothing
        // once the orientation matches.
        runOnUiThread {
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
    }

    fun setOrientationLandscape() {
        runOnUiThread {
            // Sensor landscape allows either landscape direction, following how the device is
            // held.
            if (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }
    }

    /**
     * Accepts the app's host and any subdomain of it. With an app host of example.org,
     * "example.org" and "m.example.org" match, but "badexample.org" does not, because a leading
     * dot is required. A URI with no host returns false and is treated as external.
     */
    private fun isAppHost(uri: android.net.Uri): Boolean {
        val host = uri.host ?: return false
        val appHost = android.net.Uri.parse(appUrl).host ?: return false
        return host.equals(appHost, ignoreCase = true) || host.endsWith(".$appHost", ignoreCase = true)
    }

    private fun enableImmersiveFullscreen() {
        // Lets content draw behind the system bars, then hides them. A swipe shows them only for a
        // moment.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
            useWideViewPort = true
            loadWithOverviewMode = true
            // No-cache mode together with clearCache(true) makes each launch fetch the page from
            // the network.
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
        
        webView.clearCache(true)
        
        // Interfața nativă JS pentru auto-update
        webView.addJavascriptInterface(AndroidBridge(), "AndroidBridge")

        // Descărcările se deschid direct într-o aplicație externă
        webView.setDownloadListener { url, _, _, _, _ ->
            try {
                val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
                startActivity(intent)
            } catch (e: Exception) {
                Log.e("BraleRoWeb", "Eroare DownloadListener: ${e.message}")
            }
        }

        webView.webViewClient = object : WebViewClient() {
            
            // --- Link-urile APK și cele din afara domeniului aplicației se deschid extern ---
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A missing request returns false, so the WebView loads the URL itself.
                val urlString = request?.url?.toString() ?: return false
                
                // 1. Depistăm link-uri de APK
                val isApkDownloadLink = urlString.endsWith(".apk") || urlString.contains("/bralero.apk")
                // If launching the APK link fails, the code falls through to the host check rather
                // than returning.
                if (isApkDownloadLink) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(urlString))
                        startActivity(intent)
                        return true // Blocăm navigarea în WebView
                    } catch (e: Exception) {
                        Log.e("BraleRoWeb", "Eroare deschidere link APK: ${e.message}")
                    }
                }

                // 2. Link-urile din afara domeniului aplicației se deschid extern
                val isExternal = !isAppHost(request.url)
                // Returning true cancels the load in the WebView. Same-domain links, or external
                // ones whose launch failed, reach false and load in place.
                if (isExternal) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(urlString))
                        startActivity(intent)
                        return true
                    } catch (ex: Exception) {
                        Log.e("BraleRoWeb", "Eroare deschidere link extern: ${ex.message}")
                    }
                }
                
                return false
            }
            
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Load errors are only logged. No error page or retry is shown.
                Log.w("BraleRoWeb", "Eroare rețea WebView: ${error?.description}")
            }
            
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                
                // Page navigation can bring the bars back, so they are hidden again after each
                // load.
                enableImmersiveFullscreen()
                
                // The global flag stops a second observer from being installed if this runs again
                // on the same document. The observer watches class changes on screen-home and
                // screen-game and asks for landscape only while screen-game has the "active"
                // class. The final call sets the orientation right away without waiting for a
                // change.
                view?.evaluateJavascript("""
                (function() {
                    if (window.__bralero_orientation_observer_installed) return;
                    window.__bralero_orientation_observer_installed = true;
                    function checkScreenOrientation() {
                        var game = document.getElementById('screen-game');
                        if (game && game.classList.contains('active')) {
                            if (window.AndroidBridge && window.AndroidBridge.setOrientationLandscape) {
                                window.AndroidBridge.setOrientationLandscape();
                            }
                        } else {
                            if (window.AndroidBridge && window.AndroidBridge.setOrientationPortrait) {
                                window.AndroidBridge.setOrientationPortrait();
                            }
                        }
                    }
                    var obs = new MutationObserver(function() {
                        checkScreenOrientation();
                    });
                    var h = document.getElementById('screen-home');
                    var g = document.getElementById('screen-game');
                    if (h) obs.observe(h, { attributes: true, attributeFilter: ['class'] });
                    if (g) obs.observe(g, { attributes: true, attributeFilter: ['class'] });
                    checkScreenOrientation();
                })();
                """.trimIndent(), null)
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            // Returning true marks the message as handled, and its text and line number are sent
            // to logcat.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                Log.d("BraleRoWeb", "[JS Console] ${consoleMessage?.message()} -- line ${consoleMessage?.lineNumber()}")
                return true
            }
        }
    }

    // --- INTERFATA DE JAVASCRIPT PENTRU APK AUTO-UPDATE SI ORIENTATIE ---
    inner class AndroidBridge {
        
        @android.webkit.JavascriptInterface
        fun getAppVersionCode(): Int = updateManager.getLocalVersionCode()

        @android.webkit.JavascriptInterface
        fun getAppVersionName(): String = updateManager.getLocalVersionName()

        @android.webkit.JavascriptInterface
        fun setOrientationPortrait() {
            this@MainActivity.setOrientationPortrait()
        }

        @android.webkit.JavascriptInterface
        fun setOrientationLandscape() {
            this@MainActivity.setOrientationLandscape()
        }

        @android.webkit.JavascriptInterface
        fun setScreen(screenName: String) {
            // Only the exact string "game" switches to landscape. Any other value, including an
            // empty string, selects portrait.
            if (screenName == "game") {
                this@MainActivity.setOrientationLandscape()
            } else {
                this@MainActivity.setOrientationPortrait()
            }
        }

        @android.webkit.JavascriptInterface
        fun checkApkUpdate() {
            // The result is posted to the UI thread because evaluateJavascript needs it. The &&
            // guard means nothing happens if the page never defined onNativeApkUpdateCheck.
            updateManager.checkUpdate { isUpdate, remoteCode, remoteName, downloadUrl ->
                runOnUiThread {
                    // Escapăm valorile primite înainte de a le pune în literalele JS
                    val safeName = remoteName.replace("\\", "\\\\").replace("'", "\\'")
                    val safeUrl = downloadUrl.replace("\\", "\\\\").replace("'", "\\'")
                    // isUpdate and remoteCode are inserted without quotes, so they reach the page
                    // as a JavaScript boolean and number.
                    val js = "window.onNativeApkUpdateCheck && window.onNativeApkUpdateCheck($isUpdate, $remoteCode, '$safeName', '$safeUrl');"
                    webView.evaluateJavascript(js, null)
                }
            }
        }

        @android.webkit.JavascriptInterface
        fun startApkUpdate(apkUrl: String) {
            // The three callbacks report progress, completion and failure to the matching window
            // functions. Each call is posted to the UI thread and skipped if the page did not
            // define the function.
            updateManager.downloadAndInstall(
                apkUrl,
                { progress ->
                    runOnUiThread {
                        // progress is placed unquoted, so the page receives it as a number.
                        val js = "window.onNativeApkDownloadProgress && window.onNativeApkDownloadProgress($progress);"
                        webView.evaluateJavascript(js, null)
                    }
                },
                {
                    runOnUiThread {
                        val js = "window.onNativeApkDownloadComplete && window.onNativeApkDownloadComplete();"
                        webView.evaluateJavascript(js, null)
                    }
                },
                { message ->
                    runOnUiThread {
                        val safeMessage = message.replace("\\", "\\\\").replace("'", "\\'")
                        val js = "window.onNativeApkDownloadError && window.onNativeApkDownloadError('$safeMessage');"
                        webView.evaluateJavascript(js, null)
                    }
                }
            )
        }

        @android.webkit.JavascriptInterface
        fun exitApp() {
            // Closes the activity, just like pressing back when no history remains.
            finish()
        }

        @android.webkit.JavascriptInterface
        fun isNativeApp(): Boolean = true
    }
}
