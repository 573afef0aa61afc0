package pl.weltetec.companion.data

/** Okno łaski (30 min) na ponowne otwarcie zadania. */
private const val REOPEN_GRACE_MS = 30L * 60_000
