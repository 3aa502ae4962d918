package com.valvavan.bleradar

import android.database.DatabaseUtils
import com.valvavan.bleradar.stubs.ModelHostStub
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class LibraryPartsTest {

    @Test
    fun noveltyIsPerDeviceAndCellForTwelveHours() {
        val db = NoveltyDb(app)
        val hash = db.macHash("AA:BB:CC:DD:EE:01")
        assertTrue(hash.matches(Regex("[0-9a-f]{20}")))
        assertTrue(db.recordAndCheckNovel(hash, "cellA"))
        assertFalse(db.recordAndCheckNovel(hash, "cellA"))
        assertTrue(db.recordAndCheckNovel(hash, "cellB"))

        // A sighting exactly twelve hours old is novel again; purging drops only older rows.
        val windowAgo = System.currentTimeMillis() - NoveltyDb.NOVELTY_WINDOW_MS
        db.writableDatabase.execSQL("UPDATE sightings SET last_seen_ts = ? WHERE h3_tile = ?", arrayOf<Any>(windowAgo, "cellA"))
        assertTrue(db.recordAndCheckNovel(hash, "cellA"))
        db.writableDatabase.execSQL("UPDATE sightings SET last_seen_ts = ? WHERE h3_tile = ?", arrayOf<Any>(windowAgo - 1, "cellB"))
        db.purgeExpired()
        assertEquals(1L, DatabaseUtils.queryNumEntries(db.readableDatabase, "sightings"))
    }

    @Test
    fun h3CellOfACoordinate() {
        assertEquals("8928308280fffff", H3Util.cellForLocation(37.775938728915946, -122.41795063018799))
        assertEquals("85283083fffffff", H3Util.cellForLocation(37.775938728915946, -122.41795063018799, 5))
    }

    @Test
    fun layersAreOnByDefaultAndUnknownLayersAreRefused() {
        assertTrue(MiningPrefs.sensingLayers.all { MiningPrefs.isLayerEnabled(app, it) })
        assertFalse(MiningPrefs.isKeepMiningEnabled(app))
        assertFalse(MiningPrefs.isMiningSoundsEnabled(app))
        assertThrows(IllegalArgumentException::class.java) { MiningPrefs.isLayerEnabled(app, "radio") }
        assertThrows(IllegalArgumentException::class.java) { MiningPrefs.setLayerEnabled(app, "radio", true) }
    }

    @Test
    fun traceKeepsTheNewestSamplesAndDropsNonFiniteOnes() {
        val trace = FieldTraceView(app)
        for (i in 0 until 200) trace.push(i.toFloat())
        trace.push(Float.NaN)
        trace.push(Float.POSITIVE_INFINITY)
        assertEquals(159f, trace.spanInWindow()) // 160 kept: 40..199
        assertEquals(4f, trace.spanInRecent(5))
        assertEquals(159f, trace.spanInRecent(1_000))
        trace.clear()
        trace.push(3f)
        assertEquals(0f, trace.spanInWindow())
    }

    @Test
    fun modelStoreCreditsBytesOnDiskAndRestartsAnOversizedPart() {
        val part = File(app.filesDir, "private_guide/gemma-4-E2B-it.litertlm.part").apply { parentFile!!.mkdirs() }
        val store = PrivateGuideModelStore(app)
        ShadowStatFs.registerStats(app.filesDir, 732_422, 732_422, 732_422) // just over 3 GB free
        assertFalse(store.hasEnoughSpace())
        RandomAccessFile(part, "rw").use { it.setLength(1_000_000_000L) }
        assertTrue(store.hasEnoughSpace())

        RandomAccessFile(part, "rw").use { it.setLength(PrivateGuideModelStore.MODEL_BYTES + 1) }
        ModelHostStub().use { host ->
            System.setProperty("bleradar.model.url", host.url)
            var reports = 0
            store.download(progress = { _, _, _ -> reports++ }, shouldStop = { reports > 0 })
            assertNull(host.ranges.single()) // started over, not resumed
        }
        assertTrue(store.hasPartial())
        val head = ByteArray(16).also { bytes -> part.inputStream().use { it.read(bytes) } }
        assertArrayEquals(ByteArray(16) { ModelHostStub.byteAt(it.toLong()) }, head)
        store.remove()
        assertFalse(part.parentFile!!.exists())
    }

    @Test
    fun identityCallsFailQuietlyWithoutANodeAndReportsAreChecked() {
        startServer().use { server ->
            val identity = NodeIdentity(app)
            assertNull(identity.fetchStatus())
            assertFalse(identity.setRewardMask("ocean"))
            assertEquals("eco", identity.rewardMask)

            assertTrue(identity.restore(AURORA))
            assertTrue(identity.submitAtlasReport("unsafe", "Is it safe?", "It reads 48 µT.", "magnetic", "Map", "en-US"))
            assertFalse(identity.submitAtlasReport("spam", "Is it safe?", "It reads 48 µT.", "magnetic", "Map", "en-US"))
            val report = server.nodes.getValue(AURORA).reports.single()
            assertEquals("It reads 48 µT.", report.getString("answer"))
            assertFalse(identity.setRewardMask("gold"))
            assertEquals("eco", identity.rewardMask)
        }
    }
}
