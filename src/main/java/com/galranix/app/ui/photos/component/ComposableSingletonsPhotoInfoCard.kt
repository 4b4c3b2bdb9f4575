package com.galranix.app.ui.photos.component

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsPhotoInfoCardKt {
  /**
   * One shared lambda instance that is reused on every composition instead of being allocated
   * again. It captures no state, so it is created untracked.
   */
  internal val lambda_1: @Composable() () -> Unit = composableLambdaInstance(
      -707492616, false,
      @Composable() {
        Icon(Icons.Default.Edit, modifier = Modifier.size(18.dp), tint =
            MaterialTheme.colorScheme.primary, contentDescription = "修改时间")
      })
}
