package com.belnerel.liveassistant.ui.mine

/**
 * 自检项。
 *
 * @property label 检查项标题
 * @property ok 当前项是否通过
 * @property detail 当前项详情
 * @property action 当前项对应的操作
 */
data class SelfCheckItem(
    val label: String,
    val ok: Boolean,
    val detail: String,
    val action: SelfCheckAction
)
