package pl.weltetec.companion.data

// Źródło „teraz” dla Repository: zegar systemowy.
private val nowMillis: () -> Long = System::currentTimeMillis
