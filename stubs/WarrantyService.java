// Stand-in for the warranty web service that DellWarrantyConsoleCore.execute calls, which can't be
// reached from here. Start: java stubs/WarrantyService.java <port> <data file>
// It serves HTTP on 127.0.0.1: GET of any path takes the last path segment as the service tag and
// answers with the XML that DellWarrantyConsoleClient.parseReport reads, built from the data file's
// lines for that tag (read again at each request), or 404 when the file has none. One entitlement a
// line: ServiceTag,MachineDescription,ShipDate,ItemNumber,StartDate,EndDate,EntitlementType,
// ServiceLevelDescription, dates as yyyy-MM-ddTHH:mm:ss, an empty field for a missing value.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class WarrantyService {
    private static final String[] ENTITLEMENT_FIELDS = {"ItemNumber", "StartDate", "EndDate", "EntitlementType", "ServiceLevelDescription"};

    public static void main(String[] args) throws IOException {
        Path dataFile = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> answer(exchange, dataFile));
        server.start();
        System.out.println("Warranty service stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void answer(HttpExchange exchange, Path dataFile) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String tag = path.substring(path.lastIndexOf('/') + 1);
        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String[] fields = line.split(",", -1);
            if (!tag.isEmpty() && fields[0].equals(tag)) {
                lines.add(fields);
            }
        }
        if (lines.isEmpty()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        StringBuilder xml = new StringBuilder("<AssetWarrantyResponse><AssetHeaderData>");
        element(xml, "MachineDescription", lines.get(0)[1]);
        element(xml, "ShipDate", lines.get(0)[2]);
        xml.append("</AssetHeaderData><AssetEntitlementData>");
        for (String[] fields : lines) {
            xml.append("<AssetEntitlement>");
            for (int i = 0; i < ENTITLEMENT_FIELDS.length; i++) {
                element(xml, ENTITLEMENT_FIELDS[i], fields[3 + i]);
            }
            xml.append("</AssetEntitlement>");
        }
        xml.append("</AssetEntitlementData></AssetWarrantyResponse>");
        byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static void element(StringBuilder xml, String name, String value) {
        String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        xml.append('<').append(name).append('>').append(escaped).append("</").append(name).append('>');
    }
}
