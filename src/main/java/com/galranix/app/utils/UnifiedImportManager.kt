/*
 * Imports media from gallery URIs, camera files, USB files and restore bundles into app storage,
 * using the content hash to detect duplicates. Each public entry point builds ImportItem values
 * and hands them to importFiles, which runs them one at a time through importSingleFile and sorts
 * the outcomes into an ImportResult. For each item, importSingleFile resolves the name and MIME
 * type, hashes the content, picks a taken time and asks StoragePathManager for the target path. It
 * then reports a duplicate, repairs a record whose file is gone, registers an identical file
 * already at the target, or copies the content and inserts a new ImportedFile, applying preset
 * tags and points. A pending missing-file entry for the hash turns the result into Recovered, and
 * importFiles marks that entry found.
 */
package com.galranix.app.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.data.repository.FileRepository
import com.galranix.app.data.repository.MissingFileRepository
import com.galranix.app.data.repository.PointsRepository
import com.galranix.app.data.repository.TagRepository
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Owns its own FileRepository, MissingFileRepository, PointsRepository and StoragePathManager
 * built from the context, while TagRepository comes from its shared getInstance.
 */
class UnifiedImportManager(private val context: Context) {

    companion object {
        private const val TAG = "UnifiedImportManager"
        /**
         * Buffer length in bytes handed to copyTo for every copy in copyToTargetWithItem.
         */
        private const val BUFFER_SIZE = 8192
    }

    private val storagePathManager: StoragePathManager = StoragePathManager(context)
    private val fileRepository: FileRepository = FileRepository(context)
    private val tagRepository: TagRepository = TagRepository.getInstance(context)
    private val missingFileRepository: MissingFileRepository = MissingFileRepository(context)
    private val pointsRepository: PointsRepository = PointsRepository(context)

    /**
     * A recovered file is added to both successList and recoveredList, so successCount includes
     * recoveredCount. totalPoints sums only the points carried by Success outcomes.
     */
    data class ImportResult(
        val successList: List<ImportedFile>,
        val duplicateList: List<ImportItem>,
        val failedList: List<ImportItem>,
        val recoveredList: List<ImportedFile>,
        val totalPoints: Int = 0
    ) {
        val successCount: Int get() = successList.size
        val duplicateCount: Int get() = duplicateList.size
        val failedCount: Int get() = failedList.size
        val recoveredCount: Int get() = recoveredList.size
    }

    /**
     * Source precedence is uri, then file, then inputStream, in both extractFileInfo and
     * copyToTargetWithItem. Each precomputed value, when non-null, replaces the value the import
     * would otherwise derive from the content.
     */
    data class ImportItem(
        val uri: Uri? = null,
        val file: File? = null,
        val fileName: String? = null,
        val inputStream: InputStream? = null,
        val mimeType: String? = null,
        val presetTags: String? = null,
        val source: String = "unknown",
        val precomputedHash: String? = null,
        val precomputedTakenTime: Long? = null,
        val precomputedMimeType: String? = null,
        val precomputedSize: Long? = null,
        val thumbnailPath: String? = null
    )

    /**
     * Only Success carries points. Recovered carries the stored file with no points, and Duplicate
     * and Failed carry nothing, so importFiles files those under the original ImportItem.
     */
    sealed class ImportSingleResult {
        data class Success(val file: ImportedFile, val pointsEarned: Int) : ImportSingleResult()
        data class Recovered(val file: ImportedFile) : ImportSingleResult()
        object Duplicate : ImportSingleResult()
        object Failed : ImportSingleResult()
    }

    /**
     * Metadata read for one restored file; importFromUsbForRestore copies it into the precomputed
     * fields of an ImportItem, with tags becoming presetTags.
     */
    data class RestoreJsonData(
        val hash: String,
        val originalName: String,
        val size: Long,
        val mimeType: String,
        val takenTime: Long,
        val tags: String?
    )

    /**
     * Pairs a restored temp file with its metadata and an optional ready-made thumbnail path.
     */
    data class UsbRestoreItem(
        val tempFile: File,
        val jsonData: RestoreJsonData,
        val thumbnailPath: String? = null
    )

    /**
     * Runs on Dispatchers.IO. For example, two items carrying the same new photo give one Success
     * and then one Duplicate, because the second finds the first's record and its physical file.
     */
    suspend fun importFiles(
        items: List<ImportItem>,
        openId: String = "default",
        unionId: String = "default"
    ): ImportResult = withContext(Dispatchers.IO) {
        val successList = mutableListOf<ImportedFile>()
        val duplicateList = mutableListOf<ImportItem>()
        val failedList = mutableListOf<ImportItem>()
        val recoveredList = mutableListOf<ImportedFile>()
        var totalPoints = 0

        /**
         * Items are imported one by one in list order. An item whose source can't be opened (a
         * deleted file, an unreadable URI) or copied becomes Failed, and the batch goes on.
         */
        for (item in items) {
            val result = importSingleFile(item, openId, unionId)
            when (result) {
                is ImportSingleResult.Success -> {
                    successList.add(result.file)
                    totalPoints += result.pointsEarned
                }
                is ImportSingleResult.Recovered -> {
                    // The missing-file record is marked found only now that the file is stored
                    missingFileRepository.markAsFound(result.file.hash)
                    successList.add(result.file)
                    recoveredList.add(result.file)
                }
                is ImportSingleResult.Duplicate -> {
                    duplicateList.add(item)
                }
                is ImportSingleResult.Failed -> {
                    failedList.add(item)
                }
            }
        }

        /**
         * Totals are taken from the mutable lists filled by the loop above.
         */
        ImportResult(
            successList = successList,
            duplicateList = duplicateList,
            failedList = failedList,
            recoveredList = recoveredList,
            totalPoints = totalPoints
        )
    }

    /**
     * Checks run in a fixed order: open source, hash, taken time, target path, pending
     * missing-file lookup, existing record, existing target file, then a fresh copy. The first
     * path that returns decides the outcome.
     */
    private suspend fun importSingleFile(
        item: ImportItem,
        openId: String,
        unionId: String
    ): ImportSingleResult {
        // A bare stream can be read only once: without a precomputed hash it is spooled to a cache
        // file first, which is then hashed and copied like a file (its taken time stays "now").
        if (item.uri == null && item.file == null && item.inputStream != null && item.precomputedHash == null) {
            // The spool file lives in cacheDir and is deleted in finally only after the recursive
            // call has already copied it into storage. Because the copied item has file set, the
            // recursion never re-enters this branch.
            val spooled = File.createTempFile("import_", ".tmp", context.cacheDir)
            return try {
                // For a stream-only item the copy reads and closes item.inputStream, which is why
                // the stream can't be hashed and copied separately.
                if (!copyToTargetWithItem(item, spooled)) return ImportSingleResult.Failed
                importSingleFile(
                    item.copy(
                        file = spooled,
                        inputStream = null,
                        fileName = item.fileName ?: "unknown_${System.currentTimeMillis()}",
                        precomputedTakenTime = item.precomputedTakenTime ?: System.currentTimeMillis()
                    ),
                    openId,
                    unionId
                )
            } finally {
                spooled.delete()
            }
        }

        // A source that can't be opened (a deleted file, an unreadable URI) fails this item alone
        val fileInfo = try {
            // Returns null when the item has no source or the resolver yields no stream. A missing
            // file throws from FileInputStream and is caught here.
            extractFileInfo(item)
        } catch (e: Exception) {
            DebugLogger.log(TAG, "无法打开导入项: ${e.message}")
            null
        } ?: return ImportSingleResult.Failed

        val inputStream = fileInfo.inputStream
        val fileName = fileInfo.fileName
        val initialMimeType = fileInfo.mimeType

        // A precomputed hash skips reading the content entirely. Otherwise a file is hashed by
        // path, and a URI is hashed by consuming the stream opened in extractFileInfo.
        val hash = when {
            // A precomputed hash is used as given; the stream opened above is still closed just
            // below without being read.
            item.precomputedHash != null -> item.precomputedHash
            // A file is hashed from its path, so the stream extractFileInfo opened for it goes
            // unread.
            item.file != null -> HashUtils.calculateFinalHashForFile(item.file)
            else -> HashUtils.calculateStreamHash(inputStream)
        }
        // The copy reopens a URI or file, so the stream extractFileInfo opened for it is done
        if (inputStream !== item.inputStream) inputStream.close()
        // A null or empty hash stops the import before any target path is chosen or any copy is
        // made.
        if (hash.isNullOrEmpty()) {
            return ImportSingleResult.Failed
        }

        // Precomputed time wins; otherwise extractTakenTime tries URI metadata, file metadata, the
        // file modification time and finally the current time.
        val takenTime = item.precomputedTakenTime ?: extractTakenTime(item, initialMimeType)

        val mimeType = item.precomputedMimeType ?: initialMimeType
        val size = item.precomputedSize ?: item.file?.length() ?: 0L

        // For example, "IMG_1.JPG" gives "JPG" with its case kept, while "photo" or ".nomedia"
        // fall back to the MIME type's extension, or "bin".
        val extension = getFileExtension(fileName, mimeType)
        // The target is computed before the duplicate checks because both the repair path and the
        // register path write to or read from it.
        var targetFile: File = storagePathManager.getTargetFile(hash, extension, takenTime)

        // A pending missing-file entry only picks the result type returned on each path below; it
        // never changes the import work done. importFiles marks it found once the item is
        // Recovered, so a failed copy or a duplicate leaves it pending.
        val recovered = missingFileRepository.getByHash(hash)?.isPending() == true
        if (recovered) {
            DebugLogger.log(TAG, "匹配到待找回文件: $hash")
        }

        // A record alone is not a duplicate; the physical file at the recorded path must also
        // exist.
        val existingFile = fileRepository.getByHash(hash)
        if (existingFile != null) {
            val existingFilePhysical = File(existingFile.path)
            if (existingFilePhysical.exists()) {
                DebugLogger.log(TAG, "文件已存在，跳过: $hash")
                return ImportSingleResult.Duplicate
            } else {
                DebugLogger.log(TAG, "数据库记录存在但文件丢失，修复: $hash")
                // The repair copies into the newly computed target, not the old recorded path,
                // then updates only path, name and createdAt on the existing record. It earns no
                // points.
                val repairSuccess = copyToTargetWithItem(item, targetFile)
                if (repairSuccess) {
                    var updatedFile = existingFile.copy(
                        path = targetFile.absolutePath,
                        name = targetFile.name,
                        createdAt = System.currentTimeMillis()
                    )
                    fileRepository.update(updatedFile)

                    // Tags go to tagRepository by hash, and the tag string is stored on the record
                    // through a second update.
                    val presetTags = item.presetTags
                    if (!presetTags.isNullOrBlank()) {
                        DebugLogger.log(TAG, "添加标签: $presetTags")
                        tagRepository.addTagsToFileByString(hash, presetTags)
                        updatedFile = updatedFile.copy(tags = presetTags)
                        fileRepository.update(updatedFile)
                    }

                    return if (recovered) {
                        ImportSingleResult.Recovered(updatedFile)
                    } else {
                        ImportSingleResult.Success(updatedFile, 0)
                    }
                } else {
                    return ImportSingleResult.Failed
                }
            }
        }

        // There is no record for this hash, but something already occupies the target path, so the
        // existing file's hash decides whether it is this same content.
        if (targetFile.exists()) {
            DebugLogger.log(TAG, "存储目录存在同名文件，验证哈希: ${targetFile.absolutePath}")
            val existingFinalHash = HashUtils.calculateFinalHashForFile(targetFile)
            // On a match nothing is copied: the existing file is recorded with its own length and
            // mtime, and the result earns no points.
            if (existingFinalHash == hash) {
                DebugLogger.log(TAG, "补充入库: $hash")
                val importedFile = ImportedFile(
                    hash = hash,
                    name = targetFile.name,
                    path = targetFile.absolutePath,
                    size = targetFile.length(),
                    mimeType = mimeType,
                    thumbnailPath = if (isVideo(mimeType)) {
                        storagePathManager.getVideoThumbnailFile(hash).absolutePath
                    } else null,
                    createdAt = System.currentTimeMillis(),
                    updatedAt = targetFile.lastModified(),
                    takenTime = takenTime,
                    isVideo = isVideo(mimeType),
                    tags = null,
                    photoTag = yearMonthTag(takenTime)
                )
                fileRepository.insert(importedFile)

                val presetTags = item.presetTags
                if (!presetTags.isNullOrBlank()) {
                    tagRepository.addTagsToFileByString(hash, presetTags)
                }

                return if (recovered) {
                    ImportSingleResult.Recovered(importedFile)
                } else {
                    ImportSingleResult.Success(importedFile, 0)
                }
            } else {
                DebugLogger.log(TAG, "哈希冲突，重命名文件")
                // For example, hash "abc", extension "jpg" and time 1700000000000 give
                // "abc_1700000000000.jpg" in the same directory as the occupied target.
                val newFileName = "${hash}_${System.currentTimeMillis()}.$extension"
                val newTargetFile = File(targetFile.parent, newFileName)
                val success = copyToTargetWithItem(item, newTargetFile)
                if (!success) {
                    return ImportSingleResult.Failed
                }
                // The occupied target keeps its content; the import is recorded under the new name
                targetFile = newTargetFile
            }
        } else {
            // The usual path: nothing is at the target yet, so the content is copied there.
            val success = copyToTargetWithItem(item, targetFile)
            if (!success) {
                return ImportSingleResult.Failed
            }
        }

        // A supplied thumbnail is used only if its file exists; otherwise videos get the path the
        // background generator is expected to fill, and other files get none.
        val thumbnailPath = when {
            item.thumbnailPath != null && File(item.thumbnailPath).exists() -> item.thumbnailPath
            isVideo(mimeType) -> storagePathManager.getVideoThumbnailFile(hash).absolutePath
            else -> null
        }

        // Size and updatedAt come from the copied file on disk, not from the item, so they reflect
        // what was actually stored.
        var importedFile = ImportedFile(
            hash = hash,
            name = targetFile.name,
            path = targetFile.absolutePath,
            size = targetFile.length(),
            mimeType = mimeType,
            thumbnailPath = thumbnailPath,
            createdAt = System.currentTimeMillis(),
            updatedAt = targetFile.lastModified(),
            takenTime = takenTime,
            isVideo = isVideo(mimeType),
            tags = null,
            photoTag = yearMonthTag(takenTime)
        )

        // The record is inserted first; the tag step below then rewrites this same record with the
        // tag string.
        fileRepository.insert(importedFile)

        // 导入积分和快捷入口标签积分，PointsRepository 按文件哈希各只记一次；找回的文件不计分
        var pointsEarned = 0
        // Points are counted only when the repository reports them as newly granted, and they
        // reach the caller only through Success.
        if (!recovered && pointsRepository.addImportPoints(openId, unionId, hash)) {
            pointsEarned += PointsRepository.POINTS_IMPORT
        }
        val presetTags = item.presetTags
        if (!presetTags.isNullOrBlank()) {
            DebugLogger.log(TAG, "添加标签: $presetTags")
            tagRepository.addTagsToFileByString(hash, presetTags)
            importedFile = importedFile.copy(tags = presetTags)
            fileRepository.update(importedFile)
            if (!recovered && pointsRepository.addPresetTagPoints(openId, unionId, hash)) {
                pointsEarned += PointsRepository.POINTS_PRESET_TAG
            }
        }

        // Only newly copied videos start thumbnail generation; the import returns without waiting
        // for it.
        if (isVideo(mimeType)) {
            generateVideoThumbnailAsync(targetFile, hash)
        }

        return if (recovered) {
            ImportSingleResult.Recovered(importedFile)
        } else {
            ImportSingleResult.Success(importedFile, pointsEarned)
        }
    }

    /** 拍摄时间所在的年月（本地时区），如 "2024-12"，即 imported_files.photoTag 的格式 */
    private fun yearMonthTag(takenTime: Long): String =
        java.text.SimpleDateFormat("yyyy-MM", java.util.Locale.US).format(java.util.Date(takenTime))

    /**
     * Name and MIME type are always non-null here, since extractFileInfo fills in defaults.
     */
    private data class FileInfoResult(
        val inputStream: InputStream,
        val fileName: String,
        val mimeType: String
    )

    /**
     * Name falls back to "unknown" for a URI, to the file name for a file, and to "unknown_" plus
     * millis for a stream. MIME falls back to "application/octet-stream".
     */
    private fun extractFileInfo(item: ImportItem): FileInfoResult? {
        return when {
            item.uri != null -> {
                val inputStream = context.contentResolver.openInputStream(item.uri)
                val mimeType = item.mimeType ?: getMimeTypeFromUri(item.uri)
                val fileName = item.fileName ?: getFileNameFromUri(item.uri)
                if (inputStream != null) {
                    FileInfoResult(inputStream, fileName ?: "unknown", mimeType ?: "application/octet-stream")
                } else null
            }
            item.file != null -> {
                val inputStream = FileInputStream(item.file)
                val mimeType = item.mimeType ?: getMimeTypeFromFile(item.file)
                val fileName = item.fileName ?: item.file.name
                FileInfoResult(inputStream, fileName, mimeType ?: "application/octet-stream")
            }
            item.inputStream != null -> {
                val mimeType = item.mimeType ?: "application/octet-stream"
                val fileName = item.fileName ?: "unknown_${System.currentTimeMillis()}"
                FileInfoResult(item.inputStream, fileName, mimeType)
            }
            else -> null
        }
    }

    /**
     * The provider's type is preferred. When it is null or empty, the display name's extension is
     * mapped through MimeTypeUtils, with "" passed when no name is found.
     */
    private fun getMimeTypeFromUri(uri: Uri): String? {
        val mimeType = context.contentResolver.getType(uri)
        if (mimeType.isNullOrEmpty()) {
            val fileName = getFileNameFromUri(uri)
            return MimeTypeUtils.getMimeTypeFromFileName(fileName ?: "")
        }
        return mimeType
    }

    /**
     * The extension is lowercased. For example, if "jpg" is listed in imageExtensions, "A.JPG"
     * gives "image/jpg", built directly rather than looked up in MimeTypeMap.
     */
    private fun getMimeTypeFromFile(file: File): String? {
        val extension = file.extension.lowercase()
        if (MimeTypeUtils.imageExtensions.contains(extension)) {
            return "image/$extension"
        }
        if (MimeTypeUtils.videoExtensions.contains(extension)) {
            return "video/$extension"
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }

    /**
     * A case-sensitive prefix test, so only types written in lowercase as "video/..." count.
     */
    private fun isVideo(mimeType: String): Boolean {
        return mimeType.startsWith("video/")
    }

    /**
     * Returns null when the query gives no cursor, the cursor is empty, or it lacks a DISPLAY_NAME
     * column.
     */
    private fun getFileNameFromUri(uri: Uri): String? {
        var fileName: String? = null
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0) {
                    fileName = cursor.getString(nameIndex)
                }
            }
        }
        return fileName
    }

    /**
     * A dot at index 0 is not treated as an extension separator, so hidden-style names use the
     * MIME type.
     */
    private fun getFileExtension(fileName: String, mimeType: String): String {
        val lastDotIndex = fileName.lastIndexOf('.')
        return if (lastDotIndex > 0) {
            fileName.substring(lastDotIndex + 1)
        } else {
            MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "bin"
        }
    }

    /**
     * URI metadata is tried first. A file item gets its own metadata and then its modification
     * time, while a URI or stream item with no metadata falls straight to the current time.
     */
    private suspend fun extractTakenTime(item: ImportItem, mimeType: String): Long {
        DebugLogger.log(TAG, "========== extractTakenTime 开始 ==========")
        DebugLogger.log(TAG, "mimeType: $mimeType")
        DebugLogger.log(TAG, "item.uri: ${item.uri}")
        DebugLogger.log(TAG, "item.file: ${item.file?.absolutePath}")

        var takenTime: Long? = null

        if (item.uri != null) {
            DebugLogger.log(TAG, "尝试从 URI 提取拍摄时间: ${item.uri}")
            takenTime = MediaMetadataExtractor.extractTakenTimeFromUri(context, item.uri, mimeType)
            DebugLogger.log(TAG, "URI 提取结果: $takenTime")
        }

        if (takenTime == null && item.file != null) {
            DebugLogger.log(TAG, "尝试从文件提取拍摄时间: ${item.file.absolutePath}")
            takenTime = MediaMetadataExtractor.extractTakenTime(item.file, mimeType)
            DebugLogger.log(TAG, "文件提取结果: $takenTime")
        }

        if (takenTime == null && item.file != null) {
            DebugLogger.log(TAG, "使用文件修改时间")
            takenTime = MediaMetadataExtractor.getFileModifiedTime(item.file)
            DebugLogger.log(TAG, "文件修改时间: $takenTime")
        }

        val finalTakenTime = takenTime ?: System.currentTimeMillis()
        DebugLogger.log(TAG, "最终拍摄时间: $finalTakenTime (来源: ${if (takenTime != null) "EXIF/元数据" else "保底时间"})")
        DebugLogger.log(TAG, "========== extractTakenTime 结束 ==========")

        return finalTakenTime
    }

    /**
     * Creates the parent directories first. Returns false when no source is set, when the resolver
     * gives no stream, or when any exception occurs during the copy.
     */
    private suspend fun copyToTargetWithItem(item: ImportItem, targetFile: File): Boolean = withContext(Dispatchers.IO) {
        try {
            targetFile.parentFile?.mkdirs()

            when {
                item.uri != null -> {
                    context.contentResolver.openInputStream(item.uri)?.use { input ->
                        FileOutputStream(targetFile).use { output ->
                            input.copyTo(output, BUFFER_SIZE)
                        }
                    } ?: return@withContext false
                }
                item.file != null -> {
                    item.file.inputStream().use { input ->
                        targetFile.outputStream().use { output ->
                            input.copyTo(output, BUFFER_SIZE)
                        }
                    }
                }
                // use closes the caller's stream, so a stream-only item can be copied once at
                // most.
                item.inputStream != null -> {
                    item.inputStream.use { input ->
                        targetFile.outputStream().use { output ->
                            input.copyTo(output, BUFFER_SIZE)
                        }
                    }
                }
                else -> return@withContext false
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Runs on a plain Thread outside the coroutine. Exceptions are only printed, and the generator
     * locates the output through storagePathManager.
     */
    private fun generateVideoThumbnailAsync(videoFile: File, hash: String) {
        Thread {
            try {
                ThumbnailGenerator.generateAndSaveVideoThumbnail(
                    videoFile,
                    storagePathManager
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Every URI gets the same preset tags and is read through the content resolver.
     */
    suspend fun importFromGallery(
        uris: List<Uri>,
        presetTags: String? = null,
        openId: String = "default",
        unionId: String = "default"
    ): ImportResult {
        val items = uris.map { uri ->
            ImportItem(
                uri = uri,
                presetTags = presetTags,
                source = "gallery"
            )
        }
        return importFiles(items, openId, unionId)
    }

    /**
     * Wraps a single camera file as a one-item batch, so the result counts are at most one each.
     */
    suspend fun importFromCamera(
        photoFile: File,
        presetTags: String? = null,
        openId: String = "default",
        unionId: String = "default"
    ): ImportResult {
        val item = ImportItem(
            file = photoFile,
            presetTags = presetTags,
            source = "camera"
        )
        return importFiles(listOf(item), openId, unionId)
    }

    /**
     * Thumbnail paths are looked up by each file's absolute path; files without an entry get none.
     */
    suspend fun importFromUsb(
        files: List<File>,
        presetTags: String? = null,
        openId: String = "default",
        unionId: String = "default",
        thumbnailPaths: Map<String, String> = emptyMap()
    ): ImportResult {
        val items = files.map { file ->
            ImportItem(
                file = file,
                presetTags = presetTags,
                source = "usb",
                thumbnailPath = thumbnailPaths[file.absolutePath]
            )
        }
        return importFiles(items, openId, unionId)
    }

    /**
     * The hash, taken time and MIME type all come from the restore metadata, so the temp file is
     * neither hashed nor inspected for time; it is still opened and copied into storage.
     */
    suspend fun importFromUsbForRestore(
        restoreItems: List<UsbRestoreItem>,
        openId: String = "default",
        unionId: String = "default"
    ): ImportResult {
        val items = restoreItems.map { usbItem ->
            ImportItem(
                file = usbItem.tempFile,
                presetTags = usbItem.jsonData.tags,
                source = "restore",
                precomputedHash = usbItem.jsonData.hash,
                precomputedTakenTime = usbItem.jsonData.takenTime,
                precomputedMimeType = usbItem.jsonData.mimeType,
                precomputedSize = usbItem.jsonData.size,
                thumbnailPath = usbItem.thumbnailPath
            )
        }
        return importFiles(items, openId, unionId)
    }
}
