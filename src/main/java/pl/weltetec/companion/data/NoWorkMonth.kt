package pl.weltetec.companion.data

import java.time.YearMonth
import pl.weltetec.companion.domain.WorkMonth

// Domyślne źródło danych miesiąca: nic nie zwraca.
internal val noWorkMonth: suspend (YearMonth) -> WorkMonth? = { null }
