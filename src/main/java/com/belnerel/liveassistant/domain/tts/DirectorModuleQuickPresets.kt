/*
 * Supplies starter template lines for each director module key, either as a list or joined into
 * one newline-separated text. The welcome, follow, like and comment_latest lines carry a {NAME}
 * placeholder and split into two parts at a fullwidth "｜". The comment_keyword lines put
 * comma-separated terms before the bar and the reply after it. The closing_deal, cold_scene and
 * product_explain lines have no bar or placeholder.
 */
package com.belnerel.liveassistant.domain.tts

object DirectorModuleQuickPresets {
    /**
     * Each call rebuilds the list from presetLines and joins it with "\n". A known key gives five
     * lines separated by four newlines, and an unknown key gives three lines.
     */
    fun presetText(moduleKey: String): String =
        presetLines(moduleKey).joinToString("\n")

    /**
     * Key matching is exact and case-sensitive, so "Welcome" or " welcome" falls through to the
     * generic three-line placeholder set. Every call returns a new list, so callers may hold on to
     * it without sharing state.
     */
    fun presetLines(moduleKey: String): List<String> =
        when (moduleKey) {
            "welcome" -> listOf(
                "欢迎 {NAME}｜来到直播间，先随便看看。",
                "欢迎 {NAME}｜有问题可以直接在公屏问。",
                "欢迎 {NAME}｜刚进来先坐一会。",
                "欢迎 {NAME}｜感谢来到直播间。",
                "欢迎 {NAME}｜慢慢看，不用着急。",
            )
            "follow" -> listOf(
                "感谢 {NAME} 关注｜欢迎常来直播间。",
                "感谢 {NAME} 关注｜谢谢成为新朋友。",
                "感谢 {NAME} 关注｜谢谢你的支持。",
                "感谢 {NAME} 关注｜欢迎以后常来。",
                "感谢 {NAME} 关注｜很高兴认识你。",
            )
            "like" -> listOf(
                "感谢 {NAME} 点赞｜谢谢你的支持。",
                "感谢 {NAME} 点赞｜收到你的点赞啦。",
                "感谢 {NAME} 点赞｜谢谢帮忙点亮小心心。",
                "感谢 {NAME} 点赞｜谢谢你的点赞鼓励。",
                "感谢 {NAME} 点赞｜感谢你的陪伴。",
            )
            "comment_keyword" -> listOf(
                "价格,多少钱,怎么卖｜家人们，价格可以看小黄车对应链接。",
                "发货,多久发｜发货时间以订单页面和商家安排为准。",
                "包邮,运费｜是否包邮、运费险和售后，以小黄车页面为准。",
                "质量,材质｜材质和细节可以点开商品详情页查看。",
                "怎么买,哪里拍｜需要的家人直接点小黄车对应链接查看。",
            )
            "comment_latest" -> listOf(
                "看到 {NAME} 的问题了｜具体可以看一下小黄车里的商品说明。",
                "看到 {NAME} 的留言了｜这个按页面显示的规格为准。",
                "看到 {NAME} 在问了｜需要哪一款可以直接点小黄车。",
                "看到 {NAME} 的问题了｜我这边尽量给大家讲清楚。",
                "看到 {NAME} 的留言了｜先看规格，再按自己需要选择。",
            )
            "closing_deal" -> listOf(
                "想要的家人可以直接看小黄车，拍下按订单页面为准。",
                "需要就拍，不需要也可以先收藏，别盲目下单。",
                "这个链接现在能看到的规格，大家按自己需要选择就可以。",
                "看好的家人可以抓紧拍，具体库存以小黄车显示为准。",
                "下单前把型号、数量和地址看清楚，确认好再提交。",
            )
            "cold_scene" -> listOf(
                "刚进来的家人们，可以先看一下小黄车里的活动款。",
                "直播间现在人不多，我再慢慢给大家把商品讲清楚。",
                "需要的家人不用着急，先看规格，再看自己适不适合。",
                "有问题可以直接打在公屏，我看到会给大家解释。",
                "小黄车里的商品都可以点开看详情，按页面显示为准。",
            )
            "product_explain" -> listOf(
                "家人们，这个商品的规格和卖点我再给大家讲一下。",
                "需要的家人可以先点开小黄车，看清楚型号和规格再下单。",
                "这款主要适合日常使用，具体价格和选项以小黄车页面为准。",
                "拍之前一定看好自己需要的款式，避免选错规格。",
                "商品详情、发货和售后说明，大家都可以在小黄车里面查看。",
            )
            else -> listOf(
                "请在这里填写第一条模板。",
                "请在这里填写第二条模板。",
                "请在这里填写第三条模板。",
            )
        }
}
