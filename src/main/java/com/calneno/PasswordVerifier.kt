/*
 * Sends a package name and password to the server's verify endpoint and starts the download only
 * when the reply's ok flag is true. execute() blocks the calling thread, so the toasts and the
 * download start are moved to the main thread.
 */
package com.calneno

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

suspend fun verifyPassword(
    activity   : MainActivity,
    item       : AppItem,
    password   : String,
    forceReinstall: Boolean
) {
    try {
        val body = FormBody.Builder()
            .add("package",  item.packageName)
            .add("password", password)
            .build()

        val response = activity.httpClient.newCall(
            Request.Builder()
                .url("${activity.SERVER_URL}/api/verify.php")
                .header("User-Agent", activity.USER_AGENT)
                .post(body)
                .build()
        ).execute()

        // A missing body becomes an empty JSON object, so ok defaults to false and the default
        // message is shown.
        val responseText = response.body?.string() ?: "{}"
        val json  = JSONObject(responseText)
        val ok    = json.optBoolean("ok",  false)
        val msg   = json.optString("msg", "密碼錯誤")

        withContext(Dispatchers.Main) {
            if (ok) {
                activity.startDownload(item, forceReinstall)
            } else {
                Toast.makeText(activity, "❌ $msg", Toast.LENGTH_SHORT).show()
            }
        }
    } catch (e: Exception) {
        // Network and JSON parse errors end here; no download starts.
        withContext(Dispatchers.Main) {
            Toast.makeText(activity, "驗證失敗：${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
