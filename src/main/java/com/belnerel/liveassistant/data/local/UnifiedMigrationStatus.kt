/*
 * States a unified config migration passes through, saved by name.
 */
package com.belnerel.liveassistant.data.local

enum class UnifiedMigrationStatus { NOT_STARTED, RUNNING, COMPLETED, FAILED }
