/*
 * Drives the USB-storage import screen: it finds a connected mass-storage device through
 * OtgManager, initializes it, scans it for media and publishes device status, progress, results
 * and selection as StateFlows for the UI. Scan results are kept twice, as MediaFile rows for
 * display and as ScannedFileInfo entries keyed by finalHash, and both selection size and import
 * read that map. A device must be initialized successfully (checkDeviceWithPermission or
 * onUserChooseScan) before startFastScan runs, and a scan must fill the map before selection or
 * import can resolve anything. Import copies the selected files to temporary files, passes them to
 * UnifiedImportManager, deletes the copies and opens the result screen.
 */
package com.galranix.app.ui.otg

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galranix.app.data.model.MediaFile
import com.galranix.app.data.repository.UserRepository
import com.galranix.app.ui.backup.BackupRestoreViewModel
import com.galranix.app.ui.common.ImportResultActivity
import com.galranix.app.ui.common.SimplifiedImportResult
import com.galranix.app.ui.gallery.GalleryPickerActivity
import com.galranix.app.usb.OtgManager
import com.galranix.app.utils.DebugLogger
import com.galranix.app.utils.UnifiedImportManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import me.jahnen.libaums.core.UsbMassStorageDevice
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class OtgScreenViewModel(
    private val activity: AppCompatActivity,
    private val entryName: String = "导入"
) : ViewModel() {

    /**
     * Built from the activity and shared by every device call here; the device is closed in
     * onCleared.
     */
    private val otgManager = OtgManager(activity)

    private val _scannedFiles = MutableStateFlow<List<MediaFile>>(emptyList())
    val scannedFiles: StateFlow<List<MediaFile>> = _scannedFiles.asStateFlow()
    /**
     * Rebuilt on each scan and keyed by finalHash; a selected hash that is not in this map counts
     * as size 0 and is skipped at import.
     */
    private val scannedFileInfoMap = mutableMapOf<String, OtgManager.ScannedFileInfo>()
    private val _selectedFiles = MutableStateFlow<Set<String>>(emptySet())
    val selectedFiles: StateFlow<Set<String>> = _selectedFiles.asStateFlow()
    private val _deviceStatus = MutableStateFlow(ScanStatus.Disconnected)
    val deviceStatus: StateFlow<ScanStatus> = _deviceStatus.asStateFlow()
    private val _scanState = MutableStateFlow(OtgScanProgress(0, 0, ""))
    val scanState: StateFlow<OtgScanProgress> = _scanState.asStateFlow()
    private val _errorMessage = MutableStateFlow("")
    val errorMessage: StateFlow<String> = _errorMessage.asStateFlow()
    private val _scanStats = MutableStateFlow(OtgManager.ScanStatistics())
    val scanStats: StateFlow<OtgManager.ScanStatistics> = _scanStats.asStateFlow()
    private val _isImporting = MutableStateFlow(false)
    val isImporting: StateFlow<Boolean> = _isImporting.asStateFlow()
    private val _selectedTotalSize = MutableStateFlow(0L)
    val selectedTotalSize: StateFlow<Long> = _selectedTotalSize.asStateFlow()
    private val _unsupportedFsError = MutableStateFlow<BackupRestoreViewModel.UnsupportedFsError?>(null)
    val unsupportedFsError: StateFlow<BackupRestoreViewModel.UnsupportedFsError?> = _unsupportedFsError.asStateFlow()
    private val _showFormatGuide = MutableStateFlow(false)
    val showFormatGuide: StateFlow<Boolean> = _showFormatGuide.asStateFlow()
    private val _showImportFallback = MutableStateFlow(false)  // 显示"Android直接导入"按钮
    val showImportFallback: StateFlow<Boolean> = _showImportFallback.asStateFlow()
    /**
     * Remembered by checkDeviceStatusOnly and onUserChooseScan, and used by onUserChooseScan as a
     * fallback when getConnectedDevices returns nothing.
     */
    private var pendingDevice: UsbMassStorageDevice? = null
    private var presetTags: String = ""

    fun setPresetTags(tags: String) {
        presetTags = tags
        writeLog("设置预设标签: '$presetTags'")
    }

    fun logEntryName(name: String) {
        writeLog("设置入口名称: '$name'")
    }

    /**
     * Guards onUserChooseScan; compareAndSet lets only the first of two quick taps proceed.
     */
    private val isScanning = AtomicBoolean(false)

    fun getConnectedDevices(): List<UsbMassStorageDevice> {
        return otgManager.getConnectedDevices()
    }

    fun hasPermission(device: UsbMassStorageDevice): Boolean {
        return otgManager.hasDevicePermission(device)
    }

    /**
     * Initializes only the first connected device, and the init result is discarded, so no state
     * flow changes here.
     */
    fun requestUsbPermission() {
        viewModelScope.launch {
            val devices = otgManager.getConnectedDevices()
            if (devices.isNotEmpty()) {
                otgManager.initDevice(devices[0])
            }
        }
    }

    private fun writeLog(message: String) {
        DebugLogger.log("OtgScreenViewModel", message)
    }

    /**
     * Does not initialize the device; when one is found the status is left as it is and the device
     * is only saved to pendingDevice.
     */
    fun checkDeviceStatusOnly() {
        viewModelScope.launch {
            writeLog("=== checkDeviceStatusOnly 开始 ===")
            val devices = otgManager.getConnectedDevices()
            writeLog("checkDeviceStatusOnly: 检测到 ${devices.size} 个设备")
            if (devices.isEmpty()) {
                writeLog("checkDeviceStatusOnly: 未检测到 U 盘")
                _deviceStatus.value = ScanStatus.Disconnected
            } else {
                writeLog("checkDeviceStatusOnly: 检测到 U 盘，保存设备")
                pendingDevice = devices[0]
            }
            writeLog("=== checkDeviceStatusOnly 结束 ===")
        }
    }


    /**
     * Runs in its own coroutine, so callers return before the scan ends; the progress callback
     * keeps scanState current while files are read.
     */
    private fun startFastScan() {
        viewModelScope.launch {
            // 快速扫描，同时回报扫描进度
            val (fileInfos, stats) = otgManager.scanAllMediaFast(
                includeSubFolders = true
            ) { current, total, message ->
                _scanState.value = OtgScanProgress(current, total, message)
            }
            // Cleared first so hashes from an earlier scan or device no longer resolve.
            scannedFileInfoMap.clear()
            val mediaFiles = fileInfos.map { info ->
                scannedFileInfoMap[info.finalHash] = info
                // Selection and size lookups work only if the hash carried by this MediaFile
                // equals info.finalHash, the key stored just above.
                MediaFile(
                    "",
                    "",
                    info.originalPath,
                    info.originalName,
                    info.finalHash,
                    info.size,
                    info.mimeType,
                    info.takenTime,
                    System.currentTimeMillis(),
                    true,
                    null,
                    null,
                    info.thumbnailPath  // 使用扫描时生成的缩略图
                )
            }
            // Stats and files are published before the status becomes Success, so the UI sees the
            // results when it reacts to that status.
            _scanStats.value = stats
            _scannedFiles.value = mediaFiles
            _deviceStatus.value = ScanStatus.Success
            writeLog("扫描完成，共 ${mediaFiles.size} 个文件")
        }
    }

    fun toggleSelect(file: MediaFile) {
        // Copies the set and assigns a new one, because StateFlow compares values by equality and
        // would not emit if the held set were changed in place.
        val selected = _selectedFiles.value.toMutableSet()
        if (selected.contains(file.hash)) selected.remove(file.hash)
        else selected.add(file.hash)
        _selectedFiles.value = selected
        updateSelectedTotalSize()
    }

    fun selectAll() {
        _selectedFiles.value = _scannedFiles.value.map { it.hash }.toSet()
        updateSelectedTotalSize()
    }

    fun clearSelection() {
        _selectedFiles.value = emptySet()
        // Sets the size to 0 directly, since an empty selection needs no lookup.
        _selectedTotalSize.value = 0L
    }

    private fun updateSelectedTotalSize() {
        // Example: two selected hashes whose sizes are 1000 and 2500 give 3500; a hash missing
        // from scannedFileInfoMap adds 0.
        _selectedTotalSize.value = _selectedFiles.value.sumOf { hash ->
            scannedFileInfoMap[hash]?.size ?: 0L
        }
    }

    fun importSelectedFiles(context: Context) {
        viewModelScope.launch {
            try {
                _isImporting.value = true
                writeLog("开始导入，预设标签: '$presetTags', 入口名称: '$entryName'")

                val selectedHashes = _selectedFiles.value
                // mapNotNull drops hashes that are absent from the current scan, so stale
                // selections cannot reach the copy step.
                val selectedFileInfos = selectedHashes.mapNotNull { hash ->
                    scannedFileInfoMap[hash]
                }

                if (selectedFileInfos.isEmpty()) {
                    Toast.makeText(context, "请先选择要导入的文件", Toast.LENGTH_SHORT).show()
                    // The flag has to be reset by hand on each early return, because no finally
                    // block covers it.
                    _isImporting.value = false
                    return@launch
                }

                Toast.makeText(context, "正在准备导入 ${selectedFileInfos.size} 个文件...", Toast.LENGTH_SHORT).show()

                // Copy progress reuses scanState, so the same progress UI shows the copying.
                val tempFiles: List<File> = otgManager.copySelectedFilesForImport(
                    selectedFiles = selectedFileInfos,
                    onProgress = { current, total, fileName ->
                        _scanState.value = OtgScanProgress(
                            current = current,
                            total = total,
                            message = "正在复制: $fileName"
                        )
                    }
                )

                // An empty list is treated as a total copy failure and nothing is imported.
                if (tempFiles.isEmpty()) {
                    Toast.makeText(context, "复制文件失败，请重试", Toast.LENGTH_SHORT).show()
                    _isImporting.value = false
                    return@launch
                }

                val thumbnailMap = mutableMapOf<String, String>()
                for (fileInfo in selectedFileInfos) {
                    // Pairs each temp copy with its scan entry by checking whether the file name
                    // contains the finalHash; for example, a hash "ab12" matches any temp file
                    // whose name includes "ab12". Entries without a thumbnail are left out.
                    val tempFile = tempFiles.find { it.name.contains(fileInfo.finalHash) }
                    if (tempFile != null && !fileInfo.thumbnailPath.isNullOrEmpty()) {
                        thumbnailMap[tempFile.absolutePath] = fileInfo.thumbnailPath
                        writeLog("映射缩略图: ${tempFile.name} -> ${fileInfo.thumbnailPath}")
                    }
                }

                val unifiedImportManager = UnifiedImportManager(context)
                // 积分记在登录用户名下，未登录时记在 "default"
                val user = UserRepository(context).getCurrentUser()
                // The finally block deletes the temp copies even if the import throws; the
                // exception then reaches the outer catch.
                val result = try {
                    unifiedImportManager.importFromUsb(tempFiles, presetTags, user?.openId ?: "default", user?.unionId ?: "default", thumbnailMap)
                } finally {
                    // Temp copies are removed once the import returns or fails, before the result
                    // screen opens.
                    tempFiles.forEach { it.delete() }
                }
                _isImporting.value = false
                // Also resets selectedTotalSize to 0.
                clearSelection()

                val simplifiedResult = SimplifiedImportResult(
                    successCount = result.successCount,
                    duplicateCount = result.duplicateCount,
                    failedCount = result.failedCount,
                    totalPoints = result.totalPoints
                )
                val intent = Intent(context, ImportResultActivity::class.java).apply {
                    putExtra("import_result", simplifiedResult)
                    putExtra("preset_tags", presetTags)
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                Log.e("OtgScreenViewModel", "导入失败", e)
                _isImporting.value = false
                _errorMessage.value = "导入失败: ${e.message}"
            }
        }
    }

    fun clearError() {
        _errorMessage.value = ""
        // Also moves the status back to Disconnected, so dismissing an error returns the screen to
        // its not-connected state.
        _deviceStatus.value = ScanStatus.Disconnected
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the device opened by initDevice once the ViewModel is cleared.
        otgManager.closeDevice()
    }

    fun checkDeviceWithPermission() {
        viewModelScope.launch {
            writeLog("checkDeviceWithPermission: 开始检测设备")
            val devices = otgManager.getConnectedDevices()
            writeLog("checkDeviceWithPermission: 检测到 ${devices.size} 个设备")

            // With no device, the stats and file list are cleared as well, so results from an
            // earlier device are not shown.
            if (devices.isEmpty()) {
                writeLog("checkDeviceWithPermission: 未检测到 U 盘")
                _deviceStatus.value = ScanStatus.Disconnected
                _scanStats.value = OtgManager.ScanStatistics()
                _scannedFiles.value = emptyList()
                return@launch
            }

            writeLog("checkDeviceWithPermission: 找到设备，开始初始化")
            // Status moves to Scanning before init, so the UI shows progress during a slow
            // initDevice call.
            _deviceStatus.value = ScanStatus.Scanning
            _scanState.value = OtgScanProgress(0, 0, "正在初始化设备...")

            val initResult = otgManager.initDevice(devices[0])
            writeLog("checkDeviceWithPermission: 初始化结果 success=${initResult.success}, errorCode=${initResult.errorCode}, fsType=${initResult.fsType}")

            // Success is checked first; the errorCode branches only apply when init failed.
            when {
                initResult.success -> {
                    writeLog("checkDeviceWithPermission: 初始化成功，开始扫描")
                    startFastScan()
                }
                // An unsupported file system sets UnsupportedFormat and the detected type, falling
                // back to "未知格式" when fsType is null, and shows the direct-import fallback button.
                initResult.errorCode == "unsupported_fs" -> {
                    writeLog("checkDeviceWithPermission: U盘格式不支持: ${initResult.fsType}")
                    _deviceStatus.value = ScanStatus.UnsupportedFormat
                    _unsupportedFsError.value = BackupRestoreViewModel.UnsupportedFsError(
                        detectedFsType = initResult.fsType ?: "未知格式"
                    )
                    // 显示"使用 Android 直接导入"按钮
                    _showImportFallback.value = true
                }
                initResult.errorCode == "no_partition" -> {
                    writeLog("checkDeviceWithPermission: 无可用分区")
                    _deviceStatus.value = ScanStatus.Error
                    _errorMessage.value = initResult.message ?: "U盘无可用分区，请格式化后重试"
                }
                initResult.errorCode == "no_device" -> {
                    writeLog("checkDeviceWithPermission: 未检测到设备")
                    _deviceStatus.value = ScanStatus.Disconnected
                }
                initResult.errorCode == "no_permission" -> {
                    writeLog("checkDeviceWithPermission: 无USB权限")
                    _deviceStatus.value = ScanStatus.NoPermission
                    _errorMessage.value = initResult.message ?: "缺少USB权限，请授权后重试"
                }
                else -> {
                    _deviceStatus.value = ScanStatus.Error
                    _errorMessage.value = initResult.message ?: "U盘连接失败，请重新插拔后重试"
                }
            }
        }
    }

    fun showFormatGuide() {
        _showFormatGuide.value = true
    }

    fun dismissFormatGuide() {
        _showFormatGuide.value = false
    }

    /**
     * 显示"使用 Android 直接导入"按钮
     */
    fun showImportFallback() {
        _showImportFallback.value = true
    }

    /**
     * 隐藏"使用 Android 直接导入"按钮
     */
    fun dismissImportFallback() {
        _showImportFallback.value = false
    }

    /**
     * 跳转到相册选择页进行导入
     */
    fun navigateToGallery(context: Context, defaultTags: String) {
        // Passes the tags under "default_tags" for the gallery picker to read.
        val intent = Intent(context, GalleryPickerActivity::class.java).apply {
            putExtra("default_tags", defaultTags)
        }
        context.startActivity(intent)
    }

    fun onUserChooseScan(activity: AppCompatActivity) {
        if (!isScanning.compareAndSet(false, true)) {
            writeLog("扫描已在进行中，忽略重复请求")
            return
        }
        viewModelScope.launch {
            val devices = otgManager.getConnectedDevices()
            // A currently connected device is preferred; pendingDevice is used only when the live
            // list is empty.
            val device = if (devices.isNotEmpty()) devices[0] else pendingDevice
            if (device == null) {
                writeLog("未检测到 U 盘")
                _errorMessage.value = "未检测到 U 盘，请重新插入"
                _deviceStatus.value = ScanStatus.Error
                isScanning.set(false)
                return@launch
            }
            pendingDevice = device
            _deviceStatus.value = ScanStatus.Scanning
            var result = otgManager.initDevice(device)
            // Init is retried once after 2 seconds. For example, if the first call fails and the
            // second succeeds, the scan starts about 2 s later; if both fail, the second result
            // decides the status.
            if (!result.success) {
                writeLog("第一次初始化失败: ${result.message}，等待2秒后重试...")
                kotlinx.coroutines.delay(2000)
                result = otgManager.initDevice(device)
            }
            if (result.success) {
                startFastScan()
            } else if (result.errorCode == "unsupported_fs") {
                _deviceStatus.value = ScanStatus.UnsupportedFormat
                _unsupportedFsError.value = BackupRestoreViewModel.UnsupportedFsError(
                    detectedFsType = result.fsType ?: "未知格式"
                )
                // 显示"使用 Android 直接导入"按钮
                _showImportFallback.value = true
            } else {
                _errorMessage.value = result.message ?: "无法连接U盘"
                _deviceStatus.value = ScanStatus.Error
            }
            // Reset on every path that reaches this point; because startFastScan runs in its own
            // coroutine, the flag can clear while the scan is still running.
            isScanning.set(false)
        }
    }
}
