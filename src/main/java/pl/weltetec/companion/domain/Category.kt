package pl.weltetec.companion.domain

/**
 * A category of a quest: settings key, icon, label, realm, default project name and the tags
 * by which a quest is recognised. A category may also fix the QuestType.
 *
 * Project names can be overridden with a compact `key:project,key:project` string, e.g.
 * `dom:Dom`. Unset → `defaultProject`.
 */
enum class Category(
    val key: String,
    val icon: String,
    val label: String,
    val realm: Realm,
    val defaultProject: String,
    val tags: Set<String>,
    val type: QuestType? = null,
) {
    WORK("praca", "", "Praca", Realm.WORK, "Contoso", setOf("praca", "work")),
    HOME("dom", "", "Dom", Realm.HOME, "Dom", setOf("dom")),
    BILLS("platnosci", "", "", Realm.HOME, "", setOf("platnosci", "rachunki", "faktura")),
    HEALTH("zdrowie", "", "Zdrowie", Realm.HEALTH, "Zdrowie (rodzina)", setOf("zdrowie")),
    PROJECTS("projekty", "", "Projekty", Realm.WEB, "afterlife", setOf("projekty", "projekt")),
    GROWTH("rozwoj", "", "", Realm.PERSONAL, "", setOf("rozwoj", "rozwój", "nauka", "growth"), QuestType.OPTIONAL),
    INBOX("inbox", "", "Inbox", Realm.PERSONAL, "Inbox", setOf("inbox")),
    ;

    companion object {
        /** First category whose tags contain the lowercased tag; null if none. */
        fun byTag(tag: String): Category? = entries.firstOrNull { tag.lowercase() in it.tags }
        fun byKey(key: String?): Category? = entries.firstOrNull { it.key == key }

        /** `key:project,key:project` → map. Invalid items are ignored. */
        fun parseOverrides(raw: String): Map<Category, String> = raw
            .split(',')
            .mapNotNull { item ->
                val parts = item.split(':', limit = 2)
                if (parts.size != 2) return@mapNotNull null
                val category = byKey(parts[0].trim().lowercase()) ?: return@mapNotNull null
                val project = parts[1].trim()
                if (project.isEmpty()) null else category to project
            }
            .toMap()

        /** The project name for a category: the override if set, otherwise the default. */
        fun projectName(c: Category, overrides: String): String =
            parseOverrides(overrides)[c] ?: c.defaultProject
    }
}
