/*
 * Shared Compose building blocks for a terminal-styled screen: section headers, framed panels,
 * labelled progress bars, outlined chips, three button variants, icon actions, a top status bar, a
 * scanline background modifier and a row of task metadata chips. Colours come from Palette and
 * number fonts from Fonts. IconAction builds one size modifier and one content lambda, then hands
 * both to TermButton, TermOutlinedButton or TermTextButton depending on IconStyle. QuestMeta
 * composes Chip, sourceTag and Palette.type into one wrapping row. No mutable state is shared; the
 * tooltip state is remembered separately in each IconAction.
 */
package pl.weltetec.companion.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Odmiana przycisku w [IconAction]. */
enum class IconStyle { PRIMARY, OUTLINED, TEXT }

/**
 * Both constants are used by TermButton and TermOutlinedButton, and TermTextButton also uses
 * BtnShape, so the buttons keep the same corner radius; TermTextButton sets its own narrower
 * padding.
 */
private val BtnShape = RoundedCornerShape(4.dp)
private val BtnPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)

/** Nagłówek sekcji: "$ dzisiaj". */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes before the padding, so anything it sets (such as a background)
    // also covers the padded area.
    Row(
        modifier.padding(top = 18.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The prompt sign and the title share a style and differ only in colour, so they read as
        // one terminal line.
        Text("$ ", color = Palette.dim, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
        Text(text, color = Palette.accent, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
    }
}

/** Ramka-panel. Opcjonalny [border] barwi obrys. */
@Composable
fun Panel(modifier: Modifier = Modifier, border: Color? = null, content: @Composable () -> Unit) {
    // A supplied border colour is drawn at 70% opacity; without one the outline uses
    // Palette.border unchanged.
    val stroke = BorderStroke(1.dp, if (border != null) border.copy(alpha = 0.7f) else Palette.border)
    // Panels always stretch to full width, and the 4dp vertical padding keeps stacked panels
    // apart; the content sits in a Column, so its children stack vertically inside 12dp of inner
    // padding.
    Card(
        modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(4.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = stroke,
    ) { Column(Modifier.padding(12.dp)) { content() } }
}

/** Pasek postępu z etykietą; po prawej [trailing] albo procent. */
@Composable
fun Bar(label: String, percent: Int, color: Color, trailing: String? = null) {
    Column(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label, style = MaterialTheme.typography.bodySmall)
            // When trailing is given it replaces the percentage text completely.
            Text(trailing ?: "$percent%", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall.copy(fontFamily = Fonts.numbers))
        }
        Spacer(Modifier.height(3.dp))
        // The value is clamped before scaling, so 45 draws as 0.45, -10 as an empty bar and 130 as
        // a full one.
        LinearProgressIndicator(
            progress = { (percent.coerceIn(0, 100)) / 100f },
            modifier = Modifier.fillMaxWidth().height(4.dp),
            color = color, trackColor = Palette.surface2, strokeCap = StrokeCap.Butt,
            // bez przerwy i bez znacznika końcowego
            gapSize = 0.dp, drawStopIndicator = {},
        )
    }
}

/** Mały znacznik z prostą obwódką. */
@Composable
fun Chip(text: String, color: Color) {
    // Outline and fill use the same colour at 45% and 8% alpha with the same 2dp shape, so the
    // tint stays inside the outline; padding comes last, so it lies inside both.
    Text(
        text,
        modifier = Modifier
            .border(1.dp, color.copy(alpha = 0.45f), RoundedCornerShape(2.dp))
            .background(color.copy(alpha = 0.08f), RoundedCornerShape(2.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = color,
        style = MaterialTheme.typography.labelSmall,
    )
}

/** Główny przycisk w stylu terminala. */
@Composable
fun TermButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    // The 40dp minimum height is appended to the caller's modifier, and the outline brightens only
    // while the button is enabled.
    Button(onClick, modifier.heightIn(min = 40.dp), enabled = enabled, shape = BtnShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Palette.fill, contentColor = Palette.strong,
            disabledContainerColor = Palette.surface2, disabledContentColor = Palette.dim,
        ),
        border = BorderStroke(1.dp, if (enabled) Palette.borderBright else Palette.border),
        contentPadding = BtnPadding, content = content)
}

/** Przycisk drugorzędny. */
@Composable
fun TermOutlinedButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    // The outline stays Palette.border in both states; only the content colour switches to
    // Palette.dim when disabled.
    OutlinedButton(onClick, modifier.heightIn(min = 40.dp), enabled = enabled, shape = BtnShape,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Palette.accent, disabledContentColor = Palette.dim),
        border = BorderStroke(1.dp, Palette.border),
        contentPadding = BtnPadding, content = content)
}

/** Napis w stylu terminala, np. w [TermTextButton]; bez [color] bierze kolor treści. */
@Composable
fun TermText(text: String, color: Color = Color.Unspecified) =
    Text(text, color = color, style = MaterialTheme.typography.labelLarge)

/** Przycisk typu "miękki", bez obrysu. */
@Composable
fun TermTextButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    // Unlike the other two buttons it adds no minimum height, and it uses 8dp horizontal padding
    // instead of BtnPadding.
    TextButton(onClick, modifier, enabled = enabled, shape = BtnShape,
        colors = ButtonDefaults.textButtonColors(contentColor = Palette.soft, disabledContentColor = Palette.dim),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
        content = content)
}

/**
 * Ikona działania z krótką etykietą, wewnątrz przycisk. Etykieta stanowi też
 * podpowiedź narzędziową (działa przy dłuższym przytrzymaniu) i opis dostępności,
 * a jej skrót widać na stałe tuż pod ikoną.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IconAction(
    icon: String,
    label: String,
    onClick: () -> Unit,
    style: IconStyle = IconStyle.TEXT,
    enabled: Boolean = true,
) {
    // The tooltip shows the full label, while the button itself shows only the shortened caption
    // from actionCaption.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(label) } },
        state = rememberTooltipState(),
    ) {
        // The 84dp width cap stops a long caption from widening the button, and the full label
        // becomes the accessibility description, so screen readers get the whole text.
        val m = Modifier
            .sizeIn(minWidth = 56.dp, minHeight = 56.dp, maxWidth = 84.dp)
            .semantics { contentDescription = label }
        // One content lambda serves all three button styles; the caption reads LocalContentColor,
        // so it follows whatever content colour the chosen button provides, including the dim
        // colour when disabled.
        val content: @Composable RowScope.() -> Unit = {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                // The icon is plain text, kept to one line like the caption.
                Text(icon, maxLines = 1)
                Text(
                    actionCaption(label),
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    color = LocalContentColor.current,
                )
            }
        }
        // The when covers every IconStyle value, so adding a style requires a new branch here.
        when (style) {
            IconStyle.PRIMARY -> TermButton(onClick, m, enabled, content)
            IconStyle.OUTLINED -> TermOutlinedButton(onClick, m, enabled, content)
            IconStyle.TEXT -> TermTextButton(onClick, m, enabled, content)
        }
    }
}

/** Krótka etykieta: dość krótka, by zmieścić się pod ikoną i nie rozpychać przycisku tekstem. */
private fun actionCaption(label: String): String = when {
    // Branches are tried top to bottom and the first match wins: exact labels first, then prefix
    // and substring tests. For example "Gemini: podsumuj" gives "Gemini", "Dlaczego to?" gives
    // "Info", and any unmatched label is returned unchanged, limited only by the caption's single
    // line and the button's width cap.
    label == "Odblokuj termin lub oznacz jako odwołany" -> "Odblokuj"
    label == "Zacznij" -> "Start"
    label == "Nie chcę teraz" -> "Inne"
    label == "Już zrobione" -> "Zrobione"
    label == "Zablokuj termin" -> "Blokuj"
    label == "Rozbij na kroki" -> "Rozbij"
    label == "Podpowiedź" -> "Podpow."
    label == "Zapytaj Gemini" || label.startsWith("Gemini:") -> "Gemini"
    label == "Notatka do zadania" || label == "Luźna notatka" -> "Notatka"
    label.startsWith("Dlaczego") -> "Info"
    label.startsWith("Otwórz w ") -> "Otwórz"
    // This substring test ignores case, so any label containing the phrase in any capitalisation
    // maps to "Stałe".
    label.contains("nie przesuwamy", ignoreCase = true) -> "Stałe"
    else -> label
}

/** Pasek na górze ekranu w stylu okna terminala: liczba zaległych wysyłek i stan połączenia. */
@Composable
fun TerminalHeader(online: Boolean, outbox: Int, modifier: Modifier = Modifier, onGemini: (() -> Unit)? = null) {
    // The background comes before the padding, so the bar colour fills the padded area too.
    Row(
        modifier.fillMaxWidth().background(Palette.surface2).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
    ) {
        Text("$ ", color = Palette.dim, style = MaterialTheme.typography.labelLarge)
        Text("companion.sh", color = Palette.accent, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
        // The weighted Spacer takes all free width, pushing the outbox count, the optional button
        // and the status dot to the right edge.
        Spacer(Modifier.weight(1f))
        // The count appears only when it is positive; zero or a negative value hides it.
        if (outbox > 0) {
            Text("⇅ $outbox  ", color = Palette.yellow, style = MaterialTheme.typography.labelSmall.copy(fontFamily = Fonts.numbers))
        }
        // The "+" button is composed only when a callback is passed.
        if (onGemini != null) {
            TermTextButton(onClick = onGemini, content = { Text("+") })
        }
        Text("[-] ", color = Palette.dim, style = MaterialTheme.typography.labelLarge)
        // wskaźnik połączenia: akcent gdy online, żółty gdy offline
        Text("●", color = if (online) Palette.accent else Palette.yellow, style = MaterialTheme.typography.labelLarge)
    }
}

/** Nakładka "scanlines" na tle, delikatne poziome prążki. */
fun Modifier.scanlines(): Modifier = drawBehind {
    // Lines are drawn every 3dp from the top while y stays below the height; with a 3px step and a
    // 10px height they fall at 0, 3, 6 and 9. drawBehind paints them beneath the modified
    // element's content.
    val step = 3.dp.toPx()
    var y = 0f
    while (y < size.height) {
        drawLine(Color(0x0800FF66), Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
        y += step
    }
}

/** Przyjazne nazwy źródeł widoczne w interfejsie. */
fun sourceTag(s: pl.weltetec.companion.domain.Source): String = when (s) {
    // The when lists every Source value without an else, so adding a source will not compile until
    // it gets a label here.
    pl.weltetec.companion.domain.Source.MANUAL -> "ręczne"
    pl.weltetec.companion.domain.Source.TODOIST -> "todoist"
    pl.weltetec.companion.domain.Source.LEANTIME -> "leantime"
    pl.weltetec.companion.domain.Source.CALENDAR -> "kalendarz"
    pl.weltetec.companion.domain.Source.LUNETA -> "luneta"
    pl.weltetec.companion.domain.Source.WELTETEC -> "weltetec.pl"
    pl.weltetec.companion.domain.Source.VIKUNJA -> "vikunja"
}

/**
 * Rząd znaczników opisujących zadanie: typ, kraina, źródło, szacowany czas i termin
 * (czerwony, gdy minął, chyba że zadanie ma typ FIXED).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun QuestMeta(q: pl.weltetec.companion.domain.Quest, realmName: String) {
    // FlowRow wraps chips onto further lines when the width runs out, with 6dp between chips and
    // 4dp between lines.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The type's enum name is shown as it stands; its colour comes from Palette.type.
        Chip(q.type.name, Palette.type(q.type))
        Chip(realmName, Palette.muted) // kraina
        Chip(sourceTag(q.source), Palette.dim)
        // The estimate chip appears only when an estimate is set.
        q.estimateMin?.let { Chip("~$it min", Palette.blue) }
        q.dueAt?.let { dueAt ->
            val overdue = dueAt < System.currentTimeMillis() && q.type.name != "FIXED"
            Chip(pl.weltetec.companion.domain.Time.fmt(dueAt), if (overdue) Palette.red else Palette.soft)
        }
    }
}
