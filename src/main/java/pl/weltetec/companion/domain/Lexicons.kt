/*
 * Maps the same game concepts to display words for each skin. There are three fixed Lexicon
 * instances, and of(skin) picks one of them. All three share one realm-label map. Each professions
 * map has an entry for every Profession value.
 */
package pl.weltetec.companion.domain

/**
 * Słowniki skórek. Fantasy i Kowadło to tylko inne nazwy dla tych samych pojęć
 * co Terminal — żadnej innej logiki.
 */
object Lexicons {

    /**
     * These realm labels are shared by every lexicon, so realm names stay the same whichever skin
     * is active.
     */
    private val realmsPlain = mapOf(
        Realm.WORK to "Praca", Realm.WEB to "Strony www", Realm.TRADE to "Granulat",
        Realm.HOME to "Dom", Realm.FAMILY to "Rodzina", Realm.HEALTH to "Zdrowie",
        Realm.GAMING to "Gry", Realm.PERSONAL to "Osobiste",
    )

    /**
     * The now, next and waiting labels are identical across the three lexicons, while fixed
     * differs from skin to skin.
     */
    val terminal = Lexicon(
        quest = "job", quests = "jobs", questline = "process", level = "build", xp = "commits",
        done = "exit 0", chaos = "load avg", history = "journalctl", integrations = "mounts",
        hero = "whoami", now = "TERAZ", next = "POTEM", waiting = "CZEKA", fixed = "FIXED",
        professions = mapOf(
            Profession.TECH to "tech", Profession.TRADE to "trade", Profession.BUILDER to "build",
            Profession.RANGER to "play", Profession.CLARITY to "gc",
        ),
        realms = realmsPlain,
    )

    val fantasy = Lexicon(
        quest = "Quest", quests = "Questy", questline = "Kampania", level = "Poziom", xp = "XP",
        done = "Zwycięstwo", chaos = "Chaos", history = "Dziennik decyzji", integrations = "Portale",
        hero = "Postać", now = "TERAZ", next = "POTEM", waiting = "CZEKA", fixed = "NIEPRZESUWALNE",
        professions = mapOf(
            Profession.TECH to "Technomanta", Profession.TRADE to "Kupiec",
            Profession.BUILDER to "Budowniczy", Profession.RANGER to "Łowca",
            Profession.CLARITY to "Jasność",
        ),
        realms = realmsPlain,
    )

    /**
     * Here BUILDER is labelled "Dom", which is the same word the shared map uses for Realm.HOME.
     */
    val kowadlo = Lexicon(
        quest = "Zadanie", quests = "Zadania", questline = "Projekt", level = "Adept", xp = "XP",
        done = "Wykute", chaos = "Lord Nito", history = "Kronika", integrations = "Wrota",
        hero = "Majster", now = "TERAZ", next = "POTEM", waiting = "CZEKA", fixed = "NIEPRZESUWALNE",
        professions = mapOf(
            Profession.TECH to "Technika", Profession.TRADE to "Handel",
            Profession.BUILDER to "Dom", Profession.RANGER to "Esper",
            Profession.CLARITY to "Porządek",
        ),
        realms = realmsPlain,
    )

    /**
     * The when has no else branch, so it compiles only while these branches cover every Skin. Any
     * new skin needs its own branch here.
     */
    fun of(skin: Skin): Lexicon = when (skin) {
        Skin.TERMINAL -> terminal
        Skin.FANTASY -> fantasy
        Skin.KOWADLO -> kowadlo
    }
}
