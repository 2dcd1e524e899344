/*
 * The web service stand-in (stubs/server): a test-side replacement for the company's web service
 * that the HolosDrivers app talks to, built on a data file and in-memory state. Not the real
 * service and not part of the app. This file is its entry point: the HTTP server
 * (GET /shwl.aspx, the document files, the photo zip upload) and the FTP server.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.UserManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Starts the stand-in on 127.0.0.1:
 * <ul>
 * <li>GET /shwl.aspx?database=..&amp;command=..&amp;params=..&amp;tipo=xml, answered by {@link ShwlCommands};</li>
 * <li>GET /docs/&lt;file&gt;, the document files the documents reply links to (a one-page PDF
 * made from the document's data);</li>
 * <li>POST /importZip2.php, multipart field "file": the photo zip; its jpg files are stored in
 * the upload folder, the zip in its "zip" sub-folder; the reply is "OK" or an error naming the jpg
 * that could not be imported;</li>
 * <li>an FTP server (user plm, password plm) whose home is the upload folder.</li>
 * </ul>
 */
public final class WebServiceStandIn {

    static final String FTP_USER = "plm";
    static final String FTP_PASSWORD = "plm";

    private final HttpServer http;
    private final ExecutorService httpThreads;
    private final FtpServer ftp;
    private final int ftpPort;
    private final File uploadDir;
    private final StandInState state;
    private final StandInData data;
    private final boolean verbose;

    private WebServiceStandIn(HttpServer http, ExecutorService httpThreads, FtpServer ftp, int ftpPort, File uploadDir,
                              StandInState state, StandInData data, boolean verbose) {
        this.http = http;
        this.httpThreads = httpThreads;
        this.ftp = ftp;
        this.ftpPort = ftpPort;
        this.uploadDir = uploadDir;
        this.state = state;
        this.data = data;
        this.verbose = verbose;
    }

    /**
     * Starts HTTP and FTP on 127.0.0.1. A port of 0 takes a free one (see {@link #port()} and
     * {@link #ftpPort()}). The data file is read now; relative times in it count from now.
     */
    public static WebServiceStandIn start(int httpPort, int ftpPort, File dataFile, File uploadDir) throws IOException {
        return start(httpPort, ftpPort, dataFile, uploadDir, false);
    }

    private static WebServiceStandIn start(int httpPort, int ftpPort, File dataFile, File uploadDir, boolean verbose)
            throws IOException {
        StandInData data = StandInData.load(dataFile);
        StandInState state = new StandInState();
        Files.createDirectories(uploadDir.toPath());
        StandInData.Section cfg = data.find("cfg", "");
        String remoteDir = cfg == null ? "" : cfg.get("FTPREMOTEDIR");
        Files.createDirectories(new File(uploadDir, remoteDir).toPath());

        FtpServer ftp = null;
        HttpServer http = null;
        ExecutorService httpThreads = Executors.newCachedThreadPool();
        try {
            int[] boundFtpPort = new int[1];
            ftp = startFtp(ftpPort, uploadDir, state, boundFtpPort);
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
            WebServiceStandIn standIn = new WebServiceStandIn(http, httpThreads, ftp, boundFtpPort[0], uploadDir, state,
                    data, verbose);
            ShwlCommands commands = new ShwlCommands(data, state, standIn.baseUrl(), boundFtpPort[0], FTP_USER, FTP_PASSWORD);
            http.createContext("/shwl.aspx", exchange -> standIn.shwl(exchange, commands));
            http.createContext("/docs/", standIn::document);
            http.createContext("/importZip2.php", standIn::importZip);
            http.setExecutor(httpThreads);
            http.start();
            return standIn;
        } catch (IOException | RuntimeException e) {
            if (http != null) {
                http.stop(0);
            }
            if (ftp != null) {
                ftp.stop();
            }
            httpThreads.shutdown();
            throw e;
        }
    }

    private static FtpServer startFtp(int port, File home, StandInState state, int[] boundPort) throws IOException {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(port);
        Listener listener = listenerFactory.createListener();
        factory.addListener("default", listener);

        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName(FTP_USER);
        user.setPassword(FTP_PASSWORD);
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        try {
            userManager.save(user);
        } catch (FtpException e) {
            throw new IOException("FTP user", e);
        }
        factory.setUserManager(userManager);
        Map<String, Ftplet> ftplets = new HashMap<>();
        ftplets.put("record", new DefaultFtplet() {
            @Override
            public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) {
                recordFtpUpload(state, request);
                return FtpletResult.DEFAULT;
            }

            @Override
            public FtpletResult onAppendEnd(FtpSession session, FtpRequest request) {
                recordFtpUpload(state, request);
                return FtpletResult.DEFAULT;
            }
        });
        factory.setFtplets(ftplets);

        FtpServer server = factory.createServer();
        try {
            server.start();
        } catch (FtpException e) {
            throw new IOException("FTP server on port " + port, e);
        }
        boundPort[0] = listener.getPort();
        return server;
    }

    private static void recordFtpUpload(StandInState state, FtpRequest request) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("via", "ftp");
        row.put("command", request.getCommand());
        state.put("upload", new File(request.getArgument()).getName(), row);
    }

    /** The HTTP port. */
    public int port() {
        return http.getAddress().getPort();
    }

    /** The FTP port. */
    public int ftpPort() {
        return ftpPort;
    }

    /** The stand-in's address as the app's WS setting wants it, e.g. http://127.0.0.1:8080. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The folder where zip and FTP uploads land. */
    public File uploadDir() {
        return uploadDir;
    }

    /** What the app's writes have recorded, and the requests received. */
    public StandInState state() {
        return state;
    }

    public void stop() {
        http.stop(0);
        httpThreads.shutdown();
        ftp.stop();
    }

    // ---------------------------------------------------------------- routes

    private void shwl(HttpExchange exchange, ShwlCommands commands) throws IOException {
        String reply;
        try {
            Map<String, String> query = decodeQuery(exchange.getRequestURI().getRawQuery());
            String command = query.getOrDefault("command", "");
            String params = query.getOrDefault("params", "");
            List<String> p = Arrays.asList(params.split("\u00a7", -1));
            long seq = state.logRequest(command + " " + params);
            if (verbose) {
                System.out.println(command + " " + params);
            }
            reply = commands.handle(query.getOrDefault("database", ""), command, p, seq);
        } catch (RuntimeException e) {
            reply = ShwlCommands.error("ERRORE DEL SERVIZIO: " + e);
        }
        send(exchange, 200, "text/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    private void document(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/docs/".length());
        for (StandInData.Section doc : data.all("doc")) {
            if (ShwlCommands.documentFile(doc).equals(name)) {
                send(exchange, 200, "application/pdf", pdf(doc));
                return;
            }
        }
        send(exchange, 404, "text/plain; charset=utf-8", ("documento " + name + " non trovato").getBytes(StandardCharsets.UTF_8));
    }

    /** A one-page PDF with the document's description, shipment and text lines. */
    private static byte[] pdf(StandInData.Section doc) {
        List<String> lines = new ArrayList<>();
        lines.add(doc.get("description"));
        lines.add("Spedizione " + doc.get("spe") + " - documento " + doc.get("prog"));
        lines.addAll(Arrays.asList(doc.get("text").split("\\|")));
        StringBuilder content = new StringBuilder("BT /F1 12 Tf 50 790 Td 16 TL\n");
        for (String line : lines) {
            content.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        content.append("ET\n");
        byte[] stream = content.toString().getBytes(StandardCharsets.ISO_8859_1);
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                null,
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n");
            if (objects[i] == null) {
                write(out, "<< /Length " + stream.length + " >>\nstream\n");
                out.write(stream, 0, stream.length);
                write(out, "endstream\n");
            } else {
                write(out, objects[i] + "\n");
            }
            write(out, "endobj\n");
        }
        int xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format("%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        write(out, table.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }

    /**
     * The photo zip: every jpg in it is stored in the upload folder (a jpg that is empty or not a
     * JPEG is not imported and named in the error reply), the zip itself in upload/zip.
     */
    private void importZip(HttpExchange exchange) throws IOException {
        String reply;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, Object[]> parts = multipart(body, contentType);
            Object[] file = parts.get("file");
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod()) || file == null) {
                reply = "ERRORE: manca il campo file";
            } else {
                reply = importPhotos(new File((String) file[0]).getName(), (byte[]) file[1]);
            }
        }
        send(exchange, 200, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    private String importPhotos(String zipName, byte[] zip) throws IOException {
        File zipDir = new File(uploadDir, "zip");
        Files.createDirectories(zipDir.toPath());
        Files.write(new File(zipDir, zipName).toPath(), zip);
        Map<String, String> upload = new LinkedHashMap<>();
        upload.put("via", "zip");
        upload.put("size", String.valueOf(zip.length));
        state.put("upload", zipName, upload);

        String failed = null;
        int imported = 0;
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = entries.getNextEntry()) != null) {
                String name = new File(entry.getName()).getName();
                if (entry.isDirectory() || !name.toLowerCase().endsWith(".jpg")) {
                    continue;
                }
                byte[] jpg = entries.readAllBytes();
                if (jpg.length < 2 || (jpg[0] & 0xff) != 0xFF || (jpg[1] & 0xff) != 0xD8) {
                    failed = name;
                    continue;
                }
                Files.write(new File(uploadDir, name).toPath(), jpg);
                Map<String, String> row = new LinkedHashMap<>();
                row.put("via", "zip " + zipName);
                row.put("size", String.valueOf(jpg.length));
                state.put("upload", name, row);
                imported++;
            }
        } catch (IOException e) {
            return "ERRORE: " + zipName + " non e' uno zip valido";
        }
        if (failed != null) {
            return "ERRORE: immagine " + failed + " non importata";
        }
        return imported > 0 ? "OK" : "ERRORE: nessuna immagine jpg in " + zipName;
    }

    /** The parts of a multipart/form-data body: field name to {file name, bytes}. */
    private static Map<String, Object[]> multipart(byte[] body, String contentType) {
        Map<String, Object[]> parts = new HashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) {
            return parts;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0 || headersStart > body.length) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd > 0 && headersEnd < next) {
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                String name = headerParameter(headers, "name");
                String filename = headerParameter(headers, "filename");
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                if (name != null) {
                    parts.put(name, new Object[]{filename == null ? "" : filename, content});
                }
            }
            start = next;
        }
        return parts;
    }

    private static String headerParameter(String headers, String parameter) {
        String key = " " + parameter + "=\"";
        int at = headers.indexOf(key);
        if (at < 0) {
            key = ";" + parameter + "=\"";
            at = headers.indexOf(key);
        }
        if (at < 0) {
            return null;
        }
        int from = at + key.length();
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Decodes the raw query form-style as UTF-8. The bytes are rebuilt first: a client may send
     * non-ASCII characters (the § separator) as raw UTF-8 bytes, which arrive here as one char per
     * byte, or percent-encoded. A value that is not valid UTF-8 is read as ISO-8859-1 (a raw § byte).
     */
    static Map<String, String> decodeQuery(String rawQuery) {
        Map<String, String> values = new LinkedHashMap<>();
        if (rawQuery == null) {
            return values;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(formDecode(name), formDecode(value));
        }
        return values;
    }

    private static String formDecode(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '+') {
                bytes.write(' ');
            } else if (c == '%' && i + 2 < text.length() && isHex(text.charAt(i + 1)) && isHex(text.charAt(i + 2))) {
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c < 0x100) {
                bytes.write(c);
            } else {
                byte[] utf8 = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bytes.write(utf8, 0, utf8.length);
            }
        }
        byte[] raw = bytes.toByteArray();
        try {
            CharBuffer chars = StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(raw));
            return chars.toString();
        } catch (CharacterCodingException e) {
            return new String(raw, StandardCharsets.ISO_8859_1);
        }
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    // ---------------------------------------------------------------- on its own

    /**
     * Runs the stand-in until the process is stopped. Arguments, all optional, in order: HTTP
     * port (8080), FTP port (2121), data file (stubs/server/data.ini), upload folder
     * (target/standin-uploads). Every request is printed.
     */
    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int ftpPort = args.length > 1 ? Integer.parseInt(args[1]) : 2121;
        File dataFile = new File(args.length > 2 ? args[2] : "stubs/server/data.ini");
        File uploadDir = new File(args.length > 3 ? args[3] : "target/standin-uploads");
        WebServiceStandIn standIn = start(httpPort, ftpPort, dataFile, uploadDir, true);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            standIn.stop();
            stopped.countDown();
        }));
        System.out.println("Web service stand-in on " + standIn.baseUrl() + " (FTP 127.0.0.1:" + standIn.ftpPort()
                + ", user " + FTP_USER + "), data " + dataFile.getAbsolutePath() + ", uploads in "
                + uploadDir.getAbsolutePath());
        stopped.await();
    }
}
