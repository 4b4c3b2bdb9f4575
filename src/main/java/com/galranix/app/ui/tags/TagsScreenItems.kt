/*
 * Item composables for the tags screen: grid cells, list rows, tag and month sections, read-only
 * search chips, and labels for batch actions. The list-based items take a list and an index, pick
 * the entry, and turn taps into one of three things. These are a call to openPhotoDetail with the
 * list to page through, a SelectionState change keyed by file hash, or a viewModel.executeSearch
 * call with a prefixed query string. PhotoThumbnail loads the local file through Coil for both
 * grid cells and section rows.
 */
package com.galranix.app.ui.tags

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.galranix.app.data.entity.ImportedFile
import com.galranix.app.data.model.TagWithPhotos
import com.galranix.app.data.model.TimeSectionWithPhotos
import com.galranix.app.ui.common.TagChip
import com.galranix.app.ui.common.TagType
import com.galranix.app.ui.common.state.SelectionState
import com.galranix.app.ui.photos.component.PhotoListItem as PhotoListItemCard
import com.galranix.app.ui.tags.viewmodel.TagsUiState
import com.galranix.app.ui.tags.viewmodel.TagsViewModel
import java.io.File

/**
 * One square cell of the three-column photo grid (all photos and search results).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PhotoGridItem(
    photos: List<ImportedFile>,
    index: Int,
    selectionState: SelectionState<ImportedFile>,
    isSelectionMode: Boolean,
    detailLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    uiState: TagsUiState,
    selectedIds: Set<String>
) {
    // index must be a valid position in photos; photos[index] throws otherwise.
    val photo = photos[index]
    // The checked state comes from the selectedIds hash set passed in, not from reading
    // selectionState.
    PhotoGridCell(
        photo = photo,
        isSelectionMode = isSelectionMode,
        isSelected = photo.hash in selectedIds,
        onClick = {
            // Outside selection mode a tap opens the detail screen; in selection mode the
            // same tap toggles this photo instead.
            if (!isSelectionMode) {
                // The whole photos list goes to openPhotoDetail along with the tapped photo, not
                // just that one file.
                openPhotoDetail(photos, photo, detailLauncher, context)
            } else {
                selectionState.toggle(photo.hash)
            }
        },
        // Passes this photo's hash, so selection stays keyed by hash.
        onLongClick = { selectionState.activate(photo.hash) }
    )
}

/**
 * 网格中的一张照片：方形缩略图，视频带播放图标，多选时带复选框（点选即 onClick）
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PhotoGridCell(
    photo: ImportedFile,
    isSelectionMode: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    // aspectRatio(1f) makes the height equal to the column width, so every cell is square.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
    ) {
        PhotoThumbnail(photo = photo, modifier = Modifier.fillMaxSize())
        if (isSelectionMode) {
            // Changing the checkbox calls the same onClick as tapping the cell, so both go through
            // the same toggle. The new checked value is ignored; isSelected always comes from the
            // caller.
            Checkbox(
                checked = isSelected,
                onCheckedChange = { onClick() },
                modifier = Modifier.align(Alignment.TopEnd)
            )
        }
    }
}

/**
 * One row of the photo list; the card itself is ui.photos.component.PhotoListItem. Tapping a tag
 * or the date on the card starts a search for it.
 */
@Composable
internal fun PhotoListItem(
    photos: List<ImportedFile>,
    index: Int,
    selectionState: SelectionState<ImportedFile>,
    isSelectionMode: Boolean,
    detailLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    uiState: TagsUiState,
    viewModel: TagsViewModel,
    selectedIds: Set<String>
) {
    // The same index precondition as the grid cell: the index must fall within photos.
    val photo = photos[index]
    PhotoListItemCard(
        file = photo,
        isSelectionMode = isSelectionMode,
        isSelected = photo.hash in selectedIds,
        // Selection is keyed by hash, so photos sharing a hash toggle together.
        onSelect = { selectionState.toggle(photo.hash) },
        // The card calls onSelect instead of onClick in selection mode.
        onClick = { openPhotoDetail(photos, photo, detailLauncher, context) },
        onLongClick = { selectionState.activate(photo.hash) },
        onTagClick = { tagName, tagType ->
            // UNTAGGED ignores tagName. Any other type with name "cat" becomes the query
            // "tag:cat".
            val query = when (tagType) {
                TagType.UNTAGGED -> "untagged"
                else -> "tag:$tagName"
            }
            viewModel.executeSearch(query)
        },
        onTimeClick = { time ->
            // The label is appended unescaped after the "time:" prefix.
            viewModel.executeSearch("time:$time")
        }
    )
}

/**
 * One tag section of the TAG_GROUP mode: the tag name, then its photos in a row.
 */
@Composable
internal fun TagGroupItem(
    groups: List<TagWithPhotos>,
    index: Int,
    detailLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    viewModel: TagsViewModel
) {
    // The index must be within groups. The section's own photo list feeds both the thumbnail row
    // and the detail view.
    val section = groups[index]
    PhotoSection(
        title = section.tagName,
        photos = section.photos,
        // Same "tag:" query as a tag tap on a list item, without the untagged case.
        onTitleClick = { viewModel.executeSearch("tag:${section.tagName}") },
        // The detail view pages through only this section's photos, not all photos.
        onPhotoClick = { photo -> openPhotoDetail(section.photos, photo, detailLauncher, context) }
    )
}

/**
 * One month section of the TIME_GROUP mode: the month, then its photos in a row.
 */
@Composable
internal fun TimeGroupItem(
    groups: List<TimeSectionWithPhotos>,
    index: Int,
    detailLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    viewModel: TagsViewModel
) {
    // The index must be within groups. yearMonth serves as both the header text and the search
    // value.
    val section = groups[index]
    PhotoSection(
        title = section.yearMonth,
        photos = section.photos,
        // The value is appended unescaped after the "year_month:" prefix.
        onTitleClick = { viewModel.executeSearch("year_month:${section.yearMonth}") },
        // The detail view pages through only this time section's photos.
        onPhotoClick = { photo -> openPhotoDetail(section.photos, photo, detailLauncher, context) }
    )
}

/**
 * A read-only chip for one criterion of the current search.
 */
@Composable
internal fun SearchTagChip(tag: String) {
    // isSelected is always true and onClick does nothing, so the chip always looks selected and
    // ignores taps.
    TagChip(text = tag, isSelected = true, onClick = {})
}

/**
 * These five labels are content only, with no click handling. Each one is an icon over 12sp text;
 * for example, BatchDeleteLabel shows the Delete icon above its text.
 */
@Composable
internal fun BatchDownloadLabel() = BatchLabel(Icons.Default.Download, "下载")

@Composable
internal fun BatchShareLabel() = BatchLabel(Icons.Default.Share, "分享")

@Composable
internal fun BatchPosterLabel() = BatchLabel(Icons.Default.AutoAwesome, "海报")

@Composable
internal fun BatchAddTagLabel() = BatchLabel(Icons.Default.Add, "标签")

@Composable
internal fun BatchDeleteLabel() = BatchLabel(Icons.Default.Delete, "删除")

@Composable
private fun BatchLabel(icon: ImageVector, text: String) {
    // The 2dp bottom padding on the icon is the only gap between the icon and the text.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, contentDescription = null, modifier = Modifier.padding(bottom = 2.dp))
        Text(text, fontSize = 12.sp)
    }
}

@Composable
private fun PhotoSection(
    title: String,
    photos: List<ImportedFile>,
    onTitleClick: () -> Unit,
    onPhotoClick: (ImportedFile) -> Unit
) {
    // A full-width header row that is clickable across its whole width, above a horizontally
    // scrolling row of 100dp thumbnails.
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onTitleClick)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = title, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            // The count is photos.size; for example, a section with 12 files reads "12 张".
            Text(
                text = "${photos.size} 张",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // LazyRow keys must be unique, and items are keyed by hash, so one section must not
            // hold two files with the same hash. The clip comes before clickable, so the press
            // ripple keeps the 8dp rounded corners.
            items(photos, key = { it.hash }) { photo ->
                PhotoThumbnail(
                    photo = photo,
                    modifier = Modifier
                        .size(100.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { onPhotoClick(photo) }
                )
            }
        }
    }
}

@Composable
private fun PhotoThumbnail(photo: ImportedFile, modifier: Modifier) {
    // Videos show their thumbnail when there is one; photos always load the original file.
    val isVideo = photo.mimeType.startsWith("video")
    val imageUri = if (isVideo && !photo.thumbnailPath.isNullOrEmpty()) {
        Uri.fromFile(File(photo.thumbnailPath))
    } else {
        Uri.fromFile(File(photo.path))
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The painter loads the Uri asynchronously. Crop fills the box and trims whatever falls
        // outside.
        Image(
            painter = rememberAsyncImagePainter(imageUri),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // Videos get a 24dp white play icon at 80% opacity, centered over the image.
        if (isVideo) {
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = "视频",
                modifier = Modifier.size(24.dp),
                tint = Color.White.copy(alpha = 0.8f)
            )
        }
    }
}
