/*
 * Supplies the app's Compose theme and its shared screen pieces: a light Material theme with serif
 * headings and sans-serif body text, a header whose logo loads from assets on a background thread,
 * tabs, inline error display, paging controls and labeled selectable fields. Below the
 * composables, plain functions turn medicine and evidence records into text. Three helpers then
 * hand text to the clipboard, the share sheet or a browser, and each one shows a toast instead of
 * throwing on the failures it catches. Colors come from AtelierColors throughout, so a palette
 * change there reaches every piece here.
 */
package com.solsavan.drugdictionary

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun AtelierTheme(content: @Composable () -> Unit) {
    // Only the listed roles are set; every other role in the scheme keeps the library's light
    // default.
    val colors = lightColorScheme(
        primary = AtelierColors.forest, onPrimary = Color.White,
        background = AtelierColors.ivory, onBackground = AtelierColors.ink,
        surface = AtelierColors.ivory, onSurface = AtelierColors.ink,
        surfaceVariant = AtelierColors.selection, onSurfaceVariant = AtelierColors.muted,
        error = AtelierColors.error, outline = AtelierColors.line,
    )
    // Styles not named here, such as bodySmall used below by InlineFailure and PageNavigation,
    // fall back to the Material defaults.
    val typography = Typography(
        headlineLarge = TextStyle(fontFamily = FontFamily.Serif, fontSize = 36.sp, lineHeight = 43.sp),
        headlineMedium = TextStyle(fontFamily = FontFamily.Serif, fontSize = 28.sp, lineHeight = 35.sp),
        titleLarge = TextStyle(fontFamily = FontFamily.Serif, fontSize = 24.sp, lineHeight = 31.sp),
        bodyLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 17.sp, lineHeight = 26.sp),
        bodyMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 15.sp, lineHeight = 23.sp),
        labelLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 15.sp, lineHeight = 22.sp),
    )
    MaterialTheme(colorScheme = colors, typography = typography, content = content)
}

@Composable
fun BrandHeader(compact: Boolean = false, onInformation: (() -> Unit)? = null) {
    // The application context is the produceState key, so the decode restarts only if that object
    // changes.
    val context = LocalContext.current.applicationContext
    // The logo is decoded off the main thread; it stays absent if the asset cannot be read.
    val logo by produceState<ImageBitmap?>(initialValue = null, context) {
        // The block yields the decoded bitmap or null. decodeStream returns null for data it
        // cannot decode, so an undecodable asset and a missing one both leave logo null.
        value = withContext(Dispatchers.IO) {
            try {
                context.assets.open(AppConfig.LOGO_ASSET).use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
            } catch (_: IOException) { null }
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = if (compact) 6.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // While decoding runs, or after it fails, no image is drawn, but the spacer below still
        // puts 12dp before the title.
        logo?.let {
            Image(
                bitmap = it,
                contentDescription = "Northwind Studio logo",
                modifier = Modifier.size(if (compact) 28.dp else 48.dp),
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the title the remaining width, which keeps the information button at
        // the right edge. The full form breaks after "Drug" and allows two lines; the compact form
        // uses one line and ellipsizes.
        Text(
            text = if (compact) "Drug Dictionary" else "Drug\nDictionary",
            modifier = Modifier.weight(1f),
            fontFamily = FontFamily.Serif,
            fontSize = if (compact) 18.sp else 25.sp,
            lineHeight = if (compact) 23.sp else 27.sp,
            maxLines = if (compact) 1 else 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The information button appears only when a handler is passed.
        if (onInformation != null) {
            TextButton(onClick = onInformation, content = { Text("i") })
        }
    }
    // The divider is a sibling of the Row, not inside it, so the caller's layout places it; in a
    // Column it falls under the header.
    HorizontalDivider(color = AtelierColors.line)
}

@Composable
fun AtelierLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = AtelierColors.muted,
        fontSize = 12.sp,
        lineHeight = 18.sp,
        letterSpacing = 1.sp,
    )
}

@Composable
fun ChoiceTab(text: String, active: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier.width(IntrinsicSize.Max).semantics { selected = active },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(onClick = onClick) {
            Text(
                text = text,
                color = if (active) AtelierColors.ink else AtelierColors.muted,
            )
        }
        // Inactive tabs still draw a transparent 2dp bar, so active and inactive tabs keep the
        // same height and don't shift when the selection changes.
        Box(
            modifier = Modifier.fillMaxWidth().height(2.dp).background(
                if (active) AtelierColors.ink else Color.Transparent,
            ),
        )
    }
}

@Composable
fun InlineFailure(error: UiError, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(error.message, color = AtelierColors.error)
        // The code and support reference rows appear only when present. The reference is
        // selectable so the user can copy it.
        error.code?.let {
            Text("Code: $it", style = MaterialTheme.typography.bodySmall)
        }
        error.supportId?.let {
            SelectionContainer {
                Text("Support reference: $it")
            }
        }
        OutlinedButton(onClick = onRetry, content = { Text("Retry") })
    }
}

@Composable
fun <T> PageNavigation(page: Page<T>, loading: Boolean, onPage: (Int) -> Unit) {
    // An empty page with no neighbours draws nothing at all, not even the position line.
    if (page.items.isEmpty() && !page.hasPrevious && !page.hasMore) return
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // With offset 20, ten items and totalCount 57 this reads "21–30 of 57". Without a total
        // and with pageNumber 3 it reads "21–30 · page 3". An empty page that still has neighbours
        // shows only the page number.
        val position = if (page.items.isEmpty()) {
            "Page ${page.pageNumber}"
        } else {
            val first = page.offset + 1
            val last = page.offset + page.items.size
            val total = page.totalCount?.let { " of $it" } ?: " · page ${page.pageNumber}"
            "$first–$last$total"
        }
        Text(
            position,
            color = AtelierColors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // The previous offset is clamped at zero: offset 5 with limit 10 requests 0 instead of
            // -5.
            OutlinedButton(
                onClick = { onPage((page.offset - page.limit).coerceAtLeast(0)) },
                enabled = page.hasPrevious && !loading,
                content = { Text("Previous") },
            )
            // Next always asks for offset + limit, whatever the item count. Both buttons are
            // disabled while loading, so a second request cannot start until the first ends.
            OutlinedButton(
                onClick = { onPage(page.offset + page.limit) },
                enabled = page.hasMore && !loading,
                content = { Text("Next") },
            )
        }
    }
}

@Composable
fun InfoField(label: String, value: String?) {
    // A null or empty value renders nothing, label included.
    if (value.isNullOrEmpty()) return
    // remember is keyed on value, so readableSourceText runs again only when the value changes,
    // not on every recomposition.
    val safeValue = remember(value) { readableSourceText(value) }
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        AtelierLabel(label)
        SelectionContainer {
            Text(safeValue, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
fun DictionaryFooter(compact: Boolean = false) {
    HorizontalDivider(color = AtelierColors.line)
    val text = if (compact) {
        "No result establishes safety."
    } else {
        "Read the stated conditions and formulation restrictions. No result establishes safety."
    }
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        color = AtelierColors.muted,
        fontSize = 12.sp,
        lineHeight = 17.sp,
    )
}

/**
 * A null name, strength or dose form is dropped, and so is a blank strength or dose form. distinct
 * removes any part equal to an earlier one. Name "Aspirin", strength "81 mg" and no dose form give
 * "Aspirin · 81 mg".
 */
fun medicineText(record: MedicineRecord): String = listOfNotNull(
    record.name,
    record.strength?.takeIf(String::isNotBlank),
    record.doseForm?.takeIf(String::isNotBlank),
).distinct().joinToString(" · ")

/**
 * The when must cover every EvidenceTarget case. LabelInstructions is matched by equality rather
 * than with is, and it prints a fixed phrase.
 */
fun targetText(target: EvidenceTarget): String = when (target) {
    is EvidenceTarget.Medicine -> medicineText(target.record)
    is EvidenceTarget.Disease -> "${target.record.name} · ${target.record.codeSystem}: ${target.record.code}"
    is EvidenceTarget.DrugClass -> "${target.name} · ${target.system}: ${target.code} · ${target.predicate}"
    EvidenceTarget.LabelInstructions -> "Label instructions"
}

/**
 * The text has this order: title, subject, target, blank line, passage, blank line, the optional
 * metadata lines, the record id, and the closing notice.
 */
fun evidenceText(record: EvidenceRecord): String = buildString {
    appendLine("Drug Dictionary")
    appendLine("Recorded subject: ${medicineText(record.subject)}")
    appendLine("Recorded target: ${targetText(record.target)}")
    appendLine()
    appendLine(record.passage)
    appendLine()
    // The local helper skips null or empty values, so absent metadata leaves no bare "Label:"
    // line. A string of only spaces is still written.
    fun line(label: String, value: String?) {
        if (!value.isNullOrEmpty()) appendLine("$label: $value")
    }
    // Qualifiers pass through readableSourceText only when non-null. contextJson goes in directly,
    // so that function's output decides whether the "Stored context" line appears.
    line("Conditions / qualifiers", record.qualifiers?.let(::readableSourceText))
    line("Heading", record.heading)
    line("Source label", record.labelTitle)
    line("Labeler", record.labeler)
    line("Label date", record.labelDate)
    line("Set ID", record.setId)
    line("Label version", record.labelVersion)
    line("Source URL", record.sourceUrl)
    line("Source SHA-256", record.sourceSha256)
    line("Retrieved", record.retrievedAt)
    line("Evidence identity", record.evidenceIdentity)
    line("Review status", record.reviewStatus)
    line("Origin", record.origin)
    line("Stored context", readableSourceText(record.contextJson))
    appendLine("Record: ${record.stableId}")
    // This sentence repeats the long text in DictionaryFooter word for word, so a wording change
    // must be made in both places.
    appendLine("Read the stated conditions and formulation restrictions. No result establishes safety.")
}

fun copyText(context: Context, label: String, value: String): Boolean {
    // The limit counts UTF-8 bytes, not characters. For example, 200,001 two-byte characters come
    // to 400,002 bytes and are refused. The false result lets the caller tell that nothing was
    // copied.
    if (value.toByteArray(Charsets.UTF_8).size > 400_000) {
        Toast.makeText(
            context,
            "This text is too large to copy at once.",
            Toast.LENGTH_LONG,
        ).show()
        return false
    }
    return try {
        // A failed cast or a failed setPrimaryClip is a RuntimeException, which is caught and
        // turned into a toast with a false result.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
        true
    } catch (_: RuntimeException) {
        Toast.makeText(context, "The text could not be copied.", Toast.LENGTH_SHORT).show()
        false
    }
}

fun shareText(context: Context, value: String) {
    // This uses the same byte limit as copyText, but it returns nothing, so the caller cannot tell
    // whether sharing began.
    if (value.toByteArray(Charsets.UTF_8).size > 400_000) {
        Toast.makeText(
            context,
            "This source is too large to share at once.",
            Toast.LENGTH_LONG,
        ).show()
        return
    }
    try {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, value)
        }
        // The chooser wraps the send intent. Any RuntimeException from startActivity, including
        // one where no app can take the intent, becomes a toast.
        context.startActivity(Intent.createChooser(intent, "Share recorded evidence"))
    } catch (_: RuntimeException) {
        Toast.makeText(
            context,
            "Sharing is unavailable on this device.",
            Toast.LENGTH_SHORT,
        ).show()
    }
}

fun openSource(context: Context, url: String) {
    val uri = Uri.parse(url)
    // Lowercasing with Locale.ROOT accepts "HTTPS" on every device locale. A URI with no scheme
    // gives null, which is not in the set, so it is refused.
    val allowedScheme = uri.scheme?.lowercase(Locale.ROOT) in setOf("https", "http")
    if (!allowedScheme || uri.host.isNullOrBlank()) {
        Toast.makeText(
            context,
            "This record has no usable web address.",
            Toast.LENGTH_SHORT,
        ).show()
        return
    }
    try {
        // Only these two exceptions are caught here; any other exception from startActivity
        // reaches the caller.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "No browser is available.", Toast.LENGTH_SHORT).show()
    } catch (_: SecurityException) {
        Toast.makeText(context, "The source could not be opened.", Toast.LENGTH_SHORT).show()
    }
}
