/*
 * Configures Compressor with its default settings and writes the result into the directory file
 * under the source path's own name, so /x/a.jpg ends up as file/a.jpg.
 */
package com.elbebex.driver.ui.fragment

import id.zelory.compressor.constraint.Compression
import id.zelory.compressor.constraint.default
import id.zelory.compressor.constraint.destination
import java.io.File

internal class ChatAttachmentCompression(val file: File, val path: String) : (Compression) -> Unit {
    override fun invoke(compression: Compression) {
        compression.default()
        compression.destination(File(file, File(path).name))
    }
}
