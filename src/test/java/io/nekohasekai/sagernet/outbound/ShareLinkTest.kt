/*
 * Checks share links per protocol family through ProfileImport.parse. Each link is imported,
 * exported with exportToLink and imported again, and the two JSON exports must match. Further
 * tests cover an IPv6 host in brackets, names that are percent-encoded or contain an emoji, and
 * hop interval validation and build output for hysteria. They also cover the xrayvless type chosen
 * when the second parse argument is true, and a base64-encoded subscription body.
 */
package io.nekohasekai.sagernet.outbound

import io.nekohasekai.sagernet.outbound.import_.ProfileImport
import io.nekohasekai.sagernet.outbound.types.Hysteria
import io.nekohasekai.sagernet.validation.Issue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareLinkTest {

    /**
     * Wraps parse with false as the second argument and the default build context.
     */
    private fun import(text: String) = ProfileImport.parse(text, false, BuildContext.DEFAULT)

    /** Each family's link is read, exported, and the export reads back to the same profile. */
    @Test
    fun linksRoundTripPerProtocol() {
        val links = mapOf(
            "shadowsocks" to "ss://YWVzLTI1Ni1nY206cGFzcw@1.2.3.4:8388#SS%20one",
            "vmess" to "vmess://" + java.util.Base64.getEncoder().encodeToString(
                """{"v":"2","ps":"vm","add":"vm.example.com","port":"443","id":"b831381d-6324-4d53-ad4f-8cda48b30811","aid":"0","net":"ws","host":"cdn.example.com","path":"/ws","tls":"tls","sni":"cdn.example.com"}""".toByteArray()),
            "vless" to "vless://b831381d-6324-4d53-ad4f-8cda48b30811@[2001:db8::1]:443?security=reality&sni=www.example.com&pbk=k&sid=ab&fp=chrome&flow=xtls-rprx-vision#R",
            "trojan" to "trojan://secret@t.example.com:443?type=grpc&serviceName=svc&sni=t.example.com#T",
            "hysteria" to "hysteria2://pw@h.example.com:443?obfs=salamander&obfs-password=o&mport=1000-2000#H",
            "tuic" to "tuic://uuid-1:pw@q.example.com:443?congestion_control=bbr&alpn=h3#Q",
            "wireguard" to "wireguard://cHJpdmF0ZQ@9.9.9.9:51820?publickey=cHVibGlj&address=10.0.0.2%2F32&reserved=1%2C2%2C3#W",
            "socks" to "socks5://u:p@5.6.7.8:1080#S",
            "ssh" to "ssh://root:pw@s.example.com:22#X",
        )
        // Each link must give exactly one profile of the key's type. When the JSON exports differ,
        // the exported link is the assertion message.
        for ((type, link) in links) {
            val first = import(link).outbounds
            assertEquals(link, 1, first.size)
            assertEquals(link, type, first[0].type)
            val exported = first[0].exportToLink()
            val second = import(exported).outbounds.single()
            assertEquals(exported, first[0].exportToJson(), second.exportToJson())
        }
        val vless = import(links.getValue("vless")).outbounds.single()
        // The brackets around the IPv6 literal are stripped from the stored server, and
        // security=reality enables the reality TLS settings.
        assertEquals("2001:db8::1", vless.server)
        assertTrue(vless.tls.reality.enabled)
        assertEquals("SS one", import(links.getValue("shadowsocks")).outbounds.single().name)
        // The fragment is percent-decoded, so %20 becomes a space and the emoji passes through
        // unchanged.
        assertEquals("SS one 🚀", import("ss://YWVzLTI1Ni1nY206cGFzcw@1.2.3.4:8388#SS%20one%20🚀").outbounds.single().name)
    }

    /** Port hopping: a maximum above the interval passes, one below it is refused, and both reach the core as durations. */
    @Test
    fun hysteriaHopIntervalsAreCheckedAndBuiltAsDurations() {
        val hysteria = import("hysteria2://pw@h.example.com:443?mport=1000-2000#H").outbounds.single() as Hysteria
        hysteria.hop_interval = "30"
        hysteria.hop_interval_max = "60"
        // Runs validate into a fresh list and keeps only field names starting with hop, so other
        // issues on the profile do not affect these checks.
        fun hopIssues() = mutableListOf<Issue>().also { hysteria.validate(it, BuildContext.DEFAULT) }
            .map { it.field }.filter { it.startsWith("hop") }
        assertEquals(emptyList<String>(), hopIssues())
        // The bare number 60 is built as the duration string 60s.
        assertEquals("60s", hysteria.build(BuildContext.DEFAULT).json.string("hop_interval_max"))
        // A maximum of 10 is below the interval of 30, so exactly one issue, on hop_interval_max,
        // is expected.
        hysteria.hop_interval_max = "10"
        assertEquals(listOf("hop_interval_max"), hopIssues())
    }

    /** With the Xray preference a vless:// link becomes an Xray VLESS profile and exports back. */
    @Test
    fun xrayVlessLinkRoundTrip() {
        val link = "vless://b831381d-6324-4d53-ad4f-8cda48b30811@x.example.com:443?encryption=none&type=xhttp&path=%2Fup&mode=packet-up&security=tls&sni=x.example.com&fp=chrome#X"
        // True as the second argument selects the xrayvless type for this link, and the xhttp path
        // is percent-decoded from %2Fup.
        val first = ProfileImport.parse(link, true, BuildContext.DEFAULT).outbounds.single()
        assertEquals("xrayvless", first.type)
        assertEquals("/up", first.xrayStream.xhttp.path)
        val second = ProfileImport.parse(first.exportToLink(), true, BuildContext.DEFAULT).outbounds.single()
        assertEquals(first.exportToJson(), second.exportToJson())
        // buildXray still reports the protocol as vless.
        assertEquals("vless", first.buildXray(BuildContext.DEFAULT).json.string("protocol"))
    }

    /** A subscription body is base64 of the link lines. */
    @Test
    fun base64SubscriptionIsDecoded() {
        val body = "trojan://a@x.example.com:443#A\nss://YWVzLTEyOC1nY206cA@y.example.com:1#B\n"
        // The whole body of newline-separated links is base64 encoded and passed as one string.
        // Both names come back in order with no messages.
        val result = import(java.util.Base64.getEncoder().encodeToString(body.toByteArray()))
        assertEquals(listOf("A", "B"), result.outbounds.map { it.name })
        assertTrue(result.messages.isEmpty())
    }
}
