package pl.weltetec.companion

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import pl.weltetec.companion.ui.Palette

/* Snackbar w kolorach palety aplikacji, z zaokrągleniem 4 dp. */
@Composable
fun MainActivitySnackbar(d: SnackbarData) {
    // The container and content colours come from Palette, not from the Material theme defaults.
    Snackbar(
        snackbarData = d,
        shape = RoundedCornerShape(4.dp),
        containerColor = Palette.surface2, contentColor = Palette.text,
    )
}
