/*
 * Produces a file path to a cached WebP of one package's icon, named by package and last update
 * time. Any exception falls back to a shared default icon, written only if absent.
 */
package app.vpn

import android.content.pm.PackageManager
import app.bind.AppHelper
import java.io.File
import java.util.concurrent.TimeUnit

class AppIconLoader(
    private val packageManager: PackageManager,
    private val packageName: String
) {
    suspend fun load(): String {
        val pm = packageManager
        val pkg = packageName
        val iconsDir = File(AppHelper.app!!.cacheDir, "icons").apply { mkdirs() }
        try {
            val lastUpdateTime = pm.getPackageInfo(pkg, 0).lastUpdateTime
            val newFile = File(iconsDir, "${pkg}_${lastUpdateTime}.webp")
            // A file older than one day (86,400,000 ms) is regenerated even when the package is
            // unchanged.
            if (newFile.exists() && System.currentTimeMillis() - newFile.lastModified() <= TimeUnit.DAYS.toMillis(1))
                return newFile.absolutePath
            // Drops earlier icons of this package, including ones from older update times.
            iconsDir.listFiles(IconFileFilter(pkg))?.forEach { it.delete() }
            val drawable = pm.getApplicationIcon(pkg)
            drawable.writeToFile(newFile)
            return newFile.absolutePath
        } catch (_: Exception) {
            val defaultIcon = File(iconsDir, "default_icon.webp")
            if (!defaultIcon.exists()) pm.defaultActivityIcon.writeToFile(defaultIcon)
            return defaultIcon.absolutePath
        }
    }
}
