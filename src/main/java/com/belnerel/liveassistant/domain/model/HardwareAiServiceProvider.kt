/*
 * AI service backends, each paired with a label shown to customers.
 */
package com.belnerel.liveassistant.domain.model

enum class HardwareAiServiceProvider(val customerLabel: String) {
    ALIBABA_QWEN("\u901a\u4e49"),
    LINX_AI("\u7075\u77fdAI"),
    SELF_HOSTED("\u81ea\u5efa\u670d\u52a1\u5668")
}
