package com.jh.agent

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.Gateway

/** Each job through the app's own classes as the manifest joins them, with the stand-in as the gateway. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val p = Phone()
    private val bridge get() = shadowOf(p.web).getJavascriptInterface("JHA") as MainActivity.Bridge

    @After fun stop() { p.svc?.destroy(); if (this::gw.isInitialized) gw.stop() }

    private lateinit var gw: Gateway
    private fun gateway() = Gateway(out = p::show).also { gw = it; p.gw = it }
    private fun sees(s: String) = p.until { s.takeIf { it in p.seen } }
    private fun connected() {
        gateway()
        Prefs.setCfg(p.app, gw.base, gw.pair(gw.link.substringAfter("p="))!!)
        p.launch()
        p.until { p.seen.find { it.startsWith("상태: 연결됨") } }
    }
    private fun session(sid: String, vararg kv: Pair<String, Any>) =
        gw.agent(JSONObject().put("sid", sid).put("name", sid.uppercase()).put("status", "idle").apply { kv.forEach { put(it.first, it.second) } })
    private fun approval(rid: String) = JSONObject().put("req_id", rid).put("tool", "Bash").put("title", "rm $rid")

    @Test fun launchLoadsPageWithZoomAndStartsServiceOnceTokenStored() {
        Prefs.get(p.app).edit().putString("textZoom", "150").apply()
        p.launch()
        assertEquals("https://appassets.androidplatform.net/assets/web/index.html", shadowOf(p.web).lastLoadedUrl)
        assertEquals(150, p.web.settings.textZoom)
        assertTrue("권한 요청: android.permission.POST_NOTIFICATIONS" in p.seen)
        assertNull(p.svc)
        Prefs.setCfg(p.app, "https://localhost:1", "t")
        p.launch().launch()
        assertNotNull(p.svc)
        assertEquals(1, p.seen.count { it.startsWith("밖에서 연 화면: android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS") })
    }

    @Test fun pairingByLink() {
        gateway(); p.launch()
        p.command(gw.link.replace("p=", "p=9")); p.command("ok")
        sees("토스트: pairing 실패 (코드 만료 또는 오류)")
        p.command(gw.link.replace("https://", "http://")); p.step()
        assertTrue("토스트: https 주소만 허용" in p.seen)
        p.command(gw.link); p.step()
        assertTrue(p.seen.any { it.startsWith("대화상자: 서버 연결 | 다음 서버와 연결합니다:\n${gw.base}") })
        p.command("cancel"); p.step()
        assertEquals(Pair("", ""), Prefs.cfg(p.app))
        p.command(gw.link); p.command("ok")
        sees("토스트: 연결됨")
        assertEquals(gw.base, Prefs.cfg(p.app).first)
        assertTrue(Prefs.cfg(p.app).second.isNotEmpty())
        p.until { p.svc }
        sees("상태: 연결됨 · 세션 0개")
    }

    @Test fun urlLinkAsksThenStoresUrlWithSameToken() {
        Prefs.setCfg(p.app, "https://old", "tok")
        p.launch()
        p.command("jhagent://url?u=https://new.host/"); p.step()
        assertTrue(p.seen.any { it.startsWith("대화상자: 서버 주소 변경 | 현재 연결 정보를 다음 주소로 보냅니다:\nhttps://new.host") })
        p.command("cancel"); p.step()
        assertEquals("https://old", Prefs.cfg(p.app).first)
        p.command("jhagent://url?u=https://new.host/"); p.command("ok"); p.step()
        assertEquals(Pair("https://new.host", "tok"), Prefs.cfg(p.app))
        assertTrue("토스트: 주소 갱신: https://new.host" in p.seen)
    }

    @Test fun serviceNotifiesApprovalsQuestionsAndAttentionUnderItsRules() {
        connected()
        val now = System.currentTimeMillis() / 1000
        session("a", "pending" to JSONArray().put(approval("r1"))
            .put(JSONObject().put("req_id", "r2").put("questions", JSONArray().put(JSONObject().put("question", "어느 쪽?")))))
        sees("알림 1: 승인 필요: A — rm r1 [허용] [거부]")
        sees("알림 2: 질문: A — 어느 쪽?")
        sees("상태: 연결됨 · 세션 1개")
        p.command("tap 2")  // 사용자가 알림을 치웠다: 다시 뜨지 않아야 한다
        AgentService.focused = "b"
        session("b", "pending" to JSONArray().put(approval("r3")), "attn_seq" to 1)
        session("w", "status" to "working", "attn_seq" to 1, "attn_kind" to "error", "updated" to now)
        session("old", "attn_seq" to 2, "seen_seq" to 1, "summary" to "옛날", "updated" to now - 700)
        session("seen", "attn_seq" to 1, "seen_seq" to 1)
        session("e", "attn_seq" to 1, "attn_kind" to "error", "attn_text" to "boom")
        sees("알림 3: 오류로 멈춤: E — boom")
        session("w", "attn_seq" to 1, "summary" to "다 했음", "updated" to now)
        sees("알림 4: 입력 대기: W — 다 했음")
        session("e", "attn_seq" to 2, "attn_kind" to "rate_limit", "attn_text" to "한도")
        sees("알림 3: 사용량 한도: E — 한도")
        session("a")
        sees("알림 1 사라짐")
        assertEquals(listOf("알림 1", "알림 2", "알림 3", "알림 4"), p.seen.filter { it.startsWith("알림 ") && ":" in it }.map { it.substringBefore(":") }.distinct())
        assertEquals(1, p.seen.count { it.startsWith("알림 2:") })
    }

    @Test fun approveFromNotificationReachesGatewayAndNotificationGoes() {
        connected()
        session("a", "pending" to JSONArray().put(approval("r1")))
        p.command("tap 1 허용")
        sees("응답 a/r1: 허용")
        sees("알림 1 사라짐")
        assertEquals(0, gw.sessions["a"]!!.getJSONArray("pending").length())
    }

    @Test fun badTokenShowsReconnectAfterThreeFailures() {
        gateway()
        Prefs.setCfg(p.app, gw.base, "bad")
        p.launch()
        p.until { AgentService.poke(p.app); p.seen.find { it == "상태: 재연결 필요 (토큰 무효 또는 잠금)" } }
    }

    @Test fun notificationSidOpensSessionInPage() {
        connected()
        session("a", "pending" to JSONArray().put(JSONObject().put("req_id", "q").put("questions", JSONArray())))
        sees("알림 1: 질문: A — ")
        p.command("tap 1")
        sees("페이지 스크립트: window.JHA_open&&JHA_open(\"a\")")
        sees("알림 1 사라짐")
        assertEquals("a", bridge.takeOpen())
        assertNull(bridge.takeOpen())
    }

    @Test fun bridgeDoesWhatThePageAsks() {
        p.launch()
        val b = bridge
        b.textZoom(250); b.set("url", "https://h"); b.copy("복사할 글"); b.focus("s1"); b.rawInput(true); p.step()
        assertEquals(200, p.web.settings.textZoom)
        b.textZoom(10); p.step()
        assertEquals(70, p.web.settings.textZoom)
        assertEquals("https://h", Prefs.cfg(p.app).first)
        assertEquals("https://h", b.get("url"))
        assertEquals("복사할 글", b.paste())
        assertEquals("s1", AgentService.focused)
        assertTrue(p.web.rawInput)
        val ei = EditorInfo().also { p.web.onCreateInputConnection(it) }
        assertTrue(ei.inputType and InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS != 0)

        b.download("https://h/v1/files/s1/a.txt", "tok", "a.txt")
        val dm = shadowOf(p.app.getSystemService(DownloadManager::class.java))
        assertTrue(android.util.Pair("Authorization", "Bearer tok") in shadowOf(dm.getRequest(0)).requestHeaders)

        var picked: Array<Uri>? = null
        p.web.webChromeClient!!.onShowFileChooser(p.web, ValueCallback { picked = it }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        })
        val asked = shadowOf(p.act.get()).nextStartedActivityForResult.intent
        val uris = listOf(Uri.parse("content://x/1"), Uri.parse("content://x/2"))
        shadowOf(p.act.get()).receiveResult(asked, Activity.RESULT_OK,
            Intent().apply { clipData = android.content.ClipData.newRawUri("", uris[0]).apply { addItem(android.content.ClipData.Item(uris[1])) } })
        assertEquals(uris, picked?.toList())
    }

    @Test fun backPressGoesToPageFirst() {
        p.launch()
        @Suppress("DEPRECATION") p.act.get().onBackPressed()
        assertEquals("window.JHA_back?JHA_back():0", shadowOf(p.web).lastEvaluatedJavascript)
        shadowOf(p.web).lastEvaluatedJavascriptCallback.onReceiveValue("1")
        assertFalse(p.act.get().isFinishing)
        shadowOf(p.web).lastEvaluatedJavascriptCallback.onReceiveValue("0")
        assertTrue(p.act.get().isFinishing)
    }

    @Test fun otherHostsOpenOutsideAndConsoleGoesToLog() {
        p.launch()
        fun nav(u: String) = p.web.webViewClient.shouldOverrideUrlLoading(p.web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(u)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        })
        assertFalse(nav("https://appassets.androidplatform.net/assets/web/index.html"))
        assertTrue(nav("https://example.com/x")); p.step()
        assertTrue("밖에서 연 화면: android.intent.action.VIEW https://example.com/x" in p.seen)
        p.web.webChromeClient!!.onConsoleMessage(ConsoleMessage("안녕", "https://a/web/index.html", 3, ConsoleMessage.MessageLevel.LOG))
        assertTrue(ShadowLog.getLogsForTag("JHA").any { it.msg == "LOG index.html:3 안녕" })
    }
}
