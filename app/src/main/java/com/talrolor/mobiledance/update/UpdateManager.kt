package com.talrolor.mobiledance.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.talrolor.mobiledance.R
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class UpdateManager(private val context: Context) {

    data class Release(
        val tag: String,
        val title: String,
        val notes: String,
        val assetName: String,
        val assetUrl: String,
        val sizeBytes: Long,
    )

    fun currentVersion(): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: "0"

    fun parseVersion(v: String): IntArray {
        val nums = IntArray(3)
        val parts = v.trim().removePrefix("v").split(".")
        parts.forEachIndexed { i, p ->
            if (i < 3) nums[i] = p.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
        }
        return nums
    }

    fun isNewer(a: String, b: String): Boolean {
        val x = parseVersion(a)
        val y = parseVersion(b)
        for (i in 0..2) {
            if (x[i] != y[i]) return x[i] > y[i]
        }
        return false
    }

    suspend fun fetchLatest(): Release? = withContext(Dispatchers.IO) {
        runCatching {
            val conn = URL(API_URL).openConnection() as HttpURLConnection
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.setRequestProperty("Accept", "application/vnd.github+json")
            conn.setRequestProperty("User-Agent", "mobiledance-updater")
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val json = JSONObject(body)
            val assets = json.getJSONArray("assets")
            if (assets.length() == 0) return@runCatching null
            val apk = assets.getJSONObject(0)
            Release(
                tag = json.getString("tag_name"),
                title = json.getString("name").ifBlank { json.getString("tag_name") },
                notes = json.optString("body").ifBlank { context.getString(R.string.update_no_notes) },
                assetName = apk.getString("name"),
                assetUrl = apk.getString("browser_download_url"),
                sizeBytes = apk.optLong("size"),
            )
        }.getOrNull()
    }

    @Volatile private var downloadCancelled = false
    fun cancelDownload() { downloadCancelled = true }
    val isDownloadCancelled: Boolean get() = downloadCancelled

    // True once a download has fallen back to a GitHub mirror; reset at each downloadApk start.
    @Volatile var downloadUsingMirror: Boolean = false
        private set

    suspend fun downloadApk(
        release: Release,
        onProgress: ((Long, Long) -> Unit)? = null,
        onMirrorSwitched: ((usingMirror: Boolean) -> Unit)? = null,
    ): File? = withContext(Dispatchers.IO) {
        downloadCancelled = false
        downloadUsingMirror = false
        runCatching {
            val dir = File(context.cacheDir, "updates")
            dir.mkdirs()
            val out = File(dir, "update-${release.tag}.apk")
            if (out.exists() && out.length() == release.sizeBytes && release.sizeBytes > 0) return@runCatching out
            // GitHub first, then the public mirror prefixes in order. A source that fails or runs too slow
            // (see tryDownload) is dropped and the next one is tried.
            val sources = listOf(release.assetUrl) + MIRROR_PREFIXES.map { it + release.assetUrl }
            for ((i, url) in sources.withIndex()) {
                if (downloadCancelled) break
                val usingMirror = i > 0
                if (usingMirror != downloadUsingMirror) {
                    downloadUsingMirror = usingMirror
                    onMirrorSwitched?.invoke(usingMirror)
                }
                if (tryDownload(url, out, release.sizeBytes, onProgress)) {
                    return@runCatching if (downloadCancelled) null else out
                }
                out.delete()
            }
            null
        }.getOrNull()
    }

    // Try one source into `out`. Returns true if the download finished (cancellation also returns true — the caller
    // treats it as "stop, no file"); returns false if this source failed, stalled or came short, so the caller moves to the
    // next mirror.
    private fun tryDownload(url: String, out: File, expectedSize: Long, onProgress: ((Long, Long) -> Unit)?): Boolean = try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.setRequestProperty("User-Agent", "mobiledance-updater")
            conn.instanceFollowRedirects = true
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: expectedSize
            var stalled = false
            conn.inputStream.use { input ->
                FileOutputStream(out).use { output ->
                    val buf = ByteArray(64 * 1024)
                    var read = 0L
                    // Stalled-source watchdog: the socket read timeout only catches a completely silent connection,
                    // so the download rate is measured over a window as well — below SLOW_MIN_RATE_BPS over
                    // SLOW_WINDOW_MS this source is abandoned. Only applied when the total is at least SLOW_MIN_TOTAL.
                    var winStart = System.currentTimeMillis()
                    var winBytes = 0L
                    while (true) {
                        if (downloadCancelled) break
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        read += n
                        winBytes += n
                        val now = System.currentTimeMillis()
                        if (total >= SLOW_MIN_TOTAL && read < total && now - winStart >= SLOW_WINDOW_MS) {
                            if (winBytes * 1000.0 / (now - winStart) < SLOW_MIN_RATE_BPS) {
                                stalled = true
                                break
                            }
                            winStart = now
                            winBytes = 0L
                        }
                        onProgress?.invoke(read, total)
                    }
                }
            }
            conn.disconnect()
            if (downloadCancelled) {
                out.delete()
                true   // user cancelled — stop trying other sources, return no file
            } else {
                // a stall ran us too slow, or the file came short of (or past) the release's size →
                // report failure so the caller tries the next mirror
                val want = expectedSize.takeIf { it > 0 } ?: total
                !stalled && (want <= 0 || out.length() == want)
            }
    } catch (_: Exception) {
        false
    }

    fun install(apk: File) {
        val authority = "${context.packageName}.fileprovider"
        val uri = FileProvider.getUriForFile(context, authority, apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        runCatching { context.startActivity(intent) }
    }

    companion object {
        // A run can point the check at another server, such as the stand-in in stubs/.
        private val API_URL get() = System.getProperty("mobiledance.update.api")
            ?: "https://api.github.com/repos/example-owner/mobiledance/releases/latest"
        private const val TIMEOUT_MS = 15000
        private const val READ_TIMEOUT_MS = 30000
        // A download slower than this (sustained, over SLOW_WINDOW_MS) is treated as a stalled source worth abandoning.
        private const val SLOW_MIN_RATE_BPS = 16L * 1024   // ~16 KB/s
        private const val SLOW_WINDOW_MS = 4000L
        private const val SLOW_MIN_TOTAL = 2L * 1024 * 1024  // only police the rate for downloads at least this big
        const val REPO_URL = "https://github.com/example-owner/mobiledance"
        const val WEBSITE_URL = "https://example-owner.example/mobiledance/index.html"

        // Public GitHub mirrors, tried in order after the raw GitHub asset URL fails. Each is a "prefix + original URL"
        // proxy.
        val MIRROR_PREFIXES = listOf(
            "https://gh-proxy.com/",
            "https://ghproxy.net/",
            "https://ghfast.top/",
        )
    }
}
