/*
 * Starts all six stand-ins (stubs/) on free ports of 127.0.0.1 and prints their URLs and token;
 * runs until killed. Token: env STUB_TOKEN, else "stub-token".
 */
package stubs

fun main() {
    val token = System.getenv("STUB_TOKEN") ?: "stub-token"
    val chat = ChatStub(token)
    val all = listOf(
        "companion (weltetecUrl, WELTETEC_TOKEN)" to CompanionStub(token, chat),
        "vikunja (vikunjaUrl, VIKUNJA_TOKEN)" to VikunjaStub(token),
        "todoist (TodoistClient base = URL/api/v1)" to TodoistStub(token),
        "leantime (leantimeUrl, LEANTIME_KEY)" to LeantimeStub(token),
        "chat (geminiUrl, GEMINI_KEY)" to chat,
        "releases (updateRepoUrl = URL/<owner>/<repo>)" to ReleaseStub(token),
    )
    all.forEach { (_, s) -> s.start() }
    println("token: $token")
    all.forEach { (name, s) -> println("${s.url}  $name") }
    Thread.currentThread().join()
}
