package pl.weltetec.companion.domain

/**
 * The vocabulary the app renders with: plain strings plus
 * Profession→label and Realm→label maps.
 */
data class Lexicon(
    val quest: String,
    val quests: String,
    val questline: String,
    val level: String,
    val xp: String,
    val done: String,
    val chaos: String,
    val history: String,
    val integrations: String,
    val hero: String,
    val now: String,
    val next: String,
    val waiting: String,
    val fixed: String,
    val professions: Map<Profession, String>,
    val realms: Map<Realm, String>,
)
