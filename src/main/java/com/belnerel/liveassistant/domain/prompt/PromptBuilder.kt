/*
 * Turns a CustomerProfile into one Chinese-language prompt asking a language model to return a
 * structured JSON configuration for a live-stream audio director. The public builder resolves the
 * live type first and derives the entry rule and a focus guide from it. It then renders each
 * product and an optional reference script as text blocks and interpolates them, with the
 * profile's counts and names, into a fixed template. Nothing is stored between calls, so the
 * output depends only on the profile passed in.
 */
package com.belnerel.liveassistant.domain.prompt

import com.belnerel.liveassistant.domain.model.CustomerProfile

object PromptBuilder {

    /**
     * Returns only the prompt text. The JSON keys named inside it are what the model is told to
     * produce, so renaming one here changes what its reply is expected to contain.
     */
    fun buildDirectorScriptPrompt(
        profile: CustomerProfile
    ): String {
        // A blank live type falls back to the cart literal. The same four literals drive both the
        // entry-rule defaults below and liveTypeGuide, so a new type needs a branch in both
        // places; otherwise it lands in the generic else branches.
        val liveType = profile.liveTypeText.ifBlank { "小黄车" }

        // A non-blank entryRuleText replaces the per-type default entirely rather than extending
        // it; only entryRuleExtra is added on top.
        val entryRule = profile.entryRuleText.ifBlank {
            when (liveType) {
                "小黄车" -> "当前是小黄车卖货场景。只允许引导小黄车、商品卡、几号链接；禁止引导微信、私信、电话、站外平台。"
                "团购券" -> "当前是团购券直播场景。只允许引导团购券、门店团购入口、平台团购组件；禁止引导微信、私信、电话、站外平台。"
                "小风车" -> "当前是小风车留资 / 咨询场景。只允许引导小风车、官方咨询组件、平台留资入口；禁止引导小黄车、微信、私信、电话、站外平台。"
                "不挂车" -> "当前是不挂车直播场景。不引导小黄车、小风车、团购券、微信、私信、电话、站外平台；只做自然讲解、答疑、引导停留、引导关注和互动。"
                else -> "禁止引导微信、私信、电话、站外平台；具体入口规则以用户补充为准。"
            }
        }

        val entryRuleFull = buildString {
            append(entryRule)

            // A blank extra adds nothing; otherwise it goes on a new labelled line. The combined
            // text is reused in both the rules section and the JSON example.
            if (profile.entryRuleExtra.isNotBlank()) {
                append("\n入口规则补充：")
                append(profile.entryRuleExtra)
            }
        }

        // Treats the index as 1-based and clamps it. A mainProductIndex of 0 or -2 becomes 1, so
        // the first item is tagged as main; a value above the product count tags no item.
        val mainIndex = profile.mainProductIndex.coerceAtLeast(1)

        // With no products, this text tells the model not to invent facts instead of leaving the
        // section empty.
        val productsBlock = if (profile.products.isEmpty()) {
            "用户暂未填写资料。生成时不得自行编造商品、团购券、服务或主题事实。"
        } else {
            // Each item becomes a labelled block numbered from 1. Blank per-item after-sale or
            // shipping text falls back to commonAfterSale and commonShipping. For example, three
            // items with mainIndex 2 give the headers 资料1, 资料2（主推）, 资料3, separated by blank lines.
            profile.products.mapIndexed { index, item ->
                val isMainProduct = index + 1 == mainIndex

                """
                资料${index + 1}${if (isMainProduct) "（主推）" else ""}：
                名称：${item.name}
                入口 / 序号：${item.linkNo}
                价格 / 费用：${item.price}
                规格 / 内容：${item.spec}
                卖点 / 亮点：${item.sellingPoints}
                适合人群：${item.targetUsers}
                售后 / 服务保障：${if (item.afterSale.isBlank()) profile.commonAfterSale else item.afterSale}
                发货 / 交付 / 核销说明：${if (item.shipping.isBlank()) profile.commonShipping else item.shipping}
                """.trimIndent()
            }.joinToString("\n\n")
        }

        // Without a reference script this is an empty string, so the template gets only blank
        // lines at that spot. Otherwise the old script is wrapped with the rewrite mode and with
        // rules that require rewriting and filtering.
        val existingScriptReferenceBlock = if (profile.existingScriptReference.isBlank()) {
            ""
        } else {
            """
            
            【参考话术 / 原直播话术】
            ${profile.existingScriptReference}
            
            参考话术处理方式：${profile.referenceRewriteMode}
            
            参考话术使用规则：
            1. 原直播话术只作为表达风格、讲解顺序、称呼方式和卖点提炼参考。
            2. 必须重新改写生成，不得直接照搬旧话术。
            3. 如果旧话术和当前直播类型、当前资料、当前入口规则冲突，以当前资料和入口规则为准。
            4. 如果旧话术中出现微信、私信、电话、站外平台、夸大承诺、绝对化用语等违规内容，必须自动过滤。
            5. 所有新生成话术必须遵守抖音平台规则，避免平台违规词和站外引导。
            """.trimIndent()
        }

        // trimIndent strips the template's shared indentation. Module counts come straight from
        // the profile. The template requires stats_templates to be an empty array and forbids
        // markdown fences, so the reply is asked to be bare JSON.
        return """
            你是抖音直播间 AI 音频导播话术生成器。
            
            请根据下面的客户资料，生成一份可以直接写入导播配置后台的结构化 JSON。
            
            【客户基础资料】
            平台：抖音
            直播间名称 / 账号名称：${profile.roomName}
            观众称呼：${profile.audienceName}
            机器人名称：${profile.robotName}
            直播类型：$liveType
            
            【当前入口规则】
            $entryRuleFull
            
            【当前直播类型生成重点】
            ${liveTypeGuide(liveType)}
            
            【平台规则和违规规避】
            1. 所有生成话术必须遵守抖音平台规则。
            2. 禁止引导微信、私信、电话、站外平台。
            3. 禁止夸大承诺，禁止绝对化表达。
            4. 禁止使用“百分百有效”“全网最低”“绝对最好”“保证效果”“永久有效”等高风险表达。
            5. 遇到不确定信息时不能胡编，只能回到用户填写的资料和平台允许入口。
            6. 不生成礼物感谢模块。
            ${profile.forbiddenRules}
            
            【话术风格要求】
            ${profile.styleRequirement.ifBlank { "自然、清楚、接地气，像真实主播口播，短句优先，不要太官方。" }}
            
            $existingScriptReferenceBlock
            
            【资料列表】
            默认第 ${profile.mainProductIndex} 个资料为主推资料，其它资料为补充资料或关联入口。
            
            $productsBlock
            
            【重要输出要求】
            1. 只输出合法 JSON。
            2. 不要输出普通文章。
            3. 不要输出解释。
            4. 不要输出 Markdown。
            5. 不要用 ```json 包裹。
            6. JSON 必须完整闭合。
            7. 产品介绍、价格规格、售后发货、服务保障、交付说明不要单独生成模块，必须融合到冷场话术和弹幕互动规则中。
            8. 所有话术要自然、接地气，像真实主播口播。
            9. 如果资料不足，不能自行编造，只能基于已知资料生成。
            10. 所有数组必须生成足量，不要少于要求数量。
            11. 直播报时模板本版本默认不生成。JSON 中仍然保留 stats_templates 字段，但值必须是空数组 []。不要生成任何在线人数、点赞人数、成交人数或观看人数。
            
            【anchor_profile 角色介绍要求】
            anchor_profile 必须是结构化对象，不能只生成一段短句。
            anchor_profile 必须包含：
            role_description
            identity_positioning
            live_room_task
            audience_address
            product_understanding
            entry_rules
            forbidden_rules
            speaking_style
            interaction_strategy
            cold_scene_strategy
            closing_strategy
            
            其中 role_description 必须满足：
            1. 必须生成 1000 到 1500 个汉字。
            2. 必须像后台角色设定，不是给观众看的普通文案。
            3. 必须写清楚这个 AI 导播是谁、服务哪个直播间、面对什么观众、主要讲解什么资料、只允许引导什么入口。
            4. 必须写清楚所有资料事实，包括名称、入口、价格、规格、卖点、适合人群、售后、发货、交付或核销说明。
            5. 必须写清楚互动边界：不能引导微信、私信、电话、站外平台；不能夸大承诺；不能说绝对化违规词。
            6. 必须写清楚回答方式：自然、接地气、像真实主播、短句优先、围绕资料回答。
            7. 必须写清楚遇到不确定问题时，不能胡编，只能回到已知资料和官方入口。
            8. 不要输出“我是AI模型”“根据提示词”等机器味表达。
            
            【各模块数量要求】
            1. cold_scene_texts 必须生成 ${profile.coldSceneCount} 条，每条 30 到 60 个汉字。
            2. cold_scene_texts 每条都要自然像主播口播，不能重复，要融合资料介绍、价格规格、卖点、适合人群、售后发货、选择建议和入口提醒。
            3. closing_texts 生成 ${profile.closingCount} 条，每条 25 到 50 个汉字，表达要像促单或行动提醒，不要夸大，不要制造虚假紧迫感。
            4. welcome_templates 生成 ${profile.welcomeCount} 条，必须支持 {name}，每条建议 8 到 20 个汉字、最多 24 个汉字；只做自然欢迎，禁止夹带价格、规格、商品讲解、入口引导、促单、留资、活动、库存或售后。
            5. like_templates 生成 ${profile.likeCount} 条，必须支持 {name}，每条建议 8 到 18 个汉字、最多 22 个汉字；只感谢点赞，禁止夹带价格、规格、商品讲解、入口引导、促单、留资、活动、库存或售后。
            6. follow_templates 生成 ${profile.followCount} 条，必须支持 {name}，每条建议 8 到 20 个汉字、最多 24 个汉字；只感谢关注，禁止夹带价格、规格、商品讲解、入口引导、促单、留资、活动、库存或售后。
            7. stats_templates 必须是空数组 []。
            8. danmu_rules 至少生成 ${profile.danmuRuleCount} 组，必须覆盖价格、规格、入口、发货、售后、适合人群、怎么买、怎么选、是否正品或品质、优惠活动、卖点、新老用户疑问。
            
            【返回 JSON 字段必须包含】
            config_name
            anchor_profile
            base_init
            danmu_rules
            cold_scene_texts
            closing_texts
            welcome_templates
            like_templates
            follow_templates
            stats_templates
            
            【JSON 格式示例】
            {
              "config_name": "${profile.configName}",
              "anchor_profile": {
                "role_description": "这里生成完整导播后台角色介绍，要求1000到1500个汉字",
                "identity_positioning": "主播/导播身份定位",
                "live_room_task": "直播间核心任务",
                "audience_address": "${profile.audienceName}",
                "product_understanding": "对资料、价格、规格、卖点、售后、发货或服务交付的理解",
                "entry_rules": "${entryRuleFull}",
                "forbidden_rules": "禁止说法和平台禁区",
                "speaking_style": "说话风格",
                "interaction_strategy": "弹幕互动策略",
                "cold_scene_strategy": "冷场补话策略",
                "closing_strategy": "促单/行动提醒策略"
              },
              "base_init": "基础初始化规则",
              "danmu_rules": [
                {
                  "keywords": ["价格", "多少钱"],
                  "match_type": "fuzzy",
                  "reply": "围绕价格和入口的弹幕回复"
                }
              ],
              "cold_scene_texts": [
                "冷场话术示例"
              ],
              "closing_texts": [
                "促单话术示例"
              ],
              "welcome_templates": [
                "欢迎{name}来到直播间，先随便看看。"
              ],
              "like_templates": [
                "谢谢{name}的点赞支持。"
              ],
              "follow_templates": [
                "谢谢{name}的关注，欢迎常来。"
              ],
              "stats_templates": []
            }
        """.trimIndent()
    }

    /**
     * Maps the live type to a one-line focus statement for the generation-focus section. Unknown
     * types get a generic guide covering explanation, interaction and follows, with no entry
     * guidance.
     */
    private fun liveTypeGuide(liveType: String): String {
        return when (liveType) {
            "小黄车" -> {
                "重点生成冷场综合讲解、商品卡入口引导、链接号提醒、促单提醒、欢迎、点赞、关注和弹幕答疑。"
            }
            "团购券" -> {
                "重点生成套餐讲解、到店使用提醒、适合人群、团购券入口引导、核销说明和常见问题答疑。"
            }
            "小风车" -> {
                "重点生成咨询引导、服务介绍、适合人群筛选、小风车入口提醒、服务区域说明和弹幕答疑。"
            }
            "不挂车" -> {
                "重点生成内容讲解、互动答疑、停留引导、关注引导和冷场补话，不生成购买、留资或站外引导。"
            }
            else -> {
                "重点生成自然讲解、互动答疑、停留引导和关注引导。"
            }
        }
    }
}
