package com.galranix.app.ui.home

import android.content.ActivityNotFoundException
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galranix.app.data.entity.QuickEntryEntity
import com.galranix.app.data.repository.SyncManager
import com.galranix.app.data.repository.TagRepository
import com.galranix.app.data.repository.UserRepository
import com.galranix.app.ui.common.ImportResultActivity
import com.galranix.app.ui.common.LoadingIndicator
import com.galranix.app.ui.common.SimplifiedImportResult
import com.galranix.app.ui.home.component.QuickEntryCard
import com.galranix.app.ui.home.dialog.QuickEntryEditDialog
import com.galranix.app.ui.home.viewmodel.QuickEntryViewModel
import com.galranix.app.ui.home.viewmodel.QuickEntryViewModelFactory
import com.galranix.app.ui.otg.OtgActivity
import com.galranix.app.utils.UnifiedImportManager
import java.io.File
import kotlinx.coroutines.launch

/**
 * 首页内容：搜索入口和快捷入口卡片
 *
 * 点默认入口「随手拍」：拍照并导入；点已配置的卡片：带着它的名称和待选标签打开 U 盘导入；
 * 点未配置的卡片或长按：编辑。
 *
 * @param onSearchClick 点击搜索
 * @param tagRepository 标签仓库
 */
@Composable
fun HomeScreenContent(
    onSearchClick: () -> Unit,
    tagRepository: TagRepository
) {
    val context = LocalContext.current
    val viewModel: QuickEntryViewModel = viewModel(
        factory = QuickEntryViewModelFactory(context, SyncManager(context))
    )
    val entries by viewModel.entries.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    var editingEntry by remember { mutableStateOf<QuickEntryEntity?>(null) }
    val scope = rememberCoroutineScope()

    // 随手拍：相机把照片写进缓存里的文件，成功后用 importFromCamera 导入并显示导入结果
    var cameraPhoto by remember { mutableStateOf<File?>(null) }
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val photo = cameraPhoto ?: return@rememberLauncherForActivityResult
        cameraPhoto = null
        if (!saved) {
            photo.delete()
            return@rememberLauncherForActivityResult
        }
        scope.launch {
            // 积分记在登录用户名下，未登录时记在 "default"
            val user = UserRepository(context).getCurrentUser()
            val result = UnifiedImportManager(context).importFromCamera(
                photo,
                openId = user?.openId ?: "default",
                unionId = user?.unionId ?: "default"
            )
            photo.delete()
            context.startActivity(Intent(context, ImportResultActivity::class.java).apply {
                putExtra("import_result", SimplifiedImportResult(result))
            })
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        // 搜索入口
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSearchClick() },
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = "搜索",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "搜索标签或时间",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        Text(
            text = "快捷入口",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 20.dp, bottom = 12.dp)
        )

        if (isLoading && entries.isEmpty()) {
            LoadingIndicator()
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                items(entries, key = { it.position }) { entry ->
                    QuickEntryCard(
                        entry = entry,
                        onClick = {
                            if (entry.isDefault) {
                                val photo = File(context.cacheDir, "camera/IMG_${System.currentTimeMillis()}.jpg")
                                photo.parentFile?.mkdirs()
                                cameraPhoto = photo
                                try {
                                    takePictureLauncher.launch(
                                        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photo)
                                    )
                                } catch (e: ActivityNotFoundException) {
                                    cameraPhoto = null
                                    Toast.makeText(context, "未找到相机应用", Toast.LENGTH_SHORT).show()
                                }
                            } else if (entry.name.isBlank()) {
                                editingEntry = entry
                            } else {
                                val intent = Intent(context, OtgActivity::class.java).apply {
                                    putExtra(OtgActivity.EXTRA_PRESET_TAGS, entry.pendingTags)
                                    putExtra(OtgActivity.EXTRA_ENTRY_NAME, entry.name)
                                    putExtra(OtgActivity.EXTRA_AUTO_SCAN, true)
                                }
                                context.startActivity(intent)
                            }
                        },
                        onLongClick = { editingEntry = entry }
                    )
                }
            }
        }
    }

    editingEntry?.let { entry ->
        QuickEntryEditDialog(
            entry = entry,
            onConfirm = {
                viewModel.updateEntry(it)
                editingEntry = null
            },
            onDismiss = { editingEntry = null }
        )
    }
}
