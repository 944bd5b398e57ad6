// Stands in for the app's ad endpoint that AppAdClient reads: GET <baseUrl>/api/app/ad →
// {data:{enabled,type,imageUrl,title,subtitle,action,actionValue,showSeconds}}. It serves the ad last published to it
// (by a test through `ad`, or by POST /api/app/ad with that JSON); with none published the ad is disabled.
package stubs

import org.json.JSONObject

class AppAdStub : PlatformStubBase() {
    @Volatile
    var ad: JSONObject = JSONObject().put("enabled", false)

    init {
        start()
    }

    override fun handle(call: Call): Reply {
        if (call.path != "/api/app/ad") return error(404, "未知接口 ${call.path}")
        if (call.method == "POST") ad = call.json()
        return json(200, JSONObject().put("code", 0).put("data", ad))
    }
}
