/*
 * Keeps one SelectionState across recompositions; later getId lambdas are ignored because remember
 * has no keys.
 */
package com.galranix.app.ui.common.state

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun <T : Any> rememberSelectionState(getId: (T) -> String): SelectionState<T> {
    return remember {
        SelectionState(getId)
    }
}
