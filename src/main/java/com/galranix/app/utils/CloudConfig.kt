/*
 * Maps a cloud function address to the URL that is actually requested.
 */
package com.galranix.app.utils

import java.net.URL

/**
 * 云函数地址的唯一设置点：系统属性 galranix.cloud.base（如 http://127.0.0.1:8787）设置后，
 * 代码里的每个云函数地址都改指向它，路径不变；未设置时用代码里的地址。
 */
object CloudConfig {
    fun url(address: String): URL {
        val base = System.getProperty("galranix.cloud.base")?.trimEnd('/') ?: return URL(address)
        // Only the path survives, so the address's query and fragment are dropped.
        return URL(base + URL(address).path)
    }
}
