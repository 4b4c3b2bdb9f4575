/*
 * Manages a single USB mass-storage drive attached over OTG through libaums: it finds drives, gets
 * permission, initializes the first partition's file system, and then reads and writes files on
 * it. initDevice must succeed first, because it fills currentDevice and currentFileSystem, which
 * the scan, copy, space and info methods read and which closeDevice clears. scanAllMediaFast walks
 * the drive for image and video files by extension, drops files whose hashes repeat, and builds
 * thumbnails through a local temp copy; copySelectedFilesForImport then copies chosen entries into
 * the app cache. Suspending methods do their work on Dispatchers.IO.
 */
package com.galranix.app.usb

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.galranix.app.data.model.UsbDeviceInfo
import com.galranix.app.utils.DebugLogger
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.jahnen.libaums.core.UsbMassStorageDevice
import me.jahnen.libaums.core.fs.FileSystem
import me.jahnen.libaums.core.fs.UsbFile
import me.jahnen.libaums.core.fs.UsbFileOutputStream

/**
 * Uses the activity as its context for device lookup, permission checks and cache directories; one
 * instance tracks at most one open drive at a time.
 */
class OtgManager(private val activity: AppCompatActivity) {

    companion object {
        private const val TAG = "OtgManager"
        
        /**
         * Entries keep their leading dot: isMediaFile compares a dot plus the lowercased
         * extension, while getMimeType strips the dot. Both sets must stay lowercase to match.
         */
        private val IMAGE_EXTENSIONS = setOf(".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp", ".heic", ".heif")
        private val VIDEO_EXTENSIONS = setOf(".mp4", ".mov", ".avi", ".mkv", ".flv", ".wmv", ".3gp", ".m4v", ".webm")
        
        @JvmStatic
        @Throws(IOException::class)
        fun copyFileToUsbSync(sourceFile: File, targetFile: UsbFile): Boolean {
            var input: FileInputStream? = null
            var output: UsbFileOutputStream? = null
            return try {
                input = sourceFile.inputStream()
                output = UsbFileOutputStream(targetFile)
                val buffer = ByteArray(8192)
                var bytesRead: Int
                // read returns -1 only at end of stream, and each chunk writes exactly bytesRead
                // bytes, so a short final read of 300 bytes writes 300, not 8192.
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    output.write(buffer, 0, bytesRead)
                }
                output.flush()
                true
            } catch (e: Exception) {
                Log.e(TAG, "复制到U盘失败: ${sourceFile.name}", e)
                false
            } finally {
                // Both streams are closed whether copying succeeded or not; a null here means
                // opening failed before that stream existed.
                input?.close()
                output?.close()
            }
        }
        
        /**
         * Mirror of copyFileToUsbSync in the other direction: reads the UsbFile and overwrites
         * targetFile locally, returning false on copy errors. The import copy and both thumbnail
         * builders use it to get a local file that Android decoders can open by path.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun copyUsbFileToLocalSync(usbFile: UsbFile, targetFile: File): Boolean {
            var input: me.jahnen.libaums.core.fs.UsbFileInputStream? = null
            var output: FileOutputStream? = null
            return try {
                input = me.jahnen.libaums.core.fs.UsbFileInputStream(usbFile)
                output = FileOutputStream(targetFile)
                val buffer = ByteArray(8192)
                var bytesRead: Int
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    output.write(buffer, 0, bytesRead)
                }
                output.flush()
                true
            } catch (e: Exception) {
                Log.e(TAG, "从U盘复制失败: ${usbFile.name}", e)
                false
            } finally {
                input?.close()
                output?.close()
            }
        }
    }

    /**
     * String codes placed in InitResult.errorCode so callers can branch on the kind of failure
     * instead of the localized message.
     */
    object ErrorCode {
        const val NO_DEVICE = "no_device"           // 未检测到设备
        const val NO_PERMISSION = "no_permission"   // 缺少权限
        const val INIT_FAILED = "init_failed"       // 硬件初始化失败
        const val NO_PARTITION = "no_partition"     // 无可用分区
        const val UNSUPPORTED_FS = "unsupported_fs" // 文件系统不支持
        const val INIT_TIMEOUT = "init_timeout"     // 初始化超时
    }

    /**
     * Outcome of checkDeviceStatus or initDevice. On failure errorCode and message are set; fsType
     * is filled only by a successful initDevice, where it is the fixed text FAT32.
     */
    data class InitResult(
        val success: Boolean,
        val errorCode: String? = null,
        val message: String? = null,
        val fsType: String? = null
    )

    private val context: AppCompatActivity = activity
    private val permissionHelper = UsbPermissionHelper(activity)
    /**
     * Set by initDevice only after hardware init succeeds and cleared by closeDevice;
     * getDeviceInfo needs it non-null.
     */
    private var currentDevice: UsbMassStorageDevice? = null
    /**
     * File system of the first partition. While it is null, scanAllMediaFast returns empty
     * results, getRootDirectory and getFileSystem return null, and the space helpers return 未知.
     */
    private var currentFileSystem: FileSystem? = null
    private var isDeviceInitialized = false
    
    /**
     * Created on first use under the cache directory and holds the per-file copies made for
     * thumbnails; closeDevice deletes the directory and its contents.
     */
    private val tempDir: File by lazy {
        File(context.cacheDir, "otg_temp").apply {
            if (!exists()) mkdirs()
        }
    }

    private fun writeLog(message: String) {
        DebugLogger.log(TAG, message)
    }

    /**
     * Asks libaums for every attached mass-storage device through the context and logs each one;
     * the list order decides which drive counts as the default index 0 elsewhere.
     */
    fun getConnectedDevices(): List<UsbMassStorageDevice> {
        val devices = UsbMassStorageDevice.getMassStorageDevices(context).toList()
        writeLog("getConnectedDevices: 找到 ${devices.size} 个设备")
        devices.forEach { device ->
            writeLog("设备: ${device.usbDevice.deviceName}, 产品ID: ${device.usbDevice.productId}")
        }
        return devices
    }

    var onPermissionRequired: (() -> Unit)? = null

    /**
     * Quick read-only check: looks only at the first connected drive and reports NO_DEVICE or
     * NO_PERMISSION without requesting permission or touching the hardware. A success result
     * carries no fsType.
     */
    suspend fun checkDeviceStatus(): InitResult = withContext(Dispatchers.IO) {
        val devices = getConnectedDevices()
        
        if (devices.isEmpty()) {
            return@withContext InitResult(
                success = false,
                errorCode = ErrorCode.NO_DEVICE,
                message = "未检测到 USB 设备"
            )
        }

        val device = devices[0]
        val hasPermission = permissionHelper.hasPermission(device.usbDevice)

        if (!hasPermission) {
            return@withContext InitResult(
                success = false,
                errorCode = ErrorCode.NO_PERMISSION,
                message = "缺少 USB 设备访问权限"
            )
        }

        return@withContext InitResult(success = true)
    }

    /**
     * Brings a drive to a usable state in this order: pick the given device or the first connected
     * one, obtain permission, run libaums init with one retry, then open the first partition's
     * file system. Every failure path returns an InitResult rather than throwing.
     */
    suspend fun initDevice(device: UsbMassStorageDevice? = null, onPermissionGranted: (() -> Unit)? = null): InitResult = withContext(Dispatchers.IO) {
        writeLog("initDevice: 开始初始化设备")
        try {
            val devices = getConnectedDevices()
            writeLog("initDevice: 检测到 ${devices.size} 个设备")
            if (devices.isEmpty()) {
                isDeviceInitialized = false
                return@withContext InitResult(
                    success = false,
                    errorCode = ErrorCode.NO_DEVICE,
                    message = "未检测到 USB 设备"
                )
            }

            // A caller-supplied device is used as is, even if it is not among the freshly listed
            // devices.
            val targetDevice = device ?: devices[0]
            writeLog("设备USB描述符: VendorId=${targetDevice.usbDevice.vendorId}, ProductId=${targetDevice.usbDevice.productId}")
            writeLog("设备接口数: ${targetDevice.usbDevice.interfaceCount}")
            writeLog("initDevice: 目标设备=${targetDevice.usbDevice.deviceName}")

            writeLog("initDevice: 检查权限...")
            if (!permissionHelper.hasPermission(targetDevice.usbDevice)) {
                writeLog("initDevice: 无权限，开始请求权限...")
                // Permission is awaited for up to 5000 ms. On timeout the
                // TimeoutCancellationException is caught here, so it never reaches the outer
                // INIT_TIMEOUT branch; instead the code waits 2000 ms more and reads the
                // permission state directly, covering a user who answers the dialog late.
                val permissionResult = try {
                    kotlinx.coroutines.withTimeout(5000L) {
                        requestPermission(targetDevice)
                    }
                } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
                    writeLog("权限请求超时，但可能用户即将授权")
                    kotlinx.coroutines.delay(2000)
                    permissionHelper.hasPermission(targetDevice.usbDevice)
                }
                writeLog("initDevice: 权限请求结果 granted=$permissionResult")
                if (!permissionResult) {
                    isDeviceInitialized = false
                    return@withContext InitResult(
                        success = false,
                        errorCode = ErrorCode.NO_PERMISSION,
                        message = "缺少 USB 设备访问权限，请在弹窗中允许"
                    )
                }
                writeLog("initDevice: 权限已授予")
                // After a new grant, the previously held device and file-system references are
                // dropped so nothing from before the grant is reused; the relisting below only
                // writes a log line.
                isDeviceInitialized = false
                currentDevice = null
                currentFileSystem = null
                val newDevices = getConnectedDevices()
                if (newDevices.isNotEmpty() && newDevices[0] != currentDevice) {
                    writeLog("设备引用已更新")
                }
            }

            writeLog("initDevice: 开始初始化设备硬件...")
            var success = false
            val maxRetries = 2
            var retryCount = 0
            
            // At most two attempts: the first runs at once, the second after a 500 ms pause. If
            // the second also throws, the exception is rethrown and lands in the generic catch
            // below, which maps it to INIT_FAILED.
            while (!success && retryCount < maxRetries) {
                try {
                    if (retryCount > 0) {
                        writeLog("initDevice: 第 ${retryCount + 1} 次尝试初始化...")
                        kotlinx.coroutines.delay(500)
                    }
                    
                    targetDevice.init()
                    success = true
                    writeLog("initDevice: 设备硬件初始化完成")
                } catch (e: Exception) {
                    writeLog("initDevice: 硬件初始化失败 (尝试 ${retryCount + 1}/$maxRetries): ${e.message}")
                    retryCount++
                    if (retryCount >= maxRetries) {
                        throw e
                    }
                }
            }
            // Assigned only after init succeeded, so a failed init never stores this device.
            currentDevice = targetDevice

            val partitions = targetDevice.partitions
            // An empty partition list is reported as NO_PARTITION rather than as a file-system
            // error.
            if (partitions.isEmpty()) {
                isDeviceInitialized = false
                return@withContext InitResult(
                    success = false,
                    errorCode = ErrorCode.NO_PARTITION,
                    message = "设备没有可用的分区，请格式化为FAT32后重试"
                )
            }

            // Only the first partition is used. A null file system or root directory is raised as
            // an exception, so both cases share the UNSUPPORTED_FS result in the catch below.
            try {
                val partition = partitions[0]
                currentFileSystem = partition.fileSystem

                if (currentFileSystem == null) {
                    throw Exception("无法获取文件系统")
                }

                val rootDirectory = currentFileSystem!!.rootDirectory
                if (rootDirectory == null) {
                    throw Exception("无法访问根目录")
                }

                isDeviceInitialized = true
                writeLog("initDevice: 设备初始化成功: ${currentFileSystem?.volumeLabel}")
                return@withContext InitResult(
                    success = true,
                    fsType = "FAT32"
                )
            } catch (fsException: Exception) {
                writeLog("initDevice: 文件系统初始化失败: ${fsException.message}")
                isDeviceInitialized = false
                return@withContext InitResult(
                    success = false,
                    errorCode = ErrorCode.UNSUPPORTED_FS,
                    message = "U盘格式不支持，本应用仅支持FAT32格式"
                )
            }

        } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
            // Reached only by a TimeoutCancellationException thrown outside the permission wait,
            // since that one is caught locally. This catch must stay before the generic Exception
            // catch because TimeoutCancellationException is itself an Exception subtype.
            writeLog("initDevice: 初始化超时")
            isDeviceInitialized = false
            return@withContext InitResult(
                success = false,
                errorCode = ErrorCode.INIT_TIMEOUT,
                message = "初始化超时，请重新插拔U盘后重试"
            )
        } catch (e: Exception) {
            writeLog("initDevice: 初始化设备失败: ${e.message}")
            isDeviceInitialized = false
            // Known libaums failure texts, matched by substring in the exception message, get a
            // replug hint; any other message is passed through. A null message falls to the else
            // branch and appears as null in the text.
            val errorMsg = when {
                e.message?.contains("MAX_RECOVERY_ATTEMPTS") == true -> 
                    "U盘连接失败，请重新插拔后重试"
                e.message?.contains("newLimit > capacity") == true -> 
                    "U盘连接失败，请尝试重新插拔"
                else -> "设备初始化失败: ${e.message}"
            }
            return@withContext InitResult(
                success = false,
                errorCode = ErrorCode.INIT_FAILED,
                message = errorMsg
            )
        }
    }

    /**
     * Delegates to the helper with the underlying UsbDevice; initDevice wraps this call in its own
     * timeout.
     */
    private suspend fun requestPermission(device: UsbMassStorageDevice): Boolean {
        return permissionHelper.requestPermission(device.usbDevice)
    }

    /**
     * One kept scan result. usbFile is a live libaums handle that copySelectedFilesForImport reads
     * through, so the same drive must still be open; thumbnailPath is null when thumbnail
     * generation failed.
     */
    data class ScannedFileInfo(
        val originalName: String,
        val originalPath: String,
        val finalHash: String,
        val size: Long,
        val mimeType: String,
        val takenTime: Long,
        val usbFile: UsbFile,
        val thumbnailPath: String? = null
    )

    /**
     * Counts for one scan. duplicateCount is totalScanned minus uniqueCount, so it also includes
     * files skipped because hashing failed or processing threw.
     */
    data class ScanStatistics(
        val totalScanned: Int = 0,
        val uniqueCount: Int = 0,
        val duplicateCount: Int = 0,
        val imageCount: Int = 0,
        val videoCount: Int = 0
    )

    /**
     * Requires a successful initDevice; with no file system it returns an empty list and zeroed
     * statistics. It collects candidate files first, then hashes each in traversal order, keeping
     * the first file for each hash and dropping later ones. onProgress runs on the IO dispatcher's
     * thread before each file is processed, with a 1-based index, so a caller updating views must
     * post to the main thread.
     */
    suspend fun scanAllMediaFast(
        includeSubFolders: Boolean = true,
        onProgress: (current: Int, total: Int, fileName: String) -> Unit
    ): Pair<List<ScannedFileInfo>, ScanStatistics> = withContext(Dispatchers.IO) {
        writeLog("scanAllMediaFast 开始执行")
        val fs = currentFileSystem ?: run {
            writeLog("currentFileSystem 为 null")
            return@withContext Pair(emptyList(), ScanStatistics())
        }
        val allFiles = mutableListOf<UsbFile>()

        /**
         * Per-directory read errors are caught inside the collectors, so this catch handles
         * failures outside them, for example when fs.rootDirectory throws, and then returns no
         * files at all.
         */
        try {
            if (includeSubFolders) {
                collectMediaFilesRecursive(fs.rootDirectory, allFiles)
            } else {
                collectMediaFilesRootOnly(fs.rootDirectory, allFiles)
            }
        } catch (e: Exception) {
            writeLog("收集文件失败")
            return@withContext Pair(emptyList(), ScanStatistics())
        }

        val totalFiles = allFiles.size
        writeLog("找到 $totalFiles 个媒体文件")
        
        val scannedFiles = mutableListOf<ScannedFileInfo>()
        val seenHashes = mutableSetOf<String>()
        var imageCount = 0
        var videoCount = 0

        for ((index, usbFile) in allFiles.withIndex()) {
            // Names are URL-decoded for display and the path; the raw usbFile.name is still used
            // for the MIME lookup and the log lines.
            val originalFileName = decodeFileName(usbFile.name)
            val originalPath = getUsbFilePath(usbFile)
            
            onProgress(index + 1, totalFiles, originalFileName)

            try {
                val finalHash = com.galranix.app.utils.HashUtils.calculateFinalHash(usbFile)

                // An empty hash counts as a failed calculation, and the file is skipped without
                // being counted as an image or video.
                if (finalHash.isEmpty()) {
                    writeLog("计算哈希失败: ${usbFile.name}")
                    continue
                }

                // seenHashes makes the first occurrence win: if a.jpg and b.jpg produce the same
                // hash, only a.jpg is kept and b.jpg adds one to duplicateCount.
                if (seenHashes.contains(finalHash)) {
                    writeLog("重复文件，跳过: ${usbFile.name}")
                    continue
                }

                seenHashes.add(finalHash)

                val mimeType = getMimeType(usbFile.name)
                if (mimeType.startsWith("image")) {
                    imageCount++
                }
                if (mimeType.startsWith("video")) {
                    videoCount++
                }
                
                writeLog("文件: ${usbFile.name}, MIME类型: $mimeType")

                // takenTime is the last-modified time reported by the file system, not a value
                // read from the media itself.
                val fileSize = usbFile.length
                val takenTime = usbFile.lastModified()

                // Thumbnails are named by hash, so a later scan writes to the same path and
                // overwrites the earlier JPEG.
                val thumbnailCacheDir = File(context.cacheDir, "thumbnails").apply { mkdirs() }
                val thumbPath = File(thumbnailCacheDir, "$finalHash.jpg")
                var thumbnailPath: String? = null

                if (mimeType.startsWith("image/")) {
                    thumbnailPath = generateImageThumbnail(usbFile, thumbPath.absolutePath)
                    writeLog("生成图片缩略图: ${thumbnailPath != null}")
                } else if (mimeType.startsWith("video/")) {
                    thumbnailPath = generateVideoThumbnail(usbFile, thumbPath.absolutePath)
                    writeLog("生成视频缩略图: ${thumbnailPath != null}")
                }

                scannedFiles.add(
                    ScannedFileInfo(
                        originalName = originalFileName,
                        originalPath = originalPath,
                        finalHash = finalHash,
                        size = fileSize,
                        mimeType = mimeType,
                        takenTime = takenTime,
                        usbFile = usbFile,
                        thumbnailPath = thumbnailPath
                    )
                )
                writeLog("成功扫描文件: $originalFileName, 哈希: ${finalHash.take(16)}...")

            } catch (e: Exception) {
                writeLog("处理文件失败: ${usbFile.name}, 错误: ${e.message}")
                continue
            }
        }

        val duplicateCount = totalFiles - scannedFiles.size
        val statistics = ScanStatistics(
            totalScanned = totalFiles,
            uniqueCount = scannedFiles.size,
            duplicateCount = duplicateCount,
            imageCount = imageCount,
            videoCount = videoCount
        )

        writeLog("扫描完成，共 ${scannedFiles.size} 个文件（去重后）")
        return@withContext Pair(scannedFiles, statistics)
    }

    /**
     * Copies each chosen entry from the drive into cache/import_temp and returns only the files
     * that copied successfully, in input order. Failures are swallowed, so the result can be
     * shorter than selectedFiles. onProgress first reports 0 with a start message, then fires once
     * per file after its attempt, whether or not it succeeded.
     */
    suspend fun copySelectedFilesForImport(
        selectedFiles: List<ScannedFileInfo>,
        onProgress: (current: Int, total: Int, fileName: String) -> Unit
    ): List<File> = withContext(Dispatchers.IO) {
        val copiedFiles = mutableListOf<File>()
        val cacheDir = File(context.cacheDir, "import_temp").apply { mkdirs() }
        
        val totalFiles = selectedFiles.size
        onProgress(0, totalFiles, "开始复制文件...")

        for ((index, fileInfo) in selectedFiles.withIndex()) {
            try {
                // Example: hash H with type image/jpeg gives import_H.jpeg. Entries sharing a hash
                // map to the same cache file, and a rerun overwrites it.
                val cacheFileName = "import_${fileInfo.finalHash}.${getExtensionFromMimeType(fileInfo.mimeType)}"
                val cacheFile = File(cacheDir, cacheFileName)

                val success = copyUsbFileToLocalSync(fileInfo.usbFile, cacheFile)
                if (success) {
                    copiedFiles.add(cacheFile)
                }
            } catch (e: Exception) {
            }
            
            onProgress(index + 1, totalFiles, fileInfo.originalName)
        }

        return@withContext copiedFiles
    }

    /**
     * Uses the MIME subtype as the extension, so image/jpg becomes jpg and video/mp4 becomes mp4;
     * anything else becomes bin.
     */
    private fun getExtensionFromMimeType(mimeType: String): String {
        return when {
            mimeType.contains("image/") -> mimeType.substringAfter("image/")
            mimeType.contains("video/") -> mimeType.substringAfter("video/")
            else -> "bin"
        }
    }

    /**
     * Builds a display path by walking parent links upward and prepending each decoded name, so
     * the topmost ancestor's name, whatever it reports, is included as well. A file x.jpg in
     * folder DCIM directly under a root named R gives /R/DCIM/x.jpg.
     */
    private fun getUsbFilePath(usbFile: UsbFile): String {
        val pathSegments = mutableListOf<String>()
        var current: UsbFile? = usbFile
        
        while (current != null) {
            val name = decodeFileName(current.name)
            pathSegments.add(0, name)
            current = current.parent
        }
        
        return "/" + pathSegments.joinToString("/")
    }

    /**
     * Depth-first walk that appends media files to result in listing order and descends into every
     * directory not excluded by shouldSkipDirectory. A failure listing one directory is logged,
     * and only that directory's contents are lost; entries already in result stay.
     */
    private fun collectMediaFilesRecursive(directory: UsbFile, result: MutableList<UsbFile>) {
        try {
            val files = directory.listFiles()
            for (file in files) {
                if (file.isDirectory) {
                    if (!shouldSkipDirectory(file.name)) {
                        collectMediaFilesRecursive(file, result)
                    }
                } else {
                    if (isMediaFile(file.name)) {
                        result.add(file)
                    }
                }
            }
        } catch (e: Exception) {
            writeLog("读取目录失败: ${directory.name}")
        }
    }

    /**
     * Applies the same filter as the recursive walk, but only to files directly inside the given
     * directory. Subfolders are ignored, and a listing error adds nothing.
     */
    private fun collectMediaFilesRootOnly(directory: UsbFile, result: MutableList<UsbFile>) {
        try {
            val files = directory.listFiles()
            for (file in files) {
                if (!file.isDirectory && isMediaFile(file.name)) {
                    result.add(file)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "读取根目录失败", e)
        }
    }

    /**
     * Matching is by exact, case-sensitive decoded name, plus any name starting with a dot, so
     * dot-folders are skipped at every depth.
     */
    private fun shouldSkipDirectory(name: String): Boolean {
        val skipDirs = setOf(
            "LOST.DIR", "System Volume Information", "\$RECYCLE.BIN",
            ".Trashes", ".Spotlight-V100", ".fseventsd", "Android",
            "DCIM/.thumbnails"
        )
        val decodedName = decodeFileName(name)
        return skipDirs.contains(decodedName) || decodedName.startsWith(".")
    }

    /**
     * The extension is the text after the last dot, lowercased: IMG.JPG gives jpg and matches. A
     * name without a dot gives an empty extension and is rejected.
     */
    private fun isMediaFile(fileName: String): Boolean {
        val ext = fileName.substringAfterLast(".", "").lowercase()
        return IMAGE_EXTENSIONS.contains(".$ext") || VIDEO_EXTENSIONS.contains(".$ext")
    }

    /**
     * Builds the MIME string from the extension itself rather than from a lookup table, so
     * photo.JPG yields image/jpg and clip.mov yields video/mov. Unknown extensions yield
     * application/octet-stream. The sets are remapped on every call.
     */
    private fun getMimeType(fileName: String): String {
        val extension = fileName.substringAfterLast(".", "").lowercase()
        return when {
            extension in IMAGE_EXTENSIONS.map { it.removePrefix(".") } -> "image/$extension"
            extension in VIDEO_EXTENSIONS.map { it.removePrefix(".") } -> "video/$extension"
            else -> "application/octet-stream"
        }
    }

    /**
     * URL-decodes names as UTF-8, turning %20 and + into spaces, so a+b.jpg becomes a b.jpg.
     * Malformed escapes make URLDecoder throw, and the raw name is then returned unchanged.
     */
    private fun decodeFileName(name: String): String {
        return try {
            URLDecoder.decode(name, "UTF-8")
        } catch (e: Exception) {
            name
        }
    }

    /**
     * Returns null unless both the device and its file system are set. The label falls back to USB
     * 设备, the sizes come from the file system, and the file-system type is the fixed text FAT32.
     */
    fun getDeviceInfo(): UsbDeviceInfo? {
        val device = currentDevice ?: return null
        val fs = currentFileSystem ?: return null

        return UsbDeviceInfo(
            fs.volumeLabel ?: "USB 设备",
            device.usbDevice.vendorId,
            device.usbDevice.productId,
            device.usbDevice.serialNumber,
            fs.capacity,
            fs.freeSpace,
            fs.occupiedSpace,
            "FAT32"
        )
    }

    /**
     * Releases the drive and clears the references so later scans, copies and info calls see no
     * file system, then deletes the thumbnail temp directory. Errors are logged, not thrown.
     */
    fun closeDevice() {
        try {
            currentDevice?.close()
            currentDevice = null
            currentFileSystem = null
            isDeviceInitialized = false
            tempDir.deleteRecursively()
            Log.d(TAG, "设备已关闭")
        } catch (e: Exception) {
            Log.e(TAG, "关闭设备失败", e)
        }
    }

    /**
     * Checks permission for any device, not only the current one, without requesting it.
     */
    fun hasDevicePermission(device: UsbMassStorageDevice): Boolean {
        return permissionHelper.hasPermission(device.usbDevice)
    }

    fun getRootDirectory(): UsbFile? {
        return currentFileSystem?.rootDirectory
    }

    /**
     * Returns an existing child directory with exactly this raw name, or creates one. Any error,
     * including one from listing, gives null instead of throwing.
     */
    fun createDirectory(parent: UsbFile, dirName: String): UsbFile? {
        return try {
            val existingDir = parent.listFiles().find { it.name == dirName && it.isDirectory }
            existingDir ?: parent.createDirectory(dirName)
        } catch (e: Exception) {
            Log.e(TAG, "创建目录失败: $dirName", e)
            null
        }
    }

    /**
     * Walks or builds a nested path one segment at a time. Empty segments are dropped, so /A//B/
     * is handled as A then B, and an empty path returns parent itself. Unlike createDirectory,
     * errors propagate to the caller.
     */
    suspend fun createDirectories(parent: UsbFile, path: String): UsbFile = withContext(Dispatchers.IO) {
        var current: UsbFile = parent
        val pathSegments = path.split("/").filter { it.isNotEmpty() }
        for (segment in pathSegments) {
            // Reuse an existing directory with this name, otherwise create it
            current = current.listFiles().find { it.name == segment && it.isDirectory }
                ?: current.createDirectory(segment)
        }
        return@withContext current
    }

    /**
     * Creates targetName in targetDir, streams the source through a 1 MB buffer, then confirms
     * that the drive reports the same length as the source. Only IOException becomes false; other
     * exception types reach the caller.
     */
    suspend fun copyFileToUsb(srcFile: File, targetDir: UsbFile, targetName: String): Boolean = withContext(Dispatchers.IO) {
        return@withContext try {
            val targetFile = targetDir.createFile(targetName)
            val inputStream = BufferedInputStream(FileInputStream(srcFile))
            val outputStream = me.jahnen.libaums.core.fs.UsbFileOutputStream(targetFile)
            
            val buffer = ByteArray(1024 * 1024) // 1MB 缓冲区
            var bytesRead: Int
            var totalBytesRead = 0L
            val totalSize = srcFile.length()
            
            try {
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                    totalBytesRead += bytesRead
                    
                    // Logs when the running total is an exact multiple of 10 MB. With full 1 MB
                    // reads that happens after the 10th, 20th and later chunks; for example,
                    // 10485760 bytes of a 52428800-byte file logs 20%.
                    if (totalBytesRead % (10 * 1024 * 1024) == 0L) {
                        val progress = (totalBytesRead * 100 / totalSize)
                        Log.d(TAG, "写入进度: $progress% ($totalBytesRead / $totalSize)")
                    }
                }
                
                outputStream.flush()
            } finally {
                // Closed also when a write fails partway, e.g. on a full drive
                inputStream.close()
                outputStream.close()
            }
            
            // The length is read again from the drive after the streams are closed; any mismatch
            // with the source size returns false.
            val copiedSize = targetFile.length
            if (copiedSize != totalSize) {
                Log.e(TAG, "文件大小不匹配! 源文件: $totalSize, 写入到U盘: $copiedSize")
                return@withContext false
            }
            
            Log.d(TAG, "文件复制完成并验证: ${srcFile.name} ($totalSize 字节)")
            true
        } catch (e: IOException) {
            Log.e(TAG, "复制文件失败: ${srcFile.name}", e)
            false
        }
    }

    /**
     * Whole MB and GB, rounded down: 1536 MB free prints 1 GB, and 1023 MB prints 1023 MB.
     */
    fun getFreeSpaceHuman(): String {
        val fs = currentFileSystem ?: return "未知"
        val freeMB = fs.freeSpace / 1024 / 1024
        return if (freeMB >= 1024) "${freeMB / 1024} GB" else "$freeMB MB"
    }

    /**
     * Uses the same rounding as getFreeSpaceHuman but reads capacity; 未知 means no file system is
     * open.
     */
    fun getTotalSpaceHuman(): String {
        val fs = currentFileSystem ?: return "未知"
        val totalMB = fs.capacity / 1024 / 1024
        return if (totalMB >= 1024) "${totalMB / 1024} GB" else "$totalMB MB"
    }

    /**
     * Inclusive bound: a 4294967295-byte file passes, and one byte more fails. It compares only
     * the number and does not consult the drive.
     */
    fun isFileSizeValidForFat32(fileSize: Long): Boolean {
        return fileSize <= 4294967295L // 4GB - 1 字节
    }

    /**
     * Copies the whole file to a temp file, decodes only its bounds, picks a power-of-two sample
     * size aimed at 200x200, decodes in RGB_565 (2 bytes per pixel) and writes a quality-85 JPEG
     * to cachePath. Returns cachePath on success; a failed copy, a null decode or any exception
     * gives null.
     */
    private suspend fun generateImageThumbnail(usbFile: UsbFile, cachePath: String): String? = withContext(Dispatchers.IO) {
        try {
            // The millisecond timestamp keeps temp names apart between calls; scanAllMediaFast
            // awaits each thumbnail before starting the next, so its calls do not overlap.
            val tempFile = File(tempDir, "thumb_temp_${System.currentTimeMillis()}.tmp")
            val copySuccess = copyUsbFileToLocalSync(usbFile, tempFile)
            
            if (!copySuccess) {
                return@withContext null
            }
            
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeFile(tempFile.absolutePath, options)
            
            options.inSampleSize = calculateInSampleSize(options, 200, 200)
            options.inJustDecodeBounds = false
            options.inPreferredConfig = Bitmap.Config.RGB_565
            
            val bitmap = BitmapFactory.decodeFile(tempFile.absolutePath, options)
            tempFile.delete()
            
            if (bitmap != null) {
                FileOutputStream(cachePath).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
                }
                bitmap.recycle()
                return@withContext cachePath
            }
        } catch (e: Exception) {
        }
        null
    }

    /**
     * Follows the same flow as the image thumbnail: the whole video is copied locally because
     * MediaMetadataRetriever is given a path. The extracted frame is scaled to at most 512 px on
     * its longer side before being saved as JPEG.
     */
    private suspend fun generateVideoThumbnail(usbFile: UsbFile, cachePath: String): String? = withContext(Dispatchers.IO) {
        try {
            val tempFile = File(tempDir, "video_temp_${System.currentTimeMillis()}.mp4")
            val copySuccess = copyUsbFileToLocalSync(usbFile, tempFile)
            
            if (!copySuccess) {
                return@withContext null
            }
            
            val bitmap = extractVideoFrame(tempFile.absolutePath)
            tempFile.delete()
            
            if (bitmap != null) {
                FileOutputStream(cachePath).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
                }
                return@withContext cachePath
            }
        } catch (e: Exception) {
        }
        null
    }

    /**
     * Asks for the frame at 1,000,000 microseconds, one second in; with the default option the
     * retriever returns a nearby sync frame. The retriever is released even if setDataSource
     * fails, and any failure yields null.
     */
    private fun extractVideoFrame(videoPath: String): Bitmap? {
        return try {
            val retriever = android.media.MediaMetadataRetriever()
            val frame = try {
                retriever.setDataSource(videoPath)
                retriever.getFrameAtTime(1_000_000)
            } finally {
                retriever.release()
            }
            frame?.let { resizeBitmapKeepRatio(it, 512) }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Scales so the longer side equals maxSize, keeping the aspect ratio; bitmaps already within
     * bounds come back unchanged. Example: 1920x1080 with 512 gives scale 0.2667 and a 512x288
     * result.
     */
    private fun resizeBitmapKeepRatio(bitmap: Bitmap, maxSize: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        
        if (width <= maxSize && height <= maxSize) {
            return bitmap
        }
        
        val scale = minOf(maxSize.toFloat() / width, maxSize.toFloat() / height)
        val newWidth = (width * scale).toInt()
        val newHeight = (height * scale).toInt()
        
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
    }

    /**
     * Doubles the sample size while both halved dimensions, divided by it, still reach the
     * request. Example: 4000x3000 with 200x200 gives halves 2000 and 1500; the size goes 1, 2, 4,
     * 8 and stops because 1500/8 = 187 is below 200, so the image decodes at about 500x375.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val (height: Int, width: Int) = options.outHeight to options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2

            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }
    
    /**
     * Null until initDevice has opened a file system, and null again after closeDevice.
     */
    fun getFileSystem(): FileSystem? {
        return currentFileSystem
    }
}
