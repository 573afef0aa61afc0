package pl.weltetec.companion.data

import java.time.YearMonth

// Domyślne źródło danych miesiąca: nic nie zwraca.
private val monthLambda: suspend (YearMonth) -> Any? = { null }
