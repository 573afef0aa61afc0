package pl.weltetec.companion.work

/** Forwards to [SyncEngine.runSource]. */
internal suspend fun runNamedSource(name: String, block: suspend () -> String): Boolean =
    SyncEngine.runSource(name, block)
