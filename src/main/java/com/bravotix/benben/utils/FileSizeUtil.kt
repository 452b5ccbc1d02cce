package com.bravotix.benben.utils

import java.io.File

object FileSizeUtil {
    const val SIZETYPE_B = 1
    const val SIZETYPE_KB = 2
    const val SIZETYPE_MB = 3
    const val SIZETYPE_GB = 4

    /**
     * 文件或文件夹大小, sizeType: 1 B, 2 KB, 3 MB, 4 GB
     */
    @JvmStatic
    fun getFileOrFilesSize(filePath: String?, sizeType: Int): Double {
        val size = sizeOf(File(filePath ?: return 0.0)).toDouble()
        return when (sizeType) {
            SIZETYPE_KB -> size / 1024
            SIZETYPE_MB -> size / 1048576
            SIZETYPE_GB -> size / 1073741824
            else -> size
        }
    }

    private fun sizeOf(file: File): Long =
        if (file.isDirectory) file.listFiles()?.sumOf { sizeOf(it) } ?: 0L else file.length()
}
