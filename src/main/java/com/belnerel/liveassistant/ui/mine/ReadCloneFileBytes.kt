/*
 * Reads the whole file into memory as one byte array.
 */
package com.belnerel.liveassistant.ui.mine

import java.io.File

internal suspend fun readCloneFileBytes(file: File): ByteArray = file.readBytes()
