/*
 * Lets the user pick images and videos, imports them, and then opens a results screen. onCreate
 * registers a launcher whose type depends on the API level, then opens the picker only on a fresh
 * start. Both result paths pass a list of URIs to handleResult, which finishes on an empty list or
 * else starts an import coroutine. The import passes the preset tags and the current user's ids to
 * UnifiedImportManager, wraps the outcome in SimplifiedImportResult, and starts
 * ImportResultActivity before finishing. Any exception shows a toast and finishes instead.
 */
package com.galranix.app.ui.gallery

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.galranix.app.data.repository.UserRepository
import com.galranix.app.ui.common.ImportResultActivity
import com.galranix.app.ui.common.SimplifiedImportResult
import com.galranix.app.utils.UnifiedImportManager
import kotlinx.coroutines.launch

class GalleryPickerActivity : ComponentActivity() {
    
    // 依系统版本为 ActivityResultLauncher<PickVisualMediaRequest> 或 ActivityResultLauncher<Intent>
    private lateinit var pickImagesLauncher: Any
    
    // 从启动 Intent 获取预设标签
    private val defaultTags: String by lazy {
        // Preset tags arrive as one comma-separated String, as OtgActivity and OtgScreenViewModel
        // write them; when the extra is absent this is an empty string.
        intent.getStringExtra("default_tags") ?: ""
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // Launchers must be registered before the activity reaches STARTED, so this runs in
        // onCreate. It must also run before launchPicker, which reads the lateinit field this
        // assigns.
        setupLauncher()
        setContent {
            // 显示一个空页面
            androidx.compose.runtime.LaunchedEffect(Unit) {
                // 这里不需要做任何操作
            }
        }
        // A recreated activity gets the result of the picker it already opened
        if (savedInstanceState == null) launchPicker()
    }

    private fun setupLauncher() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above the system photo picker returns the chosen URIs directly, capped
            // at 50 items. A cancel yields an empty list, which handleResult turns into a toast
            // and a finish.
            pickImagesLauncher = registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia(50)) { uris ->
                handleResult(uris)
            }
        } else {
            // Below API 33 the pick goes through a plain GET_CONTENT intent, so the result Intent
            // must be unpacked by hand.
            pickImagesLauncher = registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == RESULT_OK) {
                    val uris = mutableListOf<Uri>()
                    result.data?.let { data ->
                        if (data.clipData != null) {
                            for (i in 0 until data.clipData!!.itemCount) {
                                val uri = data.clipData!!.getItemAt(i).uri
                                if (uri != null) {
                                    uris.add(uri)
                                }
                            }
                        } else {
                            data.data?.let { uris.add(it) }
                        }
                    }
                    handleResult(uris)
                } else {
                    // A cancelled or failed pick closes the activity without a toast. An OK result
                    // carrying no URIs still reaches handleResult and gets the empty-selection
                    // toast.
                    finish()
                }
            }
        }
    }

    /**
     * The field is typed Any, so each branch casts it. Each cast matches the launcher
     * setupLauncher registered because both functions test the same SDK_INT condition.
     */
    @Suppress("UNCHECKED_CAST")
    private fun launchPicker() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            val request = PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
                .build()
            (pickImagesLauncher as ActivityResultLauncher<PickVisualMediaRequest>).launch(request)
        } else {
            // "image/* video/*" is not one MIME type (and setting a type drops the Images URI), so
            // the picker asks for any type narrowed to images and videos by EXTRA_MIME_TYPES.
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "*/*"
                // CATEGORY_OPENABLE limits the choices to URIs that can be opened as streams.
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
                // With multiple selection allowed, several picks arrive through clipData, which
                // the older-version result handler reads.
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
            (pickImagesLauncher as ActivityResultLauncher<Intent>).launch(intent)
        }
    }

    private fun handleResult(uris: List<Uri>) {
        if (uris.isEmpty()) {
            Toast.makeText(this, "未选择照片或视频", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        importImages(uris)
    }

    private fun importImages(uris: List<Uri>) {
        // lifecycleScope ties the import to this activity, so the coroutine is cancelled if the
        // activity is destroyed.
        lifecycleScope.launch {
            try {
                val unifiedImportManager = UnifiedImportManager(this@GalleryPickerActivity)
                // 积分记在登录用户名下，未登录时记在 "default"
                val user = UserRepository(this@GalleryPickerActivity).getCurrentUser()
                val importResult = unifiedImportManager.importFromGallery(
                    uris,
                    defaultTags,
                    user?.openId ?: "default",
                    user?.unionId ?: "default"
                )

                // 转换为可序列化的结果对象
                val simplifiedResult = SimplifiedImportResult(importResult)

                val intent = Intent(this@GalleryPickerActivity, ImportResultActivity::class.java).apply {
                    putExtra("import_result", simplifiedResult)
                    putExtra("preset_tags", defaultTags)
                }
                startActivity(intent)
                // Finishing after startActivity removes this activity from the back stack, so Back
                // from the result screen does not land on an empty page.
                finish()

            } catch (e: Exception) {
                // Errors from the user lookup, the import or the result conversion all end here.
                // If an exception has no message, the toast text ends in "null".
                Toast.makeText(this@GalleryPickerActivity, "导入失败: ${e.message}", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }
}
