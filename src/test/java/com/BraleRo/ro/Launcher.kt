/*
 * Runs the launcher activity under Robolectric and prints the address the page loaded and its
 * orientation. When a versionUrl system property is given, it also drives the page's update flow
 * through the JavaScript bridge. The property repoints ApkUpdateManager before anything runs. The
 * URL from the check's answer is then passed into startApkUpdate.
 */
package com.BraleRo.ro

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Looper
import android.webkit.WebView
import com.BraleRo.ro.util.ApkUpdateManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Pornirea aplicației în gazda ei, Robolectric (comanda de start din README, nu rulează cu testele):
// deschide activitatea din intent-ul de launcher al manifestului și afișează ce arată aplicația.
// Cu -DversionUrl=<adresă> face și partea paginii la actualizare: verificarea, apoi descărcarea.
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        val versionUrl = System.getProperty("versionUrl")
        versionUrl?.let { ApkUpdateManager.versionUrl = it }
        val app = RuntimeEnvironment.getApplication()
        // Resolving the manifest's launcher intent, rather than naming a class, starts whichever
        // activity the manifest marks as the launcher.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        val page = shadowOf(activity.findViewById<WebView>(R.id.webView))
        val portrait = activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        println("Adresa: ${page.lastLoadedUrl}\nOrientare: ${if (portrait) "portrait" else "landscape"}")
        if (versionUrl == null) return
        // Idles the main looper up to 300 times, 100 ms apart (about 30 seconds), until the last
        // evaluated script matches. It returns the text after the first '&& ', which is the call
        // itself, or a fixed not-found message.
        fun pageCall(name: Regex): String {
            repeat(300) {
                shadowOf(Looper.getMainLooper()).idle()
                page.lastEvaluatedJavascript?.let { if (name.containsMatchIn(it)) return it.substringAfter("&& ") }
                Thread.sleep(100)
            }
            return "niciun răspuns"
        }
        val bridge = page.getJavascriptInterface("AndroidBridge") as MainActivity.AndroidBridge
        bridge.checkApkUpdate()
        val check = pageCall(Regex("UpdateCheck")).also { println(it) }
        // Only an answer whose first argument is true goes on to the download.
        if (!check.contains("(true,")) return
        // Splitting on single quotes makes the fourth piece the second quoted argument, the
        // download URL: for (true, 5, '1.4', 'u') the pieces are "(true, 5, ", "1.4", ", ", "u",
        // ");".
        bridge.startApkUpdate(check.split("'")[3])
        println(pageCall(Regex("Download(Complete|Error)")))
        // Prints the next intent the activity started: the installer after a completed download,
        // or null.
        println("Instalator: ${shadowOf(activity).nextStartedActivity}")
    }
}
