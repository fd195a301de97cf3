package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's server. The app POSTs one binary request to {@code <base>/?sid=FF}
 * (app.network.NetworkRequest) and reads a reply of chunks; this program speaks that protocol on
 * 127.0.0.1 and does the work from its own data file (world.txt): login and sessions, search,
 * address lookup, places, weather, parking and Twitter proxy requests. Package purchase is never
 * paid here.
 *
 * <p>Start: {@code java -cp target/classes server.StandInServer [port [world.txt]]} (port 8008 by
 * default). Each request type is served by a {@link Service} registered in {@link #register}.
 */
public final class StandInServer {

    public static final int DEFAULT_PORT = 8008;

    /** Serves one request type: reads the payload from the request, adds chunks to the reply. */
    interface Service {
        void serve(Request request, Wire.Reply reply) throws IOException;
    }

    /** One decoded request: the header fields, its session (null when none) and its payload. */
    static final class Request {
        int sessionId;
        int type;
        int chunksReceived;
        boolean retry;
        int flags;
        final Map<Integer, String> stats = new HashMap<>();
        Session session;
        DataInputStream in;
    }

    /** A login session: the id given at login and the state kept for it. */
    public static final class Session {
        public final int id;
        public int requests;
        String device = "";
        String twitterUser;
        String parkedPlate;
        String parkedZone;
        long parkedSince;
        final Map<Integer, String> audit = new HashMap<>();
        /** The advert reports received (request 27): "status kind company place" each. */
        public final java.util.List<String> reports = new java.util.concurrent.CopyOnWriteArrayList<>();

        Session(int id) {
            this.id = id;
        }
    }

    final World world;
    private final HttpServer http;
    private final Map<Integer, Service> services = new HashMap<>();
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public StandInServer(int port, String worldPath) throws IOException {
        world = World.load(worldPath);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::exchange);
        http.createContext("/avatar", this::avatar);
        new Services(this).registerAll();
        register(18, (req, reply) -> server.tiles.TileService.shared().serve(req.in, reply::chunk));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StandInServer server = new StandInServer(port, args.length > 1 ? args[1] : null);
        server.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + server.port()
                + " (JAD Param-Server: http://127.0.0.1:" + server.port() + ")");
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The session with this id, or null when the server never gave it. */
    public Session session(int id) {
        return sessions.get(id);
    }

    /** Adds or replaces the service of a request type. */
    void register(int type, Service service) {
        services.put(type, service);
    }

    /** A new session with a fresh positive id. */
    Session newSession() {
        while (true) {
            int id = 1 + random.nextInt(Integer.MAX_VALUE - 1);
            Session s = new Session(id);
            if (sessions.putIfAbsent(id, s) == null) {
                return s;
            }
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            byte[] reply = handle(body);
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, reply.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply);
            }
        } finally {
            ex.close();
        }
    }

    /** GET /avatar?user=NAME: the PNG avatar of a Twitter user (the URL a tweet list carries). */
    private void avatar(HttpExchange ex) throws IOException {
        try {
            String q = ex.getRequestURI().getRawQuery();
            String user = q != null && q.startsWith("user=")
                    ? java.net.URLDecoder.decode(q.substring(5), "UTF-8") : "";
            byte[] png = Services.avatar(user);
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(png);
            }
        } finally {
            ex.close();
        }
    }

    /** Decodes the request header, checks the session and runs the service of the type. */
    byte[] handle(byte[] body) throws IOException {
        Request req = new Request();
        req.in = new DataInputStream(new ByteArrayInputStream(body));
        Wire.Reply reply = new Wire.Reply();
        int version = req.in.readByte();
        req.sessionId = req.in.readInt();
        req.type = req.in.readByte();
        req.chunksReceived = req.in.readInt();
        req.retry = req.in.readBoolean();
        req.flags = req.in.readByte();
        req.in.readBoolean();
        int n = req.in.readByte();
        for (int i = 0; i < n; i++) {
            req.stats.put(req.in.readInt(), req.in.readUTF());
        }
        reply.headerInt = req.sessionId;
        if (version != 4) {
            reply.error(-2, "Unsupported request version " + version);
            return reply.finish();
        }
        if (req.sessionId != -1) {
            req.session = sessions.get(req.sessionId);
            // Login (type 8) with an unknown id just gives a new session.
            if (req.session == null && req.type != 8) {
                // An id this server never gave: the client logs in again.
                reply.error(-61, "Unknown session");
                return reply.finish();
            }
        }
        Service service = services.get(req.type);
        if (req.session != null) {
            req.session.requests++;
        }
        if (service == null) {
            reply.error(-2, "Unsupported request type " + req.type);
        } else {
            try {
                service.serve(req, reply);
            } catch (IOException | RuntimeException e) {
                reply.error(-2, "Bad request of type " + req.type + ": " + e);
            }
        }
        return reply.finish();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int r;
        while ((r = in.read(buf)) > 0) {
            out.write(buf, 0, r);
        }
        return out.toByteArray();
    }
}
