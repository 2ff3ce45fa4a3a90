/*
 * Renders the activation form from an ActivationUiState snapshot and sends every user action to
 * AppViewModel, so the screen holds no state of its own beyond scroll position. Key edits go to
 * setProductKey, and activation can start from the button or the keyboard's Done key. A failure
 * retry calls either retryStartup or activate, depending on whether a device identifier exists.
 * The installation section either copies the identifier or offers a startup retry.
 */
package com.solsavan.drugdictionary

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun ActivationScreen(state: ActivationUiState, viewModel: AppViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // All three conditions must hold. For example, a key of only spaces with a known deviceId
    // gives false, because isNotBlank rejects whitespace.
    val canActivate = state.deviceId != null && state.productKey.isNotBlank() && !state.submitting
    // widthIn(max = 580.dp) caps the column on wide screens, while fillMaxWidth fills narrower
    // ones. padding follows verticalScroll, so the 24.dp inset scrolls with the content.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) { Column(Modifier.widthIn(max = 580.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        BrandHeader(); Spacer(Modifier.height(12.dp)); AtelierLabel("YOUR OFFLINE REFERENCE"); Text("Activate Drug Dictionary", style = MaterialTheme.typography.headlineMedium); Text("Enter the product key supplied by Northwind Software. An internet connection is needed for activation; the dictionary is available offline afterward.")
        // The Done action is not tied to the button's enabled state, so it repeats the canActivate
        // check before calling activate. Characters capitalization is only a keyboard hint; typed
        // text reaches setProductKey as entered.
        OutlinedTextField(state.productKey, viewModel::setProductKey, Modifier.fillMaxWidth(), enabled = !state.submitting, label = { Text("Product key") }, placeholder = { Text("XXXX-XXXX-XXXX-XXXX") }, singleLine = true, keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { keyboardController?.hide(); if (canActivate) viewModel.activate() }))
        // Clicks are blocked only by enabled = canActivate. While submitting, a spinner and spacer
        // precede the label.
        Button({ keyboardController?.hide(); viewModel.activate() }, Modifier.fillMaxWidth(), enabled = canActivate) { if (state.submitting) { CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp); Spacer(Modifier.width(12.dp)) }; 
            Text(if (state.submitting) "Activating…" else "Activate this device") }
        // Without a deviceId, activation cannot be enabled, so the retry reruns startup to obtain
        // one instead of resubmitting the key.
        state.failure?.let { InlineFailure(it, { if (state.deviceId == null) viewModel.retryStartup() else viewModel.activate() }) }
        state.notice?.let { Text(it) }
        Text("One product key activates one device. A key already assigned to Windows cannot activate Android. Retrying with the same key on the same device does not use a second activation.", color = AtelierColors.muted, style = MaterialTheme.typography.bodyMedium)
        HorizontalDivider(color = AtelierColors.line)
        AtelierLabel("THIS INSTALLATION")
        // Only when an identifier exists is it offered for copying, with "Installation identifier"
        // passed to copyText as the label. Otherwise the else branch shows an error and a startup
        // retry.
        if (state.deviceId != null) { Text("Keep your product key and installation identifier for support.", style = MaterialTheme.typography.bodyMedium); OutlinedButton({ copyText(context, "Installation identifier", state.deviceId) }) { Text("Copy installation identifier") } }
        else { Text("The device identifier is unavailable.", color = AtelierColors.error); OutlinedButton(viewModel::retryStartup) { Text("Try again") } }
        Text("by Northwind Software", color = AtelierColors.muted, style = MaterialTheme.typography.bodySmall)
    } }
}
