/*
 * Defines the input forms for four quick-start scenes as ordered lists of QuickStartField, each
 * opening with the same room-name and audience-name fields followed by scene-specific fields.
 * fieldsFor picks the list for a QuickStartSceneKey, and assertNoCrossLeak checks each list's key
 * set against the cross-scene rules, throwing at the first violation. All lists are built once,
 * when the object is first accessed, and are handed out as read-only lists.
 */
package com.belnerel.liveassistant.domain.quickstart

/**
 * Fixed field schemas for the four quick-start scenes.
 * Cross-scene leak guard: Cart must NOT contain storeName/redeemRules/bookingRules;
 * GroupBuy must NOT contain linkNo; Lead must NOT contain redeemRules; NoEntry must NOT contain linkNo/redeemRules.
 */
object QuickStartSceneSchemas {
    /**
     * This is the only shared field marked required. The same instance heads every scene list, so
     * editing it changes all four forms. Object properties initialize top to bottom, so both
     * shared fields must stay declared above the lists that include them.
     */
    val sharedRoomName = QuickStartField(
        key = "roomName",
        label = "直播间名称",
        placeholder = "例如：蓝月亮洗衣液专场",
        helperText = "给这套直播方案起一个容易识别的名称",
        isRequired = true,
    )
    /**
     * Optional field whose five tag options are marked SINGLE select, like linkNo and
     * bookingRules.
     */
    val sharedAudienceName = QuickStartField(
        key = "audienceName",
        label = "观众称呼",
        placeholder = "例如：家人们",
        helperText = "主播平时怎么称呼直播间观众",
        tagOptions = listOf("家人们", "宝子们", "老板们", "各位朋友", "姐妹们").map { QuickTagOption(it) },
        tagSelectMode = QuickTagSelectMode.SINGLE,
    )

    /**
     * Only name is required among the cart fields. Positional and named calls are mixed:
     * positional calls put the 填写 guidance third and the 例如 example fourth, while named calls set
     * these as helperText and placeholder. Keep each text in its slot when converting between the
     * two forms.
     */
    val cartProductFields = listOf(
        QuickStartField("name", "商品名称", "填写直播时主要怎么称呼这件商品", "例如：蓝月亮洗衣液", isRequired = true),
        QuickStartField(
            key = "linkNo",
            label = "商品序号/入口",
            placeholder = "例如：1号链接",
            helperText = "填写观众购买时对应的商品入口",
            tagOptions = (1..5).map { QuickTagOption("${it}号链接") },
            tagSelectMode = QuickTagSelectMode.SINGLE,
        ),
        QuickStartField("priceSpec", "价格和规格", "填写直播间真实价格及对应规格，没有确认可以留空", "例如：89.9元到手5桶12斤"),
        QuickStartField(
            "sellingPoints",
            "商品主要卖点",
            "只填写商品页面或客户资料中明确确认的卖点",
            "例如：低泡易漂、除菌去味、适合机洗",
            tagOptions = listOf("性价比", "使用方便", "日常使用", "适合囤货", "适合送礼").map {
                // Unlike the other tags, each selling-point tag passes a second value that
                // prefixes the label. For example, 性价比 gets 卖点：性价比.
                QuickTagOption(it, "卖点：$it")
            },
        ),
        QuickStartField(
            key = "afterSaleAndShipping",
            label = "发货 / 售后 / 使用说明",
            placeholder = "例如：包邮，48小时内发货，支持七天无理由",
            helperText = "填写发货时间、运费、退换、使用限制等已确认信息",
            tagOptions = listOf("包邮", "运费险", "48小时发货", "七天无理由", "全国多仓发货").map {
                QuickTagOption(it)
            },
        ),
    )
    /**
     * The cart scene has 2 shared fields plus 5 product fields, 7 in all, in this order.
     */
    val cart = listOf(sharedRoomName, sharedAudienceName) + cartProductFields

    /**
     * storeName and packageName are the only required group-buy fields. redeemRules and
     * bookingRules here are keys that the leak check bans from the cart list.
     */
    val groupBuyFields = listOf(
        QuickStartField("storeName", "门店/店铺名称", "填写团购券实际可以使用的门店或品牌名称", "例如：鲜果优选集市", isRequired = true),
        QuickStartField("packageName", "团购券/套餐名称", "填写直播间正在介绍的团购套餐名称", "例如：当季鲜果礼盒5斤装", isRequired = true),
        QuickStartField("price", "团购价", "填写直播间真实团购价格，没有确认可以留空", "例如：59.9 元"),
        QuickStartField("marketPrice", "门市价/原价", "填写门市价或划线价，没有确认可以留空", "例如：89 元"),
        QuickStartField("packageContent", "套餐内容", "填写购买后实际包含的项目", "例如：5斤装当季鲜果礼盒"),
        QuickStartField("applicableStores", "适用门店", "填写本券可以使用的门店范围", "例如：全部门店"),
        QuickStartField(
            "usageRules",
            "使用规则",
            "填写使用团购券的规则；下方标签可直接点选",
            "例如：每人限购2份",
            tagOptions = listOf("周末可用", "节假日可用", "不可叠加").map { QuickTagOption(it) },
        ),
        QuickStartField(
            "redeemRules",
            "核销方式",
            "填写到店后如何使用团购券；下方标签可直接点选",
            "例如：到店出示券码核销",
            tagOptions = listOf(QuickTagOption("到店核销")),
        ),
        QuickStartField(
            "validPeriod",
            "有效期",
            "填写券的有效期；下方标签可直接点选",
            "例如：购买后30天内有效",
            tagOptions = listOf(QuickTagOption("限时有效")),
        ),
        QuickStartField(
            key = "bookingRules",
            label = "是否需预约",
            placeholder = "例如：无需预约",
            helperText = "填写是否需要提前预约",
            tagOptions = listOf("需提前预约", "无需预约").map { QuickTagOption(it) },
            tagSelectMode = QuickTagSelectMode.SINGLE,
        ),
        QuickStartField(
            key = "afterSaleRules",
            label = "售后 / 退改说明",
            placeholder = "例如：未使用可退，具体以门店说明为准",
            helperText = "填写退改与售后规则；下方标签可直接点选",
            tagOptions = listOf(QuickTagOption("具体以门店说明为准")),
        ),
    )
    /**
     * The group-buy scene has 2 shared fields plus 11 group-buy fields, 13 in all.
     */
    val groupBuy = listOf(sharedRoomName, sharedAudienceName) + groupBuyFields

    /**
     * Only serviceName is required among the lead fields.
     */
    val leadFields = listOf(
        QuickStartField("serviceName", "项目/服务名称", "填写本场留资主推的项目或服务", "例如：装修设计方案", isRequired = true),
        QuickStartField("targetAudience", "适合人群", "填写适合本服务的人群", "例如：准备装修的业主"),
        QuickStartField("coreBenefits", "核心利益点", "只填写已确认可公开讲的内容，不要写未经确认的承诺", "例如：专业设计师1对1沟通"),
        QuickStartField(
            "userGets",
            "用户提交后可获得什么",
            "填写用户留资后实际能得到什么；下方标签可直接点选",
            "例如：免费户型分析（以实际服务为准）",
            tagOptions = listOf("领取资料", "获取报价", "领取方案", "获取活动信息").map { QuickTagOption(it) },
        ),
        QuickStartField("entryDescription", "留资入口说明", "说明用户在哪里点击入口、提交什么", "例如：点击下方小风车，填写手机号即可"),
        QuickStartField("submittedInfo", "需要用户提交的信息", "说明需要用户填写的字段", "例如：称呼 + 联系方式"),
        QuickStartField(
            "followUpDescription",
            "跟进方式 / 服务说明",
            "填写提交后如何跟进；下方标签可直接点选",
            "例如：提交后由顾问在1个工作日内联系",
            tagOptions = listOf("预约咨询", "预约体验", "专人回访").map { QuickTagOption(it) },
        ),
    )
    /**
     * The lead scene has 2 shared fields plus 7 lead fields, 9 in all.
     */
    val lead = listOf(sharedRoomName, sharedAudienceName) + leadFields

    /**
     * Only topic is required among the no-entry fields.
     */
    val noEntryFields = listOf(
        QuickStartField("topic", "本场主题", "填写今天直播主要准备聊什么", "例如：家居装修避坑分享", isRequired = true),
        QuickStartField("mainContent", "主要讲解内容", "填写希望主播重点讲的内容", "例如：常见装修增项和避坑清单"),
        QuickStartField("coreHighlights", "核心亮点/信息点", "填写已经确认、可以公开讲的重点信息", "例如：真实案例、行业经验"),
        QuickStartField("interactionDirection", "互动引导方向", "填写希望观众参与互动的方式", "例如：评论区扣1领取清单"),
        QuickStartField("avoidTopics", "需要避免的话题/限制", "填写主播需要避开的话题或限制", "例如：不讨论竞品、不承诺效果"),
    )
    /**
     * The no-entry scene has 2 shared fields plus 5 no-entry fields, 7 in all.
     */
    val noEntry = listOf(sharedRoomName, sharedAudienceName) + noEntryFields

    /**
     * The when has no else branch. A new scene key therefore fails to compile until it is mapped
     * here.
     */
    fun fieldsFor(scene: QuickStartSceneKey): List<QuickStartField> = when (scene) {
        QuickStartSceneKey.CART -> cart
        QuickStartSceneKey.GROUP_BUY -> groupBuy
        QuickStartSceneKey.LEAD -> lead
        QuickStartSceneKey.NO_ENTRY -> noEntry
    }

    /** Cross-scene leak guard. Throws if a forbidden key is present in a scene's schema. */
    fun assertNoCrossLeak() {
        // Keys are collected into a set, so a key repeated within one scene counts once and the
        // repeat is not reported.
        fun keys(fs: List<QuickStartField>) = fs.map { it.key }.toSet()
        // These locals shadow the object's lists. keys(cart) on the right still reads the object
        // property, because the local is not in scope until its declaration ends.
        val cart = keys(cart)
        // require throws IllegalArgumentException with the message, so checking stops at the first
        // banned key found. Only the listed scene and key pairs are tested, and each new ban needs
        // its own require line here.
        require("storeName" !in cart) { "Cart must not contain storeName" }
        require("redeemRules" !in cart) { "Cart must not contain redeemRules" }
        require("bookingRules" !in cart) { "Cart must not contain bookingRules" }
        val groupBuy = keys(groupBuy)
        require("linkNo" !in groupBuy) { "GroupBuy must not contain linkNo" }
        val lead = keys(lead)
        require("redeemRules" !in lead) { "Lead must not contain redeemRules" }
        val noEntry = keys(noEntry)
        require("linkNo" !in noEntry) { "NoEntry must not contain linkNo" }
        require("redeemRules" !in noEntry) { "NoEntry must not contain redeemRules" }
    }
}
