/*
 * Defines the three fixed bottom-navigation destinations, each pairing a route string with a
 * display title and a Material icon.
 */
package com.galranix.app.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 底部导航项
 */
sealed class BottomNavItem(
    val route: String,
    val title: String,
    val icon: ImageVector
) {
    /**
     * Each destination is a singleton object, so items compare by identity and a when over
     * BottomNavItem can cover all three exhaustively.
     */
    object Home : BottomNavItem(
        route = "home",
        title = "首页",
        icon = Icons.Default.Home
    )
    
    object Memories : BottomNavItem(
        route = "memories",
        title = "回忆",
        icon = Icons.Default.PhotoLibrary
    )
    
    object Profile : BottomNavItem(
        route = "profile",
        title = "我的",
        icon = Icons.Default.Person
    )
}
