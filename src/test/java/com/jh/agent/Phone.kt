package com.jh.agent

import android.app.Application
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.Gateway

/**
 * The start command's host (README): Robolectric is the phone. It launches the app as the launcher does,
 * turns typed lines into what a person does, and prints what a person would see. The tests drive it too.
 */
@RunWith(RobolectricTestRunner::class)
class Phone {
    val app: Application = RuntimeEnvironment.getApplication()
    val seen = ArrayList<String>()
    lateinit var gw: Gateway
    lateinit var act: ActivityController<MainActivity>
    var svc: ServiceController<AgentService>? = null
    private val nm = app.getSystemService(NotificationManager::class.java)
    private var shown = mapOf<Int, String>()
    private val numbers = LinkedHashMap<Int, Int>()
    private var toasts = 0
    private var dialog: Dialog? = null
    private var script: String? = null

    val web get() = act.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TermWebView

    /** The start: gateway and app, then one command a line until `quit` or the end of input. */
    @Test fun run() {
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine { lines.put(it.trim()) }; lines.put("") }
        gw = Gateway()
        launch()
        while (true) {
            val l = lines.poll(50, TimeUnit.MILLISECONDS)
            if (l == "quit") break
            if (l == "") { Thread.sleep(2000); step(); break }  // 입력 끝: 진행 중인 일을 마저 보여 준다
            if (l != null && l.isNotEmpty()) try { command(l) } catch (e: Exception) { show("오류: $e") }
            step()
        }
    }

    fun launch(): Phone {
        act = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)).setup()
        // 알림 권한 요청에 사람이 '허용'을 누른다.
        shadowOf(act.get()).lastRequestedPermission?.let {
            show("권한 요청: ${it.requestedPermissions.joinToString()}")
            shadowOf(app).clearNextStartedActivities()
            shadowOf(app).grantPermissions(*it.requestedPermissions)
            @Suppress("DEPRECATION")
            act.get().onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        step()
        return this
    }

    fun command(l: String) {
        val w = l.split(" ", limit = 3)
        when {
            l.startsWith("jhagent://") -> act.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(l)).addCategory(Intent.CATEGORY_BROWSABLE))
            w[0] == "agent" -> gw.agent(JSONObject(l.substringAfter(" ")))
            w[0] == "tap" -> {
                val id = until { numbers.entries.firstOrNull { it.value == w[1].toInt() && it.key in shown }?.key }
                val n = shadowOf(nm).getNotification(id)
                if (w.size > 2) n.actions.first { it.title == w[2] }.actionIntent.send()
                else { n.contentIntent.send(); if (n.flags and Notification.FLAG_AUTO_CANCEL != 0) nm.cancel(id) }
            }
            l == "ok" || l == "cancel" ->
                until { dialog?.takeIf { it.isShowing } }.findViewById<View>(if (l == "ok") android.R.id.button1 else android.R.id.button2).performClick()
            else -> show("명령: jhagent://… | agent {세션 JSON} | tap N [버튼] | ok | cancel | quit")
        }
    }

    /** Runs the main looper, plays the system's part (starting the service, handing intents to the app), prints what changed. */
    fun step() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            svc = (svc ?: Robolectric.buildService(AgentService::class.java, i).create()).apply { withIntent(i).startCommand(0, 0) }
        }
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: break
            if (i.component?.className == MainActivity::class.java.name) act.newIntent(i)
            else show("밖에서 연 화면: ${i.action} ${i.data ?: ""}")
        }
        shadowOf(Looper.getMainLooper()).idle()
        val now = nm.activeNotifications.associate { s ->
            val e = s.notification.extras
            s.id to "${e.getCharSequence(Notification.EXTRA_TITLE)} — ${e.getCharSequence(Notification.EXTRA_TEXT)}" +
                (s.notification.actions?.joinToString(" ", " ") { "[${it.title}]" } ?: "")
        }
        for ((id, t) in now) if (shown[id] != t) {
            if (id == 1) show("상태: ${t.substringAfter(" — ")}") else show("알림 ${numbers.getOrPut(id) { numbers.size + 1 }}: $t")
        }
        for (id in shown.keys - now.keys) show("알림 ${numbers[id]} 사라짐")
        shown = now
        if (ShadowToast.shownToastCount() > toasts) { toasts = ShadowToast.shownToastCount(); show("토스트: ${ShadowToast.getTextOfLatestToast()}") }
        val d = ShadowDialog.getLatestDialog()
        if (d != null && d !== dialog && d.isShowing) { dialog = d; show("대화상자: ${texts(d.window!!.decorView).joinToString(" | ")}") }
        if (::act.isInitialized) shadowOf(web).lastEvaluatedJavascript?.let { if (it != script) { script = it; show("페이지 스크립트: $it") } }
    }

    /** Steps until [f] gives a value (at most 10 s). */
    fun <T> until(f: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            step()
            f()?.let { return it }
            check(System.currentTimeMillis() < end) { "기다렸으나 오지 않음" }
            Thread.sleep(20)
        }
    }

    private fun texts(v: View): List<CharSequence> = when {
        v.visibility != View.VISIBLE -> listOf()
        v is TextView -> listOfNotNull(v.text.takeIf { it.isNotEmpty() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> listOf()
    }

    fun show(s: String) { seen.add(s); println(s) }
}
