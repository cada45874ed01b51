/*
 * Checks MainActivity under Robolectric: page loading and window setup, back handling, which links
 * leave the WebView, orientation set through the bridge, the reported app version, and the update
 * check and APK download done through ApkUpdateManager. Each test gets a fresh activity from the
 * field initializers, and the bridge comes from the WebView shadow, so tests call it the way the
 * page would. Update tests start a loopback HttpServer with serve, which also repoints
 * ApkUpdateManager.versionUrl, and read the JavaScript answers sent to the page with pageCalls.
 * stop shuts the server down after each test.
 */
package com.BraleRo.ro

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import com.BraleRo.ro.util.ApkUpdateManager
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Built in a field initializer, so JUnit creates a new activity for every test method; setup
     * drives the lifecycle through to resumed and visible.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webView)!!
    private val page = shadowOf(webView)
    private val bridge = page.getJavascriptInterface("AndroidBridge") as MainActivity.AndroidBridge
    /**
     * Kept so the After method can stop whichever server the last serve call started; it stays
     * null when a test serves nothing.
     */
    private var server: HttpServer? = null

    @After
    fun stop() {
        server?.stop(0)
    }

    /**
     * A minimal main-frame GET that carries only the URL, with no headers and no redirect.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Removes and returns the next started intent, so each call consumes one, and null means none
     * is waiting.
     */
    private fun opened(): Intent? = shadowOf(activity).nextStartedActivity

    // Serverul de actualizări al testului: version.json cu codul dat și un APK de 100 KB
    private fun serve(versionCode: Int): String {
        // Stops any earlier server, so a second serve in the same test replaces it with a new port
        // and a new version code.
        server?.stop(0)
        // Port 0 lets the system pick a free port, which is then read back from the server's
        // address.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { server = it }
        val base = "http://127.0.0.1:${http.address.port}"
        val files = mapOf(
            "/version.json" to """{"versionCode": $versionCode, "versionName": "1.4", "downloadUrl": "$base/bralero.apk"}""".toByteArray(),
            "/bralero.apk" to ByteArray(100_000))
        for ((path, body) in files) http.createContext(path) {
            // The length is sent up front, so the manager sees 100000 bytes and can compute
            // percentages; any path without a context gets the server's 404.
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        http.start()
        ApkUpdateManager.versionUrl = "$base/version.json"
        return base
    }

    // Apelurile către pagină, în ordine, până la cel așteptat
    private fun pageCalls(until: String): List<String> {
        val calls = mutableListOf<String>()
        val looper = shadowOf(Looper.getMainLooper())
        repeat(200) {
            // Runs main-looper tasks one at a time and records the script after each task, because
            // every later evaluation overwrites lastEvaluatedJavascript; a repeat of the last
            // recorded script is skipped. It waits up to 200 rounds of 50 ms, about 10 seconds,
            // for the background threads to post.
            while (!looper.isIdle) {
                looper.runOneTask()
                page.lastEvaluatedJavascript?.takeIf { it != calls.lastOrNull() }?.let { calls += it }
            }
            // Matching is by substring, so callers can pass the start of the expected call,
            // arguments included.
            if (calls.lastOrNull()?.contains(until) == true) return calls
            Thread.sleep(50)
        }
        throw AssertionError("$until lipsește din $calls")
    }

    @Test
    fun startLoadsAppFullscreenPortraitWithBridge() {
        assertEquals("https://game-portal.example", page.lastLoadedUrl)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(page.wasClearCacheCalled())
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && allowFileAccess && useWideViewPort)
            assertEquals(WebSettings.LOAD_NO_CACHE, cacheMode)
        }
    }

    @Test
    fun backGoesBackInHistoryElseFinishes() {
        page.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        // With history, a back press goes back and leaves the activity running; without history,
        // the activity finishes.
        assertEquals(1, page.goBackInvocations)
        assertFalse(activity.isFinishing)
        page.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun apkAndOtherHostLinksOpenOutside() {
        val client = page.webViewClient
        // An APK on the app's own host, and a different host whose name only ends with the app's
        // host, both go to an external viewer; a www subdomain stays inside.
        for (url in listOf("https://game-portal.example/files/bralero.apk", "https://evilgame-portal.example/")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(url)))
            val intent = opened()!!
            assertEquals(Intent.ACTION_VIEW to url, intent.action to intent.dataString)
        }
        for (url in listOf("https://game-portal.example/joc", "https://www.game-portal.example/")) {
            assertFalse(client.shouldOverrideUrlLoading(webView, request(url)))
        }
        // Pages that stay in the WebView start no intent, so the queue is empty after the loops.
        assertNull(opened())
    }

    @Test
    fun downloadOpensOutside() {
        page.downloadListener.onDownloadStart("https://game-portal.example/a.zip", "", "", "", 0)
        assertEquals("https://game-portal.example/a.zip", opened()!!.dataString)
    }

    @Test
    fun orientationFollowsBridgeAndPageScript() {
        bridge.setScreen("game")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        bridge.setScreen("home")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        page.webViewClient.onPageFinished(webView, "https://game-portal.example")
        assertTrue(page.lastEvaluatedJavascript.contains("getElementById('screen-game')"))
        // Schimbările de orientare cerute nu recreează activitatea (și nu reîncarcă pagina)
        val kept = ActivityInfo.CONFIG_ORIENTATION or ActivityInfo.CONFIG_SCREEN_SIZE
        // Masking with kept compares only the orientation and screen-size bits of the manifest's
        // configChanges.
        assertEquals(kept, activity.packageManager.getActivityInfo(activity.componentName, 0).configChanges and kept)
    }

    @Test
    fun versionComesFromManifest() {
        // The test build reports code 1 and name 1.0, which the update tests rely on: server code
        // 5 is newer and code 1 is not.
        assertEquals(1 to "1.0", bridge.getAppVersionCode() to bridge.getAppVersionName())
        assertTrue(bridge.isNativeApp())
    }

    @Test
    fun updateCheckComparesServerVersionWithInstalled() {
        val base = serve(5)
        bridge.checkApkUpdate()
        // Server code 5 above installed code 1 reports true, with the served name and URL.
        assertTrue(pageCalls("onNativeApkUpdateCheck").last().endsWith("(true, 5, '1.4', '$base/bralero.apk');"))
        serve(1)
        bridge.checkApkUpdate()
        // An equal code of 1 reports false.
        pageCalls("onNativeApkUpdateCheck(false, 1, '1.4',")
        server?.stop(0)
        bridge.checkApkUpdate()
        // With the server stopped the fetch fails, so the empty-object defaults come back: code 0,
        // with an empty name and URL.
        pageCalls("onNativeApkUpdateCheck(false, 0, '', '')")
    }

    @Test
    fun downloadReportsProgressThenInstallsOrReportsError() {
        val base = serve(5)
        bridge.startApkUpdate("$base/bralero.apk")
        val calls = pageCalls("onNativeApkDownloadComplete()")
        // Every call before the completion is a progress call, and its integer is taken from
        // between the parentheses.
        val progress = calls.dropLast(1).map { it.substringAfter("Progress(").substringBefore(")").toInt() }
        // The list equals its sorted, distinct form only when it rises strictly with no repeats.
        assertEquals(progress.sorted().distinct(), progress)
        assertEquals(100, progress.last())
        val install = opened()!!
        assertEquals("application/vnd.android.package-archive", install.type)
        // The URI path mirrors the apk/bralero.apk cache file, under the provider authority.
        assertEquals("content://com.BraleRo.ro.fileprovider/apk/bralero.apk", install.dataString)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        bridge.startApkUpdate("$base/lipsa.apk")
        // The unregistered path answers 404, which the manager throws as an IOException whose
        // message reaches the page.
        assertTrue(pageCalls("onNativeApkDownloadError('").last().contains("404"))
        // A failed download starts no installer.
        assertNull(opened())
    }

    @Test
    fun exitAppFinishes() {
        bridge.exitApp()
        assertTrue(activity.isFinishing)
    }
}
