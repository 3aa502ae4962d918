/*
 * Stand-in for the BLE Radar server, which can't be had here. A small HTTP server on the JDK,
 * started in-process by the tests and by the start (StartApp). It keeps every node in memory and
 * does the work itself: it answers the JSON POSTs that NodeIdentity sends under /api/, each
 * carrying the node's secret. Nodes, their aliases, required layers and Discovery Pulse catches
 * can be seeded from a JSON file given at start (see server-seed.json).
 */
package com.valvavan.bleradar.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.uber.h3core.H3Core
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap

class BleRadarServerStub(seed: File? = null) : AutoCloseable {

    class Node(val secret: String) {
        var alias: String? = null
        var requiredLayer: String? = null
        var rewardMask = "eco"
        var email: String? = null
        var name: String? = null
        var slug: String? = null
        var displayName: String? = null
        var showCredits = false
        var showTiles = false
        var showDays = true
        val catches = mutableListOf<LocalDate>()
        val batches = mutableListOf<JSONObject>()
        val reports = mutableListOf<JSONObject>()
    }

    val nodes = ConcurrentHashMap<String, Node>()
    private val h3 by lazy { H3Core.newSystemInstance() }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The address to hand to the app as its server base. */
    val baseUrl: String get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        seed?.let { load(JSONObject(it.readText())) }
        server.createContext("/api/") { exchange -> answer(exchange) }
        server.start()
    }

    private fun load(seed: JSONObject) {
        val today = LocalDate.now(ZoneOffset.UTC)
        val list = seed.getJSONArray("nodes")
        for (i in 0 until list.length()) {
            val entry = list.getJSONObject(i)
            val node = Node(entry.getString("secret"))
            node.alias = entry.optString("alias").ifEmpty { null }
            node.requiredLayer = entry.optString("required_layer").ifEmpty { null }
            val days = entry.optJSONArray("catch_days_ago") ?: JSONArray()
            for (d in 0 until days.length()) node.catches += today.minusDays(days.getLong(d))
            nodes[node.secret] = node
        }
    }

    private fun answer(exchange: HttpExchange) {
        val (code, reply) = try {
            val body = JSONObject(exchange.requestBody.bufferedReader().use { it.readText() })
            route(exchange.requestURI.path.removePrefix("/api/"), body)
        } catch (e: Exception) {
            400 to refusal("bad_request")
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(path: String, body: JSONObject): Pair<Int, JSONObject> {
        val secret = body.optString("secret")
        if (path == "nodes/create") {
            if (secret.length < 16 || nodes.containsKey(secret)) return 409 to refusal("secret_taken")
            nodes[secret] = Node(secret)
            return 200 to ok().put("reward_mask", "eco")
        }
        val node = nodes[secret] ?: return 404 to refusal("unknown_node")
        synchronized(node) {
            return when (path) {
                "status" -> 200 to status(node)
                "reward-mask" -> {
                    val mask = body.optString("mask")
                    if (mask !in MASKS) return 400 to refusal("unknown_mask")
                    node.rewardMask = mask
                    200 to ok().put("reward_mask", mask)
                }
                "certificate" -> {
                    val email = body.optString("email").trim()
                    if (!EMAIL.matches(email)) return 400 to refusal("invalid_email")
                    node.email = email
                    node.name = body.optString("name").trim().ifEmpty { null }
                    200 to ok()
                }
                "certificate/remove" -> {
                    node.email = null
                    node.name = null
                    200 to ok()
                }
                "public-profile" -> {
                    val display = body.optString("display_name").trim()
                    val base = display.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
                    if (base.isEmpty()) return 400 to refusal("invalid_display_name")
                    var slug = base
                    var n = 2
                    while (nodes.values.any { it !== node && it.slug == slug }) slug = "$base-${n++}"
                    node.slug = slug
                    node.displayName = display
                    node.showCredits = body.optBoolean("show_credits")
                    node.showTiles = body.optBoolean("show_tiles")
                    node.showDays = body.optBoolean("show_days", true)
                    200 to ok().put("slug", slug).put("display_name", display)
                        .put("show_credits", node.showCredits).put("show_tiles", node.showTiles)
                        .put("show_days", node.showDays)
                }
                "public-profile/remove" -> {
                    node.slug = null
                    node.displayName = null
                    node.showCredits = false
                    node.showTiles = false
                    node.showDays = true
                    200 to ok()
                }
                "discovery-pulse" -> 200 to pulse(node)
                "atlas-report" -> {
                    if (body.optString("category") !in REPORT_CATEGORIES || body.optString("answer").isBlank()) {
                        return 400 to refusal("invalid_report")
                    }
                    node.reports += body
                    200 to ok()
                }
                "batch" -> {
                    val cell = body.optString("h3_cell")
                    if (cell.isEmpty() || !h3.isValidCell(cell)) return 400 to refusal("no_h3_cell")
                    node.batches += body
                    200 to ok()
                }
                else -> 404 to refusal("unknown_call")
            }
        }
    }

    private fun status(node: Node) = ok()
        .put("reward_mask", node.rewardMask)
        .put("required_layer", node.requiredLayer ?: JSONObject.NULL)
        .put("customer_email", node.email ?: JSONObject.NULL)
        .put("customer_name", node.name ?: JSONObject.NULL)
        .put("public_slug", node.slug ?: JSONObject.NULL)
        .put("public_display_name", node.displayName ?: JSONObject.NULL)
        .put("public_show_credits", node.showCredits)
        .put("public_show_tiles", node.showTiles)
        .put("public_show_days", node.showDays)

    /** Leaderboards over the catches held: today, the last seven days and all time. */
    private fun pulse(own: Node): JSONObject {
        val today = LocalDate.now(ZoneOffset.UTC)
        val windows = mapOf<String, (LocalDate) -> Boolean>(
            "today" to { it == today },
            "week" to { !it.isBefore(today.minusDays(6)) },
            "all_time" to { true }
        )
        val boards = JSONObject()
        val ranks = JSONObject()
        val counts = mutableMapOf<String, Int>()
        for ((board, inWindow) in windows) {
            val ranked = nodes.values.filter { it.alias != null }
                .map { it to it.catches.count(inWindow) }
                .filter { it.second > 0 }
                .sortedWith(compareByDescending<Pair<Node, Int>> { it.second }.thenBy { it.first.alias })
            boards.put(board, JSONArray(ranked.take(BOARD_SIZE).mapIndexed { i, (node, catches) ->
                JSONObject().put("position", i + 1).put("alias", node.alias).put("catches", catches)
            }))
            ranks.put(board, ranked.indexOfFirst { it.first === own } + 1)
            counts[board] = own.catches.count(inWindow)
        }
        var streak = 0
        while (today.minusDays(streak.toLong()) in own.catches) streak++
        val all = counts.getValue("all_time")
        val level = when {
            all < 10 -> "Scout"
            all < 25 -> "Signal Seeker"
            all < 50 -> "Pathfinder"
            all < 100 -> "Field Hunter"
            else -> "Pulse Master"
        }
        val ownJson = JSONObject()
            .put("alias", own.alias ?: JSONObject.NULL)
            .put("level", level)
            .put("ranks", ranks)
            .put("today_catches", counts.getValue("today"))
            .put("week_catches", counts.getValue("week"))
            .put("all_time_catches", all)
            .put("streak_days", streak)
            .put("bonus_remaining_today", (DAILY_BONUS_CATCHES - counts.getValue("today")).coerceAtLeast(0))
        return ok().put("own", ownJson).put("boards", boards)
    }

    private fun ok() = JSONObject().put("ok", true)

    private fun refusal(error: String) = JSONObject().put("ok", false).put("error", error)

    override fun close() = server.stop(0)

    companion object {
        val MASKS = setOf("eco", "eco_food", "ocean", "carbon", "water", "animals")
        val REPORT_CATEGORIES = setOf("inaccurate", "unsafe", "other")
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}")
        private const val BOARD_SIZE = 10
        private const val DAILY_BONUS_CATCHES = 5
    }
}
