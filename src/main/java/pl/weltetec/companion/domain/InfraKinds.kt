/*
 * Turns item kinds and server status strings into display text: category headers with an icon, and
 * one status icon per item.
 */
package pl.weltetec.companion.domain

/**
 * Unrecognised kinds fall back to a bullet plus the raw kind, and a null or unknown status gets a
 * white circle, so new server values still render.
 */
object InfraKinds {
    /** Nagłówki kategorii z ikoną typu. */
    fun label(kind: String): String = when (kind) {
        "host" -> "🖥 Hosty"
        "router" -> "📡 Routery"
        "lxc" -> "📦 LXC"
        "vm" -> "💽 Maszyny wirtualne"
        "container" -> "🐳 Kontenery"
        "service" -> "⚙️ Usługi"
        "addon" -> "🧩 Dodatki"
        "pc" -> "💻 Komputery"
        "device" -> "📱 Urządzenia"
        else -> "• $kind"
    }

    /** Status serwera → ikona: zdrowie + które serwery
     *  chcą aktualizacji są natychmiast widoczne. */
    fun statusIcon(status: String?): String = when (status) {
        "ok" -> "🟢"
        "update" -> "⬆"
        "attention" -> "🟡"
        "critical" -> "🔴"
        "stale" -> "⏳"
        else -> "⚪"
    }
}
