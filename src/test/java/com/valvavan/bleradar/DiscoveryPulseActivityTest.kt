package com.valvavan.bleradar

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiscoveryPulseActivityTest {
    private val server = startServer()

    @After
    fun stopServer() = server.close()

    private fun open(): DiscoveryPulseActivity {
        val activity = Robolectric.buildActivity(DiscoveryPulseActivity::class.java).setup().get()
        val loading = app.getString(R.string.discovery_pulse_loading)
        waitFor { activity.findViewById<TextView>(R.id.pulseOwnTitle).text != loading }
        return activity
    }

    /** Each row of a board as "position alias catches". */
    private fun rows(activity: DiscoveryPulseActivity, id: Int): List<String> {
        val list = activity.findViewById<LinearLayout>(id)
        return (0 until list.childCount).map { i ->
            val row = list.getChildAt(i)
            if (row is ViewGroup) (0 until row.childCount).joinToString(" ") { (row.getChildAt(it) as TextView).text }
            else (row as TextView).text.toString()
        }
    }

    @Test
    fun showsOwnStandingAndTheThreeBoards() {
        assertTrue(NodeIdentity(app).restore(AURORA))
        val activity = open()
        assertEquals("AURORA-7 · Signal Seeker", activity.findViewById<TextView>(R.id.pulseOwnTitle).text)
        assertEquals(
            "Today 3 · Week 7 · All time 12 · Streak 5 days · Rank #1",
            activity.findViewById<TextView>(R.id.pulseOwnStats).text
        )
        assertEquals(3, activity.findViewById<ProgressBar>(R.id.pulseDailyProgress).progress)
        assertEquals("Daily bonus: 3 used, 2 left", activity.findViewById<TextView>(R.id.pulseDailyText).text)
        assertEquals(listOf("#1 AURORA-7 3 catches", "#2 BIRCH-2 1 catches"), rows(activity, R.id.pulseTodayList))
        assertEquals(
            listOf("#1 AURORA-7 7 catches", "#2 BIRCH-2 3 catches", "#3 CEDAR-9 2 catches"),
            rows(activity, R.id.pulseWeekList)
        )
        assertEquals(
            listOf("#1 AURORA-7 12 catches", "#2 CEDAR-9 5 catches", "#3 BIRCH-2 4 catches"),
            rows(activity, R.id.pulseAllTimeList)
        )
    }

    @Test
    fun newNodeWithoutCatchesIsAskedForItsFirstCatch() {
        assertTrue(NodeIdentity(app).create())
        val activity = open()
        assertEquals(app.getString(R.string.discovery_pulse_first_catch), activity.findViewById<TextView>(R.id.pulseOwnTitle).text)
        assertEquals("Daily bonus: 0 used, 5 left", activity.findViewById<TextView>(R.id.pulseDailyText).text)
    }

    @Test
    fun showsTheUnavailableStateWhenTheServerFails() {
        assertTrue(NodeIdentity(app).restore(AURORA))
        server.close()
        val activity = open()
        assertEquals(app.getString(R.string.discovery_pulse_board_unavailable), activity.findViewById<TextView>(R.id.pulseOwnTitle).text)
        assertEquals(app.getString(R.string.discovery_pulse_board_retry), activity.findViewById<TextView>(R.id.pulseOwnStats).text)
        assertEquals(listOf(app.getString(R.string.discovery_pulse_board_empty)), rows(activity, R.id.pulseWeekList))
    }
}
