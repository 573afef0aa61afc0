package pl.weltetec.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import pl.weltetec.companion.domain.Deadlines

/**
 * BulkPanel for bulk-edit actions on the selected overdue tasks.
 *
 * @param state UiState passed on to BulkPanel
 * @param view Deadlines view (for overdue list)
 * @param vm MainViewModel (for bulk-ops)
 * @param selected Selected task UIDs
 */
@Composable
fun LazyItemScope.DeadlinesBulkPanelItem(
  state: UiState,
  view: Deadlines.View,
  vm: MainViewModel,
  selected: MutableState<Set<String>>,
) {
  BulkPanel(
    state = state,
    overdue = view.overdue,
    selected = selected.value,
    onToggle = { u ->
      selected.value = if (u in selected.value) selected.value - u else selected.value + u
    },
    onSelectAll = {
      selected.value = if (selected.value.size == view.overdue.size) emptySet()
      else view.overdue.map { it.uid }.toSet()
    },
    onBulk = { due, delete ->
      val targets = view.overdue.filter { it.uid in selected.value }
      vm.bulk(targets, due, delete)
      selected.value = emptySet()
    })
}
