package com.jh.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

// 승인/질문은 해당 세션을 보고 있지 않으면 바로 알린다.
// 작업 완료·입력 대기는 처음 보는 세션이면 최근 10분 안에 갱신된 것만 알린다.
class AgentService : Service() {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var loop: Job? = null
    private var version = -1
    // 마지막으로 표시한 문구 — 같지 않을 때만 알림을 새로 건다.
    private var fgText = ""

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CH_FG, "연결 상태", NotificationManager.IMPORTANCE_MIN))
        // 이전 버전 채널 정리.
        for (old in listOf("need", "done", "need2", "done2")) nm.deleteNotificationChannel(old)
        // 승인·질문·오류 — 짧은 진동 세 번 뒤 긴 진동.
        nm.createNotificationChannel(
            NotificationChannel(CH_NEED, "승인·질문·오류", NotificationManager.IMPORTANCE_HIGH).apply {
                enableVibration(true)
                vibrationPattern = VIB_NEED
            })
        // 작업 완료는 부드러운 2박자.
        nm.createNotificationChannel(
            NotificationChannel(CH_DONE, "작업 완료", NotificationManager.IMPORTANCE_DEFAULT).apply {
                enableVibration(true)
                vibrationPattern = VIB_DONE
            })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 첫 동기화 전 임시 문구.
        startForeground(1, fgNote("세션 상태 확인 중"), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        // Repeated start commands reuse a running loop rather than starting a second one.
        if (loop?.isActive != true) loop = scope.launch { run() }
        // If the system kills the service, it restarts it and polling resumes.
        return START_STICKY
    }

    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    private fun fgNote(t: String): Notification =
        NotificationCompat.Builder(this, CH_FG)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("JHAgent")
            .setContentText(t)
            .setOngoing(true)
            .setContentIntent(openPi(null))
            .build()

    private fun setFg(t: String) {
        // Comparing with the last text avoids reposting an identical foreground notification on
        // every poll.
        if (t != fgText) { fgText = t; notify(1, fgNote(t)) }
    }

    // foreground·focused는 여러 스레드에서 읽고 쓰므로 volatile로 가시성을 보장한다.
    companion object {
        const val CH_FG = "fg"
        const val CH_NEED = "need3"
        const val CH_DONE = "done3"
        // 승인·질문·오류: 짧은 진동 세 번 + 긴 진동 한 번.
        val VIB_NEED = longArrayOf(0, 60, 60, 60, 60, 60, 160, 380)
        // 작업 완료: 부드러운 2박자.
        val VIB_DONE = longArrayOf(0, 90, 110, 260)

        @Volatile var foreground = false

        // 지금 눈앞에 뜬 세션 sid(비면 목록 화면). 이 세션이 이미 보이는 중이면
        // 알림을 또 띄우지 않는다.
        @Volatile var focused = ""

        // 실패 후 백오프 대기를 즉시 끝낸다.
        @Volatile private var wake: CompletableDeferred<Unit>? = null
        fun poke(ctx: Context) { wake?.complete(Unit) }
    }

    private var fails = 0

    private fun openPi(sid: String?): PendingIntent {
        val i = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (sid != null) i.putExtra("sid", sid)
        return PendingIntent.getActivity(
            this, (sid ?: "").hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    // 긴 폴링 읽기 동안만 PARTIAL wake lock을 잡고, 실패하면 백오프 후 재연결한다.
    private suspend fun run() {
        val sp = Prefs.get(this)
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jhagent:poll")
        while (currentCoroutineContext().isActive) {
            val (url, tok) = Prefs.cfg(this)
            if (url.isEmpty() || tok.isEmpty()) {
                setFg("연결 설정 필요"); delay(30_000); continue
            }
            // 서버는 wait=40초까지 응답을 미루므로 읽기 타임아웃은 여유를 두고 55초,
            // wake lock은 최대 70초로 제한한다.
            var code = 0
            try {
                // 70 s covers the 15 s connect timeout plus the 55 s read timeout.
                wl.acquire(70_000)
                // since carries the last version from the server. Sending -1 asks for the full
                // state.
                val u = "$url/v1/inbox?wait=40&since=$version"
                val c = (URL(u).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000; readTimeout = 55_000
                    setRequestProperty("Authorization", "Bearer $tok")
                }
                code = c.responseCode
                if (code == 200) {
                    val j = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
                    // A response without version falls back to -1, so the next poll requests full
                    // state.
                    version = j.optInt("version", -1)
                    val arr = j.getJSONArray("sessions")
                    val live = HashSet<String>()
                    // live must hold every pending req_id from all sessions before cancelResolved
                    // runs, or active alerts would be cancelled.
                    for (i in 0 until arr.length()) check(arr.getJSONObject(i), sp, live)
                    cancelResolved(sp, live)
                    fails = 0
                    setFg("연결됨 · 세션 ${arr.length()}개")
                } else c.disconnect()
            } catch (_: Exception) { /* 네트워크/디코드 에러 → 아래 백오프 */ }
            finally {
                // 예외가 나도 wake lock은 항상 해제한다.
                if (wl.isHeld) wl.release()
            }
            if (code != 200) {
                fails++
                version = -1  // 실패 후엔 전체 상태를 다시 받는다
                // Short failures keep the previous status text. The warning appears only from the
                // third failure in a row.
                if (fails >= 3) setFg(
                    if (code == 404) "재연결 필요 (토큰 무효 또는 잠금)"
                    else "gateway 연결 안 됨 · 주소가 바뀌었을 수 있음 (메일 확인)")
                // poke()로 대기를 일찍 끝낼 수 있게 한다.
                wake = CompletableDeferred()
                // 3회 미만 실패는 5초, 이후엔 30초 대기.
                withTimeoutOrNull(if (fails < 3) 5_000L else 30_000L) { wake?.await() }
            }
        }
    }

    private fun check(s: JSONObject, sp: android.content.SharedPreferences, live: HashSet<String>) {
        val sid = s.getString("sid"); val name = s.optString("name")
        val watching = foreground && focused == sid  // 이 세션을 눈앞에서 보는 중

        // 1) 승인/질문 — 새 것만 알린다.
        //    (단 이 세션을 눈앞에서 보는 중이면 카드가 이미 화면에 있으니 생략.)
        val pend = s.getJSONArray("pending")
        for (j in 0 until pend.length()) {
            val p = pend.getJSONObject(j); val rid = p.getString("req_id")
            live.add(rid)
            // The n_ marker stops the same request from alerting again on every poll.
            if (sp.getBoolean("n_$rid", false)) continue
            if (watching) continue
            // nr_ maps the request to its session, so cancelResolved can find it later.
            sp.edit().putBoolean("n_$rid", true).putString("nr_$rid", sid).apply()
            val isQ = p.has("questions")
            val title = if (isQ) "질문: $name" else "승인 필요: $name"
            val body = if (isQ) p.getJSONArray("questions")
                .optJSONObject(0)?.optString("question") ?: ""
                else p.optString("title").ifEmpty { p.optString("tool") }
            val b = NotificationCompat.Builder(this, CH_NEED)
                .setSmallIcon(R.drawable.ic_stat).setContentTitle(title).setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(openPi(sid))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                // 10분 뒤 알림을 저절로 정리한다.
                .setTimeoutAfter(600_000L)
            if (!isQ) {
                // Only approval requests get allow/deny buttons. Questions open the app instead.
                b.addAction(0, "허용", ApproveReceiver.pi(this, sid, rid, true))
                 .addAction(0, "거부", ApproveReceiver.pi(this, sid, rid, false))
            }
            // The id is the req_id's hash, so cancelResolved can cancel this alert later without
            // storing the id.
            notify(rid.hashCode(), b.build())
        }
        // 2) 입력 대기 / 오류 등 주의 — 새 것만. 실행 중(working)이면 스킵.
        val attn = s.optInt("attn_seq"); val seen = s.optInt("seen_seq")
        val akey = "a_$sid"
        // Alert only when attn_seq is above both the last value alerted here and the seen_seq
        // reported by the server.
        if (attn > sp.getInt(akey, 0) && attn > seen) {
            // Returning before the key is recorded means the same attn_seq is evaluated again on a
            // later poll, once the session leaves working.
            if (s.optString("status") == "working") return  // 실행 중 멘트는 알림/진동 금지
            // first is computed before the key is written below, so it reflects whether this
            // session was ever recorded.
            val first = !sp.contains(akey)
            // 처음 보는 세션이면 유휴 10분 넘는 건 옛 상태로 간주해 스킵.
            val now = System.currentTimeMillis() / 1000.0
            // updated is in epoch seconds. For example, now=10000 and updated=9300 gives 700 s,
            // which is not fresh.
            val fresh = (now - s.optDouble("updated", 0.0)) < 600
            if (watching) return  // 읽고 있는 대화에는 알리지 않는다
            // The seq is recorded before the first/fresh check, so a stale state skipped once is
            // not reconsidered on the next poll.
            sp.edit().putInt(akey, attn).apply()
            if (first && !fresh) return
            val kind = s.optString("attn_kind")
            // 오류·사용량 한도는 승인 채널로, 그 외엔 완료 채널로 알린다.
            val (ch, title, body) = when (kind) {
                "error" -> Triple(CH_NEED, "오류로 멈춤: $name", s.optString("attn_text"))
                "rate_limit" -> Triple(CH_NEED, "사용량 한도: $name", s.optString("attn_text"))
                else -> Triple(CH_DONE, "입력 대기: $name", s.optString("summary"))
            }
            // Posting with the session's id replaces the previous attention alert for that session
            // instead of stacking a new one.
            notify(sid.hashCode(), NotificationCompat.Builder(this, ch)
                .setSmallIcon(R.drawable.ic_stat).setContentTitle(title).setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(openPi(sid)).build())
        }
    }

    private fun cancelResolved(sp: android.content.SharedPreferences, live: Set<String>) {
        val nm = NotificationManagerCompat.from(this)
        val ed = sp.edit()
        // Keys come from a snapshot of sp.all. Removals are batched into one editor and applied
        // after the loop.
        for (k in sp.all.keys) {
            if (!k.startsWith("nr_")) continue
            val rid = k.removePrefix("nr_")
            // A request that no longer appears as pending in any session is resolved, so its
            // notification is cancelled by the same id used when it was posted. Its nr_ key is
            // dropped, so it is checked only once.
            if (rid !in live) { nm.cancel(rid.hashCode()); ed.remove(k) }
        }
        ed.apply()
    }

    private fun notify(id: Int, n: Notification) {
        // If notification permission is missing, notify throws SecurityException. The alert is
        // dropped and polling continues.
        try { NotificationManagerCompat.from(this).notify(id, n) } catch (_: SecurityException) {}
    }
}
