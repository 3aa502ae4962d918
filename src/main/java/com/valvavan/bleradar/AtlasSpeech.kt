/*
 * Strips Markdown marks, emoji and extra whitespace from model text.
 */
package com.valvavan.bleradar

object AtlasSpeech {
    /**
     * Colons become periods before runs of dots collapse, so "## Tip: **Scan** 🔍 ." becomes "Tip.
     * Scan.".
     */
    fun clean(raw: String): String {
        return raw
            .replace(Regex("(?m)^#{1,6}\\s*"), "")
            .replace(Regex("(?m)^\\s*[-*]\\s+"), "")
            .replace("**", "")
            .replace("__", "")
            .replace("`", "")
            .replace(':', '.')
            .replace(Regex("[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\uFE0F\\u200D]"), "")
            .replace(Regex("\\s+([,.!?])"), "$1")
            .replace(Regex("[.]{2,}"), ".")
            .replace(Regex("[ \\t]+"), " ")
            .replace(Regex("\\n{3,}"), "\n\n")
            .trim()
    }
}
