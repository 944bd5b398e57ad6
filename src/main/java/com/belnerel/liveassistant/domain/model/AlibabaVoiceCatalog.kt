/*
 * Keeps a fixed, in-memory catalogue of Alibaba Cloud system voices for one realtime speech model,
 * built once when the object is first accessed. The list keeps its declaration order: 48 entries,
 * of which the first 28 take the default Mandarin language, the next 10 are tagged "多语种"
 * (multilingual) and the last 10 name a dialect such as 粤语 or 四川话. Each id is the English name and
 * may contain a space, as in "Eldric Sage" or "Ono Anna". The "500+" count label is fixed display
 * text and is not computed from the list's size.
 */
package com.belnerel.liveassistant.domain.model

/**
 * 阿里云实时音色目录。
 */
object AlibabaVoiceCatalog {
    /**
     * Model identifier that these system voices belong to; as a const val it is inlined into
     * calling code at compile time, so changing it needs those callers to be recompiled too.
     */
    const val realtimeModel = "qwen3-tts-flash-realtime"
    /** 基础音色规模的展示文本。 */
    const val basicVoiceCountLabel = "500+"

    /** 实时模型可用的系统音色。 */
    val realtimeSystemVoices: List<AlibabaVoice> = listOf(
        AlibabaVoice("Cherry", "芊悦", "阳光积极、亲切自然小姐姐", "女"),
        AlibabaVoice("Serena", "苏瑶", "温柔小姐姐", "女"),
        AlibabaVoice("Ethan", "晨煦", "标准普通话，阳光温暖、有活力", "男"),
        AlibabaVoice("Chelsie", "千雪", "二次元虚拟女友", "女"),
        AlibabaVoice("Momo", "茉兔", "撒娇搞怪、逗你开心", "女"),
        AlibabaVoice("Vivian", "十三", "拽拽的、可爱的小暴躁", "女"),
        AlibabaVoice("Moon", "月白", "率性帅气", "男"),
        AlibabaVoice("Maia", "四月", "知性与温柔", "女"),
        AlibabaVoice("Kai", "凯", "舒缓自然、适合长时间聆听", "男"),
        AlibabaVoice("Nofish", "不吃鱼", "不会翘舌音的设计师", "男"),
        AlibabaVoice("Bella", "萌宝", "活泼小萝莉", "女"),
        AlibabaVoice("Jennifer", "詹妮弗", "品牌级、电影质感美语女声", "女"),
        AlibabaVoice("Ryan", "甜茶", "节奏饱满、戏感张力", "男"),
        AlibabaVoice("Katerina", "卡捷琳娜", "御姐音色、韵律感强", "女"),
        AlibabaVoice("Aiden", "艾登", "美语阳光大男孩", "男"),
        AlibabaVoice("Eldric Sage", "沧明子", "沉稳睿智的老者", "男"),
        AlibabaVoice("Mia", "乖小妹", "温顺乖巧", "女"),
        AlibabaVoice("Mochi", "沙小弥", "聪明伶俐的小大人", "男"),
        AlibabaVoice("Bellona", "燕铮莺", "洪亮清晰、人物鲜活", "女"),
        AlibabaVoice("Vincent", "田叔", "独特沙哑烟嗓、江湖豪情", "男"),
        AlibabaVoice("Bunny", "萌小姬", "萌属性小萝莉", "女"),
        AlibabaVoice("Neil", "阿闻", "专业新闻主持人", "男"),
        AlibabaVoice("Elias", "墨讲师", "严谨又有叙事感的讲师", "女"),
        AlibabaVoice("Arthur", "徐大爷", "质朴沧桑、不疾不徐", "男"),
        AlibabaVoice("Nini", "邻家妹妹", "软糯甜美", "女"),
        AlibabaVoice("Seren", "小婉", "温和舒缓", "女"),
        AlibabaVoice("Pip", "顽屁小孩", "调皮又有童真", "男"),
        AlibabaVoice("Stella", "少女阿月", "甜美少女、富有表现力", "女"),
        AlibabaVoice("Bodega", "博德加", "热情的西班牙大叔", "男", "多语种"),
        AlibabaVoice("Sonrisa", "索尼莎", "热情开朗的拉美女声", "女", "多语种"),
        AlibabaVoice("Alek", "阿列克", "冷峻又温暖的俄语男声", "男", "多语种"),
        AlibabaVoice("Dolce", "多尔切", "慵懒的意大利大叔", "男", "多语种"),
        AlibabaVoice("Sohee", "素熙", "温柔开朗的韩国欧尼", "女", "多语种"),
        AlibabaVoice("Ono Anna", "小野杏", "鬼灵精怪的青梅竹马", "女", "多语种"),
        AlibabaVoice("Lenn", "莱恩", "理性中带叛逆的德国青年", "男", "多语种"),
        AlibabaVoice("Emilien", "埃米尔安", "浪漫法国大哥哥", "男", "多语种"),
        AlibabaVoice("Andre", "安德雷", "磁性、自然、沉稳", "男", "多语种"),
        AlibabaVoice("Radio Gol", "拉迪奥·戈尔", "热情足球解说", "男", "多语种"),
        AlibabaVoice("Jada", "上海-阿珍", "风风火火的沪上阿姐", "女", "上海话"),
        AlibabaVoice("Dylan", "北京-晓东", "北京胡同少年", "男", "北京话"),
        AlibabaVoice("Li", "南京-老李", "耐心的瑜伽老师", "男", "南京话"),
        AlibabaVoice("Marcus", "陕西-秦川", "老陕味道、心实声沉", "男", "陕西话"),
        AlibabaVoice("Roy", "闽南-阿杰", "诙谐直爽的台湾哥仔", "男", "闽南语"),
        AlibabaVoice("Peter", "天津-李彼得", "天津相声、专业捧哏", "男", "天津话"),
        AlibabaVoice("Sunny", "四川-晴儿", "甜美川妹子", "女", "四川话"),
        AlibabaVoice("Eric", "四川-程川", "跳脱市井的成都男子", "男", "四川话"),
        AlibabaVoice("Rocky", "粤语-阿强", "幽默风趣、在线陪聊", "男", "粤语"),
        AlibabaVoice("Kiki", "粤语-阿清", "甜美港妹闺蜜", "女", "粤语")
    )
}
