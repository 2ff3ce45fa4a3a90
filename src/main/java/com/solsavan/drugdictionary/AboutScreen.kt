/*
 * Renders the About screen as a fixed header above a scrolling, width-capped list. The list holds
 * static text sections, a privacy card, contact links and two expandable panels for library
 * statistics and licence details. All data comes from the AppUiState passed in. The screen keeps
 * only two saveable toggles of its own, so an opened panel stays open after recreation such as
 * rotation. The system back gesture and the header's back button both call the same onBack,
 * leaving navigation to the caller.
 */
package com.solsavan.drugdictionary

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * The same constant feeds both the button's openSource call and the selectable text, so the
 * address shown and the address opened cannot differ.
 */
private const val PRIVACY_POLICY_URL = "https://app.vendor.example/privacy.php"

@Composable
fun AboutScreen(
    state: AppUiState,
    onBack: () -> Unit,
) {
    // While this composable is in composition, the system back gesture goes to the caller's onBack
    // instead of the default back handling.
    BackHandler(onBack = onBack)
    // LocalContext can only be read during composition, so it is captured here for the onClick
    // lambdas that run later.
    val context = LocalContext.current
    // Both toggles start collapsed. rememberSaveable keeps their values across configuration
    // changes, unlike plain remember.
    var showLibrary by rememberSaveable { mutableStateOf(false) }
    var showLicence by rememberSaveable { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 760 dp cap is shared with the list below, so on wide screens the header and content
        // line up, centred by the parent Column.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.widthIn(max = 760.dp).fillMaxWidth()) {
            TextButton(onClick = onBack) { Text("‹ Back") }
            Text("About", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f).padding(start = 12.dp))
        }
        HorizontalDivider(color = AtelierColors.line)
        // weight(1f) gives the list only the height left under the header and divider, so it
        // scrolls instead of overflowing the screen.
        LazyColumn(
            contentPadding = PaddingValues(vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            modifier = Modifier.widthIn(max = 760.dp).fillMaxWidth().weight(1f),
        ) {
            // Stable keys let LazyColumn keep each item's identity when the optional licence item
            // is added or removed.
            item(key = "introduction") {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Introduction", style = MaterialTheme.typography.titleLarge)
                    Text("Drug Dictionary is offline reference software for medicine and disease indications, restrictions and label text imported from TGA datasets.", style = MaterialTheme.typography.bodyLarge)
                }
            }
            item(key = "credits") {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Credits", style = MaterialTheme.typography.titleLarge)
                    Text("Thanks to TGA for maintaining Australian medicine and indication data.", style = MaterialTheme.typography.bodyLarge)
                }
            }
            item(key = "how-to-search") {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("How to search", style = MaterialTheme.typography.titleLarge)
                    Text("Search by medicine name or by disease or condition. Medicine searches show indications and restrictions; disease searches list medicines indicated for that condition.", style = MaterialTheme.typography.bodyLarge)
                }
            }
            item(key = "privacy") {
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("Privacy", style = MaterialTheme.typography.titleLarge)
                        Text("Medicine and disease searches run on your device. They are not uploaded as search history. Activation uses limited licensing information; the privacy policy explains what is processed and stored.")
                        Button(onClick = { openSource(context, PRIVACY_POLICY_URL) }) {
                            Text("Open privacy policy")
                        }
                        // Making the address selectable lets the user copy it by hand if the
                        // button cannot open it.
                        SelectionContainer { Text(PRIVACY_POLICY_URL, color = AtelierColors.muted, style = MaterialTheme.typography.bodyMedium) }
                        Text("The policy opens in your browser and needs an internet connection.", color = AtelierColors.muted, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            item(key = "contact") {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Contact", style = MaterialTheme.typography.titleLarge)
                    // The email is shown as stored, while the website is shown through
                    // normalizedUrl; the button below still passes the raw BuildConfig value to
                    // openSource.
                    Text("Email: ${BuildConfig.APP_VENDOR_EMAIL}\nWebsite: ${normalizedUrl(BuildConfig.APP_VENDOR_URL)}", style = MaterialTheme.typography.bodyLarge)
                    TextButton(onClick = { openSource(context, BuildConfig.APP_VENDOR_URL) }) { Text("Open website") }
                }
            }
            item(key = "library") {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    HorizontalDivider(color = AtelierColors.line)
                    TextButton(onClick = { showLibrary = !showLibrary }) { Text(if (showLibrary) "Hide library details" else "Library details") }
                    if (showLibrary) {
                        // A null report is treated as the library not being ready yet, so only a
                        // placeholder line is shown.
                        val report = state.libraryReport
                        if (report == null) Text("Library details will be available after the offline library is ready.", color = AtelierColors.muted)
                        else {
                            // linkedMapOf keeps the listed order, so rows always appear in this
                            // sequence whatever order tableCounts has; keys must match tableCounts
                            // keys exactly or the row is silently omitted.
                            InfoField("LIBRARY VERSION", report.libraryVersion)
                            // Table name to display label; tables without a count are skipped
                            linkedMapOf(
                                "medicine" to "Medicine entries",
                                "alias" to "Indexed medicine names",
                                "disease" to "Disease entries",
                                "disease_alias" to "Indexed disease names",
                                "evidence" to "Medicine restriction records",
                                "disease_evidence" to "Disease restriction records",
                                "class_evidence" to "Drug class records",
                                "label_instruction" to "Label instruction records",
                            ).forEach { (key, label) -> report.tableCounts[key]?.let { Text("$label: $it") } }
                        }
                    }
                }
            }
            // The licence item is only emitted when a licence exists, so with no licence both the
            // toggle and the details are absent; showLicence keeps its value in either case.
            state.license?.let { licence ->
                item(key = "license") {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { showLicence = !showLicence }) { Text(if (showLicence) "Hide licence details" else "Licence details") }
                        if (showLicence) {
                            InfoField("LICENSED TO", licence.customer)
                            InfoField("REFERENCE", licence.reference)
                            InfoField("LICENCE ID", licence.licenseId)
                            InfoField("ISSUED", licence.issuedAt)
                            // The installation identifier is never displayed on screen; it only
                            // reaches the user through this copy action, labelled for copyText.
                            OutlinedButton(onClick = { copyText(context, "Installation identifier", licence.device) }) {
                                Text("Copy installation identifier")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The display form of a web address: trimmed, https:// added when no scheme is given, and a
 * trailing slash dropped.
 */
fun normalizedUrl(url: String): String {
    // Surrounding whitespace is removed first, so the scheme check and the slash removal see the
    // real first and last characters.
    val trimmed = url.trim()
    return (if ("://" in trimmed) trimmed else "https://$trimmed").removeSuffix("/")
}
