/*
 * Exercises the driver's HTTP-side clients against local servers. The tests cover an NTLM
 * handshake checked against a computed NTLMv2 proof, HPACK coding with an HTTP/2 HEADERS frame
 * round trip, and OAuth token requests to a separately launched Java process. They also cover a
 * SOAP call with fault and interrupt handling, OData JSON from the driver's writer, raw HTTP edge
 * cases, and database logins through proxies. Servers are com.sun.net.httpserver instances, the
 * answering socket helper, or child Java processes whose first output shows they are ready; each
 * test that starts one stops it in a finally block or try-with-resources.
 */
package ValvoTo;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class NtlmHttpTest {
    /**
     * Reads two hex digits per byte, so a 16-digit string becomes 8 bytes; an odd final digit is
     * ignored.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** A type 2 message with a target name and target info, as MS-NLMP 4.2.4 describes. */
    private static byte[] challenge(byte[] serverChallenge) {
        // The target name is UTF-16LE, so "Domain" takes 12 bytes.
        byte[] target = "Domain".getBytes(StandardCharsets.UTF_16LE);
        NtlmBuffer info = new NtlmBuffer();
        info.writeBytes(new TargetInfoEntry(2, target).encode());
        info.writeBytes(new TargetInfoEntry(1, "Server".getBytes(StandardCharsets.UTF_16LE)).encode());
        // The entries carry the domain and server names, and the empty entry closes the list.
        info.writeBytes(new TargetInfoEntry().encode());
        byte[] ti = info.toByteArray();
        NtlmBuffer m = new NtlmBuffer();
        // The fixed header is an 8-byte signature with terminator, a 4-byte type, an 8-byte target
        // name field (length, max length, offset), 4-byte flags, an 8-byte challenge, 8 reserved
        // bytes and an 8-byte target info field. That is 48 bytes in all, which is why the target
        // name starts at offset 48.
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
        // Target info follows the target name, at 48 + 12 = 60 for "Domain".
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
        // Without a challenge the call returns the type 1 message, whose header is read back to
        // check signature, type and flags.
        byte[] type1 = auth.getAuthenticationToken("NTLM", "User", "Domain", "Password", "Server", null, null);
        NtlmBuffer in1 = new NtlmBuffer(type1);
        assertEquals("NTLMSSP", in1.readCString());
        assertEquals(1, in1.readInt());
        assertEquals(0xa208b207 | 0x1000 | 0x2000, in1.readInt());

        byte[] serverChallenge = hex("0123456789abcdef");
        // Passing the built challenge makes the second call produce the type 3 message.
        byte[] type3 = auth.getAuthenticationToken("NTLM", "User", "Domain", "Password", "Server", challenge(serverChallenge), null);
        StringBuffer log = new StringBuffer();
        // logToken writes a readable description of the message, which the checks search for
        // message type, user and workstation.
        NtlmAuthenticator.logToken(type3, log);
        assertTrue(log.toString().contains("NTLM Message Type: Authenticate"), log.toString());
        assertTrue(log.toString().contains("User: User"), log.toString());
        assertTrue(log.toString().contains("Workstation: COMPUTER"), log.toString());

        NtlmBuffer in3 = new NtlmBuffer(type3);
        assertEquals(0, in3.getNumber(12, 2), "LMv2 is empty when target info is present");
        // In the type 3 header the LM response field starts at byte 12 and the NT response field
        // at byte 20. Each field is a 2-byte length, a 2-byte max length and a 4-byte offset, so
        // the NT length is read at 20 and its offset at 24.
        int ntLength = (int) in3.getNumber(20, 2), ntOffset = in3.intAt(24);
        byte[] nt = in3.readBytesAt(ntOffset, ntLength);
        // The first 16 bytes of the NTLMv2 response are the proof, and the rest is the client
        // blob.
        byte[] blob = Arrays.copyOfRange(nt, 16, nt.length);
        // NTOWFv2("Password", "User", "Domain") from MS-NLMP 4.2.4.1.1.
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(hex("0cf446880e611facb7821b2f543912ed"), "HmacMD5"));
        mac.update(serverChallenge);
        // The proof must equal HMAC-MD5 over the server challenge followed by the blob, keyed with
        // that hash.
        assertArrayEquals(mac.doFinal(blob), Arrays.copyOf(nt, 16), "NTProofStr");
        // The blob's first two bytes, read little-endian, must both be 1.
        assertEquals(0x0101, blob[0] & 0xff | (blob[1] & 0xff) << 8);
    }

    @Test
    void ntlmRejectsWrongMessageType() {
        NtlmAuthenticator auth = new NtlmAuthenticator(false);
        // The first call goes through the type 1 step, so the next call treats its input as the
        // server's reply.
        auth.getAuthenticationToken("NTLM", "User", "Domain", "Password", "Server", null, null);
        byte[] bad = challenge(new byte[8]);
        // Byte 8 is the low byte of the message type after the 8-byte signature, so the challenge
        // now claims type 3 and must be refused.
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
        // Headers are encoded with the client context's tables and decoded with the server's, so
        // the two contexts must stay in step like the two ends of one connection.
        Http2HeadersFrame out = new Http2HeadersFrame(client);
        out.setStreamId(1);
        out.setEndHeadersFlag();
        byte[] wire = out.serialize();
        // Byte 3 of the 9-byte frame header is the frame type, and 1 is HEADERS.
        assertEquals(1, wire[3]);
        Http2HeadersFrame in = new Http2HeadersFrame(server);
        in.parseFrame(wire);
        Vector headers = in.getHeaders();
        // The decoded header vector must equal the client's list in both order and content.
        assertEquals(client.headers, headers);
        assertTrue(in.hasEndHeadersFlag());
        // The second frame finds the new fields in the dynamic tables.
        byte[] again = new Http2HeadersFrame(client).serialize();
        assertTrue(again.length < wire.length);
        // The second frame must go to the same server context, whose dynamic table now holds the
        // fields from the first.
        Http2HeadersFrame in2 = new Http2HeadersFrame(server);
        in2.parseFrame(again);
        assertEquals(client.headers, in2.getHeaders());
    }

    @Test
    void azureTokenFromStandIn() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a free port number for the child process to
        // listen on.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Runs the token server as a single-file Java program with the port as its argument,
        // merging its error output into the stream read below.
        Process stub = new ProcessBuilder(javaBin, "stubs/azure-token/TokenStub.java", String.valueOf(port)).redirectErrorStream(true).start();
        try {
            // Reading its first 20 bytes blocks until the server has printed its startup line, so
            // no request goes out before it listens.
            assertTrue(new String(stub.getInputStream().readNBytes(20)).startsWith("Token stand-in"));
            // The setting points the login endpoint at the local server instead of the public one.
            System.setProperty(AzureEndpoints.LOGIN_URL_SETTING, "http://127.0.0.1:" + port);
            // With a null cloud, the tenant and 2, the expected URL is the local base followed by
            // the tenant and the oauth2/v2.0/token path.
            String url = AzureEndpoints.tokenUrl(AzureEndpoints.normalizeCloud(null), "contoso", 2);
            assertEquals("http://127.0.0.1:" + port + "/contoso/oauth2/v2.0/token", url);
            HttpConnection http = new HttpConnection(null);
            http.setContentType("application/x-www-form-urlencoded");
            // A password grant sent as a URL-encoded form; the %40, %3A and %2F escapes carry @, :
            // and / in the user name and scope.
            http.setRequestBody(TextCodec.encode("grant_type=password&client_id=app&username=ann%40contoso.com&password=pw&scope=https%3A%2F%2Fossrdbms-aad.database.windows.net%2F.default"));
            http.setPostBody(url);
            String json = TextCodec.decode(http.getResponseBytes());
            assertTrue(json.contains("\"token_type\":\"Bearer\""), json);
            // The regular expression keeps just the access_token value, and the second
            // dot-separated part of that token is its base64url-encoded JSON claims.
            String token = json.replaceAll(".*\"access_token\":\"([^\"]+)\".*", "$1");
            String claims = new String(java.util.Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
            assertTrue(claims.contains("ann@contoso.com"), claims);

            // The same token flow runs through the JDBC driver: AuthScheme=AzurePassword with a
            // client id and tenant, then the driver's stored procedures return an access token and
            // a refresh token.
            try (java.sql.Connection c = java.sql.DriverManager.getConnection(JdbcTest.URL + "AuthScheme=AzurePassword;OAuthClientId=app;AzureTenant=contoso;");
                 java.sql.Statement s = c.createStatement()) {
                java.sql.ResultSet rs = s.executeQuery("CALL GetOAuthAccessToken()");
                assertTrue(rs.next());
                String viaDriver = rs.getString("OAuthAccessToken"), refresh = rs.getString("OAuthRefreshToken");
                assertTrue(new String(java.util.Base64.getUrlDecoder().decode(viaDriver.split("\\.")[1]), StandardCharsets.UTF_8).contains("\"test\""));
                // The refresh token from the first call is passed back to get a new access token,
                // which must still have at least a header and a claims part.
                rs = s.executeQuery("CALL RefreshOAuthAccessToken('" + refresh + "')");
                assertTrue(rs.next());
                assertTrue(rs.getString("OAuthAccessToken").split("\\.").length >= 2);
            }

            // InitiateOAuth on connect: GETANDREFRESH gets the token and keeps it in OAuthSettingsLocation,
            // REFRESH refreshes the kept one; AzureMSI asks the managed identity endpoint.
            System.setProperty(AzureEndpoints.MSI_URL_SETTING, "http://127.0.0.1:" + port);
            Path dir = Files.createTempDirectory("oauth");
            // Both connections share this file location, so the REFRESH connection finds what
            // GETANDREFRESH kept there; the MSI run switches to its own file.
            String oauth = JdbcTest.URL + "OAuthClientId=app;AzureTenant=contoso;OAuthSettingsLocation=" + dir.resolve("password.txt") + ";";
            try (java.sql.Connection c = java.sql.DriverManager.getConnection(oauth + "AuthScheme=AzurePassword;InitiateOAuth=GETANDREFRESH;");
                 java.sql.ResultSet rs = c.createStatement().executeQuery("SELECT 7")) {
                assertTrue(rs.next());
                assertEquals(7, rs.getInt(1));
            }
            // The settings file is read as Java properties after the connection has closed.
            java.util.Properties kept = kept(dir.resolve("password.txt"));
            String firstRefresh = kept.getProperty("OAuthRefreshToken");
            assertTrue(claims(kept).contains("\"upn\":\"test\""), claims(kept));
            java.sql.DriverManager.getConnection(oauth + "AuthScheme=AzurePassword;InitiateOAuth=REFRESH;").close();
            kept = kept(dir.resolve("password.txt"));
            // The refresh must replace the kept refresh token, and the new token's upn claim
            // differs from the first one.
            assertNotEquals(firstRefresh, kept.getProperty("OAuthRefreshToken"));
            assertTrue(claims(kept).contains("\"upn\":\"app\""), claims(kept));
            java.sql.DriverManager.getConnection(oauth.replace("password.txt", "msi.txt") + "AuthScheme=AzureMSI;InitiateOAuth=GETANDREFRESH;").close();
            kept = kept(dir.resolve("msi.txt"));
            assertTrue(claims(kept).contains("\"tid\":\"msi\""), claims(kept));

            HttpConnection bad = new HttpConnection(null);
            bad.setRequestBody(TextCodec.encode("grant_type=password&client_id=app"));
            // A grant without user name and password is answered with 400, and the error body
            // stays readable after the exception.
            HttpClientException e = assertThrows(HttpClientException.class, () -> bad.setPostBody(url));
            assertEquals(400, e.getCode());
            assertTrue(bad.getErrorBody().contains("invalid_request"));
        } finally {
            // These settings are system-wide, so clearing them keeps later tests away from the
            // local server.
            System.clearProperty(AzureEndpoints.LOGIN_URL_SETTING);
            System.clearProperty(AzureEndpoints.MSI_URL_SETTING);
            stub.destroy();
        }
    }

    /** The values kept in an OAuth settings file. */
    private static java.util.Properties kept(Path file) throws Exception {
        // Properties.load reads key=value lines, and an exception from a missing file reaches the
        // calling test.
        java.util.Properties kept = new java.util.Properties();
        try (java.io.Reader in = Files.newBufferedReader(file)) {
            kept.load(in);
        }
        return kept;
    }

    /** The claims of the access token kept in an OAuth settings file. */
    private static String claims(java.util.Properties kept) {
        // Takes the second dot-separated part of the kept access token and decodes it as base64url
        // UTF-8 text.
        return new String(java.util.Base64.getUrlDecoder().decode(kept.getProperty("OAuthAccessToken").split("\\.")[1]), StandardCharsets.UTF_8);
    }

    /**
     * The reply has an xsi:type attribute on result and an escaped ampersand in note, which the
     * call must decode to "a & b".
     */
    private static final String SOAP_REPLY = "<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soap:Body><m:DivideResponse xmlns:m=\"urn:calc\">"
            + "<result xsi:type=\"xsd:double\">2.5</result><note>a &amp; b</note></m:DivideResponse></soap:Body></soap:Envelope>";
    /**
     * A fault body with code and string, sent with status 500.
     */
    private static final String SOAP_FAULT = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
            + "<faultcode>soap:Client</faultcode><faultstring>Division by zero</faultstring></soap:Fault></soap:Body></soap:Envelope>";

    @Test
    void soapCallAgainstLocalServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler stores the request body, SOAPAction and Content-Type here for the checks
        // after the call.
        String[] seen = new String[3];
        server.createContext("/calc", ex -> {
            seen[0] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen[1] = ex.getRequestHeaders().getFirst("SOAPAction");
            seen[2] = ex.getRequestHeaders().getFirst("Content-Type");
            // A b parameter of 0 selects the fault, sent with status 500.
            boolean fault = seen[0].contains("<b>0</b>");
            byte[] reply = (fault ? SOAP_FAULT : SOAP_REPLY).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(fault ? 500 : 200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        // This handler holds the request for 5 seconds before closing, long enough to test
        // interrupting the call.
        server.createContext("/slow", ex -> {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ex.close();
        });
        // A cached pool gives each exchange its own thread, so the slow handler does not hold up
        // the others.
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
        try {
            int[] status = new int[1];
            SoapMethodCall call = new SoapMethodCall(new SoapEventListener() {
                public void onStatus(int code, String description) { status[0] = code; }
            }, null);
            call.config("URL=http://127.0.0.1:" + server.getAddress().getPort() + "/calc");
            call.setMethodNamespace("urn:calc");
            call.setMethodName("Divide");
            call.addParameter("a", "10");
            call.addParameter("b", "4");
            // buildRequest sends the call and reads the reply before returning, so the recorded
            // request and the results can be checked at once.
            call.buildRequest();
            assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><SOAP-ENV:Body><m:Divide xmlns:m=\"urn:calc\">"
                    + "<a>10</a><b>4</b></m:Divide></SOAP-ENV:Body></SOAP-ENV:Envelope>", seen[0]);
            assertEquals("urn:calc#Divide", seen[1]);
            // The SOAPAction header is the namespace, '#' and the method name.
            assertEquals("text/xml;charset=UTF-8", seen[2]);
            assertEquals(200, status[0]);
            assertEquals("2.5", call.getParameterValue("result"));
            assertEquals("a & b", call.getParameterValue("note"));
            assertEquals("xsi:type=\"xsd:double\"", ((SoapParameter) call.getParameters().get(0)).getAttributes());

            // reset clears the parameters, while the URL, namespace and method name set before
            // stay for the next call.
            call.reset();
            call.addParameter("a", "1");
            call.addParameter("b", "0");
            SftpException e = assertThrows(SftpException.class, call::buildRequest);
            // A SOAP fault raises an error with code 173, the status event reports 500, and the
            // fault's code and string stay readable.
            assertEquals(173, e.getCode());
            assertEquals(500, status[0]);
            assertEquals("Division by zero", call.getFaultString());
            assertEquals("soap:Client", call.getFaultCode());

            // An interrupt from another thread ends the running call with error 201, also raised as the error event.
            int[] error = new int[1];
            SoapMethodCall slow = new SoapMethodCall(new SoapEventListener() {
                public void onError(int code, String description) { error[0] = code; }
            }, null);
            slow.config("URL=http://127.0.0.1:" + server.getAddress().getPort() + "/slow");
            slow.setMethodNamespace("urn:calc");
            slow.setMethodName("Wait");
            // A second thread interrupts the call 300 ms after it starts, while the server is
            // still sleeping.
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ie) {
                    return;
                }
                slow.interruptCall();
            }).start();
            long start = System.nanoTime();
            assertEquals(201, assertThrows(SftpException.class, slow::buildRequest).getCode());
            assertEquals(201, error[0]);
            // Under 4 seconds shows the call ended on the interrupt rather than waiting out the
            // 5-second handler.
            assertTrue(System.nanoTime() - start < 4_000_000_000L);
        } finally {
            server.stop(0);
            // shutdownNow interrupts the handler thread that may still be sleeping.
            pool.shutdownNow();
        }
    }

    @Test
    void odataJsonServedToHttpClient() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/odata/", ex -> {
            // Each request builds its own settings: service root, the resource path after /odata/,
            // schema, key column, a count of 2, and the Edm types of Id and Total.
            RowGroup settings = new RowGroup();
            settings.add("odata:service_root", "http://127.0.0.1/odata/");
            settings.add("odata:resource_path", ex.getRequestURI().getPath().substring("/odata/".length()));
            settings.add("odata:schema", "shop");
            settings.add("odata:keys", "Id");
            settings.add("odata:return_count", "2");
            settings.add("Id_type", "Edm.Int32");
            settings.add("Total_type", "Edm.Decimal");
            String query = ex.getRequestURI().getRawQuery();
            for (String kv : query == null ? new String[0] : query.split("&")) {
                String[] p = kv.split("=", 2);
                // Each $name=value query item becomes the setting odata:name, with the leading $
                // dropped and the value URL-decoded.
                settings.add("odata:" + p[0].substring(1), URLDecoder.decode(p[1], StandardCharsets.UTF_8));
            }
            RequestContext context = new RequestContext(1, settings);
            List<RowGroup> rows = new java.util.ArrayList<RowGroup>();
            // Two rows: the second has a null Total, and the first has a name with quotes that the
            // writer must escape.
            for (String[] r : new String[][]{{"1", "Ann \"A\"", "9.5"}, {"2", "Bob", null}}) {
                RowGroup row = new RowGroup();
                row.add("Id", r[0]);
                row.add("Customer", r[1]);
                row.add("Total", r[2]);
                rows.add(row);
            }
            try {
                // The writer fills the context's output; its SqlException is wrapped because the
                // handler may only throw IOException.
                new ODataJsonWriter().write(context, rows);
            } catch (SqlException e) {
                throw new java.io.IOException(e);
            }
            byte[] body = context.getOutput().toString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/odata/Orders";
            HttpConnection http = new HttpConnection(null);
            // Version 4.0 with count and select writes @odata.context, @odata.count and value,
            // with only Id and Total in each row and a JSON null for the missing total.
            http.setGetQuery(base + "?$version=4.0&$count=true&$select=Id,Total");
            assertEquals("{\"@odata.context\":\"http://127.0.0.1/odata/$metadata#Orders\",\"@odata.count\":2,\"value\":["
                    + "{\"Id\": 1, \"Total\": 9.5}, {\"Id\": 2, \"Total\": null}]}", new String(http.getResponseBytes(), StandardCharsets.UTF_8));
            // Version 2.0 nests the result in d and results, adds per-row metadata with the key in
            // the URI and the count as a string, and $callback wraps the whole body in show(...);
            // lines end in CRLF.
            http.setGetQuery(base + "?$version=2.0&$callback=show&$select=Customer");
            assertEquals("show({\r\n\"d\" : {\r\n\"results\": [{\r\n\"__metadata\": {\r\n\"uri\": \"http://127.0.0.1/odata/Orders(1)\", "
                    + "\"type\": \"shop.Orders\"\r\n}, \"Customer\": \"Ann \\\"A\\\"\"}, {\r\n\"__metadata\": {\r\n\"uri\": "
                    + "\"http://127.0.0.1/odata/Orders(2)\", \"type\": \"shop.Orders\"\r\n}, \"Customer\": \"Bob\"}\r\n],\r\n"
                    + "\"__count\": \"2\"\r\n}\r\n});", new String(http.getResponseBytes(), StandardCharsets.UTF_8));
        } finally {
            server.stop(0);
        }
    }

    /** A server on the loopback address that answers each request head with answer's text and closes the connection. */
    private static ServerSocket answering(java.util.function.Function<String, String> answer) throws Exception {
        // Listens on the loopback address with a backlog of 50, on a port the system chooses.
        ServerSocket server = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    // ISO-8859-1 maps each byte to one char, so the head and the answer pass
                    // through unchanged.
                    java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    StringBuilder head = new StringBuilder();
                    // Reads head lines up to the blank line that ends them; any body is left
                    // unread.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) head.append(line).append('\n');
                    // The try-with-resources closes the socket after the answer, so each
                    // connection serves one request.
                    s.getOutputStream().write(answer.apply(head.toString()).getBytes(StandardCharsets.ISO_8859_1));
                } catch (java.io.IOException e) {
                    // the server was closed
                }
            }
        });
        // A daemon thread does not keep the JVM running after the tests.
        t.setDaemon(true);
        t.start();
        return server;
    }

    @Test
    void httpRequestsReadHeadErrorsRedirectsAndDigestNonces() throws Exception {
        List<String> redirected = new java.util.concurrent.CopyOnWriteArrayList<String>();
        String end = "Content-Length: 0\r\nConnection: close\r\n\r\n";
        // other records the head of each request it gets, so the test can see what the redirect
        // sent.
        try (ServerSocket other = answering(h -> { redirected.add(h); return "HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok"; });
             ServerSocket first = answering(h -> h.startsWith("HEAD") ? "HTTP/1.1 404 Not Found\r\nContent-Length: 9\r\nConnection: close\r\n\r\n"
                     : h.startsWith("GET /moved") ? "HTTP/1.1 302 Found\r\nLocation: http://localhost:" + other.getLocalPort() + "/x\r\n" + end
                     : h.contains("nonce=\"n1\"") ? "HTTP/1.1 200 OK\r\n" + end
                     : "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"r\", nonce=\"n1\"\r\n" + end)) {
            String base = "http://127.0.0.1:" + first.getLocalPort();
            // an error answering a HEAD has no body, whatever its Content-Length says
            HttpConnection head = new HttpConnection(null);
            // The 5-second timeout makes the request fail rather than hang if the client waits for
            // the 9 body bytes that never come.
            head.setTimeout(5);
            head.setMethod("HEAD");
            assertEquals(404, assertThrows(HttpClientException.class, () -> head.request(base + "/gone")).getCode());

            // a redirect to another host gets no credentials
            HttpConnection moved = new HttpConnection(null);
            moved.setUser("ann");
            moved.setPassword("pw");
            // Follow mode 1 makes the client follow the 302 to other.
            moved.setFollowMode(1);
            assertEquals("ok", new String(moved.request(base + "/moved"), StandardCharsets.ISO_8859_1));
            assertFalse(redirected.get(0).contains("Authorization"), redirected.get(0));

            // a digest nonce that is still valid answers the next request too
            HttpConnection digest = new HttpConnection(null);
            digest.setUser("ann");
            digest.setPassword("pw");
            // Auth scheme 1 gives digest: the first request meets the 401, answers it with nonce
            // n1 and gets 200.
            digest.setAuthScheme(1);
            digest.request(base + "/a");
            digest.request(base + "/b");
            assertEquals(200, digest.getStatusCode());
        }
    }

    /** The server's version, queried through DriverManager over the proxy that props name. */
    private static String greetingThrough(String... props) throws Exception {
        // The port comes only from the environment here, defaulting to 3307, and props supplies
        // names and values in turn, so it needs an even length.
        StringBuilder url = new StringBuilder("jdbc:mysql:Server=127.0.0.1;Port=" + System.getenv().getOrDefault("MARIADB_PORT", "3307")
                + ";User=test;Password=test;Database=test;");
        for (int i = 0; i < props.length; i += 2) url.append(props[i]).append('=').append(props[i + 1]).append(';');
        try (java.sql.Connection c = java.sql.DriverManager.getConnection(url.toString());
             java.sql.ResultSet rs = c.createStatement().executeQuery("SELECT VERSION()")) {
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }

    @Test
    void mariaDbGreetingThroughEachProxy() throws Exception {
        // The test is skipped, not failed, when the proxy pid file is missing.
        Assumptions.assumeTrue(Files.exists(Path.of(".servers/proxy/tinyproxy.pid")), "proxies not started (scripts/proxy.sh start)");
        String[] server = {"FirewallServer", "127.0.0.1"};
        String[] login = {"FirewallUser", "proxytest", "FirewallPassword", "proxytest"};
        // One login through each proxy kind: an HTTP tunnel on 8888 with login, the Proxy settings
        // with BASIC, SOCKS4 and SOCKS5 on 1080 without login, and SOCKS5 on 1081 with login.
        assertTrue(greetingThrough(concat(server, login, "FirewallType", "TUNNEL", "FirewallPort", "8888")).contains("MariaDB"));
        assertTrue(greetingThrough("ProxyServer", "127.0.0.1", "ProxyPort", "8888", "ProxyAuthScheme", "BASIC",
                "ProxyUser", "proxytest", "ProxyPassword", "proxytest").contains("MariaDB"));
        assertTrue(greetingThrough(concat(server, new String[0], "FirewallType", "SOCKS4", "FirewallPort", "1080")).contains("MariaDB"));
        assertTrue(greetingThrough(concat(server, new String[0], "FirewallType", "SOCKS5", "FirewallPort", "1080")).contains("MariaDB"));
        assertTrue(greetingThrough(concat(server, login, "FirewallType", "SOCKS5", "FirewallPort", "1081")).contains("MariaDB"));

        String[] wrong = {"FirewallUser", "proxytest", "FirewallPassword", "wrong"};
        // tinyproxy answers a wrong login with 401 rather than 407
        String refused = assertThrows(java.sql.SQLException.class, () -> greetingThrough(concat(server, wrong, "FirewallType", "TUNNEL",
                "FirewallPort", "8888"))).getMessage();
        // A wrong password must end the connection with a message naming the refused tunnel, and
        // on SOCKS5 with a message naming the rejected login.
        assertTrue(refused.contains("The proxy refused the tunnel to 127.0.0.1:"), refused);
        refused = assertThrows(java.sql.SQLException.class,
                () -> greetingThrough(concat(server, wrong, "FirewallType", "SOCKS5", "FirewallPort", "1081"))).getMessage();
        assertTrue(refused.contains("SOCKS5 proxy rejected the user name or password"), refused);
    }

    @Test
    void digestAndNtlmThroughStandInProxy() throws Exception {
        String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        for (String scheme : new String[]{"DIGEST", "NTLM"}) {
            int port;
            // A free port for the child proxy, found by binding port 0 and closing the socket.
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            // The child proxy gets the port, the scheme, and the one user name and password it
            // accepts.
            Process stub = new ProcessBuilder(javaBin, "stubs/proxy-auth/AuthProxy.java", String.valueOf(port), scheme, "alice", "s3cret")
                    .redirectErrorStream(true).start();
            try {
                // Blocks until the proxy prints its startup line, so no login starts before it
                // listens.
                assertTrue(new String(stub.getInputStream().readNBytes(14)).startsWith("Proxy stand-in"));
                String[] proxy = {"FirewallType", "TUNNEL", "FirewallServer", "127.0.0.1", "FirewallPort", String.valueOf(port), "ProxyAuthScheme", scheme};
                // NTLM takes the domain before the backslash into the NTLMv2 hash
                String user = scheme.equals("NTLM") ? "CORP\\alice" : "alice";
                // With the right password the tunnel opens and the server version comes back.
                assertTrue(greetingThrough(concat(proxy, new String[]{"FirewallUser", user, "FirewallPassword", "s3cret"})).contains("MariaDB"));
                String refused = assertThrows(java.sql.SQLException.class,
                        () -> greetingThrough(concat(proxy, new String[]{"FirewallUser", user, "FirewallPassword", "wrong"}))).getMessage();
                // The wrong password must end in the proxy's 407, reported inside the tunnel error
                // message.
                assertTrue(refused.contains("The proxy refused the tunnel to 127.0.0.1:") && refused.contains("407"), refused);
            } finally {
                // Destroyed in each round, since each scheme starts its own proxy on a new port.
                stub.destroy();
            }
        }
    }

    private static String[] concat(String[] a, String[] b, String... c) {
        // copyOf sizes the result for all three arrays and copies a into it; b and c follow in
        // order.
        String[] r = Arrays.copyOf(a, a.length + b.length + c.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        System.arraycopy(c, 0, r, a.length + b.length, c.length);
        return r;
    }
}
