/*
 * The settings screen, built in code like the rest of the app. It shows every stored setting and
 * writes each change through the repository: the motion drop-down (auto-play or one motion), the
 * auto-play switch, four sliders, three switches and the language drop-down. render puts the
 * stored values on every control whenever settings change; writes only come from the user. The
 * update section checks for a newer release, downloads it with progress, can cancel, and hands the
 * finished file to the installer; two links open the project page and the website.
 */
package com.talrolor.mobiledance.settings

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.talrolor.mobiledance.R
import com.talrolor.mobiledance.dance.MotionAssetRepository
import com.talrolor.mobiledance.dance.localizedMotionName
import com.talrolor.mobiledance.storage.LauncherSettings
import com.talrolor.mobiledance.storage.SettingsRepository
import com.talrolor.mobiledance.update.UpdateManager
import com.talrolor.mobiledance.util.AppLocale
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch

class SettingsActivity : AppCompatActivity() {

    internal lateinit var repo: SettingsRepository
    private var current = LauncherSettings()
    private val motions by lazy { MotionAssetRepository(this).catalog() }
    private val updates by lazy { UpdateManager(this) }
    private var release: UpdateManager.Release? = null
    private var apk: File? = null

    private lateinit var motionSpinner: Spinner
    private lateinit var autoPlaySwitch: Switch
    private lateinit var showLabelsSwitch: Switch
    private lateinit var lockSwitch: Switch
    private lateinit var reduceMotionSwitch: Switch
    private class Slider(val bar: SeekBar, val min: Int, val value: (LauncherSettings) -> Int, val show: (Int) -> Unit)
    private val sliders = ArrayList<Slider>()
    private lateinit var updateStatus: TextView
    private lateinit var downloadButton: TextView
    private lateinit var cancelButton: TextView
    private lateinit var installButton: TextView

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repo = SettingsRepository(applicationContext)
        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(18), dp(18), dp(24))
        }
        list.addView(text(getString(R.string.settings_title), 22f))

        list.addView(header(R.string.settings_motion))
        val labels = arrayListOf(getString(R.string.settings_auto_play_entry))
        motions.forEach { labels.add(localizedMotionName(it.name, it.nameEn)) }
        motionSpinner = spinner(MotionDropdownAdapter(this, labels)) { pos ->
            // render selects the stored entry too; only a different choice is written.
            if (pos == 0 && !current.autoPlay) lifecycleScope.launch { enableAutoPlay(this@SettingsActivity) }
            val m = motions.getOrNull(pos - 1)
            if (m != null && (current.autoPlay || m.id != current.motionId)) lifecycleScope.launch { selectMotion(this@SettingsActivity, m) }
        }
        list.addView(motionSpinner)
        autoPlaySwitch = switch(list, R.string.settings_auto_play) { setAutoPlay(it) }

        slider(list, R.string.settings_speed, 10, 40, { (it.speed * 20).toInt() }, { String.format(Locale.getDefault(), "%.2f×", it / 20f) }) { setSpeed(it) }
        slider(list, R.string.settings_stage_scale, 40, 85, { (it.stageScale * 100 + 0.5f).toInt() }, { "$it%" }) { setStageScale(it) }
        slider(list, R.string.settings_icon_count, 5, 24, { it.iconCount }, { "$it" }) { setIconCount(it) }
        slider(list, R.string.settings_fixed_bpm, 60, 180, { it.fixedBpm }, { "$it" }) { setFixedBpm(it) }
        showLabelsSwitch = switch(list, R.string.settings_show_labels) { setShowLabels(it) }
        lockSwitch = switch(list, R.string.settings_performance_lock) { setPerformanceLock(it) }
        reduceMotionSwitch = switch(list, R.string.settings_reduce_motion) { setReduceMotion(it) }

        list.addView(header(R.string.settings_language))
        val tags = listOf(AppLocale.TAG_SYSTEM, AppLocale.TAG_ZH, AppLocale.TAG_EN)
        val languages = listOf(getString(R.string.settings_language_system), getString(R.string.settings_language_zh), getString(R.string.settings_language_en))
        val tag = AppLocale.currentTag(this)
        list.addView(spinner(LanguageDropdownAdapter(this, languages, tags, tag)) { pos ->
            if (tags[pos] != tag) { AppLocale.setTag(this, tags[pos]); recreate() }
        }.apply { setSelection(tags.indexOf(tag).coerceAtLeast(0)) })

        buildUpdateSection(list)
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.rgb(22, 19, 43))
            addView(list)
        })
        lifecycleScope.launch { repo.settings.collect(SettingsRenderCollector(this@SettingsActivity)) }
    }

    internal fun render(s: LauncherSettings) {
        current = s
        val pos = if (s.autoPlay) 0 else motions.indexOfFirst { it.id == s.motionId } + 1
        if (motionSpinner.selectedItemPosition != pos) motionSpinner.setSelection(pos)
        autoPlaySwitch.isChecked = s.autoPlay
        showLabelsSwitch.isChecked = s.showLabels
        lockSwitch.isChecked = s.performanceLock
        reduceMotionSwitch.isChecked = s.reduceMotion
        for (sl in sliders) {
            val v = sl.value(s)
            sl.bar.progress = v - sl.min
            sl.show(v)
        }
    }

    private fun buildUpdateSection(list: LinearLayout) {
        list.addView(header(R.string.update_title))
        updateStatus = text("", 13f)
        list.addView(updateStatus)
        list.addView(button(R.string.update_check) { checkForUpdate() })
        downloadButton = button(R.string.update_download) { download() }.apply { visibility = View.GONE }
        cancelButton = button(R.string.update_cancel) { updates.cancelDownload() }.apply { visibility = View.GONE }
        installButton = button(R.string.update_install) { apk?.let(updates::install) }.apply { visibility = View.GONE }
        listOf(downloadButton, cancelButton, installButton).forEach(list::addView)
        list.addView(button(R.string.update_project_page) { openUrl(UpdateManager.REPO_URL) })
        list.addView(button(R.string.update_website) { openUrl(UpdateManager.WEBSITE_URL) })
    }

    private fun checkForUpdate() {
        updateStatus.text = getString(R.string.update_checking)
        lifecycleScope.launch {
            val r = updates.fetchLatest()
            val cur = updates.currentVersion()
            release = r?.takeIf { updates.isNewer(it.tag, cur) }
            updateStatus.text = when {
                r == null -> getString(R.string.update_check_failed)
                release == null -> getString(R.string.update_up_to_date, cur)
                else -> getString(R.string.update_found, r.title, Formatter.formatShortFileSize(this@SettingsActivity, r.sizeBytes)) + "\n" + r.notes
            }
            downloadButton.visibility = if (release != null) View.VISIBLE else View.GONE
            installButton.visibility = View.GONE
        }
    }

    private fun download() {
        val r = release ?: return
        downloadButton.visibility = View.GONE
        cancelButton.visibility = View.VISIBLE
        lifecycleScope.launch {
            val file = updates.downloadApk(r,
                onProgress = { read, total ->
                    val pct = if (total > 0) (read * 100 / total).toInt() else 0
                    runOnUiThread { updateStatus.text = getString(R.string.update_downloading, pct) }
                },
                onMirrorSwitched = { mirror ->
                    if (mirror) runOnUiThread { Toast.makeText(this@SettingsActivity, R.string.update_mirror, Toast.LENGTH_SHORT).show() }
                })
            apk = file
            cancelButton.visibility = View.GONE
            installButton.visibility = if (file != null) View.VISIBLE else View.GONE
            downloadButton.visibility = if (file != null) View.GONE else View.VISIBLE
            if (file == null && !updates.isDownloadCancelled) updateStatus.text = getString(R.string.update_failed)
        }
    }

    private fun openUrl(url: String) {
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    private fun slider(
        list: LinearLayout, title: Int, min: Int, max: Int,
        value: (LauncherSettings) -> Int, format: (Int) -> String, write: suspend SettingsActivity.(Int) -> Unit,
    ) {
        val label = text("", 14f)
        val show: (Int) -> Unit = { label.text = getString(title) + "  " + format(it) }
        val bar = SeekBar(this).apply {
            this.max = max - min
            setOnSeekBarChangeListener(SeekBarChangeListener({ v ->
                show(v); lifecycleScope.launch { write(v) }
            }, min))
        }
        sliders.add(Slider(bar, min, value, show))
        list.addView(label)
        list.addView(bar)
    }

    private fun switch(list: LinearLayout, title: Int, write: suspend SettingsActivity.(Boolean) -> Unit): Switch =
        Switch(this).apply {
            text = getString(title)
            setTextColor(Color.WHITE)
            textSize = 14f
            setPadding(0, dp(10), 0, dp(10))
            // A click is the user's; render changes isChecked without one.
            setOnClickListener { lifecycleScope.launch { write(isChecked) } }
            list.addView(this)
        }

    private fun spinner(adapter: ArrayAdapter<String>, onPick: (Int) -> Unit) = Spinner(this).apply {
        this.adapter = adapter
        setPopupBackgroundDrawable(GradientDrawable().apply { setColor(Color.rgb(40, 35, 70)) })
        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = onPick(position)
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    private fun header(title: Int) = text(getString(title), 16f).apply { setPadding(0, dp(18), 0, dp(6)) }

    private fun text(s: String, size: Float) = TextView(this).apply {
        text = s
        textSize = size
        setTextColor(Color.WHITE)
        setPadding(0, dp(6), 0, dp(2))
    }

    private fun button(title: Int, onClick: () -> Unit) = TextView(this).apply {
        text = getString(title)
        textSize = 14f
        setTextColor(Color.WHITE)
        setPadding(dp(16), dp(10), dp(16), dp(10))
        background = GradientDrawable().apply { setColor(Color.argb(200, 108, 77, 246)); cornerRadius = dp(20).toFloat() }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) }
        setOnClickListener { onClick() }
    }

    internal fun dp(v: Number): Int = (v.toFloat() * resources.displayMetrics.density).toInt()
}
