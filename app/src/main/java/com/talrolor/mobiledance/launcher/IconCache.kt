/*
 * Turns a launcher activity's icon into a bitmap and keeps it per AppKey until it is evicted by
 * package, cleared, or dropped under memory pressure. Loads may run on any thread.
 */
package com.talrolor.mobiledance.launcher

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas

class IconCache(private val context: Context) {

    private val bitmaps = HashMap<AppKey, Bitmap>()

    fun loadIcon(info: LauncherActivityInfo, key: AppKey): Bitmap {
        synchronized(bitmaps) { bitmaps[key]?.let { return it } }
        val drawable = info.getIcon(context.resources.displayMetrics.densityDpi)
        // Icons without an intrinsic size are drawn at 48 dp.
        val fallback = (48 * context.resources.displayMetrics.density).toInt()
        val w = drawable.intrinsicWidth.takeIf { it > 0 } ?: fallback
        val h = drawable.intrinsicHeight.takeIf { it > 0 } ?: fallback
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, w, h)
        drawable.draw(Canvas(bmp))
        synchronized(bitmaps) { bitmaps[key] = bmp }
        return bmp
    }

    /** Drops every icon of [pkg]; the trailing slash keeps "a.b" from matching "a.bc". */
    fun evictPackage(pkg: String) {
        synchronized(bitmaps) { bitmaps.keys.removeAll { it.componentFlat.startsWith("$pkg/") } }
    }

    fun clear() {
        synchronized(bitmaps) { bitmaps.clear() }
    }

    fun onTrimMemory(level: Int) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) clear()
    }
}
