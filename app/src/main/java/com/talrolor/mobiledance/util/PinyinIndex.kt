/*
 * Turns a label into two lowercase a–z search keys: its words joined together, and the first
 * letter of each word. build splits the label into alternating Han and non-Han runs,
 * transliterates Han runs to pinyin, removes tone marks, splits on whitespace and keeps only ASCII
 * letters. forLabel memoizes each result by exact label text.
 */
package com.talrolor.mobiledance.util

import android.icu.text.Transliterator
import java.text.Normalizer

/**
 * Builds pinyin indexes (full + initial) from arbitrary label text.
 *
 * Diacritic-stripped lowercase form of the ICU `Han-Latin` transliterator,
 * plus NFD-based tone mark removal so 空格 → "kongge" not "kōnggé".
 * Caches per label.
 */
object PinyinIndex {

    private val hanLatin by lazy {
        Transliterator.getInstance("Han-Latin")
    }

    data class Entry(val pinyin: String, val initials: String)

    /**
     * Entries are never evicted, so the cache grows with every distinct label.
     */
    private val cache = HashMap<String, Entry>()

    fun forLabel(label: String): Entry = cache.getOrPut(label) { build(label) }

    private fun build(label: String): Entry {
        val words = mutableListOf<String>()
        for (run in Regex("\\p{sc=Han}+|[^\\p{sc=Han}]+").findAll(label)) {
            val seg = run.value
            // Only runs starting in the basic CJK block are transliterated; other Han characters
            // pass through and are then removed by the a–z filter.
            val isChinese = seg.first() in '\u4e00'..'\u9fff'
            val converted = if (isChinese) hanLatin.transliterate(seg) else seg
            val withoutTones = stripTones(converted)
            for (w in withoutTones.split(Regex("\\s+"))) {
                // Digits, punctuation and other non-ASCII letters are dropped, so "Jump 2" yields
                // only the word "jump".
                val lower = w.lowercase().filter { it in 'a'..'z' }
                if (lower.isNotEmpty()) words.add(lower)
            }
        }
        val pinyin = words.joinToString("")
        // For example, "空格" gives the words "kong" and "ge", so pinyin is "kongge" and initials is
        // "kg".
        val initials = words.map { it[0] }.joinToString("")
        return Entry(pinyin, initials)
    }

    private fun stripTones(s: String): String {
        // NFD splits an accented letter such as ō into o plus a combining mark, so the marks can
        // be removed one by one.
        val nfd = Normalizer.normalize(s, Normalizer.Form.NFD)
        val sb = StringBuilder(nfd.length)
        var i = 0
        while (i < nfd.length) {
            val c = nfd[i]
            // ü is written as v, as in common pinyin input
            if ((c == 'u' || c == 'U') && i + 1 < nfd.length && nfd[i + 1] == COMBINING_DIAERESIS) {
                sb.append(if (c == 'u') 'v' else 'V')
                i += 2
                continue
            }
            if (Character.getType(c) != Character.NON_SPACING_MARK.toInt()) sb.append(c)
            i++
        }
        return sb.toString()
    }

    private const val COMBINING_DIAERESIS = '\u0308'
}
