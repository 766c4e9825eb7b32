/*
 * Reads the motion catalog and motion clips from app assets and caches the results in memory. load
 * tries the requested id, then FALLBACK_ID. tryLoad checks the id, reads the file, refuses text
 * that is too long, and parses it. Every failure is logged and becomes null or an empty catalog.
 */
package com.talrolor.mobiledance.dance

import android.content.Context
import android.content.res.AssetManager
import android.util.Log

import com.talrolor.dancecore.model.MotionClip
import com.talrolor.dancecore.motion.MotionParseException
import com.talrolor.dancecore.motion.MotionParser

import kotlinx.serialization.json.Json

/**
 * 从 assets/motions 加载动作索引与动作片段；失败时记录日志并返回空结果，不抛出。
 */
class MotionAssetRepository(context: Context) {

    private val assets: AssetManager = context.assets
    /**
     * A null value marks a failed id. load treats a cached null as a miss and tries that id again.
     */
    private val cache = HashMap<String, MotionClip?>()
    private var cachedCatalog: List<MotionCatalogEntry>? = null

    companion object {
        private const val TAG = "MotionAssetRepo"
        const val FALLBACK_ID = "basketball"

        // 单片段 JSON 上限（字符数）。超过即拒绝加载。
        const val MAX_CHARS = 10 * 1024 * 1024

        // 动作 ID 白名单，拼进 assets 路径前校验，防止路径穿越。
        private val ID_PATTERN = Regex("[a-z0-9_]+")
    }

    fun catalog(): List<MotionCatalogEntry> {
        val cached = cachedCatalog
        if (cached != null) return cached
        // A failed read or decode is also cached, as an empty list, so catalog never retries
        // within this instance.
        val entries = try {
            val text = assets.open("motions/index.json")
                .bufferedReader().use { it.readText() }
            Json { ignoreUnknownKeys = true }
                .decodeFromString(MotionCatalogDto.serializer(), text).entries
        } catch (e: Exception) {
            // 索引缺失/损坏：返回空表。
            Log.w(TAG, "motions/index.json 读取失败", e)
            emptyList()
        }
        cachedCatalog = entries
        return entries
    }

    /** 加载 motionId；失败时回退到 FALLBACK_ID。 */
    fun load(motionId: String): MotionClip? {
        cache[motionId]?.let { return it }
        // Example: load("waltz") tries waltz, then basketball. A failed waltz is cached as null,
        // and the basketball clip is returned and cached under basketball only.
        val order = if (motionId == FALLBACK_ID) listOf(motionId)
                    else listOf(motionId, FALLBACK_ID)
        for (id in order) {
            val clip = tryLoad(id)
            cache[id] = clip
            if (clip != null) return clip
        }
        return null
    }

    private fun tryLoad(id: String): MotionClip? {
        // 拼文件路径前先按白名单校验 ID。
        if (!ID_PATTERN.matches(id)) return null
        val path = "motions/$id.json"
        val text = try {
            assets.open(path).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            Log.w(TAG, "$path 读取失败", e)
            return null
        }
        return try {
            // MAX_CHARS counts String characters (10 × 1024 × 1024), the same 10 MiB that the log
            // message names.
            if (text.length > MAX_CHARS) {
                Log.w(TAG, "$path 超过 10 MiB 上限，拒绝加载")
                null
            } else {
                MotionParser.parse(text)
            }
        } catch (e: MotionParseException) {
            Log.w(TAG, "$path 解析失败：${e.message}")
            null
        } catch (e: Exception) {
            Log.w(TAG, "$path 读取失败", e)
            null
        }
    }
}
