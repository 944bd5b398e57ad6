/*
 * Turns a SetupDraft into ready-made live-room script lines and keyword-reply modules. generate
 * first condenses the draft into a private SceneFacts holding the audience name, room, live type,
 * main item, allowed and forbidden entry labels and a joined note. Each generator then fills a
 * fixed list of Chinese templates by plain text replacement, removes duplicates and caps the list
 * at its target constant. Welcome, like, follow, stats and danmu lines keep upper-case
 * placeholders such as {NAME} or {BEIJING_TIME} unreplaced in the output. The object keeps no
 * state, so its calls can run in any order.
 */
package com.belnerel.liveassistant.domain.quickstart

import com.belnerel.liveassistant.data.local.SetupDraft
import com.belnerel.liveassistant.domain.model.DirectorTtsItemMode
import com.belnerel.liveassistant.domain.model.DirectorTtsModuleItem

object QuickStartModuleContentGenerator {

    /**
     * Each target is only an upper bound passed to take; it never pads a list. Each template list
     * currently has exactly as many entries as its target (50, 15, 24, 16, 16), so a list ends
     * shorter only when distinct has merged lines.
     */
    const val COLD_TARGET = 50
    const val CLOSING_TARGET = 15
    const val WELCOME_TARGET = 24
    const val LIKE_TARGET = 16
    const val FOLLOW_TARGET = 16

    /**
     * Bundles every generated list for one draft. Only commentKeywordItems holds structured
     * modules; all other fields are plain text lines.
     */
    data class GeneratedContent(
        val coldSceneTexts: List<String>,
        val closingTexts: List<String>,
        val welcomeTexts: List<String>,
        val likeTexts: List<String>,
        val followTexts: List<String>,
        val statsTexts: List<String>,
        val danmuRules: List<String>,
        val baseInitRules: List<String>,
        val commentKeywordItems: List<DirectorTtsModuleItem>
    )

    /**
     * Every field is a non-null String and may be empty. Fallbacks are applied in buildFacts for
     * audience, room, liveType and primaryName, and in fill for priceSpec and afterSale only.
     */
    private data class SceneFacts(
        val audience: String,
        val roomName: String,
        val liveType: String,
        val primaryName: String,
        val primaryLinkNo: String,
        val priceSpec: String,
        val sellingPoints: String,
        val afterSale: String,
        val entryAllowed: String,
        val entryForbidden: String,
        val sceneNote: String
    )

    /**
     * All generators read the same facts and none of them changes it, so their order does not
     * affect the result.
     */
    fun generate(draft: SetupDraft): GeneratedContent {
        val facts = buildFacts(draft)
        val coldSceneTexts = generateCold(facts)
        val closingTexts = generateClosing(facts)
        val welcomeTexts = generateWelcome(facts)
        val likeTexts = generateLike(facts)
        val followTexts = generateFollow(facts)
        val statsTexts = generateStats(facts)
        val commentKeywordItems = generateCommentKeywordItems(draft, facts)

        /**
         * This rule is never passed through fill, so {NAME} and {CONTENT} stay literal in the
         * output.
         */
        val danmuRules = listOf(
            "观众{NAME}说：{CONTENT}。先称呼{NAME}，再抓住弹幕重点简短回复；不要复述原弹幕，不输出违规词、联系方式、站外引导或内部信息。"
        )
        /**
         * The first rule is always present. The after-sale rule is added only when the first named
         * product has non-blank afterSaleAndShipping, so a draft with no named product yields just
         * one rule.
         */
        val baseInitRules = buildList {
            add("按${facts.liveType}规则讲解真实资料，只引导${facts.entryAllowed}；禁止${facts.entryForbidden}。")
            facts.afterSale.takeIf { it.isNotBlank() }?.let {
                add("售后与发货仅按已确认资料说明：$it")
            }
        }

        return GeneratedContent(
            coldSceneTexts = coldSceneTexts,
            closingTexts = closingTexts,
            welcomeTexts = welcomeTexts,
            likeTexts = likeTexts,
            followTexts = followTexts,
            statsTexts = statsTexts,
            danmuRules = danmuRules,
            baseInitRules = baseInitRules,
            commentKeywordItems = commentKeywordItems
        )
    }

    private fun buildFacts(draft: SetupDraft): SceneFacts {
        // Trimming before ifBlank means a name made only of spaces also falls back to the default.
        val audience = draft.profile.audienceName.trim().ifBlank { "家人们" }
        val room = draft.profile.roomName.trim().ifBlank { "当前直播间" }
        // The category wins over profile.liveType, with the fixed default last. Values are not
        // trimmed, so every when below matches only an exact string; anything else takes the else
        // branch.
        val liveType = draft.liveTypeCategory.ifBlank { draft.profile.liveType }.ifBlank { "小黄车卖货" }
        // Products with blank names are ignored everywhere, including the choice of main product
        // and the else-branch note.
        val namedProducts = draft.products.filter { it.name.isNotBlank() }
        val product = namedProducts.firstOrNull()
        // For the groupon type this uses the first ticket's storeName, or its packageName when the
        // store name is blank, or "" when there are no tickets. Types without a branch give "".
        val serviceName = when (liveType) {
            "小风车留资" -> draft.leadProfile.serviceName
            "小房子团购券" -> draft.grouponTickets.firstOrNull()?.storeName
                ?.ifBlank { draft.grouponTickets.firstOrNull()?.packageName }.orEmpty()
            "没挂车/无入口" -> draft.noEntryProfile.topic
            else -> ""
        }
        // A named product wins for every live type. Otherwise the service name is used, then the
        // room. For example, a lead-form draft with no products and a blank serviceName gets the
        // room name, which is itself "当前直播间" when blank.
        val primaryName = product?.name ?: serviceName.ifBlank { room }
        // first is the allowed-entry wording used by {entry} and the rules, and second is the
        // forbidden list, which only baseInitRules uses.
        val sceneLabel = when (liveType) {
            "小风车留资" -> "小风车、官方咨询组件" to "小黄车、团购券、小房子、微信、私信、电话、站外平台"
            "小房子团购券" -> "团购券、小房子、官方团购入口" to "小黄车、小风车、微信、私信、电话、站外平台"
            "没挂车/无入口" -> "不主动引导商品或咨询入口" to "小黄车、团购券、小风车、小房子、微信、私信、电话、站外平台"
            else -> "小黄车、商品卡、几号链接" to "小风车、团购券、小房子、微信、私信、电话、站外平台"
        }
        // Non-blank fields inside one record are joined with "，", and records are joined with "；".
        // A groupon ticket with packageName "A", a blank price and applicableStores "B" gives
        // "A，B". With no records the note is "".
        val sceneNote = when (liveType) {
            "小风车留资" -> listOf(draft.leadProfile.coreBenefits, draft.leadProfile.userGets)
                .filter { it.isNotBlank() }.joinToString("；")
            "小房子团购券" -> draft.grouponTickets.joinToString("；") { ticket ->
                listOf(ticket.packageName, ticket.price, ticket.applicableStores)
                    .filter { it.isNotBlank() }.joinToString("，")
            }
            "没挂车/无入口" -> listOf(draft.noEntryProfile.mainContent, draft.noEntryProfile.coreHighlights)
                .filter { it.isNotBlank() }.joinToString("；")
            else -> namedProducts.joinToString("；") { item ->
                listOf(item.name, item.linkNo, item.priceSpec, item.sellingPoints)
                    .filter { it.isNotBlank() }.joinToString("，")
            }
        }
        // A named product's linkNo is used even when it is blank. The entry label stands in only
        // when there is no named product at all.
        return SceneFacts(
            audience = audience,
            roomName = room,
            liveType = liveType,
            primaryName = primaryName,
            primaryLinkNo = product?.linkNo ?: entryAllowedLabel(liveType),
            priceSpec = product?.priceSpec.orEmpty(),
            sellingPoints = product?.sellingPoints.orEmpty(),
            afterSale = product?.afterSaleAndShipping.orEmpty(),
            entryAllowed = sceneLabel.first,
            entryForbidden = sceneLabel.second,
            sceneNote = sceneNote
        )
    }

    /**
     * Supplies the {link} text when no product link exists. The else branch covers the plain
     * product type.
     */
    private fun entryAllowedLabel(liveType: String): String {
        return when (liveType) {
            "小风车留资" -> "留资入口"
            "小房子团购券" -> "团购券"
            "没挂车/无入口" -> "直播入口"
            else -> "直播入口"
        }
    }

    /**
     * Replacements run in sequence, so a fact value that contains a placeholder listed after it
     * would be replaced too. Placeholders not listed here are left as they are. Price and
     * after-sale fall back to page-based wording when blank.
     */
    private fun fill(template: String, facts: SceneFacts): String {
        return template
            .replace("{audience}", facts.audience)
            .replace("{room}", facts.roomName)
            .replace("{product}", facts.primaryName)
            .replace("{link}", facts.primaryLinkNo)
            .replace("{price}", facts.priceSpec.ifBlank { "以页面信息为准" })
            .replace("{entry}", facts.entryAllowed)
            .replace("{note}", facts.sceneNote)
            .replace("{afterSale}", facts.afterSale.ifBlank { "以商品页面/门店说明为准" })
    }

    /**
     * These are general opening lines for filler speech. Many of them use only {audience} or no
     * placeholder at all, so they stay usable when the draft is sparse.
     */
    private fun generateCold(facts: SceneFacts): List<String> {
        val templates = listOf(
            "欢迎{audience}，今天主要讲{product}。",
            "有问题可以打在公屏，我看到就会回。",
            "关于{product}，主播按已确认资料讲。",
            "{audience}，按{entry}操作就可以。",
            "主播不编造信息，一切以页面为准。",
            "{audience}，慢慢看，不用着急。",
            "需要{product}的家人可以多了解一下。",
            "{audience}，价格和规格以直播展示为准。",
            "刚才有人问{product}，我再讲一遍。",
            "{audience}，评论区提问我按顺序回。",
            "今天{room}专场，重点讲{product}。",
            "{audience}，不确定的信息我不会乱说。",
            "关于{afterSale}，大家按流程来。",
            "{audience}，新进来的家人可以先听重点。",
            "{product}的细节，页面写得很清楚。",
            "{audience}，欢迎随时提问。",
            "主播只讲已确认的内容。",
            "{audience}，可以点点关注不迷路。",
            "关于{entry}，我再说明一次。",
            "想了解的可以直接问，主播都在。",
            "{product}适合的人群，我前面讲过。",
            "{audience}，不催单，按需选择。",
            "价格方面：{price}，以页面为准。",
            "{audience}，今天直播不复杂，讲清楚重点。",
            "关于{product}的售后，按页面说明。",
            "{audience}，直播间入口按{entry}。",
            "我先把{product}的重点放一遍。",
            "{audience}，主播不会夸大。",
            "{product}怎么选，可以听我讲。",
            "{audience}，想了解的多停留一下。",
            "关于{price}，没有额外套路。",
            "{audience}，认真听，重点都会讲到。",
            "{product}的卖点，按页面介绍为准。",
            "{audience}，公屏提问我都会看到。",
            "今天主讲{room}。",
            "{audience}，先关注再慢慢看。",
            "关于{afterSale}，以页面信息为准。",
            "{audience}，主播按真实资料讲解。",
            "{product}的价格和规格，页面都有。",
            "{audience}，有疑问可以继续问。",
            "正确的入口是{entry}。",
            "{audience}，欢迎新进来的家人。",
            "{product}的信息，我按页面讲。",
            "{audience}，有问题我尽量讲清楚。",
            "今天的内容围绕{room}。",
            "{audience}，可以放心提问。",
            "关于{product}，页面信息最准确。",
            "{audience}，主播不制造紧张感。",
            "想了解{product}的，可以听我讲。",
            "{audience}，感谢陪伴，有需要再互动。"
        )
        // distinct keeps the first copy of any lines that become identical after filling, and
        // keeps the template order. take then caps the result at 50.
        return templates.map { fill(it, facts) }.distinct().take(COLD_TARGET)
    }

    /**
     * Closing lines are the only ones that use {link} and {note}. A blank sceneNote leaves lines
     * such as "…信息是：。".
     */
    private fun generateClosing(facts: SceneFacts): List<String> {
        val templates = listOf(
            "{audience}，如果对{product}感兴趣，可以按{link}查看详情。",
            "关于{product}，价格和规格是{price}，大家以页面展示为准。",
            "{audience}，这款{product}的已确认信息是：{note}。",
            "需要{product}的家人，按正确入口{entry}选择就好。",
            "{audience}，购买前可以先看页面说明，确认规格和价格。",
            "关于{product}的售后：{afterSale}。",
            "{audience}，不着急的话可以先了解，有需要再下单。",
            "我再说明一次{product}的入口：{link}。",
            "{audience}，页面信息最准确，一切以页面为准。",
            "如果对{product}还有疑问，可以在公屏继续问。",
            "{audience}，按需选择，主播不会诱导下单。",
            "关于{product}的更多细节：{note}。",
            "{audience}，下单前核对好规格和价格：{price}。",
            "需要{product}的家人，通过{entry}操作就可以了。",
            "{audience}，今天的重点就是{product}，需要就按{link}了解。"
        )
        // Same dedupe-then-cap step as the cold lines, capped at 15.
        return templates.map { fill(it, facts) }.distinct().take(CLOSING_TARGET)
    }

    /**
     * Here {name} stands for the viewer who entered, not the product.
     */
    private fun generateWelcome(facts: SceneFacts): List<String> {
        val templates = listOf(
            "欢迎{name}来到直播间，今天和{audience}聊{product}。",
            "欢迎{name}，刚进来可以先看看{product}的介绍。",
            "{name}来了，欢迎欢迎，有问题直接打在公屏。",
            "欢迎{name}，今天{room}专场，重点是{product}。",
            "{name}，欢迎来到直播间，慢慢看不用着急。",
            "欢迎{name}，喜欢{product}的家人可以多了解一下。",
            "{name}，欢迎回来，我继续给大家讲{product}。",
            "欢迎{name}，可以先听听关于{product}的重点。",
            "{name}来了，感谢支持，有问题随时提问。",
            "欢迎{name}，今天的内容围绕{room}和{product}。",
            "{name}，欢迎来到直播间，先随便看看。",
            "欢迎{name}，想了解{product}的可以听我详细讲。",
            "{name}，欢迎，公屏提问我会按顺序回答。",
            "欢迎{name}，新来的家人可以先关注一下。",
            "{name}，欢迎，我把{product}的关键信息再讲一遍。",
            "欢迎{name}，今天直播间主打{product}。",
            "{name}，欢迎来到{room}专场。",
            "欢迎{name}，有问题可以在公屏说，我看到就回。",
            "{name}，欢迎，慢慢听，重点都会讲到。",
            "欢迎{name}，对{product}感兴趣的可以多停留一下。",
            "{name}，欢迎回来，继续给大家讲解{product}。",
            "欢迎{name}，今天的主题是{room}。",
            "{name}，欢迎，按{entry}可以了解相关入口。",
            "欢迎{name}，感谢来到直播间，有问题直接问。"
        )
        // Rewriting {name} to {NAME} before fill keeps the viewer placeholder out of fill's
        // replacements. It reaches the output in the same form as the danmu rule's {NAME}.
        return templates.map { fill(it.replace("{name}", "{NAME}"), facts) }.distinct().take(WELCOME_TARGET)
    }

    /**
     * Like-thanks lines use the same {name} to {NAME} convention as the welcome lines.
     */
    private fun generateLike(facts: SceneFacts): List<String> {
        val templates = listOf(
            "感谢{name}点赞，{audience}的支持我都看到啦。",
            "谢谢{name}的点赞，喜欢{product}的家人可以多多互动。",
            "收到{name}的点赞，感谢支持。",
            "谢谢{name}点亮小心心，继续给大家讲{product}。",
            "感谢{name}点赞，有问题随时打在公屏。",
            "{name}点赞了，欢迎常来直播间。",
            "谢谢{name}的支持，主播会继续讲好{product}。",
            "收到点赞，感谢{name}，今天重点还是{room}。",
            "谢谢{name}，点赞就是最大的鼓励。",
            "感谢{name}，喜欢内容的家人可以点点赞。",
            "{name}，收到你的点赞啦，感谢。",
            "谢谢{name}点赞，更多细节我马上讲到。",
            "感谢{name}，有疑问可以继续提问。",
            "收到{name}的点赞，欢迎多互动。",
            "谢谢{name}，咱们继续聊{product}。",
            "感谢{name}点赞，按需了解，一切以页面为准。"
        )
        // At most 16 lines after dedupe.
        return templates.map { fill(it.replace("{name}", "{NAME}"), facts) }.distinct().take(LIKE_TARGET)
    }

    /**
     * Follow-thanks lines use the same {name} to {NAME} convention.
     */
    private fun generateFollow(facts: SceneFacts): List<String> {
        val templates = listOf(
            "感谢{name}关注，以后开播和重点内容不容易错过。",
            "{name}关注了直播间，欢迎常来。",
            "谢谢{name}的关注，{audience}的支持是主播的动力。",
            "感谢{name}关注，后面会持续讲{product}。",
            "{name}，欢迎成为直播间新朋友。",
            "谢谢{name}关注，有问题随时公屏提问。",
            "感谢{name}，关注后可以第一时间看到直播。",
            "{name}关注了，欢迎，今天讲{room}。",
            "谢谢{name}，关注和点赞都是支持。",
            "感谢{name}关注，主播会认真讲好每一条。",
            "{name}，欢迎常来，重点内容不会错过。",
            "谢谢{name}的关注，{audience}可以放心提问。",
            "感谢{name}，直播间只讲已确认信息。",
            "{name}关注了，欢迎，继续给大家讲{product}。",
            "谢谢{name}关注，后面福利信息也能及时看到。",
            "感谢{name}关注，一切以页面信息为准。"
        )
        // At most 16 lines after dedupe.
        return templates.map { fill(it.replace("{name}", "{NAME}"), facts) }.distinct().take(FOLLOW_TARGET)
    }

    /**
     * The time and date placeholders are not handled by fill, so they stay in the returned text.
     */
    private fun generateStats(facts: SceneFacts): List<String> {
        val templates = listOf(
            "现在播报：{BEIJING_TIME}，继续为{audience}讲解{product}。",
            "现在是{BEIJING_TIME}，{room}专场进行中，重点讲{product}。",
            "{DATE_TEXT} {WEEKDAY_TEXT}，{audience}，今天的主讲内容还是{product}。",
            "再次提醒{audience}：正确入口是{entry}，其它渠道请勿轻信。"
        )
        // There is no distinct or cap here, so all four lines are always returned.
        return templates.map { fill(it, facts) }
    }

    /**
     * 评论关键词回复：按首个有名称的商品生成 10 个 KEYWORD_AUDIO 模块，
     * 资料缺失时回复降级为通用说明，没有关键词的模块会被过滤掉。
     */
    private fun generateCommentKeywordItems(draft: SetupDraft, facts: SceneFacts): List<DirectorTtsModuleItem> {
        // This picks the same product as buildFacts, the first one with a non-blank name.
        val mainProduct = draft.products.firstOrNull { it.name.isNotBlank() }
        // The name is trimmed here, unlike primaryName in the script lines. Without a named
        // product it takes the service or room fallback from facts.
        val productName = mainProduct?.name?.trim().orEmpty().ifBlank { facts.primaryName }
        val linkNo = mainProduct?.linkNo?.trim().orEmpty()
        val priceSpec = mainProduct?.priceSpec?.trim().orEmpty()
        val sellingPoints = mainProduct?.sellingPoints?.trim().orEmpty()
        // The after-sale and shipping field feeds both the shipping and the after-sale modules, so
        // when it is set both replies carry the same text.
        val pickupTime = mainProduct?.afterSaleAndShipping?.trim().orEmpty()
        // The usage module has no source field in the draft, so its reply is always this generic
        // sentence.
        val usageNote = "关于 $productName 的使用说明，具体以主播直播间讲解为准。"

        // 模块 1：商品核心（下单入口）
        val item0 = kwItem("product", listOf(productName).filter { it.isNotBlank() }, "$productName，${linkNo.ifBlank { "可以按直播间入口了解详情" }}。", 0)

        // 模块 2：价格（参数降级）
        val item1 = kwItem("price", listOf("多少钱", "价格", "怎么卖", "几块"), if (priceSpec.isNotBlank()) "$productName 的价格和规格是 $priceSpec。" else "具体以主播直播间讲解为准。", 1)

        // 模块 3：规格尺寸参数（参数降级）
        val item2 = kwItem("spec", listOf("规格", "尺码", "大小", "怎么选"), if (priceSpec.isNotBlank()) "$productName 的规格信息是 $priceSpec。" else "具体以主播直播间讲解为准。", 2)

        // 模块 4：卖点特点介绍
        val item3 = kwItem("selling_point", listOf("卖点", "特点", "材质", "质量"), if (sellingPoints.isNotBlank()) "$productName 的已确认特点是：$sellingPoints。" else "具体以主播直播间讲解为准。", 3)

        // 模块 5：适用人群
        val item4 = kwItem("audience", listOf("适合谁", "适合什么人", "适合我吗", "人群"), "关于 $productName 的适用情况，具体以主播直播间讲解为准。", 4)

        // 模块 6：发货时效
        val item5 = kwItem("shipping", listOf("发货", "多久到", "物流", "运费"), if (pickupTime.isNotBlank()) "$productName 的发货说明：$pickupTime" else "具体以主播直播间讲解为准。", 5)

        // 模块 7：售后退换
        val item6 = kwItem("after_sale", listOf("售后", "退货", "换货", "保障"), if (pickupTime.isNotBlank()) "$productName 的售后说明：$pickupTime" else "具体以主播直播间讲解为准。", 6)

        // 模块 8：使用方法（自由文本降级）
        val item7 = kwItem("usage", listOf("怎么用", "使用", "方法", "注意什么"), usageNote, 7)

        // 模块 9：直播间入口链接
        val item8 = kwItem("entry", listOf("链接", "入口", "在哪买", "怎么下单"), "需要了解 $productName 的家人，请按${facts.entryAllowed}操作。", 8)

        // 模块 10：优惠活动（自由文本降级）
        val item9 = kwItem("promotion", listOf("优惠", "活动", "便宜", "券"), "具体以主播直播间讲解为准。", 9)

        // productName is never blank after the fallbacks above, so the product module keeps its
        // one keyword. The result has all ten items, with sortIndex 0 to 9 in this order.
        return listOf(item0, item1, item2, item3, item4, item5, item6, item7, item8, item9)
            .filter { it.keywords.isNotEmpty() }
    }

    /**
     * Every item gets the id prefix "qs_keyword_", the KEYWORD_AUDIO mode and enabled = true.
     * sortIndex is the order number passed in.
     */
    private fun kwItem(id: String, keywords: List<String>, reply: String, orderIndex: Int): DirectorTtsModuleItem {
        return DirectorTtsModuleItem(
            id = "qs_keyword_$id",
            mode = DirectorTtsItemMode.KEYWORD_AUDIO,
            enabled = true,
            keywords = keywords,
            replyText = reply,
            sortIndex = orderIndex
        )
    }
}
