/*
 * A progress snapshot holding the current item out of total, its name and its percentage.
 */
package com.galranix.app.data.model

data class RestoreProgress(val current: Int, val total: Int, val fileName: String, val percentage: Int)
