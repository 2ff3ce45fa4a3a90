package com.solsavan.drugdictionary

import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LibraryTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun preparesTheShippedLibraryBehindTheLicence() {
        val viewModel = launchApp().viewModel()
        compose.waitForText("Activate this device")
        val stages = mutableListOf<AppStage>()
        viewModel.enterBehindLicence()
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            viewModel.state.value.stage.also { stages += it } == AppStage.READY
        }
        assertTrue(AppStage.PREPARING_LIBRARY in stages)
        val counts = JSONObject(context.assets.open(AppConfig.DATABASE_MANIFEST_ASSET).reader().readText()).getJSONObject("counts")
        val report = viewModel.state.value.libraryReport!!
        assertEquals(counts.keys().asSequence().associateWith { counts.getLong(it) }, report.tableCounts)
        assertEquals(AppConfig.EXPECTED_LIBRARY_VERSION, report.libraryVersion)
        compose.waitForText("Search drugs or diseases")
    }
}
