package pl.weltetec.companion.domain

/** Profesja RPG, której przypisywane jest XP (obszar -> profesja). */
enum class Profession { TECH, TRADE, BUILDER, RANGER, CLARITY }
