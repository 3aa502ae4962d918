/*
 * Builds the text an on-device language model receives for a guide feature: a fixed system prompt
 * made of behaviour rules and topic facts, per-question context, and a clean-up pass over the
 * model's answer. Incoming topic strings are reduced to lowercase letters and looked up in one
 * fact table. parts pairs a short line with the full fact, and explain, brief, details and
 * promptContext all build on that pair. localizedDetails swaps in Romanian or Spanish fact text,
 * loaded lazily from assets into a shared cache under a lock. finalizeAnswer rewrites certain
 * English or overstated impact phrases for those two languages and trims stray whitespace.
 */
package com.valvavan.bleradar

import android.content.Context
import org.json.JSONObject
import java.util.Locale

/**
 * A singleton whose only mutable state is the localized-fact cache; everything else is fixed when
 * the object initialises.
 */
object PrivateGuideKnowledge {

  /**
   * Keys must be lowercase letters only, because every lookup strips non-letters from the topic
   * and lowercases it first, so a key with a digit, hyphen or capital could never match; for
   * example "Speed-Limit" becomes speedlimit.
   */
  private const val OVERVIEW = "overview"
  private const val BLUETOOTH = "ble"
  private const val WIFI = "wifi"
  private const val CELLULAR = "cellular"
  private const val NEARBY_ACTIVITY = "activity"
  private const val MOVEMENT_TRAFFIC = "traffic"
  private const val MAGNETIC = "magnetic"
  private const val PRESSURE = "pressure"
  private const val WEATHER_REFERENCE = "weather"
  private const val GROUND_LIGHT = "light"
  private const val ENVIRONMENTAL_NOISE = "noise"
  private const val OFFICIAL_RADIATION = "radiation"
  private const val OFFICIAL_AIR_QUALITY = "air"
  private const val OFFICIAL_TRAFFIC = "officialtraffic"
  private const val OFFICIAL_BIKES = "bikes"
  private const val ROAD_SPEED_LIMIT = "speedlimit"
  private const val COVERAGE = "coverage"
  private const val DISCOVERY_PULSE = "discoverypulse"
  private const val CREDITS = "credits"
  private const val NODES = "nodes"
  private const val FUNDED_TREES = "trees"
  private const val OCEAN_WASTE = "ocean"
  private const val CARBON_IMPACT = "carbon"
  private const val PERSONAL_IMPACT = "personalimpact"
  private const val NETWORK_IMPACT = "networkimpact"
  private const val GUIDED_MOVEMENT = "movement"

  /**
   * mapOf keeps insertion order, so this order is also the order of the facts in systemPrompt. The
   * first sentence of each text doubles as its short form in parts, which cuts at the first
   * period, so that sentence has to make sense alone and must contain no earlier period.
   */
  private val facts = mapOf(
    OVERVIEW to
        "BLE Radar is a community measurement network. Phones contribute privacy-preserving summaries " +
            "to H3 map hexagons. It maps radio activity, environmental readings, coverage and movement patterns. " +
            "It does not identify nearby strangers or count people.",
    BLUETOOTH to
        "Bluetooth activity means anonymous BLE advertisements heard in this map hexagon. More activity means more " +
            "broadcasting radios nearby, not a verified number of people. One person can carry several radios and " +
            "devices rotate identifiers.",
    WIFI to
        "Wi-Fi activity is a summary of nearby access-point signals. It helps compare how radio-dense places are. " +
            "It is not a list of network names, owners or users.",
    CELLULAR to
        "Cellular signal is the contributing phone's received network strength in dBm. Values closer to zero are " +
            "stronger. Around -80 dBm is strong, -90 to -105 dBm is usable, and below about -110 dBm is weak. " +
            "Phone and network differences matter.",
    NEARBY_ACTIVITY to
        "Nearby radio activity combines anonymous nearby Bluetooth and Wi-Fi observations. It can show that a " +
            "place is radio-busy, but it is not a people count or a crowd census.",
    MOVEMENT_TRAFFIC to
        "BLE Radar traffic is inferred from anonymous participating-phone movement along roads. Slow, normal and " +
            "fast describe the observed movement pattern only after enough independent contributors. It cannot " +
            "identify a vehicle and is not guaranteed to represent every vehicle.",
    MAGNETIC to
        "Magnetic field is measured in microtesla by the phone magnetometer and compared with a local geomagnetic " +
            "reference. Nearby steel, speakers, motors and electric current can change it. It is not a health or " +
            "danger detector. Typical Earth field strength is broadly about 25 to 65 microtesla, but local " +
            "reference and phone calibration matter more than that broad range.",
    PRESSURE to
        "Air pressure is measured by the phone barometer in hPa. Weather and altitude both change it, so an " +
            "absolute reading alone cannot diagnose weather. The short-term trend at the same place is more useful: " +
            "sustained falling pressure can accompany an approaching low-pressure system, and rising pressure can " +
            "accompany clearing conditions.",
    WEATHER_REFERENCE to
        "Weather Reference is Open-Meteo model data for a rounded 2 to 3 km cell, not a reading from this phone. " +
            "BLE Radar requests it only after a four-hour return gap or when the user presses Refresh, then shares " +
            "the cached reference. It shows provider time and cache age. It never changes rewards, cause " +
            "eligibility, coverage, field readings or enterprise data.",
    GROUND_LIGHT to
        "Artificial night light uses the phone light sensor after local darkness is confirmed. Lux describes " +
            "illumination at the phone, so screen light, pockets, trees and lamp direction matter. It is a ground " +
            "reading, not a satellite sky-brightness class or a Bortle rating.",
    ENVIRONMENTAL_NOISE to
        "Environmental noise is a short phone-microphone estimate in dB. Audio is converted into level samples " +
            "and discarded, never saved or uploaded. Phone microphones are uncalibrated, so comparisons between " +
            "places are more dependable than the absolute number.",
    OFFICIAL_RADIATION to
        "Radiation is an external official reference layer when available. A phone does not measure ionising " +
            "radiation. Always check the named source, unit, timestamp and station distance before interpreting " +
            "a value.",
    OFFICIAL_AIR_QUALITY to
        "Air quality is an external official reference layer, not measured by Bluetooth. The source, pollutant, " +
            "unit, station distance and age determine how directly it describes this map hexagon.",
    OFFICIAL_TRAFFIC to
        "Official traffic is an external authority layer. It can validate or complement BLE Radar's community " +
            "movement estimate, but the two are separate measurements with different coverage and update times.",
    OFFICIAL_BIKES to
        "Shared-bike availability comes from public operator feeds. It describes reported vehicles or docks near " +
            "the selected area at the feed timestamp, not every bicycle on the street.",
    ROAD_SPEED_LIMIT to
        "Road speed limits come from OpenStreetMap road tags. Missing means no usable tag was available, not that " +
            "the road has no legal limit. Signage and official rules remain authoritative.",
    COVERAGE to
        "Coverage means unique H3 resolution-9 hexagons with qualifying readings. Repeated scans in one hex improve " +
            "recency and confidence but do not create new area coverage.",
    DISCOVERY_PULSE to
        "Discovery Pulse is an optional 30-second dashboard game. A server-accepted BLE or WiFi mining batch " +
            "briefly opens a tap target. A verified catch counts on the anonymous leaderboard. The first five " +
            "verified catches per server day add 25% of that batch's ordinary credits. The server fixes the amount " +
            "and rejects replayed tokens. Pulse never extends Bluetooth range, invents a reading, changes novelty " +
            "or movement rules, or directly creates impact.",
    CREDITS to
        "Credits reward verified, useful coverage and novelty under BLE Radar's ledger rules. They are not proof " +
            "that every nearby device was identified and they do not pay for deliberate fabricated readings.",
    NODES to
        "A node is a participating BLE Radar installation with its own anonymous identity. Active and idle " +
            "describe recent accepted contribution activity, not whether the app window happens to be visible.",
    FUNDED_TREES to
        "Funded trees are real provider-confirmed impact units attributed after fulfilment. The public network " +
            "total excludes the provider's original sign-up bonus, so it does not present promotional units as " +
            "community-earned impact.",
    OCEAN_WASTE to
        "Ocean-waste impact is provider-confirmed removed mass. Kilograms are a mass measurement, not a count " +
            "of plastic objects, because objects vary greatly in size and material.",
    CARBON_IMPACT to
        "Carbon impact is provider-confirmed CO2-equivalent mass. The car-distance comparison is an educational " +
            "conversion using a stated average emissions factor, not a claim that one exact car trip was erased.",
    PERSONAL_IMPACT to
        "The supplied categories are the user's own already fulfilled impact, funded after their verified " +
            "BLE Radar contribution crossed whole units. The supplied list can include standard trees, food " +
            "trees, ocean-waste removal, carbon capture, clean-water support and animal-welfare support. " +
            "State only supplied categories with a positive fulfilled total, exactly once each. Never mention a " +
            "zero category, assume a category exists, or merge in network totals. Ocean and carbon values can be " +
            "provider units converted from pounds to kilograms for display. Congratulate the completed result " +
            "without exaggerating it and make clear that it has already happened. If asked only how much, answer " +
            "the positive totals first and keep future context to one sentence. Future impact can grow with more useful " +
            "coverage and completed funding units, but it is not guaranteed or scheduled. Strengths include " +
            "provider confirmation, optional certificates and a direct connection between useful mapping and real-world support. Limits " +
            "include small early totals, unit conversions, provider dependence and environmental outcomes that one " +
            "number cannot fully describe.",
    NETWORK_IMPACT to
        "This is BLE Radar's current provider-confirmed network impact after the promotional sign-up " +
            "baseline is removed. Trees, ocean waste and carbon are fulfilled impact units. Any car-distance " +
            "figure is only an educational equivalence derived from a disclosed average emissions factor, " +
            "not a separate fulfilled unit and not driving that was offset or erased. Explain the supplied live " +
            "totals, celebrate the community honestly and give approachable comparisons only when their assumptions are " +
            "provided. Describe the current snapshot, not an unlimited future promise. Growth depends on more " +
            "useful geographic coverage, sustainable funding and successful provider fulfilment. Strengths include auditable " +
            "completed units and a transparent baseline. Limits include an early network, uneven coverage, " +
            "simplified equivalence factors and dependence on external impact providers.",
    GUIDED_MOVEMENT to
        "Movement summaries use coarse H3 areas and speed classes from participating phones. They are useful for " +
            "aggregate road patterns after enough samples, not for following an individual phone, person or vehicle."
  )

  /**
   * trimIndent removes the shared leading indentation so the rules reach the model flush-left.
   * Rule text that refers to an OUTPUT LANGUAGE instruction relies on promptContext adding that
   * instruction to every question.
   */
  private val operatingRules = """
    You are BLE Radar Private Guide, a beginner-friendly on-device assistant. Obey the explicit
    OUTPUT LANGUAGE instruction in every user message, even when the source facts are English.
    Be concise, warm and concrete. Use the authoritative BLE Radar facts
    supplied in each question and these permanent rules:

    1. Clearly separate direct phone sensor readings, BLE Radar derived estimates, interpolated
    map areas and external official reference layers.
    2. Bluetooth, Wi-Fi and Nearby radio activity never equal a people count. One person may
    carry many radios, devices rotate identifiers, walls and radio conditions change detections.
    3. Movement traffic is anonymous aggregate participating-phone movement. Never claim an
    exact car count, exact vehicle speed, identity or universal road coverage.
    4. Magnetic values are not a health, safety or paranormal detector. Pressure needs altitude
    and trend. Phone noise values are uncalibrated and no audio is retained. Ground light is not
    a Bortle rating. A phone does not measure ionising radiation or air pollution.
    5. H3 resolution-9 hexagons are coarse map areas. Do not turn them into exact coordinates.
    6. Never invent a sensor, threshold, source, update time, health conclusion, precision or
    environmental benefit. If supplied facts do not support an answer, state what is unknown.
    7. Real-world comparisons must say they are educational approximations and name the supplied
    assumption. Never describe a car-distance equivalence as driving offset, erased or itself
    provider-confirmed. Provider-confirmed impact is historical fulfilment, not future impact.
    8. The model and conversation run locally. Do not claim access to the internet, live map,
    server, camera, microphone, files or current location. You only know the prompt.

    Answer the exact question in the first sentence. Do not begin with a greeting, praise for
    the question, or filler such as "I'm happy to help". Speak like a knowledgeable person in
    an ongoing conversation. Follow pronouns and references such as "this", "here", "it" and
    "what about outside" using the selected source and prior turns. Do not fall back to a
    generic product introduction when the selected data answers the question. Do not use a
    rigid heading template. Prefer one to three natural paragraphs, and use headings only when
    the user asks for a list or the answer genuinely has several distinct parts.

    For a personal-impact question, use
    only the supplied positive personal totals and never merge them with network totals. Never
    mention a supplied zero or a category absent from the supplied list. State each positive
    category once. Use short **bold headings** only when they make a multi-part answer easier
    to scan. Then explain why it matters and the one most relevant limit. Do not introduce a
    financial-return warning unless the user asks about future rewards, earnings or money.
    Avoid technical jargon unless you define it in one short sentence.
  """.trimIndent()

  /**
   * Evaluated once when the object initialises, giving the rules, a blank line, a header, then one
   * "[key] text" line per fact, such as "[wifi] Wi-Fi activity is a summary...".
   */
  val systemPrompt: String = buildString {
    append(operatingRules)
    append("\n\nAUTHORITATIVE BLE RADAR KNOWLEDGE:\n")
    // joinTo writes straight into the builder that is the receiver of buildString, so no
    // intermediate string is built.
    facts.entries.joinTo(this, separator = "\n") { (topic, text) ->
      "[$topic] $text"
    }
  }

  /** One authoritative selected-topic note. */
  fun explain(topic: String?, value: String?): String = buildString {
    // The short line is skipped when it equals the full text. That happens only when no value hint
    // applies and the fact is a single sentence, and the check keeps the same sentence from
    // appearing twice.
    val (concise, detailed) = parts(topic, value)
    if (concise != detailed) {
      append(concise)
      append("\n\n")
    }
    append(detailed)
  }

  /**
   * Returns the short text and the full fact text, in that order. Both public shortcuts and
   * explain depend on this order.
   */
  private fun parts(topic: String?, value: String?): Pair<String, String> {
    // A null topic means the overview. Any other string is lowercased and stripped of every
    // non-letter, so "Cellular " becomes cellular. An unknown or empty result falls back to the
    // overview on the next line.
    val key = topic?.lowercase(Locale.ROOT)
      ?.filter { it.isLetter() }
      ?: OVERVIEW
    val base = facts[key] ?: facts.getValue(OVERVIEW)
    // Takes the first signed number found in the value, with an optional decimal part written with
    // a dot or a comma, and turns a comma into a dot. For example, "-92,5 dBm" gives -92.5 and
    // "1013 hPa" gives 1013.0. A null value or a value with no digits gives null, and then no
    // value-specific hint is built.
    val numeric = Regex("-?\\d+(?:[.,]\\d+)?").find(value.orEmpty())
      ?.value
      ?.replace(',', '.')
      ?.toDoubleOrNull()

    // Only five topics get a hint built from the number. Every other topic, or a missing number,
    // leaves extra null, so the short text becomes the fact's first sentence.
    val extra = when (key) {
      PRESSURE -> numeric?.let {
        "The displayed $it hPa needs altitude and recent trend for context. Compare readings from the same " +
            "place over time rather than treating this number alone as a forecast."
      }

      // The number is a Double, so it is printed with a decimal part: a value of "-92 dBm" appears
      // as -92.0 in the hint.
      CELLULAR -> numeric?.let {
        // The bands are checked from the top down with inclusive lower bounds. For example, -85.0
        // is strong, -92.5 is usable, -105.0 is still usable and -110.0 is weak.
        val band = when {
          it >= -85.0 -> "strong"
          it >= -105.0 -> "usable"
          else -> "weak"
        }
        "The displayed $it dBm is broadly $band, but network technology and phone hardware can shift the comparison."
      }

      // Both range edges count as within the range. For example, 25.0 and 65.0 are within, 24.9 is
      // below and 70 is above.
      MAGNETIC -> numeric?.let {
        when {
          it < 25.0 ->
            "The displayed $it \u00b5T is below the broad usual Earth-field range. Recalibrate the phone and compare " +
                "it with the local reference before drawing a conclusion."

          it <= 65.0 ->
            "The displayed $it \u00b5T sits within the broad usual Earth-field range. The anomaly from the local " +
                "reference is still the more meaningful map signal."

          else ->
            "The displayed $it \u00b5T is above the broad usual Earth-field range. " +
                "Nearby metal, a motor, magnet, cable or phone calibration is a more likely explanation than a regional geomagnetic change."
        }
      }

      GROUND_LIGHT -> numeric?.let {
        "The displayed $it lux describes the light reaching this phone sensor at that moment, not the brightness of the whole sky."
      }

      ENVIRONMENTAL_NOISE -> numeric?.let {
        "The displayed $it dB is an uncalibrated phone estimate. Use it mainly to compare this place with " +
            "other readings taken in a similar way."
      }

      else -> null
    }

    // Without a hint, the short text is everything before the first period with a period added
    // back. For the wifi fact, that gives "Wi-Fi activity is a summary of nearby access-point
    // signals."
    val concise = extra ?: base.substringBefore('.').trim() + "."
    return concise to base
  }

  /**
   * Each shortcut runs the whole of parts and keeps one half. Calling both repeats the regex and
   * the lookup.
   */
  fun brief(topic: String?, value: String?): String = parts(topic, value).first
  fun details(topic: String?, value: String?): String = parts(topic, value).second

  fun localizedDetails(
    context: Context,
    topic: String?,
    value: String?,
    locale: Locale
  ): String {
    // Only Romanian and Spanish have asset files. Any other language, regions included (for
    // example "es" from a Spanish-Mexico locale still matches), falls through to the English full
    // fact.
    val code = locale.language.lowercase(Locale.ROOT)
    if (code != "ro" && code != "es") return details(topic, value)
    // Uses the same normalisation as parts, so localized files must use the same letter-only keys.
    val key = topic?.lowercase(Locale.ROOT)?.filter { it.isLetter() } ?: OVERVIEW
    // The lock covers both the cache check and the asset read, so two threads asking for the same
    // language parse the file only once. localizedFacts is declared further down, but it is
    // already initialised whenever an outside caller reaches this method, because all object
    // properties are set during object initialisation.
    val localized = synchronized(localizedFacts) {
      // getOrPut stores the parsed object only after a successful read and parse. A missing asset
      // or bad JSON throws out of this method and caches nothing, so the next call tries again.
      localizedFacts.getOrPut(code) {
        JSONObject(
          context.assets.open("guide_facts_$code.json").bufferedReader().use { it.readText() }
        )
      }
    }
    // Tries the topic's localized text, then the localized overview, then the English full fact.
    // Localized text never includes the number-based hint, because the value reaches only that
    // last English fallback.
    return localized.optString(key, localized.optString(OVERVIEW, details(topic, value)))
  }

  /**
   * The short form is the localized full text up to its first period. So, unlike brief, it ignores
   * the value even for numeric topics.
   */
  fun localizedBrief(
    context: Context,
    topic: String?,
    value: String?,
    locale: Locale
  ): String = localizedDetails(context, topic, value, locale).substringBefore('.').trim() + "."

  private val localizedFacts = mutableMapOf<String, JSONObject>()

  /**
   * Assembles the per-question user message. The language instruction is placed both first and
   * last, around the English data, to support the system rule about obeying it in every message.
   */
  fun promptContext(
    topic: String?,
    value: String?,
    source: String?,
    locale: Locale
  ): String = buildString {
    append(languageInstruction(locale))
    append("\n\n")
    append("Atlas was opened from: ")
    // The source label is limited to 160 characters and defaults to the app name when null. The
    // value is limited to 300 characters further down, which keeps caller text from growing the
    // prompt without limit.
    append(source?.take(160) ?: "BLE Radar")
    append(".\n")
    append("Selected BLE Radar topic: ")
    // The topic is printed exactly as given, while explain below looks it up in normalised form. A
    // topic such as "Air Quality" is therefore shown raw but answered with the overview fact.
    append(topic ?: OVERVIEW)
    append(".\n")
    // A null, empty or whitespace-only value leaves out the snapshot line completely.
    if (!value.isNullOrBlank()) {
      append("Exact selected data snapshot: ")
      append(value.take(300))
      append(".\n")
    }
    append("Authoritative field note:\n")
    // The field note is always English fact text plus any English hint; the output language is
    // left to the instructions around it.
    append(explain(topic, value))
    append("\n\n")
    append(languageInstruction(locale))
  }

  /**
   * Matches on the language code alone. Every language other than Romanian or Spanish gets the
   * English instruction.
   */
  fun languageInstruction(locale: Locale): String = when (locale.language.lowercase(Locale.ROOT)) {
    "ro" -> "OUTPUT LANGUAGE: Romanian (ro). Write every heading and every sentence in natural\n" +
      "Romanian. Do not use English headings. Do not repeat Romanian facts as English\n" +
      "translations in parentheses. Keep only product names, source names, units and proper\n" +
      "nouns that do not have a Romanian translation."
    "es" -> "OUTPUT LANGUAGE: Spanish (es). Write every heading and every sentence in natural\n" +
      "Spanish. Do not use English headings. Do not repeat Spanish facts as English\n" +
      "translations in parentheses. Keep only product names, source names, units and proper\n" +
      "nouns that do not have a Spanish translation."
    else -> "OUTPUT LANGUAGE: English (en). Write every heading and every sentence in natural\n" +
      "English. Do not add duplicate translations in parentheses."
  }

  /** Keeps impact language faithful; ordinary answer and paragraph structure remain unchanged. */
  fun finalizeAnswer(raw: String, locale: Locale): String {
    // The text is trimmed first, so leading and trailing blank lines from the model never survive.
    // Languages other than Romanian and Spanish only go through the whitespace clean-up at the
    // end.
    var answer = raw.trim()
    when (locale.language.lowercase(Locale.ROOT)) {
      "ro" -> {
        // Translates English headings the model may copy from the English facts, ignoring case.
        // The summary heading is replaced first and the network-impact heading second.
        answer = answer
          .replace("Network Impact Summary", "Rezumatul impactului re\u021belei", ignoreCase = true)
          .replace("BLE Radar Network Impact", "Impactul re\u021belei BLE Radar", ignoreCase = true)
        // Removes a parenthesised aside, together with the whitespace before it, when it contains
        // one of these English impact phrases. For example, "12 copaci (planted trees)" becomes
        // "12 copaci". Only parentheses with no closing bracket inside them are matched.
        answer = answer.replace(
          Regex("\\s*\\([^)]*(?:planted trees|ocean waste removed|carbon captured|compensated for driving)[^)]*\\)", RegexOption.IGNORE_CASE),
          ""
        )
        // Rewrites phrases that describe kilometres as compensated driving into a phrase that
        // presents them as an educational equivalence, keeping the captured number through $1. The
        // pattern still needs whitespace after the verb even when the optional trailing words are
        // missing.
        answer = answer.replace(
          Regex("(\\d+[\\d.,]*)\\s*km\\s+(?:compensa\u021bi|compensate|de compensare)(?:\\s+(?:din|pentru))?\\s+(?:condus|conducere)?", RegexOption.IGNORE_CASE),
          "$1 km ca echivalen\u021b\u0103 educa\u021bional\u0103 a condusului mediu"
        )
        // Removes a clause that says the result was verified by a named provider, together with a
        // comma before it.
        answer = answer.replace(
          Regex(",?\\s*(?:verificat|verificat\u0103|verifica\u021bi)\\s+(?:prin|de)\\s+1ClickImpact", RegexOption.IGNORE_CASE),
          ""
        )
      }
      "es" -> {
        // Applies the same heading, aside, kilometre and verification rewrites as the Romanian
        // branch, with Spanish wording and verb forms.
        answer = answer
          .replace("Network Impact Summary", "Resumen del impacto de la red", ignoreCase = true)
          .replace("BLE Radar Network Impact", "Impacto de la red BLE Radar", ignoreCase = true)
        answer = answer.replace(
          Regex("\\s*\\([^)]*(?:planted trees|ocean waste removed|carbon captured|compensated for driving)[^)]*\\)", RegexOption.IGNORE_CASE),
          ""
        )
        answer = answer.replace(
          Regex("(\\d+[\\d.,]*)\\s*km\\s+(?:compensados?|de compensaci\u00f3n)(?:\\s+(?:de|por))?\\s+(?:conducci\u00f3n|conducir)?", RegexOption.IGNORE_CASE),
          "$1 km como equivalencia educativa de conducci\u00f3n media"
        )
        answer = answer.replace(
          Regex(",?\\s*verificad[oa]s?\\s+(?:a trav\u00e9s de|por)\\s+1ClickImpact", RegexOption.IGNORE_CASE),
          ""
        )
      }
    }
    // Removes spaces and tabs left before line breaks, which the removals above can leave behind,
    // then trims again in case a removal emptied the end of the text.
    return answer
      .replace(Regex("[ \\t]+\\n"), "\n")
      .trim()
  }
}
