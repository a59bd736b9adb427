/*
 * Checks how ProfileImport.parse turns text into outbound profiles and how stored JSON reads back.
 * Inputs cover a YAML proxies list with one incomplete entry, an outbounds and endpoints JSON
 * document, an openconnect command line, and a fresh model of each listed type; each case asserts
 * names, fields and the import report. Round trips go exportToJson, toCompact,
 * JsonInput.parseObject and parseFromJson on a new model from OutboundFactory.newByType, and the
 * two exports are then compared. The last test runs validate and buildChecked on a Shadowsocks
 * model, first with one password and then with a longer one.
 */
package io.nekohasekai.sagernet.outbound

import io.nekohasekai.sagernet.outbound.import_.ProfileImport
import io.nekohasekai.sagernet.outbound.json.JsonInput
import io.nekohasekai.sagernet.outbound.types.OpenConnect
import io.nekohasekai.sagernet.outbound.types.Shadowsocks
import io.nekohasekai.sagernet.outbound.types.WireGuard
import io.nekohasekai.sagernet.validation.Issue
import io.nekohasekai.sagernet.validation.Severity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileImportTest {

    @Test
    fun clashYamlImportsProxiesAndNamesTheBrokenOne() {
        // The trojan entry broken-c has no password. It is expected to be dropped and counted as
        // one failure, while the other three keep their order.
        val yaml = """
            proxies:
              - {name: ss-a, type: ss, server: 1.1.1.1, port: 8388, cipher: aes-128-gcm, password: p}
              - name: vm-b
                type: vmess
                server: vm.example.com
                port: 443
                uuid: b831381d-6324-4d53-ad4f-8cda48b30811
                cipher: auto
                tls: true
                network: ws
                ws-opts: {path: /ray, headers: {Host: cdn.example.com}}
              - {name: broken-c, type: trojan, server: t.example.com, port: 443}
              - {name: tuic-d, type: tuic, server: q.example.com, port: 443, uuid: u, password: p}
        """.trimIndent()
        val result = ProfileImport.parse(yaml, false, BuildContext.DEFAULT)
        // Only entries that parsed are listed. broken-c is absent here and named in messages,
        // which also serve as the failure text of the last assertion.
        assertEquals(listOf("ss-a", "vm-b", "tuic-d"), result.outbounds.map { it.name })
        // Index 1 is vm-b. Its ws-opts path and Host header land in the transport, and tls: true
        // enables TLS.
        val vmess = result.outbounds[1]
        assertEquals("/ray", vmess.transport.path)
        assertEquals("cdn.example.com", vmess.transport.host)
        assertTrue(vmess.tls.enabled)
        assertEquals(1, result.report.failed)
        assertTrue(result.messages.joinToString("\n"), result.messages.any { "broken-c" in it })
    }

    @Test
    fun singBoxJsonProfilesAreRead() {
        val json = """
            {"outbounds": [
              {"type": "direct", "tag": "direct"},
              {"type": "shadowsocks", "tag": "a", "server": "1.2.3.4", "server_port": 443,
               "method": "2022-blake3-aes-128-gcm", "password": "MTOnGNG1Uzq4FQBfObA3Jr=="},
              {"type": "selector", "tag": "sel", "outbounds": ["a"]}
            ], "endpoints": [
              {"type": "wireguard", "tag": "wg", "address": ["10.0.0.2/32"], "private_key": "k",
               "peers": [{"address": "9.9.9.9", "port": 51820, "public_key": "p"}]}
            ]}
        """.trimIndent()
        // The direct and selector entries are expected to yield no profile, leaving a from
        // outbounds followed by wg from endpoints.
        val result = ProfileImport.parse(json, false, BuildContext.DEFAULT)
        assertEquals(listOf("a", "wg"), result.outbounds.map { it.name })
        val ss = result.outbounds[0] as Shadowsocks
        assertEquals("1.2.3.4:443", ss.displayAddress())
        val wg = result.outbounds[1] as WireGuard
        assertEquals("9.9.9.9", wg.peer.address)
        // The single peer's address and port are read as the profile's peer address and server
        // port.
        assertEquals(51820, wg.serverPort)
        // The stored JSON reads back to the same profile, numbers staying whole.
        val stored = ss.exportToJson().toCompact()
        // The compact JSON must hold 443 as a whole number; written as 443.0 the substring check
        // would fail.
        assertTrue(stored, "\"server_port\":443" in stored)
        val again = OutboundFactory.newByType("shadowsocks")
        assertTrue(again.parseFromJson(JsonInput.parseObject(stored)))
        assertEquals(ss.exportToJson(), again.exportToJson())
    }

    @Test
    fun openConnectCommandLineIsImported() {
        val cmd = "openconnect --protocol=gp -u alice --servercert pin-sha256:abc vpn.example.com:8443/portal"
        val result = ProfileImport.parse(cmd, false, BuildContext.DEFAULT)
        assertEquals(result.messages.toString(), 1, result.outbounds.size)
        val oc = result.outbounds.single() as OpenConnect
        assertEquals("gp", oc.flavor)
        assertEquals("alice", oc.username)
        // The address keeps the port and the /portal path from the command line, and --servercert
        // goes into the TLS peer fingerprint list.
        assertEquals("vpn.example.com:8443/portal", oc.displayAddress())
        assertEquals(listOf("pin-sha256:abc"), oc.tls.peer_fingerprint)
    }

    /** Every stored type's JSON reads back into an equal profile (the profile list reloads from it). */
    @Test
    fun everyTypeReadsBackItsStoredJson() {
        // Each type gets the same name, server and port, and its export is reparsed into a new
        // model. The two exports must be equal, so any field that exportToJson writes but
        // parseFromJson skips fails here with the type as the message.
        for (type in listOf("shadowsocks", "vmess", "vless", "xrayvless", "trojan", "anytls", "socks", "http", "naive",
            "trusttunnel", "shadowtls", "snell", "mieru", "masque", "ssh", "tuic", "hysteria", "wireguard", "openvpn",
            "openconnect", "dnstt", "masterdns", "custom", "autoselector", "direct")) {
            val model = OutboundFactory.newByType(type)
            assertFalse(type, model.invalid)
            model.name = "n"
            model.server = "example.com"
            model.serverPort = 443
            val stored = model.exportToJson()
            val again = OutboundFactory.newByType(type)
            assertTrue(type, again.parseFromJson(JsonInput.parseObject(stored.toCompact())))
            assertEquals(type, stored, again.exportToJson())
        }
        // An unknown type still returns a model, marked invalid, rather than failing.
        assertTrue(OutboundFactory.newByType("nonsense").invalid)
    }

    @Test
    fun validatorRejectsABadKey() {
        val ss = Shadowsocks()
        ss.server = "1.2.3.4"
        ss.serverPort = 443
        ss.method = "2022-blake3-aes-256-gcm"
        // This base64 password is expected to give an Error issue on the password field for the
        // 256-bit method, and buildChecked is then not ok.
        ss.password = "c2hvcnQ="
        val issues = ArrayList<Issue>()
        ss.validate(issues, BuildContext.DEFAULT)
        assertTrue(issues.toString(), issues.any { it.field == "password" && it.severity == Severity.Error })
        assertFalse(ss.buildChecked(BuildContext.DEFAULT).ok)
        // With this longer base64 value the build succeeds; if it does not, the error string is
        // the assertion message.
        ss.password = "MTPjRKU1Cmq7MWPoUzY5Auv4EUYeMtQ7OIV2LInqYKJ="
        assertTrue(ss.buildChecked(BuildContext.DEFAULT).error, ss.buildChecked(BuildContext.DEFAULT).ok)
    }
}
