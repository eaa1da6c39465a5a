// Stand-in for the public medical APIs that Sources.kt asks (Socrata/CDC, NIH RePORTER, openFDA,
// NCBI E-utilities, Europe PMC, MedlinePlus web service, Crossref), which these machines cannot
// reach. It is an HTTPS proxy on 127.0.0.1: it answers CONNECT, terminates TLS with a key it makes
// at start (keytool), and answers each call by searching stubs/records.tsv for the request's term.
//
// Run: java stubs/MedicalApis.java <port> <keystore.p12> <password>
// The app reaches it through -Dhttps.proxyHost/-Dhttps.proxyPort and the keystore as trust store.

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import javax.net.ssl.*;

public class MedicalApis {
    static final String HOSTS = "api.us.socrata.com,api.reporter.nih.gov,api.fda.gov,eutils.ncbi.nlm.nih.gov,"
        + "www.ebi.ac.uk,wsearch.nlm.nih.gov,api.crossref.org";

    record Rec(String api, String id, String title, String text, String where, String year, String tags) {
        boolean matches(String term) {
            String hay = (title + " " + text + " " + tags).toLowerCase();
            List<String> words = Arrays.stream(term.toLowerCase().split("[^a-z0-9]+")).filter(w -> w.length() >= 3).toList();
            return !words.isEmpty() && words.stream().allMatch(hay::contains);
        }
    }

    static List<Rec> records;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File store = new File(args[1]);
        char[] pw = args[2].toCharArray();
        store.getParentFile().mkdirs();
        store.delete();
        String san = Arrays.stream(HOSTS.split(",")).map(h -> "dns:" + h).collect(Collectors.joining(","));
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "stub",
            "-dname", "CN=medical-apis-stand-in", "-ext", "SAN=" + san, "-validity", "7", "-storetype", "PKCS12",
            "-keystore", store.getPath(), "-storepass", args[2], "-keypass", args[2]).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        records = Files.readAllLines(Paths.get("stubs/records.tsv")).stream().filter(l -> !l.startsWith("#") && !l.isBlank())
            .map(l -> l.split("\t", -1)).map(f -> new Rec(f[0], f[1], f[2], f[3], f[4], f[5], f[6])).toList();

        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("medical API stand-in ready on 127.0.0.1:" + port);
            while (true) {
                Socket s = server.accept();
                new Thread(() -> serve(s, tls)).start();
            }
        }
    }

    static void serve(Socket raw, SSLContext tls) {
        try (raw) {
            InputStream in = raw.getInputStream();
            String connect = readHead(in).get(0);
            String host = connect.split(" ")[1].split(":")[0];
            raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket(raw, host, raw.getPort(), true);
            s.setUseClientMode(false);
            InputStream tin = s.getInputStream();
            List<String> head = readHead(tin);
            int length = head.stream().filter(h -> h.toLowerCase().startsWith("content-length:"))
                .map(h -> Integer.parseInt(h.substring(15).trim())).findFirst().orElse(0);
            String body = new String(tin.readNBytes(length), StandardCharsets.UTF_8);
            URI uri = URI.create(head.get(0).split(" ")[1]);
            Map<String, String> q = new HashMap<>();
            if (uri.getRawQuery() != null) for (String kv : uri.getRawQuery().split("&")) {
                String[] p = kv.split("=", 2);
                q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
            String[] answer = answer(host, uri.getPath(), q, body);
            byte[] bytes = answer[2].getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + answer[0] + "\r\nContent-Type: " + answer[1] + "\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
            s.close();
        } catch (Exception e) {
            System.err.println("stand-in: " + e);
        }
    }

    static List<String> readHead(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1; ) {
            if (c == '\n') {
                String l = line.toString().replace("\r", "");
                if (l.isEmpty()) break;
                lines.add(l);
                line.setLength(0);
            } else line.append((char) c);
        }
        return lines;
    }

    static List<Rec> find(String api, String term, int max) {
        return records.stream().filter(r -> r.api.equals(api) && r.matches(term)).limit(max).toList();
    }

    static String js(String v) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : v.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static String arr(Stream<String> items) { return items.collect(Collectors.joining(",", "[", "]")); }

    static String group(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : null;
    }

    static int limit(Map<String, String> q, String key, int fallback) {
        return q.containsKey(key) ? Integer.parseInt(q.get(key)) : fallback;
    }

    /** Returns status, content type and body for one API call. */
    static String[] answer(String host, String path, Map<String, String> q, String body) {
        String json = "application/json";
        switch (host) {
            case "api.us.socrata.com": {
                String rows = arr(find("cdc", q.getOrDefault("q", ""), limit(q, "limit", 4)).stream().map(r ->
                    "{\"resource\":{\"name\":" + js(r.title) + ",\"description\":" + js(r.text) + ",\"attribution\":" + js(r.where)
                        + ",\"data_updated_at\":" + js(r.year + "-01-01T00:00:00.000Z") + ",\"columns_name\":"
                        + arr(Arrays.stream(r.tags.split(",")).map(MedicalApis::js)) + "},\"classification\":{\"domain_category\":\"Health\"},"
                        + "\"permalink\":" + js("https://data.cdc.gov/d/" + r.id) + "}"));
                return new String[] {"200 OK", json, "{\"results\":" + rows + "}"};
            }
            case "api.reporter.nih.gov": {
                if (path.endsWith("/publications/search")) {
                    String cores = group("\"core_project_nums\":\\[([^\\]]*)\\]", body);
                    Set<String> wanted = Arrays.stream(cores == null ? new String[0] : cores.split(","))
                        .map(c -> c.replace("\"", "")).collect(Collectors.toSet());
                    String rows = arr(records.stream().filter(r -> r.api.equals("pubmed") && wanted.contains(r.tags))
                        .map(r -> "{\"coreproject\":" + js(r.tags) + ",\"pmid\":" + r.id + "}"));
                    return new String[] {"200 OK", json, "{\"results\":" + rows + "}"};
                }
                String term = group("\"search_text\":\"((?:[^\"\\\\]|\\\\.)*)\"", body);
                String agency = group("\"agencies\":\\[\"([^\"]+)\"", body);
                String rows = arr(find("reporter", term == null ? "" : term, 50).stream()
                    .filter(r -> agency == null || r.tags.split(" ")[0].equals(agency)).limit(3).map(r ->
                        "{\"project_num\":" + js(r.id) + ",\"core_project_num\":" + js(r.tags.split(" ")[1]) + ",\"project_title\":"
                            + js(r.title) + ",\"abstract_text\":" + js(r.text) + ",\"agency_ic_admin\":{\"abbreviation\":"
                            + js(r.tags.split(" ")[0]) + "},\"fiscal_year\":" + r.year + ",\"organization\":{\"org_name\":" + js(r.where) + "}}"));
                return new String[] {"200 OK", json, "{\"results\":" + rows + "}"};
            }
            case "api.fda.gov": {
                // search=indications_and_usage:"phrase": the phrase must stand in the indication text.
                String phrase = group("indications_and_usage:\"([^\"]*)\"", q.getOrDefault("search", ""));
                List<Rec> hits = records.stream().filter(r -> r.api.equals("fda") && phrase != null && !phrase.isBlank()
                    && r.text.toLowerCase().contains(phrase.toLowerCase())).limit(limit(q, "limit", 3)).toList();
                if (hits.isEmpty())
                    return new String[] {"404 Not Found", json, "{\"error\":{\"code\":\"NOT_FOUND\",\"message\":\"No matches found!\"}}"};
                return new String[] {"200 OK", json, "{\"results\":" + arr(hits.stream().map(r ->
                    "{\"set_id\":" + js(r.id) + ",\"openfda\":{\"brand_name\":[" + js(r.title) + "],\"generic_name\":[" + js(r.where)
                        + "]},\"indications_and_usage\":[" + js(r.text) + "]}")) + "}"};
            }
            case "eutils.ncbi.nlm.nih.gov": {
                if (path.endsWith("esearch.fcgi")) {
                    String ids = arr(find("pubmed", q.getOrDefault("term", ""), limit(q, "retmax", 20)).stream().map(r -> js(r.id)));
                    return new String[] {"200 OK", json, "{\"esearchresult\":{\"idlist\":" + ids + "}}"};
                }
                List<String> ids = List.of(q.getOrDefault("id", "").split(","));
                String items = records.stream().filter(r -> r.api.equals("pubmed") && ids.contains(r.id)).map(r ->
                    js(r.id) + ":{\"uid\":" + js(r.id) + ",\"title\":" + js(r.title) + ",\"source\":" + js(r.where)
                        + ",\"pubdate\":" + js(r.year) + "}").collect(Collectors.joining(","));
                return new String[] {"200 OK", json, "{\"result\":{\"uids\":" + arr(ids.stream().map(MedicalApis::js))
                    + (items.isEmpty() ? "" : "," + items) + "}}"};
            }
            case "www.ebi.ac.uk": {
                // query=(term) AND (OPEN_ACCESS:Y) or (term) AND (SRC:PMC)
                String query = q.getOrDefault("query", "");
                String term = group("^\\((.*)\\) AND \\(", query);
                String filter = query.contains("SRC:PMC") ? "PMC" : "OA";
                String rows = arr(find("ebi", term == null ? "" : term, 50).stream()
                    .filter(r -> List.of(r.tags.split(" ")).contains(filter)).limit(limit(q, "pageSize", 4)).map(r ->
                        "{\"title\":" + js(r.title) + (r.id.startsWith("PMC") ? ",\"pmcid\":" : ",\"pmid\":") + js(r.id)
                            + ",\"journalTitle\":" + js(r.where) + ",\"pubYear\":" + js(r.year) + "}"));
                return new String[] {"200 OK", json, "{\"resultList\":{\"result\":" + rows + "}}"};
            }
            case "wsearch.nlm.nih.gov": {
                List<Rec> hits = find("medline", q.getOrDefault("term", ""), limit(q, "retmax", 4));
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><nlmSearchResult><list num=\"" + hits.size() + "\">");
                for (int i = 0; i < hits.size(); i++) {
                    Rec r = hits.get(i);
                    xml.append("<document rank=\"").append(i).append("\" url=\"").append(r.id).append("\"><content name=\"title\">")
                        .append(r.title.replace("&", "&amp;").replace("<", "&lt;")).append("</content></document>");
                }
                return new String[] {"200 OK", "application/xml", xml.append("</list></nlmSearchResult>").toString()};
            }
            case "api.crossref.org": {
                String items = arr(find("crossref", q.getOrDefault("query", ""), limit(q, "rows", 3)).stream().map(r ->
                    "{\"title\":[" + js(r.title) + "],\"URL\":" + js("https://doi.org/" + r.id) + ",\"container-title\":[\"JAMA Network Open\"]}"));
                return new String[] {"200 OK", json, "{\"message\":{\"items\":" + items + "}}"};
            }
            default:
                return new String[] {"404 Not Found", "text/plain", "No stand-in for " + host};
        }
    }
}
