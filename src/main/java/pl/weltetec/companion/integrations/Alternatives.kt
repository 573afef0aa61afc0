/*
 * Result type that WeltetecClient.alternatives returns, carrying swap candidates.
 */
package pl.weltetec.companion.integrations

data class Alternatives(
    val mode: String,
    val message: String,
    val canSwap: Boolean,
    val firstStepMin: Int?,
    val candidates: List<ServerSuggestion>,
)
