/*
 * Gives Robolectric's libcore.io.Linux a working rename from API 26 on, by moving the file on the
 * host file system.
 */
package com.solsavan.drugdictionary

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/** The host's part of Os.rename, which Robolectric's libcore.io.Linux leaves undone. */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
class ShadowLinuxRename : ShadowLinux() {
    /**
     * The move is atomic and replaces an existing target, as rename does when newPath already
     * exists.
     */
    @Implementation
    fun rename(oldPath: String, newPath: String) {
        Files.move(Path.of(oldPath), Path.of(newPath), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }
}
