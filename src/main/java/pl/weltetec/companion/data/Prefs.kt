package pl.weltetec.companion.data

import pl.weltetec.companion.domain.Energy
import pl.weltetec.companion.domain.Skin

/**
 * Every field has a default, so Prefs() yields a complete settings set and copy() changes one
 * field while keeping the rest. lunetaGames holds a comma-separated list in one string. Morning
 * and evening times are split into hour and minute fields, defaulting to 7:30 and 21:15.
 */
data class Prefs(
    val skin: Skin = Skin.FANTASY,
    val energy: Energy = Energy.NORMAL,
    val weltetecUrl: String = "https://site.example",
    val lunetaGames: String = "blue_archive,nte",
    val leantimeUrl: String = "",
    // Vikunja
    val vikunjaUrl: String = "https://tasks.site.example",
    val vikunjaInboxProjectId: Long = 0,
    val categoryProjects: String = "",
    val lastCategory: String = "",
    val calendarEnabled: Boolean = false,        // kalendarz
    val usageEnabled: Boolean = false,           // czas w apkach
    val usageUpload: Boolean = false,            // wysyłka raportu użycia (domyślnie off)
    val quickAddToTodoist: Boolean = true,       // opcja "do Todoist" w Quick-add (domyślnie ON)
    // --- Sensory życia ---
    val lifeSleep: Boolean = false, val lifeSms: Boolean = false, val lifeCalls: Boolean = false,
    val lifeLocation: Boolean = false, val lifeSteps: Boolean = false, val lifeCheckins: Boolean = false,
    val recordingsUri: String = "",              // folder nagrań rozmów
    val lifeUpload: String = "",
    // --- Pora poranna i wieczorna ---
    val morningHour: Int = 7, val morningMinute: Int = 30,
    val eveningHour: Int = 21, val eveningMinute: Int = 15,
    // --- Repozytorium aktualizacji ---
    val updateRepoUrl: String = "https://git.site.example/owner/companion_app",
    // --- Gemini ---
    val geminiUrl: String = "",
    val geminiFallbackUrl: String = "",          // zapasowy adres
    val geminiModel: String = "gemini-3.8-flash-high",
    // czy dołączać kwesty do kontekstu Gemini
    val geminiContextQuests: Boolean = true
)
