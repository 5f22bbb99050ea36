/*
 * Stand-in for the site service, the CCTV content host and the image host that the app calls.
 * It is our own small server over the data files beside it (stubs/site-service/data):
 *   GET  /SiteCCTVAuthCheck.aspx?id=&pwd=        checks users.tsv (result 1000 on success)
 *   POST /WebService/LinkService/SiteCCTV.asmx    SOAP GetUserNvrTable (strUserAccount) and
 *                                                 GetSiteNvrTable (strPspid) from users.tsv / sites.tsv
 *   GET  /xml/installed.xml, /xml/<nvrId>.xml     data/xml; "{host}" in a stream URL becomes this host
 *   GET  /image/<nvrId>-s.jpg, /clips/<clip>       data/image, data/clips (the camera stand-ins)
 * Run: java stubs/site-service/sitestub/SiteService.java [port (9877)] [data dir]
 */
package sitestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteService {
    private static final String SOAP_HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
            + "<soap:Body><%1$sResponse xmlns=\"http://tempuri.org/\"><%1$sResult>"
            + "<diffgr:diffgram xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\""
            + " xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\"><NewDataSet xmlns=\"\">";
    private static final String SOAP_TAIL = "</NewDataSet></diffgr:diffgram></%1$sResult></%1$sResponse></soap:Body></soap:Envelope>";

    private final Path data;

    private SiteService(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9877;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/site-service/data");
        HttpServer server = start(port, data);
        System.out.println("site service stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one). */
    public static HttpServer start(int port, Path data) throws IOException {
        SiteService service = new SiteService(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                service.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/SiteCCTVAuthCheck.aspx")) {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            sendXml(exchange, authCheck(query.get("id"), query.get("pwd")));
        } else if (path.equals("/WebService/LinkService/SiteCCTV.asmx") && exchange.getRequestMethod().equals("POST")) {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction"));
            if (action.endsWith("GetUserNvrTable") || body.contains("<GetUserNvrTable")) {
                sendXml(exchange, userNvrTable(element(body, "strUserAccount")));
            } else if (action.endsWith("GetSiteNvrTable") || body.contains("<GetSiteNvrTable")) {
                sendXml(exchange, siteNvrTable(element(body, "strPspid")));
            } else {
                send(exchange, 400, "text/plain", "unknown SOAP action".getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.startsWith("/xml/")) {
            Path file = dataFile("xml", path.substring(5));
            if (file == null) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            String xml = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("{host}", host);
            sendXml(exchange, xml);
        } else if (path.startsWith("/image/")) {
            Path file = dataFile("image", path.substring(7));
            if (file == null) send(exchange, 404, "text/plain", new byte[0]);
            else send(exchange, 200, "image/jpeg", Files.readAllBytes(file));
        } else if (path.startsWith("/clips/")) {
            Path file = dataFile("clips", path.substring(7));
            if (file == null) send(exchange, 404, "text/plain", new byte[0]);
            else sendRange(exchange, file);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private String authCheck(String id, String pwd) throws IOException {
        String[] user = id == null ? null : users().get(id);
        String code, message;
        if (user == null) {
            code = "2001";
            message = "등록되지 않은 아이디입니다.";
        } else if (!user[1].equals(pwd)) {
            code = "2002";
            message = "비밀번호가 일치하지 않습니다.";
        } else {
            code = "1000";
            message = "정상 처리되었습니다.";
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><response><result>" + code
                + "</result><resultMessage>" + message + "</resultMessage></response>";
    }

    private String userNvrTable(String userId) throws IOException {
        StringBuilder sb = new StringBuilder(String.format(SOAP_HEAD, "GetUserNvrTable"));
        String[] user = userId == null ? null : users().get(userId);
        if (user != null && user.length > 2) {
            int row = 0;
            for (String nvrId : user[2].split(",")) {
                sb.append(String.format("<site_nvr_table diffgr:id=\"site_nvr_table%d\" msdata:rowOrder=\"%d\">", row + 1, row))
                        .append("<userId>").append(escape(userId)).append("</userId>")
                        .append("<nvrId>").append(escape(nvrId.trim())).append("</nvrId>")
                        .append("<userLevel>3</userLevel></site_nvr_table>");
                row++;
            }
        }
        return sb.append(String.format(SOAP_TAIL, "GetUserNvrTable")).toString();
    }

    private String siteNvrTable(String nvrId) throws IOException {
        StringBuilder sb = new StringBuilder(String.format(SOAP_HEAD, "GetSiteNvrTable"));
        List<String> lines = Files.readAllLines(data.resolve("sites.tsv"), StandardCharsets.UTF_8);
        String[] columns = lines.get(0).split("\t");
        for (String line : lines.subList(1, lines.size())) {
            String[] values = line.split("\t", -1);
            if (!values[0].equals(nvrId)) continue;
            sb.append("<site_nvr_table diffgr:id=\"site_nvr_table1\" msdata:rowOrder=\"0\">");
            for (int i = 0; i < columns.length; i++) {
                sb.append('<').append(columns[i]).append('>').append(escape(values[i])).append("</").append(columns[i]).append('>');
            }
            sb.append("</site_nvr_table>");
        }
        return sb.append(String.format(SOAP_TAIL, "GetSiteNvrTable")).toString();
    }

    /** id -> {id, password, nvr ids} */
    private Map<String, String[]> users() throws IOException {
        Map<String, String[]> users = new HashMap<>();
        for (String line : Files.readAllLines(data.resolve("users.tsv"), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            String[] fields = line.split("\t");
            users.put(fields[0], fields);
        }
        return users;
    }

    /** A file of data/folder, or null when missing or outside it. */
    private Path dataFile(String folder, String name) {
        Path dir = data.resolve(folder).normalize();
        Path file = dir.resolve(name).normalize();
        return file.startsWith(dir) && Files.isRegularFile(file) ? file : null;
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? unescape(m.group(1)) : null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void sendXml(HttpExchange exchange, String xml) throws IOException {
        send(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** A clip, whole or from the "Range: bytes=N-" the player asks for. */
    private static void sendRange(HttpExchange exchange, Path file) throws IOException {
        long size = Files.size(file), from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range);
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (m != null && m.find()) {
            from = Math.min(Long.parseLong(m.group(1)), size);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
            exchange.sendResponseHeaders(206, size - from);
        } else {
            exchange.sendResponseHeaders(200, size);
        }
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (IOException e) {
            // the player closed the stream
        }
    }
}
