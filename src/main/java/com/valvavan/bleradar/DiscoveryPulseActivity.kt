/*
 * Shows a leaderboard screen: the caller's own standing, a daily bonus bar and three ranked lists
 * for today, week and all time. onCreate binds the views and starts one load. loadBoard fetches a
 * JSON response on a background thread, then passes its parts to renderOwn and renderRows on the
 * UI thread. A failed or null response fills all three lists with the empty placeholder and shows
 * retry text.
 */
package com.valvavan.bleradar

import android.os.Bundle
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

class DiscoveryPulseActivity : AppCompatActivity() {

    private lateinit var identity: NodeIdentity
    private lateinit var ownTitle: TextView
    private lateinit var ownStats: TextView
    private lateinit var dailyProgress: ProgressBar
    private lateinit var dailyText: TextView
    /**
     * Each of the three list containers is cleared and rebuilt by renderRows on every load.
     */
    private lateinit var todayList: LinearLayout
    private lateinit var weekList: LinearLayout
    private lateinit var allTimeList: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discovery_pulse)
        identity = NodeIdentity(this)
        ownTitle = findViewById(R.id.pulseOwnTitle)
        ownStats = findViewById(R.id.pulseOwnStats)
        dailyProgress = findViewById(R.id.pulseDailyProgress)
        dailyText = findViewById(R.id.pulseDailyText)
        todayList = findViewById(R.id.pulseTodayList)
        weekList = findViewById(R.id.pulseWeekList)
        allTimeList = findViewById(R.id.pulseAllTimeList)
        findViewById<ImageButton>(R.id.pulseBackButton).setOnClickListener { finish() }
        // In this class, onCreate is the only caller of loadBoard, so the board loads once for
        // each activity instance.
        loadBoard()
    }

    private fun loadBoard() {
        // The loading text stays until the UI-thread callback below replaces it with an error, the
        // first-catch text or the own title.
        ownTitle.setText(R.string.discovery_pulse_loading)
        // The fetch runs off the main thread, and views are touched only inside runOnUiThread,
        // because Android views may be changed only on the UI thread.
        Thread {
            val response = identity.fetchDiscoveryPulseLeaderboard()
            runOnUiThread {
                // A null response and a missing or false "ok" are both treated as failure, because
                // the comparison with true is false in each case.
                val ok = response?.optBoolean("ok", false) == true
                if (!ok) {
                    ownTitle.setText(R.string.discovery_pulse_board_unavailable)
                    ownStats.setText(R.string.discovery_pulse_board_retry)
                    renderRows(null, todayList)
                    renderRows(null, weekList)
                    renderRows(null, allTimeList)
                    return@runOnUiThread
                }
                // Past the failure branch, response is known to be non-null, so it is used without
                // a safe call. A missing "own" object reaches renderOwn as null.
                renderOwn(response.optJSONObject("own"))
                val boards = response.optJSONObject("boards")
                renderRows(boards?.optJSONArray("today"), todayList)
                renderRows(boards?.optJSONArray("week"), weekList)
                renderRows(boards?.optJSONArray("all_time"), allTimeList)
            }
        }.start()
    }

    private fun renderOwn(own: JSONObject?) {
        // No own record resets every own-section widget, so values from an earlier render cannot
        // remain.
        if (own == null) {
            ownTitle.setText(R.string.discovery_pulse_first_catch)
            ownStats.setText("")
            dailyProgress.progress = 0
            dailyText.setText(R.string.discovery_pulse_daily_placeholder)
            return
        }
        // optString turns a JSON null into the text "null", so that text and blank strings both
        // count as no alias.
        val alias = own.optString("alias").takeIf { it.isNotBlank() && it != "null" }
        val levelKey = own.optString("level")
        // Any level key not listed here, including an empty one, shows the scout label.
        val levelLabel = when (levelKey) {
            "Signal Seeker" -> getString(R.string.discovery_pulse_level_signal_seeker)
            "Pathfinder" -> getString(R.string.discovery_pulse_level_pathfinder)
            "Field Hunter" -> getString(R.string.discovery_pulse_level_field_hunter)
            "Pulse Master" -> getString(R.string.discovery_pulse_level_pulse_master)
            else -> getString(R.string.discovery_pulse_level_scout)
        }
        ownTitle.text =
            if (alias == null) getString(R.string.discovery_pulse_first_catch)
            else getString(R.string.discovery_pulse_own_title, alias, levelLabel)
        val ranks = own.optJSONObject("ranks")
        val todayRank = ranks?.optInt("today", 0) ?: 0
        val todayCatches = own.optInt("today_catches", 0)
        val weekCatches = own.optInt("week_catches", 0)
        val allCatches = own.optInt("all_time_catches", 0)
        val streak = own.optInt("streak_days", 0)
        // A rank of 0, whether missing or sent as zero, and any negative rank show the unranked
        // text instead of "#0".
        val rankDisplay = if (todayRank > 0) "#$todayRank" else getString(R.string.discovery_pulse_unranked)
        ownStats.text = getString(
            R.string.discovery_pulse_own_stats,
            todayCatches,
            weekCatches,
            allCatches,
            streak,
            rankDisplay
        )
        // A missing field defaults to 5 remaining, and out-of-range values are clamped. For
        // example, remaining 2 gives used 3, the bar is set to 3 and the text shows 3 used and 2
        // left. Remaining 0 shows the completion text.
        val remaining = own.optInt("bonus_remaining_today", 5).coerceIn(0, 5)
        val used = 5 - remaining
        dailyProgress.progress = used
        dailyText.text = if (remaining > 0) {
            getString(R.string.discovery_pulse_daily_progress, used, remaining)
        } else {
            getString(R.string.discovery_pulse_daily_complete)
        }
    }

    private fun renderRows(rows: JSONArray?, container: LinearLayout) {
        container.removeAllViews()
        // A null or empty array shows a single muted placeholder line instead of cards.
        if (rows == null || rows.length() == 0) {
            val empty = TextView(this).apply {
                text = getString(R.string.discovery_pulse_board_empty)
                setTextColor(getColor(R.color.text_muted))
                textSize = 13f
                setPadding(dpToPx(4), dpToPx(14), dpToPx(4), dpToPx(8))
            }
            container.addView(empty)
            return
        }
        for (index in 0 until rows.length()) {
            // Entries that are not JSON objects are skipped without a card.
            val row = rows.optJSONObject(index) ?: continue
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12))
                setBackgroundResource(R.drawable.bg_card_soft)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dpToPx(8) }
            }
            // A missing "position" falls back to the array index plus 1. When an earlier entry has
            // been skipped, this index-based number can leave gaps.
            val position = row.optInt("position", index + 1)
            card.addView(
                TextView(this).apply {
                    text = "#$position"
                    textSize = 16f
                    // Positions 1 to 3 use the amber accent, and all lower positions use the
                    // secondary text color.
                    setTextColor(getColor(if (position <= 3) R.color.accent_amber else R.color.text_secondary))
                    typeface = resources.getFont(R.font.space_grotesk)
                    layoutParams = LinearLayout.LayoutParams(dpToPx(52), LinearLayout.LayoutParams.WRAP_CONTENT)
                }
            )
            card.addView(
                TextView(this).apply {
                    text = row.optString("alias", "PULSE")
                    textSize = 14f
                    setTextColor(getColor(R.color.text_primary))
                    typeface = resources.getFont(R.font.space_grotesk)
                    // The rank column has a fixed width of 52 dp. Width 0 with weight 1 lets the
                    // alias fill the space left between the rank and the catches count.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                }
            )
            card.addView(
                TextView(this).apply {
                    text = getString(R.string.discovery_pulse_catches, row.optInt("catches", 0))
                    textSize = 13f
                    setTextColor(getColor(R.color.accent_cyan))
                }
            )
            container.addView(card)
        }
    }

    /**
     * The result is truncated, not rounded. For example, 14 dp at density 2.625 gives 36.75, which
     * becomes 36 px.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()
}
