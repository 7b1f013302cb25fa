/*
 * Downloads an APK from the item's URL into a file under apkDir, streaming the response body in 32
 * KB chunks. Progress is posted to the main thread through updateDownloadProgress, at most once
 * every 200 ms. On success, finishDownload receives the written file; any exception deletes the
 * partial file and is reported through finishDownloadError. The OkHttp call blocks, so this
 * expects to run on a background dispatcher.
 */
package com.calneno

import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun MainActivity.downloadApk(
    filename: String,
    item: AppItem,
    pos: Int,
    forceReinstall: Boolean
) {
    val dest = File(apkDir, filename)
    // Removes any earlier file with this name so the new download starts from an empty file.
    if (dest.exists()) dest.delete()
    try {
        val request = Request.Builder()
            .url(item.downloadUrl)
            .header("User-Agent", USER_AGENT)
            .build()
        val response = httpClient.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            throw Exception("HTTP ${response.code}")
        }
        val body = response.body ?: throw Exception("回應內容為空")
        // contentLength returns -1 when the server sends no length, so a total of zero or less
        // selects the status text without a percentage.
        val total = body.contentLength()
        FileOutputStream(dest).use { fos ->
            val buf = ByteArray(32_768)
            var downloaded = 0L
            var lastUpdate = 0L
            var n: Int
            body.byteStream().use { stream ->
                while (stream.read(buf).also { n = it } != -1) {
                    fos.write(buf, 0, n)
                    downloaded += n
                    val now = System.currentTimeMillis()
                    // Refresh the progress display at most every 200 ms
                    if (now - lastUpdate >= 200L) {
                        lastUpdate = now
                        // For example, 5,242,880 of 10,485,760 bytes gives 50.
                        val progress = if (total > 0) (downloaded * 100 / total).toInt() else 0
                        val dlMb = downloaded / 1_048_576f
                        val totalMb = total / 1_048_576f
                        val status = if (total > 0)
                            "下載中 ${"%.1f".format(dlMb)} / ${"%.1f".format(totalMb)} MB"
                        else "已下載 ${"%.1f".format(dlMb)} MB"
                        withContext(Dispatchers.Main) { updateDownloadProgress(item, progress, status, pos) }
                    }
                }
            }
        }
        withContext(Dispatchers.Main) {
            finishDownload(item, pos, forceReinstall, dest, filename)
        }
    } catch (e: Exception) {
        // Removes the partial file so a failed download leaves nothing behind.
        dest.delete()
        withContext(Dispatchers.Main) {
            finishDownloadError(item, pos, e)
        }
    }
}
