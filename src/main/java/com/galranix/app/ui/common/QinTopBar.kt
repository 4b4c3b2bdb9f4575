/*
 * Provides the app's standard top app bar, with a bold black title, black icons, and an amber
 * background. Callers pass a title and may add an optional navigation slot and an action row. In
 * the navigation slot, a custom composable wins. Failing that, a back-arrow button appears when a
 * click handler is given, and otherwise the slot stays empty.
 */
package com.galranix.app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.galranix.app.R

/**
 * The same amber is used for both the normal and the scrolled container colors, so the bar keeps
 * its color on scroll.
 */
val Amber600 = Color(0xFFFFB300)

/**
 * TopAppBar is marked experimental in Material3, so this opt-in is required to call it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QinTopBar(
    title: String,
    modifier: Modifier = Modifier,
    navigationIcon: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    onNavigationClick: (() -> Unit)? = null
) {
    TopAppBar(
        modifier = modifier,
        title = {
            Text(
                text = title,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = Color.Black
            )
        },
        navigationIcon = {
            when {
                // When a custom navigationIcon is passed, onNavigationClick is not used in this
                // slot.
                navigationIcon != null -> navigationIcon()
                onNavigationClick != null -> {
                    IconButton(onClick = onNavigationClick) {
                        Icon(
                            painter = painterResource(id = R.drawable.ic_arrow_back),
                            contentDescription = "返回",
                            tint = Color.Black
                        )
                    }
                }
            }
        },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Amber600,
            titleContentColor = Color.Black,
            navigationIconContentColor = Color.Black,
            actionIconContentColor = Color.Black,
            scrolledContainerColor = Amber600
        )
    )
}
