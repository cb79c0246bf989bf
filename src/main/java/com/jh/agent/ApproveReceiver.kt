package com.jh.agent

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

// 승인 알림의 허용/거부 버튼. 결정을 gateway에 보내면 다음 폴링이 알림을 지운다.
class ApproveReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        val body = JSONObject().put("sid", i.getStringExtra("sid")).put("req_id", i.getStringExtra("rid"))
            .put("allow", i.getBooleanExtra("allow", false)).toString()
        val (url, tok) = Prefs.cfg(ctx)
        val done = goAsync()
        // 네트워크는 메인 스레드 밖에서.
        thread {
            try {
                val c = (URL("$url/v1/respond").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; doOutput = true; connectTimeout = 15000; readTimeout = 15000
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Authorization", "Bearer $tok")
                }
                c.outputStream.use { it.write(body.toByteArray()) }
                if (c.responseCode != 200) Log.w("JHA", "respond ${c.responseCode}")
            } catch (e: Exception) { Log.w("JHA", "respond 실패", e) }
            finally { done.finish() }
        }
    }

    companion object {
        fun pi(ctx: Context, sid: String, rid: String, allow: Boolean): PendingIntent = PendingIntent.getBroadcast(
            ctx, "$rid/$allow".hashCode(),
            Intent(ctx, ApproveReceiver::class.java).putExtra("sid", sid).putExtra("rid", rid).putExtra("allow", allow),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
