package pl.weltetec.companion.data

// Źródło „teraz” dla Repository: zegar systemowy.
internal val nowMillis: () -> Long = System::currentTimeMillis
