/*
 * Builds the profile page as one scrolling column of cards: the user or login card, a points card,
 * two share buttons and a tool list. The current user is read once from UserRepository when the
 * effect starts. loadPoints then fills the two counters from PointsRepository, using that user's
 * openId or "default". Share taps go through WeChatShareHelper. Only a send call that returns true
 * launches a coroutine, which records share points and then reloads the counters.
 */
package com.galranix.app.ui.profile

import android.content.Intent
import android.graphics.BitmapFactory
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
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import com.galranix.app.R
import com.galranix.app.data.entity.UserEntity
import com.galranix.app.data.repository.PointsRepository
import com.galranix.app.data.repository.TagRepository
import com.galranix.app.data.repository.UserRepository
import com.galranix.app.ui.login.LoginActivity
import com.galranix.app.ui.tools.ToolItem
import kotlinx.coroutines.launch

/** 分享出去的应用链接（占位地址，与代码里其它外部地址一样用 .example） */
private const val SHARE_URL = "https://galranix.example/app"

/**
 * “我的”页：登录状态、积分、分享应用和工具列表
 *
 * 未登录时显示微信登录入口（打开 LoginActivity）；工具项各打开一个已有页面。
 * 积分记在登录用户的 openId 下，未登录时记在导入等处使用的 "default" 账户下；
 * 分享到微信成功发出后得分享积分（每天最多 MAX_DAILY_SHARE 次）。
 */
@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    tagRepository: TagRepository,
    userRepository: UserRepository
) {
    // This is the Activity-level context. It is used for the repository, the share helper, the
    // launcher bitmap and every startActivity call.
    val context = LocalContext.current
    // Stays null until the LaunchedEffect has read the repository. Until then the card shows the
    // logged-out layout.
    var user by remember { mutableStateOf<UserEntity?>(null) }
    // remember keeps one PointsRepository across recompositions instead of building a new one on
    // every redraw.
    val pointsRepository = remember { PointsRepository(context) }
    // Starts at 0, so the points card briefly shows 0 until loadPoints finishes.
    var totalPoints by remember { mutableStateOf(0) }
    var todayPoints by remember { mutableStateOf(0) }
    // Tied to this composition: a share-points coroutine still running when the screen leaves
    // composition is cancelled.
    val scope = rememberCoroutineScope()

    // Reads user at call time, so it must run after user is set. Called earlier, it would read the
    // "default" account even for a logged-in user.
    suspend fun loadPoints() {
        val openId = user?.openId ?: "default"
        totalPoints = pointsRepository.getTotalPoints(openId)
        todayPoints = pointsRepository.getTodayPoints(openId)
    }

    // Keyed on userRepository, so recomposition alone never reruns it. It runs again only if a
    // different repository instance is passed or the screen re-enters composition.
    LaunchedEffect(userRepository) {
        // The order matters: user is assigned first so that loadPoints picks the right openId.
        user = userRepository.getCurrentUser()
        loadPoints()
    }

    // toTimeline picks Moments (true) or a chat with one friend (false). Each tap creates a new
    // helper and decodes the launcher icon again as the thumbnail.
    val shareApp: (Boolean) -> Unit = { toTimeline ->
        val helper = WeChatShareHelper(context)
        val thumb = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
        val title = "亲在这里"
        val description = "总有一张照片，能让过往有迹可循"
        val sent = if (toTimeline) {
            // Both branches send the same title, description, SHARE_URL and thumbnail; their
            // Boolean result becomes sent.
            helper.shareToTimeline(title, description, SHARE_URL, thumb)
        } else {
            helper.shareToFriend(title, description, SHARE_URL, thumb)
        }
        if (sent) {
            // This code applies no daily limit itself. It calls addSharePoints once per successful
            // send, and whatever the repository records shows up after the reload.
            scope.launch {
                // Reads user once, so openId and unionId come from the same object even if user
                // changes while the coroutine runs.
                val currentUser = user
                // A logged-out user gives "default" for both ids. That is the same account
                // loadPoints reads, so the new points appear on the card.
                pointsRepository.addSharePoints(currentUser?.openId ?: "default", currentUser?.unionId ?: "default")
                // Reloads after the write so that the total and today's figure include the points
                // just added.
                loadPoints()
            }
        }
    }

    // remember with no keys builds the tool list once. Its names, icons, colors and target
    // activities never change.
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
                id = "backup_restore",
                name = "备份与恢复",
                description = "把照片备份到U盘，或从U盘恢复",
                icon = Icons.Default.Backup,
                iconColor = Color(0xFFFF9F43),
                activityClass = com.galranix.app.ui.backup.BackupRestoreActivity::class.java
            )
        )
    }

    // verticalScroll lets the cards grow taller than the screen. The 16dp spacing is the gap
    // between the cards.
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
                // Copied into a local val so that the null checks below can smart-cast the
                // delegated state property.
                val currentUser = user
                // A missing user or a blank avatarUrl both fall back to the Person icon
                // placeholder.
                if (currentUser != null && currentUser.avatarUrl.isNotBlank()) {
                    // Coil loads the URL asynchronously and crops it into a 56dp circle, the same
                    // size as the placeholder.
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
                // A logged-in user gets a name and status. Everyone else gets the login prompt and
                // button.
                if (currentUser != null) {
                    Column {
                        // A blank nickname is shown as the fixed default name instead of an empty
                        // line.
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
                    // weight(1f) lets the text take the spare width, which pushes the login button
                    // to the right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = "未登录", style = MaterialTheme.typography.titleMedium)
                        Text(
                            text = "登录后可同步标签和快捷入口",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Only starts LoginActivity. Nothing here waits for a result, so user changes
                    // only when the LaunchedEffect runs again.
                    Button(onClick = {
                        context.startActivity(Intent(context, LoginActivity::class.java))
                    }) {
                        Text("微信登录")
                    }
                }
            }
        }

        // 积分
        Card(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the total the spare width, so today's figure sits at the right
                // edge.
                Text(text = "积分：$totalPoints", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                Text(
                    text = "今日 +$todayPoints",
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        // 分享应用
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(text = "分享给朋友", style = MaterialTheme.typography.titleMedium)
                // The two numbers come from PointsRepository constants, so the hint stays in step
                // with whatever values the repository defines.
                Text(
                    text = "每次分享得 ${PointsRepository.POINTS_SHARE} 积分，每天最多 ${PointsRepository.MAX_DAILY_SHARE} 次",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.size(8.dp))
                Row {
                    // false sends to a single friend. Both buttons use weight(1f), so they split
                    // the row evenly around the 12dp spacer.
                    OutlinedButton(onClick = { shareApp(false) }, modifier = Modifier.weight(1f)) {
                        Text("微信好友")
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    // true sends to Moments.
                    OutlinedButton(onClick = { shareApp(true) }, modifier = Modifier.weight(1f)) {
                        Text("朋友圈")
                    }
                }
            }
        }

        // 工具
        Text(text = "工具", style = MaterialTheme.typography.titleMedium)
        Card(modifier = Modifier.fillMaxWidth()) {
            Column {
                // Each tool becomes one tappable row. The icon tile, name and description all come
                // from that ToolItem.
                tools.forEach { tool ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // An explicit Intent for the tool's activityClass, started from
                                // the Activity context.
                                context.startActivity(Intent(context, tool.activityClass))
                            }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The 40dp tile uses the icon color at 15% alpha as a rounded background
                        // behind the full-color icon.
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
                        // A decorative chevron; contentDescription is null, so screen readers skip
                        // it.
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
