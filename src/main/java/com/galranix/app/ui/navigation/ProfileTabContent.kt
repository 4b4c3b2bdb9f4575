package com.galranix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.galranix.app.data.repository.TagRepository
import com.galranix.app.data.repository.UserRepository
import com.galranix.app.ui.profile.ProfileScreen

/**
 * 个人资料标签页内容组件。
 *
 * @property tagRepository 标签仓库
 * @property userRepository 用户仓库
 */
private class ProfileTabContent(
    private val tagRepository: TagRepository,
    private val userRepository: UserRepository
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // onBack is an empty lambda here; remember keeps one instance across recompositions.
        ProfileScreen(
            onBack = remember { { } },
            tagRepository = tagRepository,
            userRepository = userRepository
        )
    }
}
