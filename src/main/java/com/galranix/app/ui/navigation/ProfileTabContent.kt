/*
 * Fills the profile tab by handing both repositories straight to ProfileScreen, with a back action
 * that does nothing.
 */
package com.galranix.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.galranix.app.data.repository.TagRepository
import com.galranix.app.data.repository.UserRepository
import com.galranix.app.ui.profile.ProfileScreen

/**
 * 个人资料标签页内容组件。
 *
 * @param tagRepository 标签仓库
 * @param userRepository 用户仓库
 */
@Composable
fun ProfileContent(
    tagRepository: TagRepository,
    userRepository: UserRepository
) {
    // onBack is remembered once, so every recomposition passes ProfileScreen the same empty
    // lambda.
    ProfileScreen(
        onBack = remember { { } },
        tagRepository = tagRepository,
        userRepository = userRepository
    )
}
