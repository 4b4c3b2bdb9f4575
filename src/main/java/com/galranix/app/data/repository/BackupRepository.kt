/*
 * Backs up local media to a USB drive through libaums and restores it again. For backup,
 * getFilesToBackup turns FileRepository records into BackupItems whose relative path is a
 * year/month folder plus the content hash. getBackupStatistics and performBackup test each item
 * against the drive with checkFileExists, and backupFileWithJson writes the media file plus a
 * hash.json file of metadata and comma-joined tag names, all under BACKUP_ROOT_DIR. For restore,
 * performRestore scans that tree, pairs media with JSON by base name, and records JSON-only
 * entries as missing files. It then copies each media file into the cache dir with a thumbnail,
 * hands the batch to UnifiedImportManager and deletes the temporary copies. The space helpers read
 * free space and capacity from the libaums FileSystem.
 */
package com.galranix.app.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import com.galranix.app.data.entity.MissingFileEntity
import com.galranix.app.data.model.BackupItem
import com.galranix.app.data.model.BackupResult
import com.galranix.app.data.model.BackupStatistics
import com.galranix.app.data.model.RestoreResult
import com.galranix.app.ui.common.formatStorageSpace
import com.galranix.app.usb.OtgManager
import com.galranix.app.utils.DebugLogger
import com.galranix.app.utils.StoragePathManager
import com.galranix.app.utils.ThumbnailGenerator
import com.galranix.app.utils.UnifiedImportManager
import me.jahnen.libaums.core.fs.FileSystem
import me.jahnen.libaums.core.fs.UsbFile
import me.jahnen.libaums.core.fs.UsbFileInputStream
import me.jahnen.libaums.core.fs.UsbFileOutputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 备份恢复仓库类
 * 处理OTG U盘的备份和恢复操作
 */
class BackupRepository(private val context: Context) {
    
    /**
     * All four helpers are built from the same context. Only TagRepository is obtained through
     * getInstance; the others are new objects for each BackupRepository.
     */
    private val storagePathManager = StoragePathManager(context)
    private val fileRepository = FileRepository(context)
    private val tagRepository = TagRepository.getInstance(context)
    private val missingFileRepository = MissingFileRepository(context)
    
    companion object {
        private const val TAG = "BackupRepository"
        // Top-level folder on the drive root. Backup creates and writes under it, checkFileExists
        // starts its walk there, and performRestore returns an error result if no directory of
        // this exact name exists directly under usbRoot.
        private const val BACKUP_ROOT_DIR = "亲在这里"
    }
    
    /**
     * 获取所有需要备份的文件信息
     */
    suspend fun getFilesToBackup(unionId: String): List<BackupItem> = withContext(Dispatchers.IO) {
        val files = fileRepository.getAllFilesForSync()
        // Uses the default locale and time zone, so a takenTime falling in the third month of a
        // year becomes "yyyy/03" with that year's digits.
        val dateFormat = SimpleDateFormat("yyyy/MM", Locale.getDefault())
        
        files.map { file ->
            val relativePath = dateFormat.format(Date(file.takenTime))
            // A name with no dot falls back to "jpg". The extension keeps its case, so "a.b.HEIC"
            // yields "HEIC" and the target becomes "yyyy/MM/<hash>.HEIC".
            val extension = file.name.substringAfterLast(".", "jpg")
            // Each file costs one tag lookup. An untagged file gets null here, which
            // backupFileWithJson later writes as an empty "tags" string.
            val tags = getTagsForFile(file.hash)
            DebugLogger.log(TAG, "文件: ${file.hash}, 标签: $tags")
            BackupItem(
                hash = file.hash,
                name = file.name,
                path = file.path,
                size = file.size,
                mimeType = file.mimeType,
                takenTime = file.takenTime,
                tags = tags,
                relativePath = "$relativePath/${file.hash}.$extension"
            )
        }
    }
    
    /**
     * 获取文件的标签
     */
    private suspend fun getTagsForFile(fileHash: String): String? = withContext(Dispatchers.IO) {
        // Two queries are made: tag ids for the hash, then the tag rows for those ids. An empty id
        // list stops early so the second query never runs with an empty list.
        val tagIds = tagRepository.getTagIdsForFile(fileHash)
        if (tagIds.isEmpty()) {
            return@withContext null
        }
        
        val tags = tagRepository.getTagsByIds(tagIds)
        // Tag names are joined with a bare comma, for example "trip,family". Restore passes this
        // string on unchanged.
        tags.joinToString(",") { it.name }
    }
    
    /**
     * 获取备份统计信息
     */
    suspend fun getBackupStatistics(usbRoot: UsbFile, fileSystem: FileSystem, files: List<BackupItem>): BackupStatistics = withContext(Dispatchers.IO) {
        // All totals are computed in one pass. A file whose mimeType starts with neither "image/"
        // nor "video/" counts toward totalFiles and totalSize only.
        var totalSize = 0L
        var imageCount = 0
        var videoCount = 0
        var backedUpCount = 0
        
        for (file in files) {
            totalSize += file.size
            
            if (file.mimeType.startsWith("image/")) {
                imageCount++
            }
            if (file.mimeType.startsWith("video/")) {
                videoCount++
            }
            
            // Each item costs a directory walk on the drive, so the time taken grows with files
            // times path depth. needBackupCount is simply files.size minus the items found.
            if (checkFileExists(usbRoot, file.relativePath, file.size)) {
                backedUpCount++
            }
        }
        
        BackupStatistics(
            totalFiles = files.size,
            totalSize = totalSize,
            imageCount = imageCount,
            videoCount = videoCount,
            backedUpCount = backedUpCount,
            needBackupCount = files.size - backedUpCount
        )
    }
    
    /**
     * 检查文件是否已存在于U盘
     */
    private suspend fun checkFileExists(usbRoot: UsbFile, relativePath: String, size: Long): Boolean = withContext(Dispatchers.IO) {
        // Walks one directory listing per path segment, starting at BACKUP_ROOT_DIR, where
        // backupFileWithJson writes. Any listing error is treated as "not backed up", and so is a
        // file of another size (a copy that was cut short).
        try {
            // For relativePath "yyyy/MM/abc.jpg" this gives [BACKUP_ROOT_DIR, "yyyy", "MM",
            // "abc.jpg"]. The first three are walked as directories, and "abc.jpg" is looked up in
            // the last one.
            val parts = "$BACKUP_ROOT_DIR/$relativePath".split("/")
            var currentDir = usbRoot
            
            // Every segment except the last must be a directory; the last must be a regular file of
            // the given size.
            for (i in 0 until parts.size - 1) {
                val dirName = parts[i]
                // Names are compared exactly and case-sensitively. A plain file with a folder's
                // name does not match, so the check returns false.
                val dir = currentDir.listFiles().find { it.name == dirName && it.isDirectory }
                if (dir == null) {
                    return@withContext false
                }
                currentDir = dir
            }
            
            val fileName = parts.last()
            return@withContext currentDir.listFiles().any { it.name == fileName && !it.isDirectory && it.length == size }
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * 创建备份目录结构
     */
    private suspend fun createDirectories(parent: UsbFile, path: String): UsbFile? = withContext(Dispatchers.IO) {
        try {
            // Empty segments are dropped, so leading, trailing or doubled slashes do not create
            // unnamed folders.
            val parts = path.split("/").filter { it.isNotEmpty() }
            var current = parent
            
            for (part in parts) {
                val existingDir = current.listFiles().find { it.name == part && it.isDirectory }
                // An existing directory is reused, so calling this again for the same path creates
                // nothing new. If creation fails partway, the folders already made stay on the
                // drive and null is returned.
                current = existingDir ?: current.createDirectory(part)
            }
            
            current
        } catch (e: Exception) {
            DebugLogger.log(TAG, "创建目录失败: ${e.message}")
            null
        }
    }
    
    /**
     * 备份单个文件和JSON
     */
    suspend fun backupFileWithJson(
        usbRoot: UsbFile, 
        sourceFile: File, 
        relativePath: String, 
        hash: String, 
        originalName: String, 
        tags: String?, 
        takenTime: Long, 
        mimeType: String, 
        size: Long
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // "yyyy/MM/abc.jpg" splits into dirPath "yyyy/MM" and filename "abc.jpg". A path with
            // no slash leaves dirPath empty, and the file goes straight into BACKUP_ROOT_DIR.
            val parts = relativePath.split("/")
            val dirPath = parts.dropLast(1).joinToString("/")
            val filename = parts.last()
            
            val targetDir = if (dirPath.isNotEmpty()) {
                createDirectories(usbRoot, "$BACKUP_ROOT_DIR/$dirPath")
            } else {
                createDirectories(usbRoot, BACKUP_ROOT_DIR)
            } ?: return@withContext false
            
            // 1. 复制文件到U盘
            val existingFile = targetDir.listFiles().find { it.name == filename && !it.isDirectory }
            // The media name is the content hash, so an existing file of the source's size is not
            // rewritten and counts as copied; one of another size (an interrupted copy) is written
            // again. If the copy fails, the JSON step is never reached.
            val fileCopied = if (existingFile == null || existingFile.length != sourceFile.length()) {
                // When a file of another size exists, its entry is reused and written over rather
                // than a second file being created. The size compared above is the local file's
                // actual length, not the size argument.
                val usbFile = existingFile ?: targetDir.createFile(filename)
                val success = OtgManager.copyFileToUsbSync(sourceFile, usbFile)
                DebugLogger.log(TAG, "备份文件${if (success) "成功" else "失败"}: $filename")
                success
            } else {
                DebugLogger.log(TAG, "文件已存在，跳过复制: $filename")
                true // 文件已存在，认为成功
            }
            
            if (!fileCopied) {
                return@withContext false
            }
            
            // 2. 生成并保存JSON
            val jsonFilename = "$hash.json"
            // The directory is listed again after the copy, so the JSON lookup sees the
            // directory's current contents.
            val existingJson = targetDir.listFiles().find { it.name == jsonFilename && !it.isDirectory }
            
            // A null tag list is stored as "", and performRestore turns an empty "tags" back into
            // null.
            val finalTags = tags ?: ""
            DebugLogger.log(TAG, "备份文件标签: $finalTags")
            
            // These six keys are the ones performRestore and recordMissingFiles read back, each
            // with a fallback when the key is absent.
            val jsonObject = JSONObject().apply {
                put("hash", hash)
                put("originalName", originalName)
                put("size", size)
                put("mimeType", mimeType)
                put("takenTime", takenTime)
                put("tags", finalTags)
            }
            val usbContent = jsonObject.toString()
            
            // The JSON is written on every backup, even when the media copy was skipped, so
            // changed tags or metadata reach the drive on each run.
            if (existingJson == null) {
                val usbFile = targetDir.createFile(jsonFilename)
                val success = writeStringToUsbFile(usbFile, usbContent)
                DebugLogger.log(TAG, "保存JSON${if (success) "成功" else "失败"}: $jsonFilename")
                success
            } else {
                val success = writeStringToUsbFile(existingJson, usbContent)
                DebugLogger.log(TAG, "更新JSON${if (success) "成功" else "失败"}: $jsonFilename")
                success
            }
        } catch (e: Exception) {
            DebugLogger.log(TAG, "备份异常: ${e.message}")
            false
        }
    }
    
    /**
     * 写入字符串到U盘文件
     */
    private fun writeStringToUsbFile(usbFile: UsbFile, content: String): Boolean {
        return try {
            // Encoded as UTF-8. readUsbFileContent decodes with Kotlin's default bufferedReader
            // charset, which is also UTF-8.
            val bytes = content.toByteArray(Charsets.UTF_8)
            UsbFileOutputStream(usbFile).use { usbOutputStream ->
                usbOutputStream.write(bytes)
                usbOutputStream.flush()
            }
            true
        } catch (e: Exception) {
            DebugLogger.log(TAG, "写入JSON失败: ${e.message}")
            false
        }
    }
    
    /**
     * 执行备份操作
     */
    suspend fun performBackup(
        usbRoot: UsbFile,
        files: List<BackupItem>,
        onProgress: (Int, Int, String) -> Unit
    ): BackupResult {
        // Unlike its helpers, this method does not switch dispatcher itself, so onProgress runs on
        // the caller's context while each helper call moves to IO.
        var backedUpCount = 0
        var skippedCount = 0
        var failedCount = 0
        
        for ((index, file) in files.withIndex()) {
            // Progress is reported before each file is handled, 1-based. With 3 files the calls
            // are (1,3,name), (2,3,name) and (3,3,name).
            onProgress(index + 1, files.size, file.name)
            
            val sourceFile = File(file.path)
            if (sourceFile.exists()) {
                // 备份前检查，用于区分新备份与已存在的文件
                val fileExists = checkFileExists(usbRoot, file.relativePath, file.size)
                // originalName is taken from the local file's on-disk name in the path, which may
                // differ from BackupItem.name.
                val backupSuccess = backupFileWithJson(
                    usbRoot,
                    sourceFile,
                    file.relativePath,
                    file.hash,
                    sourceFile.name,
                    file.tags,
                    file.takenTime,
                    file.mimeType,
                    file.size
                )
                
                // A copy found only under a different size counts as a new backup, because
                // checkFileExists also demands a matching size. For example, 10 items with 7
                // already present, 2 copied and 1 missing locally give skip 7, success 2, failed 1
                // and success=false.
                if (backupSuccess) {
                    if (fileExists) {
                        skippedCount++
                    } else {
                        backedUpCount++
                    }
                } else {
                    failedCount++
                }
            } else {
                DebugLogger.log(TAG, "源文件不存在: ${file.path}")
                failedCount++
            }
        }
        
        // totalSize sums every item passed in, including skipped and failed ones, not just the
        // bytes written.
        return BackupResult(
            success = failedCount == 0,
            successCount = backedUpCount,
            skipCount = skippedCount,
            failedCount = failedCount,
            totalSize = files.sumOf { it.size }
        )
    }
    
    /**
     * 执行恢复操作 - 按两阶段流程处理
     */
    suspend fun performRestore(
        usbRoot: UsbFile,
        unionId: String,
        otgManager: OtgManager,
        onProgress: (Int, Int, String) -> Unit
    ): RestoreResult = withContext(Dispatchers.IO) {
        try {
            // 查找备份目录
            val rootDir = usbRoot.listFiles().find { it.name == BACKUP_ROOT_DIR && it.isDirectory }
                ?: return@withContext RestoreResult(
                    success = false,
                    errorMessage = "U盘中未找到备份目录"
                )
            
            // 扫描备份目录 - 扫描媒体文件和对应的JSON
            val fileAndJsonPairs = mutableListOf<Pair<UsbFile, UsbFile?>>()
            val orphanJsons = mutableListOf<UsbFile>()
            // Both lists are filled by one recursive walk of the whole tree under BACKUP_ROOT_DIR.
            scanBackupDirectory(rootDir, fileAndJsonPairs, orphanJsons)
            // 只有JSON、没有媒体文件的，记为缺失文件
            val missingCount = recordMissingFiles(orphanJsons)
            
            DebugLogger.log(TAG, "扫描到 ${fileAndJsonPairs.size} 个文件")
            
            if (fileAndJsonPairs.isEmpty()) {
                return@withContext RestoreResult(
                    success = false,
                    errorMessage = "备份目录中没有文件",
                    missingCount = missingCount
                )
            }
            
            // 第一阶段：复制文件到本地缓存
            val usbRestoreItems = mutableListOf<UnifiedImportManager.UsbRestoreItem>()
            var processedCount = 0
            val totalCount = fileAndJsonPairs.size
            
            // 遍历所有文件，逐个处理
            for ((file, jsonFile) in fileAndJsonPairs) {
                // processedCount counts every pair, including those skipped below, so progress
                // always reaches totalCount.
                processedCount++
                onProgress(processedCount, totalCount, file.name)
                
                try {
                    // 从文件名获取hash（去掉扩展名）
                    val fileNameWithoutExt = file.name.substringBeforeLast(".")
                    val jsonData = if (jsonFile != null) {
                        // 读取JSON
                        val jsonContent = readUsbFileContent(jsonFile)
                        // Malformed JSON throws here, and the per-file catch then skips this media
                        // file entirely instead of using the filesystem defaults.
                        val jsonObj = JSONObject(jsonContent)
                        
                        // Each optString and optLong fallback applies only when its key is absent.
                        // A JSON without "mimeType" therefore falls back to the type guessed from
                        // the extension.
                        UnifiedImportManager.RestoreJsonData(
                            hash = jsonObj.optString("hash", fileNameWithoutExt),
                            originalName = jsonObj.optString("originalName", file.name),
                            size = jsonObj.optLong("size", file.length),
                            mimeType = jsonObj.optString("mimeType", getMimeTypeFromFileName(file.name)),
                            takenTime = jsonObj.optLong("takenTime", file.lastModified()),
                            tags = jsonObj.optString("tags", "").let { if (it.isNotEmpty()) it else null }
                        )
                    } else {
                        // 无JSON，使用文件系统默认值
                        UnifiedImportManager.RestoreJsonData(
                            hash = fileNameWithoutExt,
                            originalName = file.name,
                            size = file.length,
                            mimeType = getMimeTypeFromFileName(file.name),
                            takenTime = file.lastModified(),
                            tags = null
                        )
                    }
                    
                    // 将U盘文件复制到临时缓存
                    val extension = getExtensionFromMimeType(jsonData.mimeType)
                    // The timestamp prefix keeps repeated hashes within one run from reusing a
                    // name. The hash itself comes from JSON, so it may contain path characters.
                    val tempFile = File(
                        context.cacheDir,
                        "restore_${System.currentTimeMillis()}_${jsonData.hash}.$extension"
                    )
                    // Names that resolve outside cacheDir, such as a hash containing "../", are
                    // skipped before anything is written.
                    if (!isInsideDirectory(context.cacheDir, tempFile)) {
                        DebugLogger.log(TAG, "备份文件名无效: ${file.name}")
                        continue
                    }
                    
                    // 使用同步复制到临时文件
                    val copySuccess = OtgManager.copyUsbFileToLocalSync(file, tempFile)
                    // A zero-length result also counts as a failed copy. Items skipped with
                    // continue here and above do not appear in any count of the final
                    // RestoreResult.
                    if (!copySuccess || !tempFile.exists() || tempFile.length() == 0L) {
                        DebugLogger.log(TAG, "复制文件失败: ${file.name}")
                        tempFile.delete()
                        continue
                    }
                    
                    // 生成缩略图
                    val cacheDir = File(context.cacheDir, "thumbnails")
                    val cacheFile = File(cacheDir, "${jsonData.hash}.jpg")
                    var thumbnailPath: String? = null
                    
                    // An invalid thumbnail path, or a type that is neither image nor video, leaves
                    // thumbnailPath null, but the item is still imported.
                    if (!isInsideDirectory(cacheDir, cacheFile)) {
                        DebugLogger.log(TAG, "缩略图路径无效: ${file.name}")
                    } else if (jsonData.mimeType.startsWith("image/")) {
                        thumbnailPath = generateImageThumbnailFromFile(tempFile, cacheFile.absolutePath)
                    } else if (jsonData.mimeType.startsWith("video/")) {
                        thumbnailPath = generateVideoThumbnailFromFile(tempFile, cacheFile.absolutePath)
                    }
                    
                    usbRestoreItems.add(
                        UnifiedImportManager.UsbRestoreItem(
                            tempFile = tempFile,
                            jsonData = jsonData,
                            thumbnailPath = thumbnailPath
                        )
                    )
                } catch (e: Exception) {
                    DebugLogger.log(TAG, "处理备份文件失败: ${file.name}, ${e.message}")
                    continue
                }
            }
            
            if (usbRestoreItems.isEmpty()) {
                return@withContext RestoreResult(
                    success = false,
                    errorMessage = "没有有效的备份文件",
                    missingCount = missingCount
                )
            }
            
            // 第二阶段：统一使用 UnifiedImportManager 处理
            val unifiedImportManager = UnifiedImportManager(context)
            // The finally block removes every temp copy whether the import returns or throws. A
            // thrown exception then reaches the outer catch.
            val result = try {
                unifiedImportManager.importFromUsbForRestore(
                    usbRestoreItems,
                    "default",
                    unionId
                )
            } finally {
                // 删除临时文件（导入失败时也删除）
                usbRestoreItems.forEach { item ->
                    item.tempFile.delete()
                }
            }
            
            DebugLogger.log(TAG, "恢复完成: 成功=${result.successCount}, 重复=${result.duplicateCount}, 失败=${result.failedCount}")
            
            // skipCount carries the import's duplicate count, and success requires the import to
            // report zero failures.
            return@withContext RestoreResult(
                success = result.failedCount == 0,
                successCount = result.successCount,
                skipCount = result.duplicateCount,
                failedCount = result.failedCount,
                missingCount = missingCount
            )
        } catch (e: Exception) {
            // The outer catch also covers errors in the scan and missing-file steps. Its result
            // carries no missingCount.
            DebugLogger.log(TAG, "恢复异常: ${e.message}")
            e.printStackTrace()
            return@withContext RestoreResult(
                success = false,
                errorMessage = e.message ?: "恢复失败"
            )
        }
    }
    
    /**
     * 扫描备份目录，获取所有媒体文件和对应的JSON文件
     * 递归扫描子目录
     */
    private fun scanBackupDirectory(
        dir: UsbFile,
        result: MutableList<Pair<UsbFile, UsbFile?>>,
        orphanJsons: MutableList<UsbFile>
    ) {
        try {
            // Subdirectories are recursed into as they are met in the listing, so pairs from
            // deeper folders are added to result before this folder's own pairs.
            val files = dir.listFiles()
            // Pairs are matched by base name only within one directory. A second media file with
            // the same base name replaces the first. A JSON with no media file goes to orphanJsons.
            val fileMap = mutableMapOf<String, UsbFile>()  // 文件名（无扩展名）-> 文件对象
            val jsonMap = mutableMapOf<String, UsbFile>()  // 文件名（无扩展名）-> JSON文件对象
            
            for (file in files) {
                if (file.isDirectory) {
                    // 递归扫描子目录
                    scanBackupDirectory(file, result, orphanJsons)
                } else {
                    val fileName = file.name
                    // The ".json" test is case-sensitive, so "x.JSON" is neither paired nor
                    // treated as media and is ignored.
                    if (fileName.endsWith(".json")) {
                        // JSON文件：保存到jsonMap
                        val baseName = fileName.substringBeforeLast(".json")
                        jsonMap[baseName] = file
                    } else if (isMediaFile(fileName)) {
                        // 媒体文件：保存到fileMap
                        val baseName = fileName.substringBeforeLast(".")
                        fileMap[baseName] = file
                    }
                }
            }
            
            // 生成文件列表：每个文件与对应的JSON匹配
            fileMap.forEach { (baseName, file) ->
                val jsonFile = jsonMap[baseName]
                result.add(file to jsonFile)
            }
            // JSON files whose base name matches no media file in the same folder. Restore passes
            // these to recordMissingFiles.
            jsonMap.filterKeys { it !in fileMap }.values.forEach { orphanJsons.add(it) }
        } catch (e: Exception) {
            DebugLogger.log(TAG, "扫描目录失败: ${dir.name}, ${e.message}")
        }
    }
    
    /**
     * 记录缺失文件：U盘上只有JSON、没有媒体文件，且本地也没有该文件
     * 返回记录的数量；之后导入该文件时 UnifiedImportManager 会将其标记为已找回
     */
    private suspend fun recordMissingFiles(jsonFiles: List<UsbFile>): Int {
        var count = 0
        for (jsonFile in jsonFiles) {
            try {
                val jsonObj = JSONObject(readUsbFileContent(jsonFile))
                // The JSON's own "hash" wins. The file's base name is used only when the key is
                // absent.
                val hash = jsonObj.optString("hash", jsonFile.name.substringBeforeLast(".json"))
                val localFile = fileRepository.getByHash(hash)
                // Skipped only when a local record exists and its file is still on disk. A record
                // whose file is gone is still recorded as missing.
                if (localFile != null && File(localFile.path).exists()) {
                    continue
                }
                missingFileRepository.insert(
                    MissingFileEntity(
                        hash = hash,
                        originalName = jsonObj.optString("originalName", jsonFile.name),
                        size = jsonObj.optLong("size", 0L),
                        takenTime = jsonObj.optLong("takenTime", 0L)
                    )
                )
                // Counts only successful inserts. A JSON that fails to parse or insert is logged
                // and not counted.
                count++
            } catch (e: Exception) {
                DebugLogger.log(TAG, "记录缺失文件失败: ${jsonFile.name}, ${e.message}")
            }
        }
        return count
    }
    
    /**
     * 检查文件路径是否位于指定目录内
     */
    private fun isInsideDirectory(dir: File, file: File): Boolean {
        // canonicalFile resolves ".." and symbolic links before comparing paths.
        val basePath = dir.canonicalFile.path
        val targetPath = file.canonicalFile.path
        // The appended separator rejects the directory itself and siblings sharing a prefix. With
        // base ".../cache", the path ".../cache_x/f" fails while ".../cache/f" passes.
        return targetPath.startsWith(basePath + File.separator)
    }
    
    /**
     * 读取U盘文件内容
     */
    private fun readUsbFileContent(usbFile: UsbFile): String {
        val inputStream = UsbFileInputStream(usbFile)
        return inputStream.use { 
            it.bufferedReader().readText()
        }
    }
    
    /**
     * 检查是否是媒体文件
     */
    private fun isMediaFile(fileName: String): Boolean {
        // A name with no dot gives "", which is not in the set. The extension is lowercased, so
        // "IMG.JPG" counts as media.
        val ext = fileName.substringAfterLast(".", "").lowercase()
        val supportedExtensions = setOf(
            "jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif",
            "mp4", "mov", "avi", "mkv", "flv", "wmv", "3gp", "m4v", "webm"
        )
        return ext in supportedExtensions
    }
    
    /**
     * MIME类型映射
     */
    private fun getMimeTypeFromFileName(fileName: String): String {
        // The MIME subtype is the raw extension, so "a.JPG" gives "image/jpg" and "a.mov" gives
        // "video/mov". getExtensionFromMimeType maps these back to "jpg" and "mov".
        val ext = fileName.substringAfterLast(".", "").lowercase()
        return when (ext) {
            in setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif") -> "image/$ext"
            in setOf("mp4", "mov", "avi", "mkv", "flv", "wmv", "3gp", "m4v", "webm") -> "video/$ext"
            else -> "application/octet-stream"
        }
    }
    
    /**
     * 根据MIME类型获取文件扩展名
     */
    private fun getExtensionFromMimeType(mimeType: String): String {
        // This is the reverse of the mapping above: "video/mp4" gives "mp4" and
        // "application/octet-stream" gives "bin".
        return when {
            mimeType.startsWith("image/") -> mimeType.substringAfter("image/")
            mimeType.startsWith("video/") -> mimeType.substringAfter("video/")
            else -> "bin"
        }
    }
    
    /**
     * 从本地文件生成图片缩略图
     */
    private fun generateImageThumbnailFromFile(file: File, cachePath: String): String? {
        return try {
            val thumbnailFile = File(cachePath)
            
            // 如果缩略图已存在，直接返回
            if (thumbnailFile.exists()) {
                // An existing thumbnail is returned without comparing it to the source file.
                return thumbnailFile.absolutePath
            }
            
            // 确保目录存在
            thumbnailFile.parentFile?.mkdirs()
            
            // 读取图片（按缩略图尺寸采样解码，不解码原图）
            val bitmap = ThumbnailGenerator.generateImageThumbnail(file)
            if (bitmap != null) {
                // 保存缩略图
                val outputStream = BufferedOutputStream(FileOutputStream(thumbnailFile))
                // The bitmap is written as JPEG at quality 80 and recycled once written. The saved
                // path is the return value.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
                outputStream.close()
                bitmap.recycle()
                thumbnailFile.absolutePath
            } else {
                // Null means the decoder produced no bitmap, and the caller then imports the item
                // without a thumbnail.
                null
            }
        } catch (e: Exception) {
            DebugLogger.log(TAG, "生成图片缩略图失败: ${e.message}")
            null
        }
    }
    
    /**
     * 从本地文件生成视频缩略图
     */
    private fun generateVideoThumbnailFromFile(file: File, cachePath: String): String? {
        return try {
            val thumbnailFile = File(cachePath)
            
            // 如果缩略图已存在，直接返回
            if (thumbnailFile.exists()) {
                return thumbnailFile.absolutePath
            }
            
            // 确保目录存在
            thumbnailFile.parentFile?.mkdirs()
            
            // 使用MediaMetadataRetriever提取视频帧
            val retriever = MediaMetadataRetriever()
            // The retriever is released in finally, even when setDataSource throws on an
            // unreadable file.
            val bitmap = try {
                retriever.setDataSource(file.absolutePath)
                // 获取第1秒的帧作为缩略图
                retriever.getFrameAtTime(1000000L)
            } finally {
                retriever.release()
            }
            
            if (bitmap != null) {
                // 保存缩略图
                val outputStream = BufferedOutputStream(FileOutputStream(thumbnailFile))
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
                outputStream.close()
                bitmap.recycle()
                thumbnailFile.absolutePath
            } else {
                null
            }
        } catch (e: Exception) {
            DebugLogger.log(TAG, "生成视频缩略图失败: ${e.message}")
            null
        }
    }
    
    /**
     * 获取可用空间（格式化字符串）
     */
    fun getFreeSpace(fileSystem: FileSystem?): String {
        // A null file system and a read failure both return the same fallback text.
        if (fileSystem == null) return "未知"
        return try {
            // freeSpace is a byte count, which formatStorageSpace turns into display text.
            val freeSpace = fileSystem.freeSpace
            formatStorageSpace(freeSpace)
        } catch (e: Exception) {
            "未知"
        }
    }
    
    /**
     * 获取总空间（格式化字符串）
     */
    fun getTotalSpace(fileSystem: FileSystem?): String {
        if (fileSystem == null) return "未知"
        return try {
            // capacity is the volume's total size in bytes, formatted the same way as free space.
            val totalSpace = fileSystem.capacity
            formatStorageSpace(totalSpace)
        } catch (e: Exception) {
            "未知"
        }
    }
    
    /**
     * 检查是否有足够的空间
     * requiredSize: 需要检查的空间大小（不含预留空间）
     */
    fun hasEnoughSpace(fileSystem: FileSystem?, requiredSize: Long): Boolean {
        // The 50 × 1024 × 1024 = 52,428,800-byte reserve is an Int, widened to Long in the
        // addition below.
        val MIN_FREE_SPACE = 50 * 1024 * 1024
        return try {
            // A null file system reads as 0 free bytes, so any non-negative requiredSize returns
            // false. For example, 1,000,000,000 free against 900,000,000 required compares with
            // 952,428,800 and returns true; an exact match returns false because the test is
            // strict.
            val freeSpace = fileSystem?.freeSpace ?: 0L
            // 直接检查 requiredSize + MIN_FREE_SPACE 是否在空闲空间内
            freeSpace > requiredSize + MIN_FREE_SPACE
        } catch (e: Exception) {
            false
        }
    }
}
