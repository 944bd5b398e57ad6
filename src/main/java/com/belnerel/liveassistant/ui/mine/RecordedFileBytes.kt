/*
 * Reads a whole recorded file into memory on the caller's dispatcher.
 */
package com.belnerel.liveassistant.ui.mine

import java.io.File

internal suspend fun readRecordedBytes(file: File): ByteArray = file.readBytes()
