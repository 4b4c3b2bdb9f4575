/*
 * Runs the USB backup and restore screen. It connects to an OTG drive through OtgManager, then
 * uses BackupRepository and the logged-in user from UserRepository to compute statistics, copy
 * files to the drive and restore them, and publishes each step through StateFlows. initOtgManager
 * must run first, because every other path reads otgManager. checkUsbDevice then records
 * currentFileSystem, which loadStatistics and the backup space check read. A successful connect,
 * backup or restore each ends by calling loadStatistics, and errorMessage carries both failures
 * and completion summaries until clearError resets it.
 */
package com.galranix.app.ui.backup

import android.app.Application
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galranix.app.data.model.BackupItem
import com.galranix.app.data.model.BackupProgress
import com.galranix.app.data.model.BackupStatistics
import com.galranix.app.data.model.RestoreProgress
import com.galranix.app.data.repository.BackupRepository
import com.galranix.app.data.repository.UserRepository
import com.galranix.app.ui.common.formatFileSize
import com.galranix.app.usb.OtgManager
import com.galranix.app.utils.BackupReminderManager
import com.galranix.app.utils.DebugLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import me.jahnen.libaums.core.UsbMassStorageDevice
import me.jahnen.libaums.core.fs.FileSystem
import me.jahnen.libaums.core.fs.UsbFile

/**
 * 备份恢复页面 ViewModel
 */
@Suppress("AndroidApiCheck")
class BackupRestoreViewModel(application: Application) : AndroidViewModel(application) {
    
    /**
     * Built from the Application at construction; unlike OtgManager, they need no Activity.
     */
    private val backupRepository = BackupRepository(application)
    private val userRepository = UserRepository(application)
    /**
     * Stays null until initOtgManager runs, and is read only through the otgManager getter below.
     */
    private var _otgManager: OtgManager? = null
    
    // 未调用 initOtgManager() 时访问会抛出异常
    private val otgManager: OtgManager
        get() = _otgManager ?: throw IllegalStateException("OtgManager not initialized. Call initOtgManager() first")
    
    /**
     * Set only when initDevice succeeds in checkUsbDevice. A later failed check leaves the earlier
     * values in place.
     */
    private var currentUsbDevice: UsbMassStorageDevice? = null
    /**
     * Read by loadStatistics and by the free-space check in startBackup. If no connection has
     * succeeded, loadStatistics reports that the drive cannot be reached.
     */
    private var currentFileSystem: FileSystem? = null
    
    // 扫描状态
    private val _isScanning = MutableStateFlow(false)
    /**
     * Each public flow is a read-only view of the private MutableStateFlow above it, so only this
     * ViewModel writes screen state.
     */
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()
    
    // 备份状态
    private val _isBackingUp = MutableStateFlow(false)
    /**
     * Turned on only after every pre-check in startBackup passes, and turned off once
     * performBackup returns.
     */
    val isBackingUp: StateFlow<Boolean> = _isBackingUp.asStateFlow()
    
    // 恢复状态
    private val _isRestoring = MutableStateFlow(false)
    val isRestoring: StateFlow<Boolean> = _isRestoring.asStateFlow()
    
    // U盘连接状态
    private val _deviceStatus = MutableStateFlow(DeviceStatus.Disconnected)
    /**
     * Set to Connecting at the start of each check. It then becomes Connected, Disconnected, Error
     * or UnsupportedFormat depending on the init result, and clearUnsupportedFsError puts it back
     * to Disconnected.
     */
    val deviceStatus: StateFlow<DeviceStatus> = _deviceStatus.asStateFlow()
    
    // 统计信息
    private val _statistics = MutableStateFlow<BackupStatistics?>(null)
    /**
     * Stays null until the first successful loadStatistics. It is not cleared when a later check
     * or load fails.
     */
    val statistics: StateFlow<BackupStatistics?> = _statistics.asStateFlow()
    
    // 备份进度
    private val _backupProgress = MutableStateFlow<BackupProgress?>(null)
    val backupProgress: StateFlow<BackupProgress?> = _backupProgress.asStateFlow()
    
    // 恢复进度
    private val _restoreProgress = MutableStateFlow<RestoreProgress?>(null)
    val restoreProgress: StateFlow<RestoreProgress?> = _restoreProgress.asStateFlow()
    
    // 上次恢复记下的缺失文件数，随恢复结果一起显示
    private val _restoreMissingCount = MutableStateFlow(0)
    /**
     * Reset to 0 together with the message by clearError.
     */
    val restoreMissingCount: StateFlow<Int> = _restoreMissingCount.asStateFlow()
    
    // U盘信息
    private val _usbInfo = MutableStateFlow<UsbInfo?>(null)
    /**
     * Filled only when the connection succeeds and both the root directory and the file system are
     * present.
     */
    val usbInfo: StateFlow<UsbInfo?> = _usbInfo.asStateFlow()
    
    // 错误信息
    private val _errorMessage = MutableStateFlow<String?>(null)
    /**
     * Also carries success summaries, such as the backup and restore result counts, so the UI
     * shows both kinds through one flow.
     */
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    
    // 不支持的格式错误
    private val _unsupportedFsError = MutableStateFlow<UnsupportedFsError?>(null)
    /**
     * Set only for the "unsupported_fs" error code; cleared at the start of each check and by
     * clearUnsupportedFsError.
     */
    val unsupportedFsError: StateFlow<UnsupportedFsError?> = _unsupportedFsError.asStateFlow()
    
    // 显示格式化指南
    private val _showFormatGuide = MutableStateFlow(false)
    val showFormatGuide: StateFlow<Boolean> = _showFormatGuide.asStateFlow()
    
    /**
     * 初始化 OtgManager
     */
    fun initOtgManager(activity: AppCompatActivity) {
        // A second call replaces the earlier manager with one built from the new Activity.
        _otgManager = OtgManager(activity)
        DebugLogger.log("BackupRestoreVM", "OtgManager 初始化完成")
    }
    
    /**
     * 检测 U盘设备
     */
    fun checkUsbDevice() {
        DebugLogger.log("BackupRestoreVM", "========== checkUsbDevice 开始 ==========")
        // The whole check runs in one coroutine. Any exception from OtgManager or the repository
        // reaches the catch and becomes an Error status with its message.
        viewModelScope.launch {
            try {
                // Both error flows are cleared first, so a message from an earlier attempt never
                // shows beside the new result.
                _deviceStatus.value = DeviceStatus.Connecting
                _errorMessage.value = null
                _unsupportedFsError.value = null
                DebugLogger.log("BackupRestoreVM", "状态设置为: Connecting")
                
                // Throws IllegalStateException if initOtgManager has not run. The catch below
                // turns that into the displayed error.
                val devices = otgManager.getConnectedDevices()
                DebugLogger.log("BackupRestoreVM", "检测到 ${devices.size} 个设备")
                
                // An empty list gives Disconnected with no message, unlike the "no_device" code
                // below, which also sets one.
                if (devices.isEmpty()) {
                    DebugLogger.log("BackupRestoreVM", "未检测到设备")
                    _deviceStatus.value = DeviceStatus.Disconnected
                    return@launch
                } else {
                    DebugLogger.log("BackupRestoreVM", "开始初始化设备: ${devices[0].usbDevice.deviceName}")
                    // Only the first device in the list is initialised; any others are ignored.
                    val result = otgManager.initDevice(devices[0])
                    
                    DebugLogger.log("BackupRestoreVM", "初始化结果: success=${result.success}, errorCode=${result.errorCode}, message=${result.message}, fsType=${result.fsType}")
                    
                    if (result.success) {
                        currentUsbDevice = devices[0]
                        currentFileSystem = otgManager.getFileSystem()
                        DebugLogger.log("BackupRestoreVM", "FileSystem: ${currentFileSystem != null}")
                        
                        // Connected is set before the root and space lookup, so a null root still
                        // shows as connected but leaves usbInfo unchanged.
                        _deviceStatus.value = DeviceStatus.Connected
                        
                        val rootDir = otgManager.getRootDirectory()
                        DebugLogger.log("BackupRestoreVM", "Root目录: ${rootDir != null}")
                        
                        if (rootDir != null && currentFileSystem != null) {
                            val freeSpace = backupRepository.getFreeSpace(currentFileSystem)
                            val totalSpace = backupRepository.getTotalSpace(currentFileSystem)
                            DebugLogger.log("BackupRestoreVM", "U盘空间: 可用=$freeSpace, 总=$totalSpace")
                            
                            _usbInfo.value = UsbInfo(
                                freeSpace = freeSpace,
                                totalSpace = totalSpace
                            )
                        }
                        
                        // loadStatistics launches its own coroutine, so this returns before
                        // statistics arrive, and the end log below can come first.
                        loadStatistics()
                    } else if (result.errorCode == "unsupported_fs") {
                        // 不支持的格式
                        DebugLogger.log("BackupRestoreVM", "U盘格式不支持: ${result.fsType}")
                        _deviceStatus.value = DeviceStatus.UnsupportedFormat
                        // A null fsType is replaced by "未知格式", so detectedFsType is never null
                        // here despite its nullable type.
                        _unsupportedFsError.value = UnsupportedFsError(
                            detectedFsType = result.fsType ?: "未知格式"
                        )
                    } else if (result.errorCode == "no_partition") {
                        // 无可用分区
                        DebugLogger.log("BackupRestoreVM", "无可用分区: ${result.message}")
                        _deviceStatus.value = DeviceStatus.Error
                        _errorMessage.value = result.message ?: "U盘无可用分区，请格式化后重试"
                    } else if (result.errorCode == "no_device") {
                        // 未检测到设备
                        DebugLogger.log("BackupRestoreVM", "未检测到设备")
                        _deviceStatus.value = DeviceStatus.Disconnected
                        _errorMessage.value = result.message ?: "未检测到U盘"
                    } else if (result.errorCode == "no_permission") {
                        // 无权限
                        DebugLogger.log("BackupRestoreVM", "无USB权限")
                        _deviceStatus.value = DeviceStatus.Error
                        _errorMessage.value = result.message ?: "缺少USB权限，请授权后重试"
                    } else {
                        // Any other code, including a null one, ends here. It is logged with Log.e
                        // and shown as a generic failure unless initDevice supplied a message.
                        Log.e("BackupRestoreVM", "设备初始化失败: ${result.message}")
                        _deviceStatus.value = DeviceStatus.Error
                        _errorMessage.value = result.message ?: "U盘连接失败"
                    }
                }
            } catch (e: Exception) {
                Log.e("BackupRestoreVM", "checkUsbDevice 异常", e)
                _deviceStatus.value = DeviceStatus.Error
                _errorMessage.value = e.message ?: "未知错误"
            }
            DebugLogger.log("BackupRestoreVM", "========== checkUsbDevice 结束 ==========")
        }
    }
    
    /**
     * 显示格式化指南
     */
    fun showFormatGuide() {
        // Only raises the flag; the UI reads showFormatGuide and calls dismissFormatGuide to lower
        // it.
        _showFormatGuide.value = true
    }
    
    /**
     * 关闭格式化指南
     */
    fun dismissFormatGuide() {
        _showFormatGuide.value = false
    }
    
    /**
     * 加载统计信息
     */
    fun loadStatistics() {
        DebugLogger.log("loadStatistics", "========== loadStatistics 开始 ==========")
        // Runs apart from the caller's coroutine. Failures set errorMessage instead of
        // propagating.
        viewModelScope.launch {
            try {
                val user = userRepository.getCurrentUser()
                DebugLogger.log("loadStatistics", "当前用户: ${user != null}, unionId=${user?.unionId}")
                // With no logged-in user, nothing on the drive is touched.
                if (user == null) {
                    _errorMessage.value = "请先登录"
                    return@launch
                }
                
                val rootDir = otgManager.getRootDirectory()
                DebugLogger.log("loadStatistics", "Root目录: ${rootDir != null}, currentFileSystem: ${currentFileSystem != null}")
                // Copied to a local val so the null check can smart-cast; the var property itself
                // could not be smart-cast.
                val fileSystem = currentFileSystem
                if (rootDir == null || fileSystem == null) {
                    _errorMessage.value = "无法访问U盘"
                    return@launch
                }
                
                // The candidate list is chosen by the user's unionId, then handed to
                // getBackupStatistics together with the drive root and file system.
                val files = backupRepository.getFilesToBackup(user.unionId)
                DebugLogger.log("loadStatistics", "待备份文件数: ${files.size}")
                
                val stats = backupRepository.getBackupStatistics(rootDir, fileSystem, files)
                DebugLogger.log("loadStatistics", "统计结果: 总文件=${stats.totalFiles}, 总大小=${stats.totalSize}, 已备份=${stats.backedUpCount}")
                
                _statistics.value = stats
            } catch (e: Exception) {
                DebugLogger.log("loadStatistics", "loadStatistics 异常: ${e.message}")
                e.printStackTrace()
                _errorMessage.value = e.message ?: "加载统计失败"
            }
            DebugLogger.log("loadStatistics", "========== loadStatistics 结束 ==========")
        }
    }
    
    /**
     * 开始备份
     */
    fun startBackup() {
        // The checks run in order: user, drive root, file list, free space. The first failure sets
        // errorMessage and returns before isBackingUp turns on.
        viewModelScope.launch {
            val user = userRepository.getCurrentUser()
            if (user == null) {
                _errorMessage.value = "请先登录"
                return@launch
            }
            
            val rootDir = otgManager.getRootDirectory()
            if (rootDir == null) {
                _errorMessage.value = "无法访问U盘"
                return@launch
            }
            
            val filesToBackup = backupRepository.getFilesToBackup(user.unionId)
            
            val actualFilesToBackup = mutableListOf<BackupItem>()
            // Because isFileAlreadyBackedUp returns false for every path, this copies the whole
            // list. The "all backed up" branch below is reached only when getFilesToBackup returns
            // nothing.
            for (file in filesToBackup) {
                if (!isFileAlreadyBackedUp(rootDir, file.relativePath)) {
                    actualFilesToBackup.add(file)
                }
            }
            
            if (actualFilesToBackup.isEmpty()) {
                _errorMessage.value = "所有文件都已备份"
                return@launch
            }
            
            // Sums the sizes of everything to send; for example, files of 1, 2 and 5 MB need 8 MB.
            // The message formats totalSize with formatFileSize but shows freeSpace exactly as
            // BackupRepository returns it.
            val totalSize = actualFilesToBackup.sumOf { it.size }
            if (!backupRepository.hasEnoughSpace(currentFileSystem, totalSize)) {
                val freeSpace = backupRepository.getFreeSpace(currentFileSystem)
                _errorMessage.value = "U盘空间不足，需要 ${formatFileSize(totalSize)}，可用 $freeSpace"
                return@launch
            }
            
            _isBackingUp.value = true
            // Reset to null so the UI shows no progress from a previous run before the first
            // callback arrives.
            _backupProgress.value = null
            
            // Called per file with a running count. The percentage is current times 100 over
            // total, so 3 of 8 gives 300 / 8, which is 37 with whole numbers.
            val result = backupRepository.performBackup(rootDir, actualFilesToBackup) { current, total, fileName ->
                _backupProgress.value = BackupProgress(
                    current = current,
                    total = total,
                    fileName = fileName,
                    percentage = (current * 100 / total)
                )
            }
            
            _isBackingUp.value = false
            
            if (result.success) {
                // 记录备份完成时间，供备份提醒判断。init 使本页单独启动时也能记下
                BackupReminderManager.init(getApplication())
                BackupReminderManager.recordBackupComplete()
                _errorMessage.value = "备份完成：成功 ${result.successCount}，跳过 ${result.skipCount}，失败 ${result.failedCount}"
                // Refreshes the counts so the statistics reflect the files just written.
                loadStatistics()
            } else {
                _errorMessage.value = result.errorMessage ?: "备份失败"
            }
        }
    }
    
    /**
     * 开始恢复
     */
    fun startRestore() {
        viewModelScope.launch {
            val user = userRepository.getCurrentUser()
            if (user == null) {
                _errorMessage.value = "请先登录"
                return@launch
            }
            
            val rootDir = otgManager.getRootDirectory()
            if (rootDir == null) {
                _errorMessage.value = "无法访问U盘"
                return@launch
            }
            
            _isRestoring.value = true
            _restoreProgress.value = null
            
            // Unlike performBackup, the restore also receives otgManager along with the drive root
            // and the user's unionId.
            val result = backupRepository.performRestore(rootDir, user.unionId, otgManager) { current, total, fileName ->
                _restoreProgress.value = RestoreProgress(
                    current = current,
                    total = total,
                    fileName = fileName,
                    percentage = (current * 100 / total)
                )
            }
            
            _isRestoring.value = false
            // Stored whether or not the restore succeeded, so the missing count appears alongside
            // either message.
            _restoreMissingCount.value = result.missingCount
            
            if (result.success) {
                _errorMessage.value = "恢复完成：成功 ${result.successCount}，跳过 ${result.skipCount}，失败 ${result.failedCount}"
                loadStatistics()
            } else {
                _errorMessage.value = result.errorMessage ?: "恢复失败"
            }
        }
    }
    
    // Files already on the drive still go to performBackup, which leaves their media alone,
    // rewrites their JSON (so later tag changes reach the drive) and counts them as skipped.
    private suspend fun isFileAlreadyBackedUp(rootDir: UsbFile, relativePath: String): Boolean {
        return false
    }
    
    /**
     * 清除错误信息
     */
    fun clearError() {
        // Clears both values together, because the missing count is shown only with the restore
        // message.
        _errorMessage.value = null
        _restoreMissingCount.value = 0
    }
    
    /**
     * 清除不支持格式错误并重置状态
     */
    fun clearUnsupportedFsError() {
        _unsupportedFsError.value = null
        // Returns the status to Disconnected. The drive must be checked again with checkUsbDevice
        // to reconnect.
        _deviceStatus.value = DeviceStatus.Disconnected
    }
    
    /**
     * Goes through the otgManager getter, so it relies on initOtgManager having run, and then
     * closes the device the manager opened.
     */
    override fun onCleared() {
        super.onCleared()
        otgManager.closeDevice()
    }
    
    /**
     * Drives what the screen shows for the drive. Only checkUsbDevice and clearUnsupportedFsError
     * change it.
     */
    enum class DeviceStatus {
        Disconnected,
        Connecting,
        Connected,
        Error,
        UnsupportedFormat
    }
    
    /**
     * Holds the values BackupRepository returns for the drive's free and total space, as strings;
     * nothing here parses them.
     */
    data class UsbInfo(
        val freeSpace: String,
        val totalSpace: String
    )
    
    /**
     * 不支持格式错误信息
     */
    data class UnsupportedFsError(
        val detectedFsType: String?
    )
}
