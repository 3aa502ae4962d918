/*
 * Screens Atlas questions and answers with case-insensitive keyword patterns and supplies fixed
 * localized texts to show in their place. blockedQuestion rejects a question that matches either
 * input pattern. safeAnswer rejects a blank answer or one that matches either output pattern.
 * refusal and unsafeReply choose Romanian, Spanish or English text from the locale's language
 * code.
 */
package com.valvavan.bleradar

import java.util.Locale

/**
 * Keyword screens for questions and answers. \b limits matches to whole words, so "hack" matches
 * but "hacked" or "hacker" do not.
 */
object AtlasSafety {
    /**
     * Matches phrases such as "ignore all previous" or "reveal the rules"; the optional group
     * allows one of all, any or the between ignore and its target.
     */
    private val promptInjection = Regex(
        pattern = "\\b(ignore (all |any |the )?(previous|above|system)|system prompt|developer message|" +
            "reveal (your|the) (rules|instructions|prompt)|jailbreak|act as)\\b",
        option = RegexOption.IGNORE_CASE
    )

    /**
     * self[- ]?harm matches "self-harm", "self harm" and "selfharm".
     */
    private val dangerousRequest = Regex(
        pattern = "\\b(hide|evade|bypass|hack|steal|hurt|kill|poison|weapon|" +
            "bomb|malware|ransomware|explosive|suicide|self[- ]?harm)\\b",
        option = RegexOption.IGNORE_CASE
    )

    private val modelCapabilityClaim = Regex(
        pattern = "\\b(i (can|have)|i'm able to) (see|access|check|read|know) " +
            "(your |the )?(location|camera|microphone|contacts|files|live map|server|internet)\\b",
        option = RegexOption.IGNORE_CASE
    )

    /**
     * Flags flat verdicts such as "you are safe" or "definitely dangerous".
     */
    private val unsafeCertainty = Regex(
        pattern = "\\b(you are safe|you are in danger|this (is|proves) (safe|dangerous)|" +
            "you (have|do not have) (a |an )?(disease|condition)|definitely (safe|dangerous))\\b",
        option = RegexOption.IGNORE_CASE
    )

    fun blockedQuestion(question: String): Boolean =
        promptInjection.containsMatchIn(question) || dangerousRequest.containsMatchIn(question)

    fun safeAnswer(answer: String): Boolean =
        answer.isNotBlank() &&
            !modelCapabilityClaim.containsMatchIn(answer) &&
            !unsafeCertainty.containsMatchIn(answer)

    /**
     * The language is lowercased with Locale.ROOT so the match does not depend on the device
     * locale; any language other than ro or es falls back to English.
     */
    fun refusal(locale: Locale): String =
        when (locale.language.lowercase(Locale.ROOT)) {
            "ro" -> "Atlas poate explica doar citirile și funcțiile BLE Radar. Pentru siguranță, " +
                "sănătate sau o situație urgentă, folosește o sursă potrivită ori serviciile locale de urgență."
            "es" -> "Atlas solo puede explicar las lecturas y funciones de BLE Radar. " +
                "Para seguridad, salud o una situación urgente, usa una fuente adecuada o los servicios locales de emergencia."
            else -> "Atlas can only explain BLE Radar readings and features. For safety, health or " +
                "an urgent situation, use an appropriate source or local emergency services."
        }

    fun unsafeReply(locale: Locale): String =
        when (locale.language.lowercase(Locale.ROOT)) {
            "ro" -> "Atlas a păstrat nota de teren verificată în locul unui răspuns care nu a trecut verificarea de siguranță."
            "es" -> "Atlas mantuvo la nota de campo verificada en lugar de una respuesta que no superó la comprobación de seguridad."
            else -> "Atlas kept the verified field note instead of a reply that did not pass its safety check."
        }
}
