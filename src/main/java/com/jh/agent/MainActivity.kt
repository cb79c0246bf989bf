package com.jh.agent

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.webkit.WebViewAssetLoader

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var web: TermWebView
    /**
     * Holds the WebView file-chooser callback between onShowFileChooser and the picker result, and
     * is cleared once it has been answered.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null
    @Volatile private var pendingOpen: String? = null
    /**
     * Main dispatcher so work after withContext can touch UI and Prefs; SupervisorJob keeps one
     * failed launch from cancelling the others, and onDestroy cancels all of them.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * A cancelled picker yields an empty list, so the page receives an empty array rather than no
     * answer.
     */
    private val pickFiles = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        fileCb?.onReceiveValue(uris.toTypedArray()); fileCb = null
    }
    /**
     * The service is started whether or not the permission was granted.
     */
    private val askNotif = registerForActivityResult(ActivityResultContracts.RequestPermission()) { startSvc() }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val loader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this)).build()

        web = TermWebView(this).apply {
            setBackgroundColor(0xFF0D1013.toInt())
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                setAllowFileAccess(false)
                setAllowContentAccess(false)
            }
            // The zoom is stored as a string preference; a missing or non-numeric value falls back
            // to 100 percent.
            settings.textZoom = Prefs.get(this@MainActivity).getString("textZoom", null)?.toIntOrNull() ?: 100
            webViewClient = object : WebViewClient() {
                // The loader returns null for anything outside /assets/ on its host, which lets
                // WebView fetch those requests normally.
                override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest) = loader.shouldInterceptRequest(r.url)
                override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                    // Only the asset host stays inside the WebView; every other link is handed to
                    // another app through ACTION_VIEW.
                    if (r.url.host == "appassets.androidplatform.net") return false
                    startActivity(Intent(Intent.ACTION_VIEW, r.url)); return true
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                    Log.i("JHA", "${m.messageLevel()} ${m.sourceId()?.substringAfterLast('/')}:${m.lineNumber()} ${m.message()}")
                    return true
                }
                override fun onShowFileChooser(v: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams): Boolean {
                    // A chooser still open is answered with null first, so no callback is left
                    // without a result.
                    fileCb?.onReceiveValue(null); fileCb = cb
                    pickFiles.launch("*/*"); return true
                }
            }
            addJavascriptInterface(Bridge(), "JHA")
        }
        setContentView(web)

        // At this point the page is not loaded yet, so a session id from the launch intent is kept
        // in pendingOpen for the page to pull with takeOpen.
        handleIntent(intent)
        web.loadUrl("https://appassets.androidplatform.net/assets/web/index.html")

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) !=
            android.content.pm.PackageManager.PERMISSION_GRANTED)
            askNotif.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        else startSvc()
    }

    override fun onNewIntent(i: Intent) { super.onNewIntent(i); handleIntent(i) }
    override fun onResume() { super.onResume(); AgentService.foreground = true }
    override fun onPause() { super.onPause(); AgentService.foreground = false }
    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    // The page gets the back press first and answers "1" when it consumed it.
    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // The result arrives JSON-encoded, so a returned number 1 reads as "1"; when JHA_back is
        // missing the script returns 0 and the system back runs.
        web.evaluateJavascript("window.JHA_back?JHA_back():0") { if (it != "1") super.onBackPressed() }
    }

    private fun startSvc() {
        // Without a non-empty second value from Prefs.cfg there is nothing for the service to use,
        // so nothing starts.
        if (Prefs.cfg(this).second.isEmpty()) return
        ContextCompat.startForegroundService(this, Intent(this, AgentService::class.java))
        val sp = Prefs.get(this)
        if (!sp.getBoolean("asked_battery", false)) {
            // The flag is stored before asking, so this path shows the battery prompt at most
            // once; the page can still ask again through Bridge.battery.
            sp.edit().putBoolean("asked_battery", true).apply()
            askBattery()
        }
    }
    private fun askBattery() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        if (pm.isIgnoringBatteryOptimizations(packageName)) { toast("이미 배터리 예외입니다"); return }
        // Some devices have no handler for the direct request, so the general optimization
        // settings list opens instead.
        try { startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))) }
        catch (_: Exception) { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
    }

    private fun handleIntent(i: Intent?) {
        // Sent to the page immediately if it is listening, and also stored so a page that loads
        // later can take it.
        i?.getStringExtra("sid")?.let { pendingOpen = it; if (::web.isInitialized) web.evaluateJavascript("window.JHA_open&&JHA_open(${JSONObject.quote(it)})", null) }
        val u = i?.data ?: return
        if (u.scheme != "jhagent") return
        // Trailing slashes are removed so that "$base/v1/pair" never contains a double slash.
        val base = u.getQueryParameter("u")?.trimEnd('/') ?: return
        if (!base.startsWith("https://")) { toast("https 주소만 허용"); return }
        when (u.host) {
            "pair" -> {
                val p = u.getQueryParameter("p") ?: return
                // A link can come from anywhere, so the user confirms the server before pairing
                // replaces the stored address and token.
                AlertDialog.Builder(this)
                    .setTitle("서버 연결")
                    .setMessage("다음 서버와 연결합니다:\n$base")
                    .setPositiveButton(android.R.string.ok) { _, _ -> scope.launch {
                        // The network call runs on the IO dispatcher; the result is handled back
                        // on the main thread.
                        val tok = withContext(Dispatchers.IO) { pair(base, p) }
                        if (tok == null) toast("pairing 실패 (코드 만료 또는 오류)")
                        else { Prefs.setCfg(this@MainActivity, base, tok); reloadCfg(); startSvc(); toast("연결됨") }
                    } }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
            "url" -> {
                AlertDialog.Builder(this)
                    .setTitle("서버 주소 변경")
                    .setMessage("현재 연결 정보를 다음 주소로 보냅니다:\n$base")
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        Prefs.setCfg(this, base, Prefs.cfg(this).second); reloadCfg(); toast("주소 갱신: $base")
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        }
    }

    /**
     * POSTs the pairing code and the device model as JSON with 15 second timeouts and returns the
     * "token" field of a 200 response; any other status or any exception gives null.
     */
    private fun pair(base: String, p: String): String? = try {
        (URL("$base/v1/pair").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true; connectTimeout = 15000; readTimeout = 15000
            setRequestProperty("Content-Type", "application/json")
        }.let { c ->
            c.outputStream.use { it.write(JSONObject().put("pairing", p).put("name", Build.MODEL).toString().toByteArray()) }
            if (c.responseCode == 200) JSONObject(c.inputStream.bufferedReader().readText()).getString("token") else null
        }
    } catch (_: Exception) { null }

    /**
     * Tells both the page and the service to re-read the stored settings.
     */
    private fun reloadCfg() {
        if (::web.isInitialized) web.evaluateJavascript("window.JHA_config&&JHA_config()", null)
        AgentService.poke(this)
    }
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    inner class Bridge {
        @JavascriptInterface fun get(k: String): String? = Prefs.get(this@MainActivity).getString(k, null)
        @JavascriptInterface fun set(k: String, v: String) { Prefs.get(this@MainActivity).edit().putString(k, v).apply() }
        @JavascriptInterface fun configChanged() { runOnUiThread { startSvc(); AgentService.poke(this@MainActivity) } }
        // Clamps the percentage, e.g. 250 becomes 200 and 50 becomes 70.
        @JavascriptInterface fun textZoom(pct: Int) { runOnUiThread { web.settings.textZoom = pct.coerceIn(70, 200) } }
        @JavascriptInterface fun focus(sid: String) { AgentService.focused = sid }
        @JavascriptInterface fun battery() = runOnUiThread { askBattery() }
        @JavascriptInterface fun rawInput(on: Boolean) = runOnUiThread {
            // Returns early when nothing changes, so the keyboard is only restarted on a real
            // switch.
            if (web.rawInput == on) return@runOnUiThread
            web.rawInput = on
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).restartInput(web)
        }
        @JavascriptInterface fun copy(t: String) {
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("JHAgent", t))
        }
        @JavascriptInterface fun paste(): String =
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.let {
                // coerceToText also turns non-text clip items into text; no clip or an empty clip
                // yields "".
                if (it.itemCount > 0) it.getItemAt(0).coerceToText(this@MainActivity).toString() else ""
            } ?: ""
        // Read and clear, so each stored session id reaches the page at most once.
        @JavascriptInterface fun takeOpen(): String? { val s = pendingOpen; pendingOpen = null; return s }
        @JavascriptInterface fun download(url: String, token: String, name: String) {
            // DownloadManager sends the bearer header with the request and saves the file under
            // Downloads/JHAgent, with a notification when it completes.
            val r = DownloadManager.Request(Uri.parse(url))
                .addRequestHeader("Authorization", "Bearer $token")
                .setTitle(name).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "JHAgent/$name")
            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(r)
        }
    }
}
