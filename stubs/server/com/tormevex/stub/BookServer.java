/*
 * Stand-in for the book server behind http://reader-api.example/dushuapi/api.s?h=... : a JDK
 * HttpServer that computes each handler's answer from the request and the catalogue file
 * stubs/catalogue.json. Book details and encrypted chapters are AES-encrypted and Base64-encoded
 * as EncryptUtil decrypts them. The app reaches it through http.proxyHost / http.proxyPort.
 */
package com.tormevex.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tormevex.base.util.EncryptUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BookServer {
    static final int PAGE_SIZE = 2;
    private final Gson gson = new Gson();
    private final JsonObject catalogue;
    private final HttpServer server;

    private BookServer(int port, String cataloguePath) throws IOException {
        catalogue = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(cataloguePath)),
                StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/dushuapi/api.s", this::handle);
        server.start();
    }

    /** Starts on port (0: a free one) with stubs/catalogue.json. */
    public static BookServer start(int port) throws IOException {
        return new BookServer(port, "stubs/catalogue.json");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BookServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("book server on 127.0.0.1:" + server.getPort()
                + "; point http.proxyHost=127.0.0.1 and http.proxyPort at it");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), p, 1);
        // form values come URL-encoded once more by the app before the form encoding
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p, 2);
        byte[] body;
        int status = 200;
        try {
            Object answer = answer(p.getOrDefault("h", ""), p);
            if (answer == null) {
                status = 404;
                answer = Collections.singletonMap("status", 404);
            }
            body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String query, Map<String, String> into, int decodings) {
        if (query == null)
            return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0)
                continue;
            String value = pair.substring(eq + 1);
            for (int i = 0; i < decodings; i++)
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            into.put(pair.substring(0, eq), value);
        }
    }

    private Object answer(String handler, Map<String, String> p) throws Exception {
        int page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
        switch (handler) {
            case "BJDuShuQueryDetailBookWithCatalogTHandler": {
                JsonObject book = book(p.get("id"));
                if (book == null)
                    return map("status", 1, "msg", "no such book");
                JsonObject detail = summary(book);
                JsonArray chapters = new JsonArray();
                for (JsonElement c : book.getAsJsonArray("chapters")) {
                    JsonObject chapter = c.getAsJsonObject().deepCopy();
                    chapter.remove("content");
                    chapters.add(chapter);
                }
                detail.add("chapters", chapters);
                return map("status", 0, "datas", encrypt(detail.toString()));
            }
            case "BJDuShuQueryMultiDetailBookTHandler":
            case "DuShuQueryMultiDetailBookHandler": {
                List<JsonObject> found = new ArrayList<JsonObject>();
                for (String id : p.getOrDefault("ids", "").split(",")) {
                    if (book(id) != null)
                        found.add(summary(book(id)));
                }
                return map("datas", found);
            }
            case "BJDuShuQueryRelevantBookTHandler": {
                JsonObject book = book(p.get("id"));
                if (book == null)
                    return null;
                String category = book.get("category").getAsString();
                String id = book.get("id").getAsString();
                return map("datas", books(b -> field(b, "category").equals(category) && !field(b, "id").equals(id)));
            }
            case "DuShuQueryDefaultBooksHandler":
                return map("datas", listed("defaults"));
            case "DuShuQueryDefaultBooksNovelReaderHandler":
                return map("datas", listed("novelDefaults"));
            case "DuShuNewDetailBookChapterTHandler":
                return chapter(p.get("id"));
            case "DuShuQueryEncryptDetailBookChapterHandler": {
                JsonObject chapter = chapter(p.get("id"));
                if (chapter == null)
                    return null;
                chapter.addProperty("content", encrypt(chapter.get("content").getAsString()));
                return map("datas", chapter);
            }
            case "DuShuQueryBookIndexHandler":
                if (!p.containsKey("type"))
                    return map("datas", listed("index"));
                // fall through: the mall of one type
            case "DuShuQueryNovelReaderBookIndexHandler": {
                String type = p.getOrDefault("type", "");
                return map("type", type, "datas", books(b -> field(b, "type").equals(type)));
            }
            case "DuShuQueryBookIndexByCategoryHandler":
                return map("datas", page(books(b -> field(b, "category").equals(p.get("code"))), 1));
            case "DuShuQueryBookByCategoryHandler":
                return map("datas", page(books(b -> field(b, "category").equals(p.get("k"))), page));
            case "DuShuQueryBookByTypeHandler":
                return map("datas", page(books(b -> field(b, "type").equals(p.get("k"))), page));
            case "DuShuQueryBookByTypeBookHandler":
                return map("datas", page(books(b -> field(b, "special").equals(p.get("code"))), page));
            case "DuShuTxtRandomBookHandler": {
                List<JsonObject> all = books(b -> true);
                Collections.shuffle(all);
                return map("datas", all.subList(0, Math.min(PAGE_SIZE, all.size())));
            }
            case "BJDuShuQueryBookByKeywordTHandler": {
                String k = p.getOrDefault("k", "");
                return map("datas", page(books(b -> field(b, "name").contains(k) || field(b, "author").contains(k)), page));
            }
            case "DhuShuQueryBookHotWordHandler": {
                List<Map<String, Object>> words = new ArrayList<Map<String, Object>>();
                for (JsonElement w : catalogue.getAsJsonArray("hotwords"))
                    words.add(map("name", w.getAsString()));
                return map("datas", words);
            }
            case "DuShuQueryRelevantKeywordsHandler": {
                String keyword = p.getOrDefault("keyword", "");
                Set<String> words = new LinkedHashSet<String>();
                for (JsonObject b : books(b -> true)) {
                    for (String key : new String[] { "name", "author", "category" }) {
                        if (!keyword.isEmpty() && field(b, key).contains(keyword) && !field(b, key).equals(keyword))
                            words.add(field(b, key));
                    }
                }
                return map("keyword", keyword, "datas", words);
            }
            default:
                return null;
        }
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static String field(JsonObject book, String key) {
        return book.has(key) ? book.get(key).getAsString() : "";
    }

    private static JsonObject summary(JsonObject book) {
        JsonObject summary = book.deepCopy();
        summary.remove("chapters");
        summary.remove("special");
        return summary;
    }

    private JsonObject book(String id) {
        for (JsonElement b : catalogue.getAsJsonArray("books")) {
            if (field(b.getAsJsonObject(), "id").equals(id))
                return b.getAsJsonObject();
        }
        return null;
    }

    /** Summaries of the books that match, in catalogue order. */
    private List<JsonObject> books(Predicate<JsonObject> filter) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement b : catalogue.getAsJsonArray("books")) {
            if (filter.test(b.getAsJsonObject()))
                found.add(summary(b.getAsJsonObject()));
        }
        return found;
    }

    /** Summaries of the books that a catalogue list names by id. */
    private List<JsonObject> listed(String list) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement id : catalogue.getAsJsonArray(list))
            found.add(summary(book(id.getAsString())));
        return found;
    }

    private static List<JsonObject> page(List<JsonObject> books, int page) {
        int from = Math.min(books.size(), (page - 1) * PAGE_SIZE);
        return books.subList(from, Math.min(books.size(), from + PAGE_SIZE));
    }

    private JsonObject chapter(String id) {
        for (JsonElement b : catalogue.getAsJsonArray("books")) {
            for (JsonElement c : b.getAsJsonObject().getAsJsonArray("chapters")) {
                if (field(c.getAsJsonObject(), "chapter").equals(id))
                    return c.getAsJsonObject().deepCopy();
            }
        }
        return null;
    }

    private static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(EncryptUtil.KEY, "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
