package io.nekohasekai.sagernet.scan

import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.outbound.json.JsonObject
import io.nekohasekai.sagernet.outbound.json.jsonObjectOf
import io.nekohasekai.sagernet.outbound.types.jsonIntOr

/**
 * 무엇을 접속 엔드포인트로 쓸지에 대한 설정. 노드·그룹 모두 이 모델을 JSON 문자열로 저장한다.
 * mode: "own"(자기 원본 주소 유지)/"address"(고정 주소)/"list"(IP 리스트). 상속은 빈 객체 "{}".
 */
data class EndpointSource(
    val mode: Mode = Mode.Inherit,
    val address: String = "",
    val ipListId: Long = -1L,
) {

    /** 엔드포인트 설정의 4상태 — Inherit는 소속 그룹 설정을 따른다. */
    enum class Mode { Inherit, Own, Address, IpList }

    /**
     * Inherit writes an empty object, which fromJsonText reads back as Inherit. Each other mode
     * writes only its own field, so a stale address or list id is dropped on save.
     */
    fun toJson(): JsonObject = when (mode) {
        Mode.Own -> jsonObjectOf("mode" to "own")
        Mode.Address -> jsonObjectOf("mode" to "address", "address" to address)
        Mode.IpList -> jsonObjectOf("mode" to "list", "list" to ipListId)
        Mode.Inherit -> JsonObject()
    }

    /** DB 저장 형태 — 상속은 "{}". */
    fun toJsonText(): String = toJson().toCompact()

    companion object {
        /** 알 수 없는 mode, 빈 주소, 음수 id는 상속으로 취급한다. */
        @JvmStatic
        fun fromJson(obj: JsonObject): EndpointSource = when (obj.string("mode")) {
            "own" -> EndpointSource(Mode.Own)
            "address" -> {
                val address = obj.string("address")
                // An empty address would override with nothing, so it falls back to Inherit
                // instead.
                if (address.isNotEmpty()) EndpointSource(Mode.Address, address = address) else EndpointSource()
            }
            "list" -> {
                // A missing or negative list id becomes Inherit. The id is read as an Int and
                // widened to Long.
                val id = obj.jsonIntOr("list", -1)
                if (id >= 0) EndpointSource(Mode.IpList, ipListId = id.toLong()) else EndpointSource()
            }
            else -> EndpointSource()
        }

        /** DB 저장 문자열 → 모델. 빈 문자열, "{}", 파싱 실패는 모두 상속. */
        @JvmStatic
        fun fromJsonText(raw: String) =
            raw.trim().let { s -> if (s.isEmpty() || s == "{}") EndpointSource() else JsonInput.parseObjectOrNull(s)?.let(::fromJson) ?: EndpointSource() }
    }
}
