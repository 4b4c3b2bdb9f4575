/*
 * Snapshot of scan progress: current out of total, with a message to show.
 */
package com.galranix.app.ui.otg

data class OtgScanProgress(
    val current: Int,
    val total: Int,
    val message: String,
)
