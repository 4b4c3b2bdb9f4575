/*
 * The six states a scan can report, from Disconnected and NoPermission through Scanning to its
 * outcomes.
 */
package com.galranix.app.ui.otg

enum class ScanStatus {
    Disconnected,
    NoPermission,
    Scanning,
    Success,
    Error,
    UnsupportedFormat
}
