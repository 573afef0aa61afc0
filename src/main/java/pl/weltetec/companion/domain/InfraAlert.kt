package pl.weltetec.companion.domain

/** Single infrastructure alert. */
data class InfraAlert(
    val id: String,
    val level: InfraLevel,
    val status: String?,
    val title: String,
    val reason: String?,
    val kind: String?,
    val since: String?,
    val version: String?,
    val latestVersion: String?,
)
