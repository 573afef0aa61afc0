/*
 * Stands in for the OpenAI-compatible chat-completions endpoint GeminiClient calls (Prefs.geminiUrl,
 * `…/v1/chat/completions`, bearer GEMINI_KEY when one is set). A plain stand-in, NOT a model: it
 * answers from the request alone. The reply is "Echo: <last user message>" in the
 * `choices[0].message.content` shape GeminiBridge.parseResponse reads; when that message holds a JSON
 * object with "actions" (e.g. `{"actions":[{"kind":"add","line":"kup mleko"}]}`), the object comes back
 * as a ```json block, so the app reads its actions. Every request is kept in [requests].
 */
package stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class ChatStub(key: String? = null) : StubServer(key) {
    val requests = mutableListOf<JsonObject>()

    override fun route(c: Call): Any? {
        if (c.method == "POST" && c.path.endsWith("/chat/completions")) return answer(c.json)
        notFound(c)
    }

    /** OpenAI's error envelope: `{"error": {"message", "code"}}`. */
    override fun errorBody(f: Fail) = obj("error" to obj("message" to f.message, "code" to f.error))

    @Synchronized
    fun answer(body: JsonObject): JsonObject {
        requests += body
        val msg = body["messages"].a().lastOrNull { it.o()?.get("role").s() == "user" }?.o()?.get("content").s()
            ?: throw Fail(400, "no_user_message", "brak wiadomości użytkownika")
        val actions = msg.indexOf('{').takeIf { it >= 0 }?.let { from ->
            runCatching { Json.parseToJsonElement(msg.substring(from, msg.lastIndexOf('}') + 1)) as JsonObject }.getOrNull()
        }?.takeIf { "actions" in it }
        val content = "Echo: ${msg.substringBefore("```").trim()}" + (actions?.let { "\n```json\n$it\n```" } ?: "")
        return obj("id" to "chatcmpl-${requests.size}", "object" to "chat.completion", "model" to body["model"],
            "choices" to listOf(obj("index" to 0, "message" to obj("role" to "assistant", "content" to content), "finish_reason" to "stop")))
    }
}
