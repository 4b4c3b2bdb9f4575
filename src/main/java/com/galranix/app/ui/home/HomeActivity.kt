package com.galranix.app.ui.home

import androidx.compose.runtime.Composable
import com.galranix.app.data.repository.TagRepository
import com.galranix.app.data.repository.UserRepository
import com.galranix.app.ui.navigation.MainScreen

/**
 * Thin wrapper: all content comes from MainScreen, built with the given repositories.
 */
@Composable
fun HomeScreen(
    onLogout: () -> Unit = {},
    tagRepository: TagRepository,
    userRepository: UserRepository
) {
    // HomeScreen只是主容器，实际内容由各个页面处理
    MainScreen(
        onLogout = {},
        tagRepository = tagRepository,
        userRepository = userRepository
    )
}
