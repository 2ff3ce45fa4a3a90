package com.solsavan.drugdictionary

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps the activation receipt in the app's own storage. A receipt is verified for this device
 * both before it is stored and whenever it is read back.
 */
class LicenseStore(context: Context) {
    private val file = File(context.applicationContext.noBackupFilesDir, AppConfig.LICENSE_FILE_NAME)

    /** Returns null when no receipt is stored; a stored receipt that fails to verify throws. */
    suspend fun read(deviceId: String): VerifiedLicense? = withContext(Dispatchers.IO) {
        if (!file.isFile) return@withContext null
        ReceiptVerifier().verify(file.readText(Charsets.UTF_8), deviceId)
    }

    suspend fun activate(receipt: String, deviceId: String): VerifiedLicense = withContext(Dispatchers.IO) {
        val license = ReceiptVerifier().verify(receipt, deviceId)
        file.writeText(receipt, Charsets.UTF_8)
        license
    }
}
