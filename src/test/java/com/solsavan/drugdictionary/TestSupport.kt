package com.solsavan.drugdictionary

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.BindException
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import stubs.ActivationServer

/** An Android id as a device reports it: 16 hex digits. */
const val DEVICE_ANDROID_ID = "4f1c2a9be07d3561"

val context: Context get() = ApplicationProvider.getApplicationContext()

/** The text last copied to the clipboard. */
fun clipboard(): String =
    context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

private var stubStarted = false

/** Starts the stand-in licence server once for the test JVM. */
fun startLicenceServer() {
    if (stubStarted) return
    try {
        ActivationServer.start()
    } catch (_: BindException) {
        // Already serving from an earlier sandbox of this JVM.
    }
    stubStarted = true
}

/** Launches MainActivity as a device would: with its Android id and the licence server up. */
fun launchApp(androidId: String? = DEVICE_ANDROID_ID): ActivityScenario<MainActivity> {
    startLicenceServer()
    // A device has one Application a process; Robolectric makes one a test, so the factory that
    // caches it statically is cleared.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, androidId)
    registerFreeSpace()
    return ActivityScenario.launch(MainActivity::class.java)
}

/** The host supplies the free-space figures that a device's file system would. */
fun registerFreeSpace() =
    ShadowStatFs.registerStats(context.getDatabasePath("probe").parentFile!!.apply { mkdirs() }, 100_000, 100_000, 100_000)

/** Launches the app behind the licence with the shipped library ready, as the dictionary tests begin. */
fun ComposeTestRule.openDictionary(): ActivityScenario<MainActivity> {
    val scenario = launchApp()
    waitForText("Activate this device")
    scenario.viewModel().enterBehindLicence()
    waitForText("Search drugs or diseases")
    return scenario
}

fun ActivityScenario<MainActivity>.viewModel(): AppViewModel {
    lateinit var viewModel: AppViewModel
    onActivity { viewModel = ViewModelProvider(it)[AppViewModel::class.java] }
    return viewModel
}

val sampleLicence = VerifiedLicense(1, AppConfig.PRODUCT_ID, AppConfig.LICENSE_ISSUER, "d".repeat(64), "0c7d5f0e-8a53-4d3e-9b61-2f4a1c9e7b20", "Sample Clinic", "REF-1", "2026-01-01")

/** Begins behind the licence check: puts a licence into the state and prepares the library. */
fun AppViewModel.enterBehindLicence() {
    @Suppress("UNCHECKED_CAST")
    val state = AppViewModel::class.java.getDeclaredField("mutableState")
        .apply { isAccessible = true }.get(this) as MutableStateFlow<AppUiState>
    state.update { it.copy(license = sampleLicence) }
    retryLibrary()
}

/** Waits for a condition, running what the view model posts to the main thread meanwhile. */
fun ComposeTestRule.waitOnMain(condition: () -> Boolean) = waitUntil(15_000) {
    // Also lets the main thread's clock pass, so that debounced work comes due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    condition()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitOnMain { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
