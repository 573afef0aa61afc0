package pl.weltetec.companion.domain

/** Life areas. */
enum class Realm { WORK, WEB, TRADE, HOME, FAMILY, HEALTH, GAMING, PERSONAL }
