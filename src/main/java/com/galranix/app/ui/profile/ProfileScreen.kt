package com.galranix.app.ui.profile

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.galranix.app.data.entity.UserEntity
import com.galranix.app.data.repository.TagRepository
import com.galranix.app.data.repository.UserRepository
import com.galranix.app.ui.login.LoginActivity
import com.galranix.app.ui.tools.ToolItem

/**
 * “我的”页：登录状态和工具列表
 *
 * 未登录时显示微信登录入口（打开 LoginActivity）；工具项各打开一个已有页面。
 */
@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    tagRepository: TagRepository,
    userRepository: UserRepository
) {
    val context = LocalContext.current
    var user by remember { mutableStateOf<UserEntity?>(null) }

    LaunchedEffect(userRepository) {
        user = userRepository.getCurrentUser()
    }

    val tools = remember {
        listOf(
            ToolItem(
                id = "usb_import",
                name = "U盘导入",
                description = "从U盘扫描并导入照片和视频",
                icon = Icons.Default.Usb,
                iconColor = Color(0xFF2196F3),
                activityClass = com.galranix.app.ui.otg.OtgActivity::class.java
            ),
            ToolItem(
                id = "gallery_import",
                name = "相册导入",
                description = "从手机相册选择照片和视频导入",
                icon = Icons.Default.PhotoLibrary,
                iconColor = Color(0xFF4ECDC4),
                activityClass = com.galranix.app.ui.gallery.GalleryPickerActivity::class.java
            ),
            ToolItem(
                id = "backup_restore",
                name = "备份与恢复",
                description = "把照片备份到U盘，或从U盘恢复",
                icon = Icons.Default.Backup,
                iconColor = Color(0xFFFF9F43),
                activityClass = com.galranix.app.ui.backup.BackupRestoreActivity::class.java
            )
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // 用户信息 / 登录入口
        Card(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val currentUser = user
                if (currentUser != null && currentUser.avatarUrl.isNotBlank()) {
                    AsyncImage(
                        model = currentUser.avatarUrl,
                        contentDescription = "头像",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(56.dp)
                            .clip(CircleShape)
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Person,
                            contentDescription = "头像",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                Spacer(modifier = Modifier.width(16.dp))
                if (currentUser != null) {
                    Column {
                        Text(
                            text = currentUser.nickname.ifBlank { "微信用户" },
                            fontSize = 18.sp,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(
                            text = "已登录",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                } else {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = "未登录", style = MaterialTheme.typography.titleMedium)
                        Text(
                            text = "登录后可同步标签和快捷入口",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Button(onClick = {
                        context.startActivity(Intent(context, LoginActivity::class.java))
                    }) {
                        Text("微信登录")
                    }
                }
            }
        }

        // 工具
        Text(text = "工具", style = MaterialTheme.typography.titleMedium)
        Card(modifier = Modifier.fillMaxWidth()) {
            Column {
                tools.forEach { tool ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                context.startActivity(Intent(context, tool.activityClass))
                            }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .background(tool.iconColor.copy(alpha = 0.15f), RoundedCornerShape(8.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = tool.icon,
                                contentDescription = tool.name,
                                tint = tool.iconColor
                            )
                        }
                        Spacer(modifier = Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(text = tool.name, fontSize = 15.sp)
                            Text(
                                text = tool.description,
                                fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}
