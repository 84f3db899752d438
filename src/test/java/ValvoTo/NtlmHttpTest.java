package ValvoTo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class NtlmHttpTest {
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** A type 2 message with a target name and target info, as MS-NLMP 4.2.4 describes. */
    private static byte[] challenge(byte[] serverChallenge) {
        byte[] target = "Domain".getBytes(StandardCharsets.UTF_16LE);
        NtlmBuffer info = new NtlmBuffer();
        info.writeBytes(new TargetInfoEntry(2, target).encode());
        info.writeBytes(new TargetInfoEntry(1, "Server".getBytes(StandardCharsets.UTF_16LE)).encode());
        info.writeBytes(new TargetInfoEntry().encode());
        byte[] ti = info.toByteArray();
        NtlmBuffer m = new NtlmBuffer();
        m.writeCString("NTLMSSP");
        m.writeInt(2);
        m.writeShort(target.length);
        m.writeShort(target.length);
        m.writeInt(48);
        m.writeInt(0x00000001 | 0x00000004 | 0x00000200 | 0x00080000 | 0x00800000);
        m.writeBytes(serverChallenge);
        m.writeLong(0);
        m.writeShort(ti.length);
        m.writeShort(ti.length);
        m.writeInt(48 + target.length);
        m.writeBytes(target);
        m.writeBytes(ti);
        return m.toByteArray();
    }

    @Test
    void ntlmHandshakeWithV2Response() throws Exception {
        NtlmAuthenticator auth = new NtlmAuthenticator(false);
        auth.setUseNtlmV2(true);
        auth.setWorkstation("COMPUTER");
        byte[] type1 = auth.getAuthenticationToken("NTLM", "User", "Domain", "Password", "Server", null, null);
        NtlmBuffer in1 = new NtlmBuffer(type1);
        assertEquals("NTLMSSP", in1.readCString());
        assertEquals(1, in1.readInt());
        assertEquals(0xa208b207 | 0x1000 | 0x2000, in1.readInt());

        byte[] serverChallenge = hex("0123456789abcdef");
        byte[] type3 = auth.getAuthenticationToken("NTLM", "User", "Domain", "Password", "Server", challenge(serverChallenge), null);
        StringBuffer log = new StringBuffer();
        NtlmAuthenticator.logToken(type3, log);
        assertTrue(log.toString().contains("NTLM Message Type: Authenticate"), log.toString());
        assertTrue(log.toString().contains("User: User"), log.toString());
        assertTrue(log.toString().contains("Workstation: COMPUTER"), log.toString());

        NtlmBuffer in3 = new NtlmBuffer(type3);
        assertEquals(0, in3.getNumber(12, 2), "LMv2 is empty when target info is present");
        int ntLength = (int) in3.getNumber(20, 2), ntOffset = in3.intAt(24);
        byte[] nt = in3.readBytesAt(ntOffset, ntLength);
        byte[] blob = Arrays.copyOfRange(nt, 16, nt.length);
        // NTOWFv2("Password", "User", "Domain") from MS-NLMP 4.2.4.1.1.
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(hex("0c868a403bfd7a93a3001ef22ef02e3f"), "HmacMD5"));
        mac.update(serverChallenge);
        assertArrayEquals(mac.doFinal(blob), Arrays.copyOf(nt, 16), "NTProofStr");
        assertEquals(0x0101, blob[0] & 0xff | (blob[1] & 0xff) << 8);
    }

    @Test
    void ntlmRejectsWrongMessageType() {
        NtlmAuthenticator auth = new NtlmAuthenticator(false);
        auth.getAuthenticationToken("NTLM", "User", "Domain", "Password", "Server", null, null);
        byte[] bad = challenge(new byte[8]);
        bad[8] = 3;
        assertThrows(SftpException.class, () -> auth.getAuthenticationToken("NTLM", "User", "Domain", "Password", "Server", bad, null));
    }

    @Test
    void http2HeadersFrameRoundTrip() {
        // RFC 7541 C.4.1
        assertArrayEquals(hex("f1e3c2e5f23a6ba0ab90f4ff"), HuffmanCodec.encode("www.example.com"));
        assertEquals("no-cache", HuffmanCodec.decode(hex("a8eb10649cbf")));

        Http2Context client = new Http2Context(), server = new Http2Context();
        client.addHeader(":method", "GET");
        client.addHeader(":path", "/orders?id=5");
        client.addHeader("custom-key", "custom-value");
        Http2HeadersFrame out = new Http2HeadersFrame(client);
        out.setStreamId(1);
        out.setEndHeadersFlag();
        byte[] wire = out.serialize();
        assertEquals(1, wire[3]);
        Http2HeadersFrame in = new Http2HeadersFrame(server);
        in.parseFrame(wire);
        Vector headers = in.getHeaders();
        assertEquals(client.headers, headers);
        assertTrue(in.hasEndHeadersFlag());
        // The second frame finds the new fields in the dynamic tables.
        byte[] again = new Http2HeadersFrame(client).serialize();
        assertTrue(again.length < wire.length);
        Http2HeadersFrame in2 = new Http2HeadersFrame(server);
        in2.parseFrame(again);
        assertEquals(client.headers, in2.getHeaders());
    }

    @Test
    void azureTokenFromStandIn() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process stub = new ProcessBuilder(javaBin, "stubs/azure-token/TokenStub.java", String.valueOf(port)).redirectErrorStream(true).start();
        try {
            assertTrue(new String(stub.getInputStream().readNBytes(20)).startsWith("Token stand-in"));
            System.setProperty(AzureEndpoints.LOGIN_URL_SETTING, "http://127.0.0.1:" + port);
            String url = AzureEndpoints.tokenUrl(AzureEndpoints.normalizeCloud(null), "contoso", 2);
            assertEquals("http://127.0.0.1:" + port + "/contoso/oauth2/v2.0/token", url);
            HttpConnection http = new HttpConnection(null);
            http.setContentType("application/x-www-form-urlencoded");
            http.setRequestBody(TextCodec.encode("grant_type=password&client_id=app&username=ann%40contoso.com&password=pw&scope=https%3A%2F%2Fossrdbms-aad.database.windows.net%2F.default"));
            http.setPostBody(url);
            String json = TextCodec.decode(http.getResponseBytes());
            assertTrue(json.contains("\"token_type\":\"Bearer\""), json);
            String token = json.replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");
            String claims = new String(java.util.Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
            assertTrue(claims.contains("ann@contoso.com"), claims);

            HttpConnection bad = new HttpConnection(null);
            bad.setRequestBody(TextCodec.encode("grant_type=password&client_id=app"));
            HttpClientException e = assertThrows(HttpClientException.class, () -> bad.setPostBody(url));
            assertEquals(400, e.getCode());
            assertTrue(bad.getErrorBody().contains("invalid_request"));
        } finally {
            System.clearProperty(AzureEndpoints.LOGIN_URL_SETTING);
            stub.destroy();
        }
    }
}
