package com.elbebex.driver.ui.activity

import id.zelory.compressor.constraint.Compression
import id.zelory.compressor.constraint.default
import id.zelory.compressor.constraint.destination
import java.io.File

/**
 * Compresses with the default settings and writes the result into [directory],
 * keeping the original file name of [imagePath].
 */
class AttachedImageCompression(
    val directory: File,
    val imagePath: String
) : (Compression) -> Unit {
    override fun invoke(compression: Compression) {
        compression.default()
        // Only the last path segment is kept, so "/a/IMG_1.jpg" becomes directory/IMG_1.jpg;
        // same-named sources share one target.
        compression.destination(File(directory, File(imagePath).name))
    }
}
