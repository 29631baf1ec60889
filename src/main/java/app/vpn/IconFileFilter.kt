/*
 * Accepts files whose names start with the given prefix plus an underscore.
 */
package app.vpn

import java.io.File
import java.io.FileFilter

class IconFileFilter(private val prefix: String) : FileFilter {
    override fun accept(file: File) = file.name.startsWith("${prefix}_")
}
