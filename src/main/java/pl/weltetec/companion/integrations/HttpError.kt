package pl.weltetec.companion.integrations

import java.io.IOException

/** Ustrukturyzowany błąd HTTP. */
class HttpError(val code: Int, message: String, val errorCode: String? = null) :
    IOException(message) {
    /** Tymczasowy (serwer przeciążony / rate-limit / timeout) vs trwały (4xx). */
    val retryable: Boolean
        get() = code == 408 || code == 425 || code == 429 || code >= 500
}
