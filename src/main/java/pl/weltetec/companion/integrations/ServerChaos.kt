package pl.weltetec.companion.integrations

/** Chaos score as read from the server. */
data class ServerChaos(
    val score: Int,
    val level: String,
    val levelLabel: String,
    val yesterday: Int?,
    val biggest: ChaosComponent?,
    val components: List<ChaosComponent>,
)
