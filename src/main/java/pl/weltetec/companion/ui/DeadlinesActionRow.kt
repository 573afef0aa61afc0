package pl.weltetec.companion.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

import pl.weltetec.companion.domain.Deadlines

/**
 * Row of action buttons shown above the overdue list:
 * 1. a TermTextButton calling vm.pullOverdue()
 * 2. a toggle button for bulk-edit mode, only if overdue.size > 1 and not in triage mode
 *
 * @param vm MainViewModel (for pull)
 */
@Composable
fun LazyItemScope.DeadlinesActionRow(
  vm: MainViewModel,
  view: Deadlines.View,
  bulk: MutableState<Boolean>,
  triage: MutableState<Boolean>,
  selected: MutableState<Set<String>>,
) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    // Shown however many tasks are overdue; vm.pullOverdue() imports the server's overdue items.
    TermTextButton(onClick = { vm.pullOverdue() }) {
      TermText("⬇ pobierz zaległe", color = Palette.yellow)
    }
    // The toggle needs at least two overdue tasks and is hidden in triage mode.
    if (view.overdue.size > 1 && !triage.value) {
      // Bulk-edit toggle; switching mode also clears the selection
      TermTextButton(onClick = {
        bulk.value = !bulk.value
        selected.value = emptySet()
      }) {
        // While bulk mode is on, the label offers cancelling it.
        TermText(if (bulk.value) "[anuluj]" else "[zaznacz]")
      }
    }
  }
}
