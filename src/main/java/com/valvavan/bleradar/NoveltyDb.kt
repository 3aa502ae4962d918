package com.valvavan.bleradar

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.security.MessageDigest

/**
 * Stores hashed MAC addresses together with the H3 tiles they were seen in
 * and the time of the last sighting. Raw MAC addresses are never persisted.
 */
class NoveltyDb(context: Context) : SQLiteOpenHelper(context, "ble_novelty.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE sightings (" +
                "mac_hash TEXT NOT NULL, " +
                "h3_tile TEXT NOT NULL, " +
                "last_seen_ts INTEGER NOT NULL, " +
                "PRIMARY KEY (mac_hash, h3_tile))",
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // A schema upgrade discards all sightings, so every pair is novel again afterwards.
        db.execSQL("DROP TABLE IF EXISTS sightings")
        onCreate(db)
    }

    /** SHA-256 of the MAC, truncated to 20 hex chars. */
    fun macHash(address: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(address.toByteArray(Charsets.UTF_8))
        // 32 digest bytes give 64 hex chars. Keeping 20 of them leaves 80 bits.
        return digest.joinToString("") { "%02x".format(it) }.take(20)
    }

    /**
     * Returns true if this (mac, h3Tile) pair has not been seen in the last
     * 12 hours, then records this sighting.
     */
    @Synchronized
    fun recordAndCheckNovel(macHash: String, h3Tile: String): Boolean {
        // The read-then-write below runs under the same object lock as purgeExpired(), so the
        // check and the update cannot interleave with another call.
        val db = writableDatabase
        val now = System.currentTimeMillis()
        val isNovel = db.query(
            "sightings",
            arrayOf("last_seen_ts"),
            "mac_hash = ? AND h3_tile = ?",
            arrayOf(macHash, h3Tile),
            null, null, null,
        ).use { c ->
            if (c.moveToFirst()) {
                val lastSeen = c.getLong(0)
                // A gap of exactly 12 hours already counts as novel.
                now - lastSeen >= NOVELTY_WINDOW_MS
            } else {
                true
            }
        }
        val values = ContentValues().apply {
            put("mac_hash", macHash)
            put("h3_tile", h3Tile)
            put("last_seen_ts", now)
        }
        // The row is replaced even when the pair is not novel. Repeated sightings therefore keep
        // pushing the window forward, and a pair stays non-novel while it is seen at least every
        // 12 hours.
        db.insertWithOnConflict("sightings", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        return isNovel
    }

    @Synchronized
    fun purgeExpired() {
        val cutoff = System.currentTimeMillis() - NOVELTY_WINDOW_MS
        // Deleting these rows changes no answer, because a row older than the window would be
        // reported novel anyway.
        writableDatabase.delete("sightings", "last_seen_ts < ?", arrayOf(cutoff.toString()))
    }

    companion object {
        // 12-hour novelty window.
        const val NOVELTY_WINDOW_MS = 12L * 60L * 60L * 1000L
    }
}
