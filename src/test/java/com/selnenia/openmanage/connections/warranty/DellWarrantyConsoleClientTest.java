/*
 * Checks the console warranty check end to end by launching it as a separate JVM against a local
 * HTTP server, then asserting its exit code and the single line it prints. serve() builds the
 * server from an XML reply made by reply() and entitlement(), and check() starts the process and
 * reads its output. The expected bands are 0 for ok, 1 for warning, 2 for critical and 3 for
 * errors, and the output must start with the "ExitCode=N~~~" prefix. Each test that calls serve()
 * leaves the server running in the field until stopServer() runs after the test.
 */
package com.selnenia.openmanage.connections.warranty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the check as a real process (main ends in System.exit) against an HTTP server in the test
 * that answers base path + TAG with the reply set by serve() and anything else with 404.
 */
public class DellWarrantyConsoleClientTest {
    /**
     * The only tag the server answers with 200; any other path gets 404.
     */
    private static final String TAG = "ABC1234";
    /**
     * A test that serves twice must stop the first server itself, because serve() replaces this
     * field and stopServer() then reaches only the newest server.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void okListsEveryEntitlement() throws Exception {
        // The second entitlement ended in 2010 and has an empty service level, so the expected
        // line shows "Not Available" and 0 days. The entries are numbered #1 and #2 and joined by
        // <br>.
        String out = check(0, TAG, serve(reply(entitlement(inDays(400), "Next Business Day"), entitlement("2010-01-01T00:00:00", ""))), "30", "90");
        assertTrue(out, out.contains("#1 ServiceTag = " + TAG + ", Service Level Details = Next Business Day"));
        assertTrue(out, out.contains("Days Remaining = 400<br>#2 ServiceTag = " + TAG + ", Service Level Details = Not Available"));
        assertTrue(out, out.endsWith("End Date(UTC) = 2010-01-01 00:00:00, Days Remaining = 0"));
    }

    @Test
    public void warningAndCriticalBandsIncludeTheirThreshold() throws Exception {
        // 60 days remain. With critical 30 and warning 60 the check gives exit 1, and with
        // critical 60 and warning 90 it gives exit 2, so each band includes its own threshold.
        String base = serve(reply(entitlement(inDays(60), "Basic")));
        check(1, TAG, base, "30", "60");
        check(2, TAG, base, "60", "90");
    }

    @Test
    public void daysRemainingAreCountedInUtcWhateverTheLocalZone() throws Exception {
        // Kiritimati is UTC+14, so a count taken from local time could cross a date boundary and
        // differ from 400.
        String out = check(0, TAG, serve(reply(entitlement(inDays(400), "Basic"))), "30", "90", "-Duser.timezone=Pacific/Kiritimati");
        assertTrue(out, out.endsWith("Days Remaining = 400"));
    }

    @Test
    public void unknownTagIsReportedAsServiceError() throws Exception {
        String out = check(3, "NOSUCH1", serve(reply(entitlement(inDays(400), "Basic"))), "30", "90");
        assertEquals("ExitCode=3~~~Error occurred while communicating to Warranty API service NOSUCH1", out);
    }

    @Test
    public void noServiceListening() throws Exception {
        int port;
        // Binds a free port and closes it at once, so nothing is listening when the check
        // connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String out = check(3, TAG, "http://127.0.0.1:" + port + "/asset/", "30", "90");
        assertTrue(out, out.startsWith("ExitCode=3~~~Error occurred while connecting"));
    }

    @Test
    public void unreadableReplyOrThresholdIsAFetchError() throws Exception {
        String expected = "ExitCode=3~~~Error occurred while fetching Warranty detail for ServiceTag: " + TAG;
        assertEquals(expected, check(3, TAG, serve("not xml"), "30", "90"));
        stopServer();
        // A non-numeric critical threshold must produce the same fetch error as an unparsable
        // reply.
        assertEquals(expected, check(3, TAG, serve(reply(entitlement(inDays(400), "Basic"))), "thirty", "90"));
    }

    /** Starts the server with the reply for TAG and returns the base URL the tag is appended to. */
    private String serve(String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            boolean known = exchange.getRequestURI().getPath().equals("/asset/" + TAG);
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(known ? 200 : 404, known ? bytes.length : -1);
            if (known) {
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/asset/";
    }

    /** Runs the check with the given JVM options, asserts its exit code and returns the line it printed. */
    private static String check(int exitCode, String tag, String baseUrl, String critical, String warning, String... jvmOptions) throws Exception {
        // Uses the same JDK that runs the tests.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The directory or jar that holds the compiled client class, used as the child's class
        // path.
        String classes = new File(DellWarrantyConsoleClient.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        List<String> command = new ArrayList<>(List.of(java));
        // JVM options go before -cp so the JVM reads them and they are not passed to main as
        // arguments.
        command.addAll(List.of(jvmOptions));
        command.addAll(List.of("-cp", classes, DellWarrantyConsoleClient.class.getName(), tag, baseUrl, critical, warning));
        Process process = new ProcessBuilder(command)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Reads stdout to its end before waitFor(), so a full pipe cannot block the child process.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(out, exitCode, process.waitFor());
        assertTrue(out, out.startsWith("ExitCode=" + exitCode + "~~~"));
        return out;
    }

    /** A UTC end date this many days ahead, with half a day of margin so the count doesn't drift. */
    private static String inDays(int days) {
        // For example, at 10:00 UTC plus 400 days the end date is 22:00 that day, so it stays
        // between 400 and 401 days ahead while the check runs.
        return LocalDateTime.now(ZoneOffset.UTC).plusDays(days).plusHours(12).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
    }

    private static String entitlement(String endDate, String serviceLevel) {
        return "<AssetEntitlement><ItemNumber>123-4567</ItemNumber><StartDate>2009-01-01T00:00:00</StartDate>"
                + "<EndDate>" + endDate + "</EndDate><EntitlementType>EXTENDED</EntitlementType>"
                + "<ServiceLevelDescription>" + serviceLevel + "</ServiceLevelDescription></AssetEntitlement>";
    }

    private static String reply(String... entitlements) {
        return "<AssetWarrantyResponse><AssetHeaderData><MachineDescription>Rack Server 2U</MachineDescription>"
                + "<ShipDate>2009-01-01T00:00:00</ShipDate></AssetHeaderData><AssetEntitlementData>"
                + String.join("", entitlements) + "</AssetEntitlementData></AssetWarrantyResponse>";
    }
}
