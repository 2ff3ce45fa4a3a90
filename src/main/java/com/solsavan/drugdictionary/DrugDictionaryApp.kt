/*
 * Picks the one full-screen view to draw from the app state that AppViewModel publishes, and
 * redraws whenever that state changes. The About view is checked first, so it covers whatever
 * stage the app is in; otherwise the stage picks the license check, activation, library
 * preparation, failure or dictionary screen. User actions from those screens go back to the view
 * model, which updates the state and so picks the next screen. PreparationScreen draws progress as
 * a bar and a whole percentage.
 */
package com.solsavan.drugdictionary

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun DrugDictionaryApp(viewModel: AppViewModel) {
    // Collection runs only while the lifecycle is at least STARTED, so updates stop while the app
    // is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = AtelierColors.ivory,
    ) {
        // Insets and IME padding keep content clear of system bars, cutouts and the on-screen
        // keyboard.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .imePadding(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Branches are tried in order and the first true one wins, so the library-information
            // flag beats every stage check below it.
            when {
                state.showLibraryInformation -> AboutScreen(state) { viewModel.showLibraryInformation(false) }
                // A null fraction makes the preparation screen show an indeterminate bar with no
                // percentage.
                state.stage == AppStage.CHECKING_LICENSE -> PreparationScreen("Checking activation…", null)
                state.stage == AppStage.ACTIVATION_REQUIRED -> ActivationScreen(state.activation, viewModel)
                state.stage == AppStage.PREPARING_LIBRARY -> PreparationScreen(
                    message = state.importProgress.message,
                    fraction = state.importProgress.fraction,
                )
                state.stage == AppStage.LIBRARY_FAILED -> Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        modifier = Modifier.widthIn(max = 600.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        BrandHeader()
                        Spacer(Modifier.height(24.dp))
                        Text(
                            text = "Offline library unavailable",
                            style = MaterialTheme.typography.headlineMedium,
                        )
                        // If the state carries no error, a generic message is used so the failure
                        // view always has text; the retry callback hands control back to the view
                        // model.
                        InlineFailure(
                            state.libraryError ?: UiError("The offline library could not be prepared."),
                            viewModel::retryLibrary,
                        )
                    }
                }
                state.stage == AppStage.READY -> DictionaryScreen(state.dictionary, viewModel)
            }
        }
    }
}

@Composable
private fun PreparationScreen(
    message: String,
    fraction: Float?,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.widthIn(max = 520.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            BrandHeader()
            Text(text = message, style = MaterialTheme.typography.headlineMedium)
            // No known fraction: show an indeterminate bar
            if (fraction == null) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            } else {
                // The fraction is clamped to 0..1 before drawing, so out-of-range input still
                // gives a valid bar.
                LinearProgressIndicator(
                    progress = { fraction.coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The percentage truncates rather than rounds: 0.456 becomes 45.6 and shows "45%",
                // and 1.3 is clamped to 1 and shows "100%".
                Text(
                    text = "${(fraction.coerceIn(0f, 1f) * 100).toInt()}%",
                    color = AtelierColors.muted,
                )
            }
            Text(
                text = "The first library preparation can take a few minutes. Keep the app open.",
                color = AtelierColors.muted,
            )
        }
    }
}
