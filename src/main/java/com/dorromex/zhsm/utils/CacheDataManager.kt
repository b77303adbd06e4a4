/*
 * Measures and empties the app's internal and external cache directories. The size is the
 * recursive sum of file lengths in both directories, shown with one decimal as KB, MB or GB.
 * Clearing deletes each directory's children but keeps the directories themselves.
 */
package com.dorromex.zhsm.utils

import android.content.Context
import java.io.File
import java.util.Locale

class CacheDataManager {
    companion object {
        fun getTotalCacheSize(context: Context): String {
            val size = getFolderSize(context.cacheDir) + getFolderSize(context.externalCacheDir)
            return getFormatSize(size)
        }

        fun clearAllCache(context: Context) {
            deleteContents(context.cacheDir)
            deleteContents(context.externalCacheDir)
        }

        private fun getFolderSize(file: File?): Long {
            // A missing external cache, which is null when storage is unavailable, counts as 0.
            if (file == null || !file.exists()) return 0
            if (!file.isDirectory) return file.length()
            var size = 0L
            file.listFiles()?.forEach { size += getFolderSize(it) }
            return size
        }

        private fun deleteContents(dir: File?) {
            dir?.listFiles()?.forEach { it.deleteRecursively() }
        }

        private fun getFormatSize(size: Long): String {
            val kb = size / 1024.0
            // For example, 1,572,864 bytes is 1536 KB, which is not under 1024, so it becomes
            // 1.5MB. Locale.US keeps the decimal separator a dot.
            if (kb < 1024) return "%.1fKB".format(Locale.US, kb)
            val mb = kb / 1024
            if (mb < 1024) return "%.1fMB".format(Locale.US, mb)
            return "%.1fGB".format(Locale.US, mb / 1024)
        }
    }
}
