/*
 * Tests preparing the offline library once a licence is in the state. One test follows the stage
 * from PREPARING_LIBRARY to READY and compares the report's table counts and version with the
 * shipped manifest. The other test uses reflection to swap the view model's private installer for
 * one that reads a hand-built apk whose library differs by one byte. It expects the integrity
 * failure, then puts the shipped installer back and retries.
 */
package com.solsavan.drugdictionary

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LibraryTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * enterBehindLicence starts preparation synchronously, so the stage can be checked before the
     * search screen appears.
     */
    @Test fun preparesTheShippedLibraryBehindTheLicence() {
        val viewModel = launchApp().viewModel()
        compose.waitForText("Activate this device")
        viewModel.enterBehindLicence()
        assertEquals(AppStage.PREPARING_LIBRARY, viewModel.state.value.stage)
        compose.waitForText("Search drugs or diseases")
        assertEquals(AppStage.READY, viewModel.state.value.stage)
        // The manifest's counts object maps table names to row counts, and the report must hold
        // exactly the same map.
        val counts = JSONObject(context.assets.open(AppConfig.DATABASE_MANIFEST_ASSET).reader().readText()).getJSONObject("counts")
        val report = viewModel.state.value.libraryReport!!
        assertEquals(counts.keys().asSequence().associateWith { counts.getLong(it) }, report.tableCounts)
        assertEquals(AppConfig.EXPECTED_LIBRARY_VERSION, report.libraryVersion)
    }

    @Test fun aMismatchedAssetFailsAndRetryPreparesTheLibrary() {
        val viewModel = launchApp().viewModel()
        compose.waitForText("Activate this device")
        // installer is a private field, so it is read and replaced by reflection. The shipped
        // installer is kept so it can be restored before Retry.
        val installer = AppViewModel::class.java.getDeclaredField("installer").apply { isAccessible = true }
        val shipped = installer.get(viewModel)
        installer.set(viewModel, LibraryInstaller(contextWithAssets(mismatchedLibraryApk())))
        viewModel.enterBehindLicence()
        compose.waitForText("Offline library unavailable")
        compose.onNodeWithText("The offline library failed its integrity check. Reinstall the app using the original database asset.").assertExists()
        // Restoring the shipped installer before Retry shows that the failed attempt left nothing
        // behind that blocks a later good install.
        installer.set(viewModel, shipped)
        compose.onNodeWithText("Retry").performClick()
        compose.waitForText("Search drugs or diseases")
    }

    /** An apk whose library has the shipped size but one changed byte. */
    private fun mismatchedLibraryApk(): File {
        // Decompresses the shipped gzip asset and bumps its last byte. The size stays the same, so
        // only a check of the content can tell the two apart.
        val snapshot = GZIPInputStream(context.assets.open(AppConfig.DATABASE_ASSET)).readBytes()
        // toByte wraps around, so 127 becomes -128 and -1 becomes 0; the byte always changes.
        snapshot[snapshot.size - 1] = (snapshot.last() + 1).toByte()
        val apk = File(context.cacheDir, "mismatched.apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("assets/" + AppConfig.DATABASE_MANIFEST_ASSET))
            context.assets.open(AppConfig.DATABASE_MANIFEST_ASSET).use { it.copyTo(zip) }
            zip.putNextEntry(ZipEntry("assets/" + AppConfig.DATABASE_ASSET))
            // finish writes the gzip trailer without closing zip, which use closes once the entry
            // is complete.
            GZIPOutputStream(zip).apply { write(snapshot); finish() }
        }
        return apk
    }

    /**
     * Wraps the test context so that its assets come from the given apk while every other call
     * goes to the real context.
     */
    private fun contextWithAssets(apk: File): Context {
        // AssetManager's no-argument constructor and addAssetPath are reached by reflection; the
        // apk's assets/ entries become this manager's assets.
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        return object : ContextWrapper(context) {
            // Returning the wrapper itself means code that calls applicationContext on it still
            // sees the replaced assets.
            override fun getApplicationContext() = this
            override fun getAssets() = assets
        }
    }
}
