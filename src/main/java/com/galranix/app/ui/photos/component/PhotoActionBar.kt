/*
 * Draws a full-width row of five photo actions, each an icon over a short text label.
 * PhotoActionBar passes each optional callback to the private ActionButton, which builds one
 * column per action. A null callback leaves that action visible but not clickable.
 */
package com.galranix.app.ui.photos.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galranix.app.data.entity.ImportedFile

@Composable
fun PhotoActionBar(
    file: ImportedFile,
    onDownload: (() -> Unit)? = null,
    onShare: (() -> Unit)? = null,
    onPoster: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onAddTag: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Every button gets weight 1f, so the five split the row width equally. On a 360dp row
        // each gets 72dp, and SpaceEvenly has no spare space left to spread.
        ActionButton(Icons.Default.Download, "下载", onDownload, Modifier.weight(1f))
        ActionButton(Icons.Default.Share, "分享", onShare, Modifier.weight(1f))
        ActionButton(Icons.Default.AutoAwesome, "海报", onPoster, Modifier.weight(1f))
        ActionButton(Icons.Default.Delete, "删除", onDelete, Modifier.weight(1f))
        ActionButton(Icons.Default.Add, "标签", onAddTag, Modifier.weight(1f))
    }
}

/**
 * A null onClick turns off clicking for this button, and its look stays the same.
 */
@Composable
private fun ActionButton(
    icon: ImageVector,
    text: String,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier
) {
    // clickable comes before padding, so the 8dp padding is part of the touch area. Passing
    // enabled as onClick != null gives a button with no callback no click handling or ripple.
    Column(
        modifier = modifier.clickable(enabled = onClick != null) { onClick?.invoke() }.padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label is reused as the content description, so screen readers say the same word that
        // is shown. The tint is fixed black whether or not the button is enabled.
        Icon(
            imageVector = icon,
            contentDescription = text,
            modifier = Modifier.size(24.dp),
            tint = Color.Black
        )
        Text(
            text = text,
            color = Color.Black,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}
