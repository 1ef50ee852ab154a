// Stand-in for the app's PHP web server (http://<IP_Server>/app/appplanner1/*.php), JDK only, data in memory.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves /app/appplanner1/&lt;name&gt;.php for the endpoints the app calls. Parameters come
 * from the query string and from a form body; replies are a JSON array (form callers), a
 * {"result":[...]} object (query-string callers) or plain text ok/error/errorFoto (upload callers).
 */
public final class StandInServer {
    public static final Path DEFAULT_SEED = Paths.get("stubs", "server", "seed.txt");
    private static final String BASE = "/app/appplanner1/";
    private static final DateTimeFormatter APP_DT = DateTimeFormatter.ofPattern("yyyy-M-d H:m:s");
    private static final DateTimeFormatter APP_DATE = DateTimeFormatter.ofPattern("yyyy-M-d");
    private static final DateTimeFormatter APP_TIME = DateTimeFormatter.ofPattern("H:m:s");
    private static final DateTimeFormatter OUT_DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    private final Map<String, Integer> seq = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private HttpServer http;
    private ExecutorService pool;

    private StandInServer() {}

    public static StandInServer start(int port) throws IOException {
        return start(port, DEFAULT_SEED);
    }

    public static StandInServer start(int port, Path seed) throws IOException {
        StandInServer s = new StandInServer();
        s.loadSeed(seed);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.createContext(BASE, s::handle);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Copies of the stored records of a table (empty list for an unknown table). */
    public synchronized List<Map<String, String>> rows(String table) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : table(table)) out.add(new LinkedHashMap<>(r));
        return out;
    }

    /** Bytes of a stored image; the key is the "foto" field of a row (e.g. "huellas/1"). */
    public synchronized byte[] image(String key) {
        byte[] b = images.get(key);
        return b == null ? null : b.clone();
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, DEFAULT_SEED);
        System.out.println(s.port());
    }

    // ---- seed and store ----

    private void loadSeed(Path seed) throws IOException {
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] parts = line.split("\\|", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                row.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
            }
            table(parts[0].trim()).add(row);
        }
    }

    private List<Map<String, String>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    private Map<String, String> find(String table, String key, String value) {
        for (Map<String, String> r : table(table)) if (value.equals(r.get(key))) return r;
        return null;
    }

    private Map<String, String> emp(String id) {
        return id.isEmpty() ? null : find("empleados", "id", id);
    }

    /** Adds a row with a server-assigned number "n"; img (may be null) is kept under "table/n". */
    private Map<String, String> insert(String table, Map<String, String> row, byte[] img) {
        int n = seq.merge(table, 1, Integer::sum);
        row.put("n", String.valueOf(n));
        row.put("foto", "");
        if (img != null) attach(table, row, img);
        table(table).add(row);
        return row;
    }

    private void attach(String table, Map<String, String> row, byte[] img) {
        String key = table + "/" + row.get("n");
        images.put(key, img);
        row.put("foto", key);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(BASE.length());
            if (path.startsWith("huellas/") && path.endsWith(".jpg")) {
                byte[] img = image("huellas/" + path.substring(8, path.length() - 4));
                if (img == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "image/jpeg", img);
                return;
            }
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "127.0.0.1:" + port();
            String reply = path.endsWith(".php") ? answer(path.substring(0, path.length() - 4), p, host) : null;
            if (reply == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                boolean json = reply.startsWith("[") || reply.startsWith("{");
                send(ex, 200, json ? "application/json; charset=utf-8" : "text/plain; charset=utf-8",
                        reply.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String v(Map<String, String> p, String k) {
        String s = p.get(k);
        return s == null ? "" : s.trim();
    }

    // ---- endpoints ----

    private synchronized String answer(String name, Map<String, String> p, String host) {
        switch (name) {
            case "acces": {
                Map<String, String> a = find("cuentas", "usuario", v(p, "usuario"));
                boolean good = a != null && a.get("password").equalsIgnoreCase(v(p, "password"));
                return arr("logstatus", good ? Integer.parseInt(a.get("logstatus")) : 0);
            }
            case "buscaUsuario_v1":
                return arr("existeUsuario", emp(v(p, "id")) != null ? "ok" : "error");
            case "idBuscaNombre": {
                Map<String, String> e = emp(v(p, "id"));
                return arr("nombreObtenido", e == null ? "error" : e.get("nombre"));
            }
            case "getUsuarios": {
                List<String> out = new ArrayList<>();
                for (Map<String, String> e : table("empleados"))
                    if (matches(e.get("nombre"), v(p, "palabra")))
                        out.add(obj("id", e.get("id"), "nombre", e.get("nombre"), "alias", e.get("alias")));
                return result(out);
            }
            case "updateAlias": {
                Map<String, String> e = emp(v(p, "idUsuario"));
                String alias = v(p, "alias");
                Map<String, String> other = alias.isEmpty() ? null : find("empleados", "alias", alias);
                if (e == null || alias.isEmpty() || (other != null && other != e)) return arr("alias", "error");
                e.put("alias", alias);
                return arr("alias", "ok");
            }
            case "existeAlias": {
                String alias = v(p, "alias");
                Map<String, String> e = alias.isEmpty() ? null : find("empleados", "alias", alias);
                return arr("alias", e == null ? "error" : e.get("id"));
            }
            case "pidUsuarioDevice": {
                String id = v(p, "id"), dev = v(p, "idDevice");
                if (emp(id) == null) return arr("pidDevice", -1);
                int used = 0;
                for (Map<String, String> d : table("dispositivos")) {
                    if (!dev.equals(d.get("idDevice"))) continue;
                    if (id.equals(d.get("id"))) return arr("pidDevice", Integer.parseInt(d.get("pid")));
                    used++;
                }
                if (used > 1000) return arr("pidDevice", -1);
                insert("dispositivos", row("idDevice", dev, "id", id, "pid", String.valueOf(used)), null);
                return arr("pidDevice", used);
            }
            case "noEmpleadoDevice": {
                String dev = v(p, "idDevice"), pid = v(p, "idUsDevice");
                for (Map<String, String> d : table("dispositivos"))
                    if (dev.equals(d.get("idDevice")) && pid.equals(d.get("pid"))) return arr("noEmpleado", d.get("id"));
                return arr("noEmpleado", "error");
            }
            case "subirHuella": {
                String id = v(p, "id");
                if (emp(id) == null || v(p, "image").isEmpty()) return "error";
                byte[] img = decodeImage(v(p, "image"));
                if (img == null) return "errorFoto";
                insert("huellas", row("id", id, "data", v(p, "data"), "fecha_hora", LocalDateTime.now().format(OUT_DT)), img);
                return "ok";
            }
            case "getFeatureData": {
                String data = "error";
                for (Map<String, String> h : table("huellas"))
                    if (h.get("id").equals(v(p, "id")) && !h.get("data").isEmpty()) data = h.get("data");
                return arr("cadenaObtenida", data);
            }
            case "getHuella":
            case "getAllImages": {
                List<String> out = new ArrayList<>();
                for (Map<String, String> h : table("huellas"))
                    if (name.equals("getAllImages") || h.get("id").equals(v(p, "id")))
                        out.add(obj("url", "http://" + host + BASE + "huellas/" + h.get("n") + ".jpg"));
                return result(out);
            }
            case "insert_v3":
            case "insert_salida_v3": {
                String id = v(p, "id"), ub = v(p, "idUbicacion");
                if (emp(id) == null) return arr("insertado", 0);
                Map<String, String> u = find("ubicaciones", "id", ub);
                LocalDateTime now = LocalDateTime.now();
                asistencia(row("idUsuario", id, "idCliente", u == null ? "0" : u.get("idCliente"), "idUbicacion", ub,
                        "fecha", now.format(APP_DATE), "tiempo", now.format(APP_TIME),
                        "status", name.equals("insert_v3") ? "1" : "2", "idLatitud", "0", "idLongitud", "0"));
                return arr("insertado", 1);
            }
            case "insertar_asistencia_sin": {
                Map<String, String> r = pick(p, "idUsuario", "idCliente", "idUbicacion", "fecha", "tiempo", "status",
                        "idLatitud", "idLongitud");
                if (emp(r.get("idUsuario")) == null || when(r) == null || r.get("status").isEmpty())
                    return arr("inserAsistenciaSin", 0);
                asistencia(r);
                return arr("inserAsistenciaSin", 1);
            }
            case "subirFotoAsistencia": {
                Map<String, String> r = row("idUsuario", v(p, "idUsuario"), "idCliente", v(p, "idCliente"),
                        "idUbicacion", v(p, "idUbicacion"), "fecha", v(p, "fechaHuella"), "tiempo", v(p, "horaHuella"),
                        "status", v(p, "statusAsistencia"), "idLatitud", v(p, "idLatitud"), "idLongitud", v(p, "idLongitud"));
                if (emp(r.get("idUsuario")) == null || when(r) == null || r.get("status").isEmpty()
                        || v(p, "image").isEmpty()) return "error";
                byte[] img = decodeImage(v(p, "image"));
                if (img == null) return "errorFoto";
                attach("asistencias", asistencia(r), img);
                return "ok";
            }
            case "getAsistenciasUbicacion": {
                LocalDateTime from = LocalDateTime.now().minusHours("1".equals(v(p, "horas")) ? 48 : 24);
                List<Map<String, String>> hits = new ArrayList<>();
                for (Map<String, String> a : table("asistencias")) {
                    LocalDateTime t = when(a);
                    Map<String, String> e = emp(a.get("idUsuario"));
                    if (a.get("idUbicacion").equals(v(p, "idUbicacion")) && t != null && t.isAfter(from)
                            && e != null && matches(e.get("nombre"), v(p, "palabra"))) hits.add(a);
                }
                hits.sort(Comparator.comparing(StandInServer::when).reversed());
                List<String> out = new ArrayList<>();
                for (Map<String, String> a : hits) {
                    String st = a.get("status");
                    out.add(obj("id", a.get("idUsuario"), "nombre", emp(a.get("idUsuario")).get("nombre"),
                            "fecha_hora", when(a).format(OUT_DT),
                            "status_asistencia", st.equals("1") ? "ENTRADA" : st.equals("2") ? "SALIDA" : st));
                }
                return result(out);
            }
            case "buscaClientes": {
                List<String> out = new ArrayList<>();
                for (Map<String, String> c : table("clientes"))
                    if (matches(c.get("nombre"), v(p, "palabra"))) out.add(obj("id", c.get("id"), "nombre", c.get("nombre")));
                return result(out);
            }
            case "buscaUbicaciones_v3":
            case "getUbicacionesAsistencia": {
                String cli = name.equals("buscaUbicaciones_v3") ? v(p, "idCliente") : "0";
                List<String> out = new ArrayList<>();
                for (Map<String, String> u : table("ubicaciones"))
                    if (ofClient(u, cli) && matches(u.get("nombre"), v(p, "palabra")))
                        out.add(obj("id", u.get("id"), "nombre", u.get("nombre")));
                return result(out);
            }
            case "buscaUbicacionesCercanas_vDev": {
                double lat = num(v(p, "latitud")), lng = num(v(p, "longitud"));
                List<Object[]> hits = new ArrayList<>();
                for (Map<String, String> u : table("ubicaciones"))
                    if (ofClient(u, v(p, "idCliente")) && matches(u.get("nombre"), v(p, "palabra")) && !Double.isNaN(lat + lng))
                        hits.add(new Object[]{km(lat, lng, num(u.get("latitud")), num(u.get("longitud"))), u});
                hits.sort(Comparator.comparingDouble(h -> (Double) h[0]));
                List<String> out = new ArrayList<>();
                for (Object[] h : hits) {
                    @SuppressWarnings("unchecked") Map<String, String> u = (Map<String, String>) h[1];
                    Map<String, String> c = find("clientes", "id", u.get("idCliente"));
                    out.add(obj("id", u.get("id"), "nombre", u.get("nombre"), "cliente", c == null ? "" : c.get("nombre"),
                            "latitud", u.get("latitud"), "longitud", u.get("longitud"),
                            "distancia", String.format(java.util.Locale.US, "%.6f", (Double) h[0])));
                }
                return result(out);
            }
            case "insertaGPS": {
                Map<String, String> u = find("ubicaciones", "id", v(p, "idUbicacion"));
                double lat = num(v(p, "latitud")), lng = num(v(p, "longitud"));
                if (u == null || Double.isNaN(lat + lng)) return result(List.of(obj("status", "error")));
                u.put("latitud", v(p, "latitud"));
                u.put("longitud", v(p, "longitud"));
                return result(List.of(obj("status", "ok")));
            }
            case "inserta_ubicacion": {
                String id = v(p, "id"), ub = v(p, "idUbicacion");
                if (emp(id) == null || find("ubicaciones", "id", ub) == null) return arr("insertaUbicacion", 0);
                for (Map<String, String> a : table("asignaciones"))
                    if (a.get("id").equals(id) && a.get("idUbicacion").equals(ub)) return arr("insertaUbicacion", 1);
                table("asignaciones").add(row("id", id, "idCliente", v(p, "idCliente"), "idUbicacion", ub));
                return arr("insertaUbicacion", 1);
            }
            case "buscaUsuarios": {
                List<String> out = new ArrayList<>();
                for (Map<String, String> e : table("empleados")) {
                    boolean assigned = false;
                    for (Map<String, String> a : table("asignaciones"))
                        assigned |= a.get("id").equals(e.get("id")) && a.get("idUbicacion").equals(v(p, "idUbicacion"));
                    if (assigned && matches(e.get("nombre"), v(p, "palabra")))
                        out.add(obj("id", e.get("id"), "nombre", e.get("nombre")));
                }
                return result(out);
            }
            case "buscaEventos": return types("tipos_evento");
            case "buscaTipoVisitante": return types("tipos_visitante");
            case "incidenciasTeCoordinacion": return types("incidencias_te");
            case "incidenciasFaltanteCoordinacion": return types("incidencias_faltante");
            case "subirEvento": {
                Map<String, String> r = pick(p, "tipo", "comentario", "idUsuario", "idUbicacion", "idLatitud", "idLongitud");
                if (r.get("tipo").isEmpty()) return "error";
                byte[] img = v(p, "image").isEmpty() ? null : decodeImage(v(p, "image"));
                if (!v(p, "image").isEmpty() && img == null) return "errorFoto";
                r.put("fecha_hora", LocalDateTime.now().format(OUT_DT));
                insert("eventos", r, img);
                return "ok";
            }
            case "subirVisitante": {
                String b64 = v(p, "image").isEmpty() ? v(p, "imagen") : v(p, "image");
                Map<String, String> r = pick(p, "tipo", "comentario");
                if (r.get("tipo").isEmpty()) return "error";
                byte[] img = b64.isEmpty() ? null : decodeImage(b64);
                if (!b64.isEmpty() && img == null) return "errorFoto";
                r.put("fecha_hora", LocalDateTime.now().format(OUT_DT));
                r.put("hora_entrada_real", "");
                r.put("hora_salida_real", "");
                insert("visitantes", r, img).put("clave", r.get("n"));
                return "ok";
            }
            case "visitantesRegistro": {
                List<String> out = new ArrayList<>();
                for (Map<String, String> r : table("visitantes"))
                    out.add(obj("clave", r.get("clave"), "tipo", r.get("tipo"), "comentario", r.get("comentario"),
                            "fecha_hora", r.get("fecha_hora"), "hora_entrada_real", r.get("hora_entrada_real"),
                            "hora_salida_real", r.get("hora_salida_real")));
                return result(out);
            }
            case "subirHoraReal": {
                Map<String, String> r = find("visitantes", "clave", v(p, "clave"));
                String key = p.containsKey("horaEntradaReal") ? "horaEntradaReal"
                        : p.containsKey("horaSalidaReal") ? "horaSalidaReal" : null;
                if (r == null || key == null) return arr("statusHoraReal", 0);
                r.put(key.equals("horaEntradaReal") ? "hora_entrada_real" : "hora_salida_real", v(p, key));
                return arr("statusHoraReal", 1);
            }
            case "subirFotoVisitante": {
                Map<String, String> r = find("visitantes", "clave", v(p, "clave"));
                if (r == null || v(p, "image").isEmpty()) return "error";
                byte[] img = decodeImage(v(p, "image"));
                if (img == null) return "errorFoto";
                attach("visitantes", r, img);
                return "ok";
            }
            case "subirCoordinacion": {
                Map<String, String> r = pick(p, "idUsuario", "tipoIncidenciaTE", "fechaIncidencia", "idUsuarioFaltante",
                        "tipoFaltante", "comentario");
                if (emp(r.get("idUsuario")) == null || r.get("tipoIncidenciaTE").isEmpty()) return "error";
                insert("coordinaciones", r, null);
                return "ok";
            }
            case "insertar_horario": {
                Map<String, String> r = pick(p, "idUsuario", "idCliente", "idUbicacion", "lunes", "martes", "miercoles",
                        "jueves", "viernes", "sabado", "domingo", "hEntrada", "hSalida", "turno");
                if (emp(r.get("idUsuario")) == null) return arr("inserHorario", 0);
                insert("horarios", r, null);
                return arr("inserHorario", 1);
            }
            default:
                return null;
        }
    }

    /** Stores an attendance, or returns the existing one with the same idUsuario+fecha+tiempo+status. */
    private Map<String, String> asistencia(Map<String, String> r) {
        for (Map<String, String> a : table("asistencias"))
            if (a.get("idUsuario").equals(r.get("idUsuario")) && a.get("fecha").equals(r.get("fecha"))
                    && a.get("tiempo").equals(r.get("tiempo")) && a.get("status").equals(r.get("status"))) return a;
        return insert("asistencias", r, null);
    }

    private static LocalDateTime when(Map<String, String> a) {
        try {
            return LocalDateTime.parse(a.get("fecha") + " " + a.get("tiempo"), APP_DT);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private String types(String table) {
        List<Map<String, String>> rs = new ArrayList<>(table(table));
        rs.sort(Comparator.comparingInt(r -> Integer.parseInt(r.get("id"))));
        List<String> out = new ArrayList<>();
        for (Map<String, String> r : rs) out.add(obj("id", r.get("id"), "descripcion", r.get("descripcion")));
        return result(out);
    }

    private static boolean ofClient(Map<String, String> u, String idCliente) {
        return idCliente.isEmpty() || idCliente.equals("0") || idCliente.equals(u.get("idCliente"));
    }

    private static boolean matches(String text, String palabra) {
        return palabra.isEmpty() || text.toLowerCase().contains(palabra.toLowerCase());
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s);
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    /** Haversine distance in km. */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(a));
    }

    /** Base64 (whitespace ignored) of a JPEG or PNG, or null when it is neither. */
    private static byte[] decodeImage(String b64) {
        byte[] b;
        try {
            b = Base64.getDecoder().decode(b64.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
        boolean jpeg = b.length > 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8 && (b[2] & 0xff) == 0xFF;
        boolean png = b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
        return jpeg || png ? b : null;
    }

    // ---- tiny JSON / row helpers ----

    private static Map<String, String> row(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, String> pick(Map<String, String> p, String... keys) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String k : keys) m.put(k, v(p, k));
        return m;
    }

    private static String arr(String key, Object value) {
        return "[" + obj(key, value) + "]";
    }

    private static String result(List<String> objs) {
        return "{\"result\":[" + String.join(",", objs) + "]}";
    }

    private static String obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append(q(String.valueOf(kv[i]))).append(':');
            sb.append(kv[i + 1] instanceof Number ? kv[i + 1].toString() : q(kv[i + 1] == null ? "" : kv[i + 1].toString()));
        }
        return sb.append('}').toString();
    }

    private static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}
