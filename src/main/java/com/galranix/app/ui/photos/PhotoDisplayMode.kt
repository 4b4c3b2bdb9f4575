/*
 * Two display modes for photos: grid or list.
 */
package com.galranix.app.ui.photos

enum class PhotoDisplayMode { GRID, LIST }
