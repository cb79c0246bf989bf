package com.jh.agent

import android.content.Context
import android.content.SharedPreferences

// 앱 설정 저장소. url·token 키는 페이지도 JHA.get/set으로 읽고 쓴다.
object Prefs {
    fun get(ctx: Context): SharedPreferences = ctx.getSharedPreferences("jhagent", Context.MODE_PRIVATE)

    fun cfg(ctx: Context): Pair<String, String> =
        get(ctx).let { Pair(it.getString("url", null) ?: "", it.getString("token", null) ?: "") }

    fun setCfg(ctx: Context, url: String, token: String) {
        get(ctx).edit().putString("url", url).putString("token", token).apply()
    }
}
