/*
 * Passes SnackbarData unchanged to Material3 Snackbar and overrides only the shape and colours.
 * The text, the action and dismissal all come from the data, so callers show messages through the
 * usual SnackbarHostState.
 */
package pl.weltetec.companion

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import pl.weltetec.companion.ui.Palette

/** Snackbar w stylu aplikacji — zaokrąglenie 4dp i kolory z palety zamiast standardowych. */
@Composable
fun MainSnackbar(d: SnackbarData) {
    Snackbar(
        snackbarData = d,
        shape = RoundedCornerShape(4.dp),
        containerColor = Palette.surface2,
        contentColor = Palette.text,
    )
}
