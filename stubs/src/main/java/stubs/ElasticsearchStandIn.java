/*
 * Every HTTP request goes through one synchronized handler, which splits the path into its
 * segments and dispatches on the first and second. Documents are kept per index in maps that hold
 * their insertion order. A search filters them with matches, then sorts them, then slices them by
 * from and size.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for an Elasticsearch 8 server, which can't be had here. It keeps its indices in memory
 * and answers, on 127.0.0.1 and port 9200 or the first argument, the REST calls that the
 * program's index and document templates make: index create, mapping, delete and exists; document
 * index, bulk index, update, delete; and searches by match_all, match (on _id, on the whole value
 * of a keyword field of the mapping, or on the words of any other field), bool (must) and
 * wrapper, with sort, from and size.
 */
public class ElasticsearchStandIn {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String MEDIA_TYPE = "application/vnd.elasticsearch+json;compatible-with=8";

    /** Index name to its documents, id to source, in the order of their first write. */
    private final Map<String, Map<String, ObjectNode>> indices = new ConcurrentHashMap<>();
    /** Index name to its mapping, as sent. */
    private final Map<String, JsonNode> mappings = new ConcurrentHashMap<>();
    private long seqNo;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ElasticsearchStandIn standIn = new ElasticsearchStandIn();
        server.createContext("/", standIn::handle);
        server.start();
        System.out.println("elasticsearch stand-in on 127.0.0.1:" + port);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = Arrays.stream(exchange.getRequestURI().getPath().split("/")).filter(p -> !p.isEmpty()).toArray(String[]::new);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.length > 0 && path[0].equals("_bulk")) {
                bulk(exchange, body);
            } else if (path.length == 1) {
                index(exchange, method, path[0]);
            } else if (path[1].equals("_mapping") && method.equals("PUT")) {
                if (exists(exchange, path[0])) {
                    // The new mapping replaces any earlier one whole, whereas Elasticsearch merges
                    // new fields into the existing mapping and rejects conflicting changes.
                    mappings.put(path[0], JSON.readTree(body));
                    reply(exchange, 200, acknowledged());
                }
            } else if (path[1].equals("_doc")) {
                document(exchange, method, path[0], path.length > 2 ? path[2] : null, body);
            } else if (path[1].equals("_update")) {
                update(exchange, path[0], path[2], (ObjectNode) JSON.readTree(body).get("doc"));
            } else if (path[1].equals("_search")) {
                search(exchange, path[0], body.isEmpty() ? JSON.createObjectNode() : JSON.readTree(body));
            } else {
                error(exchange, 400, "illegal_argument_exception", "unsupported " + method + " " + exchange.getRequestURI());
            }
        } catch (RuntimeException e) {
            error(exchange, 400, "parse_exception", String.valueOf(e.getMessage()));
        }
    }

    private void index(HttpExchange exchange, String method, String name) throws IOException {
        switch (method) {
            case "HEAD" -> reply(exchange, indices.containsKey(name) ? 200 : 404, null);
            case "PUT" -> {
                if (indices.putIfAbsent(name, new LinkedHashMap<>()) != null) {
                    error(exchange, 400, "resource_already_exists_exception", "index [" + name + "] already exists");
                } else {
                    reply(exchange, 200, acknowledged().put("shards_acknowledged", true).put("index", name));
                }
            }
            case "DELETE" -> {
                if (exists(exchange, name)) {
                    indices.remove(name);
                    mappings.remove(name);
                    reply(exchange, 200, acknowledged());
                }
            }
            default -> error(exchange, 400, "illegal_argument_exception", "unsupported " + method + " /" + name);
        }
    }

    private void document(HttpExchange exchange, String method, String name, String id, String body) throws IOException {
        if (method.equals("DELETE")) {
            Map<String, ObjectNode> docs = indices.get(name);
            boolean found = docs != null && docs.remove(id) != null;
            reply(exchange, found ? 200 : 404, written(name, id, found ? "deleted" : "not_found"));
        } else {
            String docId = id != null ? id : UUID.randomUUID().toString();
            String result = put(name, docId, (ObjectNode) JSON.readTree(body));
            reply(exchange, result.equals("created") ? 201 : 200, written(name, docId, result));
        }
    }

    private void update(HttpExchange exchange, String name, String id, ObjectNode doc) throws IOException {
        ObjectNode source = indices.getOrDefault(name, Map.of()).get(id);
        if (source == null) {
            error(exchange, 404, "document_missing_exception", "[" + id + "]: document missing");
            return;
        }
        // setAll merges only top-level fields, so a nested object in the partial doc replaces the
        // stored one, whereas Elasticsearch merges partial documents recursively.
        source.setAll(doc);
        reply(exchange, 200, written(name, id, "updated"));
    }

    private void bulk(HttpExchange exchange, String body) throws IOException {
        ArrayNode items = JSON.createArrayNode();
        String[] lines = body.split("\n");
        for (int i = 0; i + 1 < lines.length; i += 2) {
            JsonNode action = JSON.readTree(lines[i]);
            // Each action, whatever its type, indexes the next line as source, and errors is
            // always false; in Elasticsearch delete has no source line and create fails on an
            // existing id.
            String type = action.fieldNames().next();
            JsonNode meta = action.get(type);
            String id = meta.hasNonNull("_id") ? meta.get("_id").asText() : UUID.randomUUID().toString();
            String name = meta.get("_index").asText();
            String result = put(name, id, (ObjectNode) JSON.readTree(lines[i + 1]));
            ObjectNode item = written(name, id, result).put("status", result.equals("created") ? 201 : 200);
            items.addObject().set(type, item);
        }
        reply(exchange, 200, JSON.createObjectNode().put("took", 1).put("errors", false).set("items", items));
    }

    private void search(HttpExchange exchange, String name, JsonNode request) throws IOException {
        if (!exists(exchange, name)) {
            return;
        }
        Map<String, ObjectNode> docs = indices.get(name);
        List<Map.Entry<String, ObjectNode>> hits = new ArrayList<>();
        for (Map.Entry<String, ObjectNode> doc : docs.entrySet()) {
            if (matches(request.get("query"), doc.getKey(), doc.getValue(), mappings.getOrDefault(name, JSON.createObjectNode()))) {
                hits.add(doc);
            }
        }
        for (JsonNode sort : reversed(request.get("sort"))) {
            String field = sort.isTextual() ? sort.asText() : sort.fieldNames().next();
            boolean desc = sort.isObject() && "desc".equals(sort.get(field).path("order").asText());
            Comparator<Map.Entry<String, ObjectNode>> order = Comparator.comparing(hit -> hit.getValue().get(field), ElasticsearchStandIn::compare);
            // Reversing the comparator also moves documents that lack the field to the front of a
            // descending sort, while Elasticsearch puts missing values last in either order by
            // default.
            hits.sort(desc ? order.reversed() : order);
        }
        int from = request.path("from").asInt(0);
        int size = request.path("size").asInt(10);
        ArrayNode page = JSON.createArrayNode();
        for (Map.Entry<String, ObjectNode> hit : hits.subList(Math.min(from, hits.size()), Math.min(from + size, hits.size()))) {
            page.addObject().put("_index", name).put("_id", hit.getKey()).put("_score", 1.0).set("_source", hit.getValue());
        }
        ObjectNode answer = JSON.createObjectNode().put("took", 1).put("timed_out", false);
        answer.putObject("_shards").put("total", 1).put("successful", 1).put("skipped", 0).put("failed", 0);
        ObjectNode hitsNode = answer.putObject("hits");
        // The total here is always exact, while Elasticsearch by default counts exactly only up to
        // 10,000 hits and reports gte beyond that.
        hitsNode.putObject("total").put("value", hits.size()).put("relation", "eq");
        hitsNode.put("max_score", hits.isEmpty() ? null : 1.0);
        hitsNode.set("hits", page);
        reply(exchange, 200, answer);
    }

    /**
     * match_all; match on _id and on a keyword field by the whole value, on other fields when any
     * word of the query is a word of the field (case aside), as an analysed text field matches;
     * wrapper, a query as base64 JSON text; bool, each of its must queries.
     */
    private static boolean matches(JsonNode query, String id, ObjectNode source, JsonNode mapping) {
        if (query == null || query.has("match_all")) {
            return true;
        }
        if (query.has("wrapper")) {
            try {
                return matches(JSON.readTree(Base64.getDecoder().decode(query.get("wrapper").get("query").asText())), id, source, mapping);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        if (query.has("bool")) {
            // Only must is read, so a bool holding only filter, should or must_not clauses matches
            // every document here.
            return asList(query.get("bool").get("must")).stream().allMatch(must -> matches(must, id, source, mapping));
        }
        if (query.has("match")) {
            String field = query.get("match").fieldNames().next();
            JsonNode value = query.get("match").get(field);
            String text = (value.isObject() ? value.get("query") : value).asText();
            if (field.equals("_id")) {
                return text.equals(id);
            }
            if ("keyword".equals(mapping.path("properties").path(field).path("type").asText())) {
                return text.equals(source.path(field).asText());
            }
            List<String> words = words(source.path(field).asText());
            return words(text).stream().anyMatch(words::contains);
        }
        throw new IllegalArgumentException("unsupported query " + query);
    }

    private static List<String> words(String text) {
        return Arrays.stream(text.toLowerCase().split("[^\\p{L}\\p{N}]+")).filter(w -> !w.isEmpty()).toList();
    }

    private static List<JsonNode> asList(JsonNode node) {
        List<JsonNode> list = new ArrayList<>();
        if (node != null && node.isArray()) {
            node.forEach(list::add);
        } else if (node != null) {
            list.add(node);
        }
        return list;
    }

    private static List<JsonNode> reversed(JsonNode sorts) {
        List<JsonNode> list = asList(sorts);
        java.util.Collections.reverse(list);
        return list;
    }

    private static int compare(JsonNode a, JsonNode b) {
        if (a == null || a.isNull() || b == null || b.isNull()) {
            return a == null || a.isNull() ? (b == null || b.isNull() ? 0 : 1) : -1;
        }
        return a.isNumber() && b.isNumber() ? Double.compare(a.asDouble(), b.asDouble()) : a.asText().compareTo(b.asText());
    }

    private String put(String name, String id, ObjectNode source) {
        Map<String, ObjectNode> docs = indices.computeIfAbsent(name, n -> new LinkedHashMap<>());
        return docs.put(id, source) == null ? "created" : "updated";
    }

    private ObjectNode written(String name, String id, String result) {
        // _version is always 1 here, while Elasticsearch raises a document's version on each
        // write.
        ObjectNode answer = JSON.createObjectNode().put("_index", name).put("_id", id).put("_version", 1).put("result", result);
        answer.putObject("_shards").put("total", 1).put("successful", 1).put("failed", 0);
        return answer.put("_seq_no", ++seqNo).put("_primary_term", 1);
    }

    private ObjectNode acknowledged() {
        return JSON.createObjectNode().put("acknowledged", true);
    }

    /** True when the index exists; otherwise answers index_not_found_exception. */
    private boolean exists(HttpExchange exchange, String name) throws IOException {
        if (indices.containsKey(name)) {
            return true;
        }
        error(exchange, 404, "index_not_found_exception", "no such index [" + name + "]");
        return false;
    }

    private void error(HttpExchange exchange, int status, String type, String reason) throws IOException {
        ObjectNode cause = JSON.createObjectNode().put("type", type).put("reason", reason);
        ObjectNode answer = JSON.createObjectNode();
        answer.putObject("error").put("type", type).put("reason", reason).putArray("root_cause").add(cause);
        reply(exchange, status, answer.put("status", status));
    }

    /** Status 0 means that an error was answered already. */
    private void reply(HttpExchange exchange, int status, JsonNode body) throws IOException {
        if (status == 0) {
            return;
        }
        exchange.getResponseHeaders().set("X-Elastic-Product", "Elasticsearch");
        exchange.getResponseHeaders().set("Content-Type", MEDIA_TYPE);
        byte[] bytes = body == null ? new byte[0] : JSON.writeValueAsBytes(body);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head || bytes.length == 0 ? -1 : bytes.length);
        if (!head && bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
