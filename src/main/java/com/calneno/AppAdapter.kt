/*
 * Binds a list of app entries to recycled `item_app` rows. Each row shows the label, an icon
 * loaded through Glide, the installed and latest versions, and an optional release note. Below
 * that it shows either a download progress panel or the check, update and reinstall buttons. Each
 * bind reads the item's current fields, so a changed state shows only when the row is bound again.
 * Button taps go to the three constructor callbacks; the check callback also gets the row's
 * position at the time of the tap.
 */
package com.calneno

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

class AppAdapter(
    private val items: List<AppItem>,
    private val onCheck: (AppItem, Int) -> Unit,
    private val onUpdate: (AppItem) -> Unit,
    private val onForceReinstall: (AppItem) -> Unit
) : RecyclerView.Adapter<AppAdapter.VH>() {

    /**
     * Looks up every child view once when the holder is created, so binding never repeats
     * `findViewById`.
     */
    inner class VH(val v: View) : RecyclerView.ViewHolder(v) {
        val ivAppIcon       : ImageView   = v.findViewById(R.id.ivAppIcon)
        val tvAppLabel      : TextView    = v.findViewById(R.id.tvAppLabel)
        val tvPackage       : TextView    = v.findViewById(R.id.tvPackage)
        val tvInstalled     : TextView    = v.findViewById(R.id.tvInstalled)
        val tvLatest        : TextView    = v.findViewById(R.id.tvLatest)
        val tvNote          : TextView    = v.findViewById(R.id.tvNote)
        val btnCheck        : Button      = v.findViewById(R.id.btnCheck)
        val btnUpdate       : Button      = v.findViewById(R.id.btnUpdate)
        val btnForceReinstall: Button     = v.findViewById(R.id.btnForceReinstall)
        val layoutProgress  : View        = v.findViewById(R.id.layoutProgress)
        val layoutButtons   : View        = v.findViewById(R.id.layoutButtons)
        val tvDownloadStatus: TextView    = v.findViewById(R.id.tvDownloadStatus)
        val tvDownloadPercent: TextView   = v.findViewById(R.id.tvDownloadPercent)
        val downloadProgressBar: ProgressBar = v.findViewById(R.id.downloadProgressBar)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false))

    override fun getItemCount() = items.size

    /**
     * Clearing cancels any pending Glide load for this ImageView, so a late icon from the previous
     * item cannot appear in the reused row.
     */
    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        // 回收時清除圖片請求
        Glide.with(holder.v.context).clear(holder.ivAppIcon)
    }

    override fun onBindViewHolder(h: VH, pos: Int) {
        val item = items[pos]
        val ctx = h.v.context

        // ── 應用名稱 & 包名 ────────────────────────────────
        h.tvPackage.text = item.packageName
        h.tvAppLabel.text = buildString {
            // A blank label falls back to the package name, and the lock marker is appended only
            // for items that require a password.
            append(item.appLabel.ifEmpty { item.packageName })
            if (item.requiresPassword) append("  🔐")
        }

        // ── App 圖示 ──────────────────────────────────────
        val density = ctx.resources.displayMetrics.density
        // Converts a 12dp corner radius to pixels, truncating: at density 1.5 this gives 18 px, at
        // density 2.0 it gives 24 px.
        val cornerPx = (12 * density).toInt()
        val glideOptions = RequestOptions()
            .transform(RoundedCorners(cornerPx))
            .placeholder(android.R.drawable.sym_def_app_icon)
            .error(android.R.drawable.sym_def_app_icon)
            .override(128, 128)

        // An in-memory bitmap takes priority over the URL; with neither, the platform default icon
        // is set directly without Glide.
        when {
            item.iconBitmap != null ->
                Glide.with(ctx).load(item.iconBitmap).apply(glideOptions).into(h.ivAppIcon)
            item.iconUrl.isNotEmpty() ->
                Glide.with(ctx).load(item.iconUrl).apply(glideOptions).into(h.ivAppIcon)
            else ->
                h.ivAppIcon.setImageResource(android.R.drawable.sym_def_app_icon)
        }

        // ── 已安裝版本 ────────────────────────────────────
        h.tvInstalled.text = if (item.installedVersionCode == 0L) "未安裝"
        else "${item.installedVersionName} (${item.installedVersionCode})"

        // ── 最新版本 ──────────────────────────────────────
        h.tvLatest.text = when {
            // A non-empty error replaces the version text, turns it red and hides both the update
            // and reinstall buttons below.
            item.errorMsg.isNotEmpty() -> item.errorMsg
            else -> "${item.latestVersionName} (${item.latestVersionCode})"
        }
        // The colours are ARGB literals; `toInt()` keeps the bit pattern, so opaque colours become
        // negative ints.
        h.tvLatest.setTextColor(when {
            item.errorMsg.isNotEmpty() -> 0xFFE53935.toInt()
            item.needUpdate            -> 0xFF4CAF50.toInt()
            else                       -> 0xFF555555.toInt()
        })

        // ── 更新日誌 ──────────────────────────────────────
        h.tvNote.visibility = if (item.releaseNote.isNotEmpty()) View.VISIBLE else View.GONE
        // Text is written only when the note is visible; a hidden row keeps whatever text it had
        // before.
        if (item.releaseNote.isNotEmpty()) h.tvNote.text = "📝 ${item.releaseNote}"

        // ── 下載中：顯示 ProgressBar，隱藏按鈕 ──────────
        if (item.isDownloading) {
            // While downloading, the buttons are hidden so none can be tapped. The progress value
            // drives both the bar and the label, so 42 shows as "42%".
            h.layoutProgress.visibility = View.VISIBLE
            h.layoutButtons.visibility = View.GONE
            h.tvDownloadStatus.text = item.downloadStatus.ifEmpty { "下載中..." }
            h.tvDownloadPercent.text = "${item.downloadProgress}%"
            h.downloadProgressBar.progress = item.downloadProgress
        } else {
            h.layoutProgress.visibility = View.GONE
            h.layoutButtons.visibility = View.VISIBLE

            // 按鈕狀態
            h.btnCheck.isEnabled = !item.isLoading
            // The check button is disabled and relabelled while a check for this item is running.
            h.btnCheck.text = if (item.isLoading) "檢查中..." else "🔍 重新檢查"

            // Update appears only when an update is needed and there is no error.
            h.btnUpdate.visibility =
                if (item.needUpdate && item.errorMsg.isEmpty()) View.VISIBLE else View.GONE
            // Reinstall needs an installed version, meaning a code above 0, which is the same 0
            // that shows the not-installed text.
            h.btnForceReinstall.visibility =
                if (item.installedVersionCode > 0L && item.errorMsg.isEmpty()) View.VISIBLE else View.GONE
        }

        // ── 按鈕事件 ──────────────────────────────────────
        h.btnCheck.setOnClickListener {
            // The position is read at tap time rather than using the bound `pos`, because the row
            // may have moved since binding. A `NO_POSITION` result is ignored.
            val p = h.bindingAdapterPosition
            if (p != RecyclerView.NO_POSITION) onCheck(item, p)
        }
        // Update and reinstall pass only the item captured at bind time, with no position.
        h.btnUpdate.setOnClickListener { onUpdate(item) }
        h.btnForceReinstall.setOnClickListener { onForceReinstall(item) }
    }
}
