/*
 * Builds the app's main shell: a Scaffold whose top bar and bottom bar are chosen from the route
 * on top of the navigation back stack, around a NavHost with home, memories, profile and settings
 * destinations. State hoisted here is handed to both the bars and the screens. The search-sheet
 * flag is shared by the home actions and the home and memories screens. The memories screen's
 * selection callback can hide the bottom bar. One TagsViewModel instance serves both the memories
 * top bar and its content.
 */
package com.galranix.app.ui.navigation

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.galranix.app.data.repository.TagRepository
import com.galranix.app.data.repository.UserRepository
import com.galranix.app.ui.common.QinTopBar
import com.galranix.app.ui.common.Amber600
import com.galranix.app.ui.tags.viewmodel.TagsViewModel
import com.galranix.app.utils.DebugLogger

/**
 * Takes its repositories from the caller and passes them to the screens.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    onNavigateToLogin: () -> Unit = {},
    onNavigateUp: () -> Unit = {},
    tagRepository: TagRepository,
    userRepository: UserRepository
) {
    // One controller both drives the NavHost and is observed below, so the bars change whenever a
    // destination is pushed or popped.
    val navController = rememberNavController()
    // Shared between the home top bar and the screens, so the state object itself is passed on
    val shouldShowSearchSheet = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Only changed through the callback given to MemoriesContent; while true, the bottom bar is
    // removed.
    var isSelectionModeActive by remember { mutableStateOf(false) }
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Null until the NavHost has a destination. In that case no top-bar branch matches, so no top
    // bar is drawn, but the bottom bar still shows because null is not "settings".
    val currentRoute = navBackStackEntry?.destination?.route
    // Held here rather than inside MemoriesActions, so the menu's open state is passed in as a
    // value with a setter.
    var showMemoriesMenu by remember { mutableStateOf(false) }
    // Obtained outside the NavHost, so it is not scoped to a back-stack entry and the memories
    // actions and content get the same instance.
    val tagsViewModel: TagsViewModel = viewModel()

    // Given to MemoriesContent to start other activities. Only a RESULT_OK reply is read, and the
    // two extras are only logged, not applied to any state.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // The result Intent may be null, so both reads are null-safe and yield null then.
            val resultTag = result.data?.getStringExtra("filter_tag")
            val resultType = result.data?.getStringExtra("filter_type")
            DebugLogger.log("MainScreen", "收到详情页返回: resultType=$resultType, resultTag=$resultTag")
        }
    }


    // Zero content insets mean the Scaffold adds no system-bar padding of its own; paddingValues
    // reflect only the bars.
    Scaffold(
        topBar = {
            when (currentRoute) {
                "home" -> QinTopBar(
                    title = "亲在这里",
                    actions = { HomeActions(navController, shouldShowSearchSheet) }
                )
                "memories" -> TopAppBar(
                    title = { MemoriesTitle() },
                    actions = { MemoriesActions(showMemoriesMenu, { showMemoriesMenu = it }, tagsViewModel) },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Amber600,
                        scrolledContainerColor = Amber600,
                        navigationIconContentColor = Color.Black,
                        titleContentColor = Color.Black,
                        actionIconContentColor = Color.Black
                    )
                )
                "profile" -> QinTopBar(title = "我的")
                "settings" -> QinTopBar(
                    title = "设置",
                    onNavigationClick = { navController.popBackStack() }
                )
            }
        },
        bottomBar = {
            if (!isSelectionModeActive && currentRoute != "settings") {
                // Skipped on "settings", which has its own back button instead of tabs.
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surface,
                    tonalElevation = 8.dp
                ) {
                    BottomNavItems(currentRoute, navController)
                }
            }
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // Starts on the home tab, so currentRoute becomes "home" after the first composition.
            NavHost(
                navController = navController,
                startDestination = BottomNavItem.Home.route
            ) {
                composable(BottomNavItem.Home.route) {
                    HomeContent(navController, tagRepository, shouldShowSearchSheet)
                }
                composable(BottomNavItem.Memories.route) {
                    MemoriesContent(shouldShowSearchSheet, context, launcher, tagsViewModel, { isSelectionModeActive = it })
                }
                composable(BottomNavItem.Profile.route) {
                    ProfileContent(tagRepository, userRepository)
                }
                // A plain string route outside BottomNavItem; its top bar pops the back stack to
                // return.
                composable("settings") {
                    SettingsContent(navController, tagRepository, onNavigateToLogin)
                }
            }
        }
    }
}
