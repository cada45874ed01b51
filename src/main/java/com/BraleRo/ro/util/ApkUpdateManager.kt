/*
 * Checks a remote JSON version file against the installed version code, and downloads an APK and
 * hands it to the package installer, each on a new background thread. checkUpdate reads versionUrl
 * and compares its versionCode with getLocalVersionCode, then reports the result through a
 * callback. downloadAndInstall takes a URL, such as the one that check returned, streams it into
 * the cache directory and then fires the install intent on the main looper. Neither method keeps
 * state between calls, so the only shared value is the companion's versionUrl, which tests
 * overwrite to point at a local server.
 */
package com.BraleRo.ro.util

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class ApkUpdateManager(private val context: Context) {

    companion object {
        // Adresa fișierului de versiune al serverului de actualizări
        var versionUrl = "https://game-portal.example/version.json"
    }

    /**
     * Looked up fresh on every call, so both getters reflect the package as currently installed;
     * flags 0 asks for no extra data.
     */
    private fun packageInfo() = context.packageManager.getPackageInfo(context.packageName, 0)

    @Suppress("DEPRECATION")
    fun getLocalVersionCode(): Int = packageInfo().versionCode

    /**
     * Gives an empty string when the package has no versionName, so callers never receive null.
     */
    fun getLocalVersionName(): String = packageInfo().versionName ?: ""

    // Citim versiunea de pe server pe alt fir; dacă nu se poate, răspundem fără update
    fun checkUpdate(callback: (isUpdate: Boolean, remoteCode: Int, remoteName: String, downloadUrl: String) -> Unit) {
        Thread {
            val json = try {
                JSONObject(URL(versionUrl).readText())
            } catch (e: Exception) {
                Log.e("BraleRoWeb", "Eroare verificare update: ${e.message}")
                // A failed fetch or parse becomes an empty object, so the opt calls below yield 0
                // and empty strings; a remote code of 0 is never greater than an installed code of
                // 1 or more.
                JSONObject()
            }
            val remoteCode = json.optInt("versionCode")
            // An update is reported only when the server code is strictly greater: remote 5
            // against local 1 gives true, and equal codes give false. The callback runs on this
            // worker thread, not the main thread.
            callback(remoteCode > getLocalVersionCode(), remoteCode, json.optString("versionName"), json.optString("downloadUrl"))
        }.start()
    }

    // Descărcăm APK-ul în folderul din xml/file_paths, apoi îl dăm instalatorului de pachete
    fun downloadAndInstall(apkUrl: String, onProgress: (Int) -> Unit, onComplete: () -> Unit, onError: (String) -> Unit) {
        Thread {
            try {
                val connection = URL(apkUrl).openConnection() as HttpURLConnection
                // Any non-200 status, for example 404, is turned into an IOException so it reaches
                // onError with the status in the message.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("HTTP ${connection.responseCode}")
                }
                // This is -1 when the server sends no length, and then every reported percent is
                // 0.
                val total = connection.contentLengthLong
                // The name is fixed, so each download overwrites the previous file; the apk
                // subfolder is what the content URI below is built from.
                val file = File(context.cacheDir, "apk/bralero.apk")
                file.parentFile?.mkdirs()
                var done = 0L
                // Starts at -1 so the first chunk always reports, even when it rounds to 0
                // percent.
                var lastPercent = -1
                connection.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            // Integer percent of the bytes received so far: 40000 of 100000 bytes
                            // gives 40. onProgress fires only when the value changes, so it sees
                            // each percent at most once and in rising order, on the worker thread.
                            val percent = if (total > 0) (done * 100 / total).toInt() else 0
                            if (percent != lastPercent) {
                                lastPercent = percent
                                onProgress(percent)
                            }
                        }
                    }
                }
                // Runs after both streams have been closed by use, so the whole file is on disk;
                // onComplete comes before the installer intent, and both run on the main looper.
                Handler(Looper.getMainLooper()).post {
                    onComplete()
                    // The authority must match the provider declared for this app, or
                    // getUriForFile throws.
                    val uri = FileProvider.getUriForFile(context, "com.BraleRo.ro.fileprovider", file)
                    val intent = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    context.startActivity(intent)
                }
            } catch (e: Exception) {
                Log.e("BraleRoWeb", "Eroare descărcare APK: ${e.message}")
                // Falls back to toString when the exception has no message; this callback runs on
                // the worker thread.
                onError(e.message ?: e.toString())
            }
        }.start()
    }
}
