/*
 * Renders filter chips that all read and write one shared nullable key in cat, so the state's
 * owner sees each choice on recomposition. Null means no category filter is applied.
 */
package pl.weltetec.companion.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pl.weltetec.companion.work.NotesStore

// Filtry kategorii notatek; ponowne kliknięcie wybranego filtra go zdejmuje.
internal class NotesScreenCategoryChips(
    private val cat: MutableState<String?>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.Content() {
        // The all chip only ever sets null, so clicking it while it is active leaves the filter
        // cleared.
        FilterChip(
            selected = cat.value == null,
            onClick = { cat.value = null },
            label = { Text("Wszystkie") },
        )
        // Filtr dokumentów, oznaczony kluczem __docs.
        FilterChip(
            selected = cat.value == "__docs",
            onClick = { cat.value = if (cat.value == "__docs") null else "__docs" },
            label = { Text("Dokumenty (obsługa)") },
        )
        // Chips follow the store's category order, and each key is both the value stored in cat
        // and the selection test.
        NotesStore.CATEGORIES.forEach { (key, label) ->
            FilterChip(
                selected = cat.value == key,
                onClick = { cat.value = if (cat.value == key) null else key },
                label = { Text(label) },
            )
        }
    }
}
