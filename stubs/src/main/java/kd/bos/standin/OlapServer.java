// Stand-in for the OLAP server (bos-olap-webserver) that data sources point at: cubes, dimensions, members, cell data and the transaction trace, over HTTP on this machine.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A plain OLAP server. It listens on 127.0.0.1 at the path of a data source's dataconnect address
 * (http://127.0.0.1:port/bos-olap-webserver/services/httpolap) and answers one JSON command a request:
 * {"user", "password", "command", ...arguments} -> {"success": true, "result": ...} or {"success": false, "message": ...}.
 * Commands: ping; saveCube {cube, dimensions: {dim: [members]}} (creates the cube or adds dimensions and members);
 * existsCube {cube}; existsDimension {cube, dimension}; write {cube, cells: [{members: {dim: member}, value}], traceId?, time?}
 * (one transaction); hasData {cube, dimension, member}; trace {cube, members: {dim: member}, startTime, pageSize, nextToken}
 * (the transactions that wrote that cell since startTime); command {cube, transactionId} (the transaction's command).
 * Start: java -cp ... kd.bos.standin.OlapServer port user:password [user:password ...] [--load commands.json],
 * the load file holding one command a line (the data and trace records the run brings).
 */
public class OlapServer {
    public static final String PATH = "/bos-olap-webserver/services/httpolap";
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    private final Map<String, String> users = new HashMap<>();
    private final Map<String, Cube> cubes = new LinkedHashMap<>();
    private HttpServer server;

    private static class Cube {
        final Map<String, Set<String>> dimensions = new LinkedHashMap<>();
        /** cell key (dim=member, sorted by dimension) -> value */
        final Map<String, Object> cells = new HashMap<>();
        final List<JSONObject> transactions = new ArrayList<>();
    }

    public OlapServer(Map<String, String> users) {
        this.users.putAll(users);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> users = new HashMap<>();
        String load = null;
        for (int i = 1; i < args.length; i++) {
            if ("--load".equals(args[i])) {
                load = args[++i];
            } else {
                String[] up = args[i].split(":", 2);
                users.put(up[0], up.length > 1 ? up[1] : "");
            }
        }
        OlapServer server = new OlapServer(users);
        if (load != null) {
            for (String line : Files.readAllLines(Paths.get(load), StandardCharsets.UTF_8)) {
                if (!line.isBlank() && !line.trim().startsWith("#")) {
                    JSONObject answer = server.execute(JSON.parseObject(line));
                    if (!answer.getBooleanValue("success")) {
                        System.err.println("refused: " + line + ": " + answer.getString("message"));
                    }
                }
            }
        }
        server.start(Integer.parseInt(args[0]));
        System.out.println("OLAP server listening on http://127.0.0.1:" + server.getPort() + PATH);
    }

    /** Listens on 127.0.0.1 at the port (0: any free port). */
    public OlapServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, this::handle);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject request = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String password = users.get(request.getString("user"));
            answer = password == null || !password.equals(request.getString("password"))
                    ? failure("用户名或密码错误") : execute(request);
        } catch (RuntimeException e) {
            answer = failure(String.valueOf(e.getMessage()));
        }
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public synchronized JSONObject execute(JSONObject request) {
        String command = request.getString("command");
        if ("ping".equals(command)) {
            return success(true);
        }
        String cubeNumber = request.getString("cube");
        if ("saveCube".equals(command)) {
            Cube cube = cubes.computeIfAbsent(cubeNumber, c -> new Cube());
            JSONObject dimensions = request.getJSONObject("dimensions");
            dimensions.forEach((dim, members) -> cube.dimensions.computeIfAbsent(dim, d -> new LinkedHashSet<>())
                    .addAll(((JSONArray) members).toJavaList(String.class)));
            return success(true);
        }
        Cube cube = cubes.get(cubeNumber);
        if ("existsCube".equals(command)) {
            return success(cube != null);
        }
        if (cube == null) {
            return failure("立方体不存在：" + cubeNumber);
        }
        switch (command) {
            case "existsDimension":
                return success(cube.dimensions.containsKey(request.getString("dimension")));
            case "write":
                return write(cube, request);
            case "hasData": {
                String cell = request.getString("dimension") + "=" + request.getString("member");
                return success(cube.cells.keySet().stream().anyMatch(key -> List.of(key.split("\\|")).contains(cell)));
            }
            case "trace":
                return trace(cube, request);
            case "command":
                return cube.transactions.stream().filter(t -> t.getString("transactionId").equals(request.getString("transactionId")))
                        .findFirst().map(t -> success(t.getString("command"))).orElseGet(() -> failure("事务不存在：" + request.getString("transactionId")));
            default:
                return failure("未知指令：" + command);
        }
    }

    private JSONObject write(Cube cube, JSONObject request) {
        JSONArray cells = request.getJSONArray("cells");
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < cells.size(); i++) {
            JSONObject members = cells.getJSONObject(i).getJSONObject("members");
            if (!members.keySet().equals(cube.dimensions.keySet())) {
                return failure("单元格的维度与立方体不符：" + members.keySet());
            }
            for (Map.Entry<String, Object> e : members.entrySet()) {
                if (!cube.dimensions.get(e.getKey()).contains(String.valueOf(e.getValue()))) {
                    return failure("维度" + e.getKey() + "没有成员" + e.getValue());
                }
            }
            keys.add(key(members));
        }
        for (int i = 0; i < cells.size(); i++) {
            cube.cells.put(keys.get(i), cells.getJSONObject(i).get("value"));
        }
        JSONObject transaction = new JSONObject(true);
        transaction.put("transactionId", "T" + (cube.transactions.size() + 1));
        transaction.put("time", request.containsKey("time") ? request.getString("time") : new SimpleDateFormat(TIME).format(new Date()));
        transaction.put("traceId", request.get("traceId"));
        transaction.put("keys", keys);
        transaction.put("cells", cells);
        JSONObject commandText = new JSONObject(true);
        commandText.put("command", "write");
        commandText.put("cube", request.getString("cube"));
        commandText.put("cells", cells);
        transaction.put("command", commandText.toJSONString());
        cube.transactions.add(transaction);
        return success(transaction.getString("transactionId"));
    }

    private JSONObject trace(Cube cube, JSONObject request) {
        String key = key(request.getJSONObject("members"));
        Date start;
        try {
            start = request.getString("startTime") == null ? new Date(0) : new SimpleDateFormat(TIME).parse(request.getString("startTime"));
        } catch (ParseException e) {
            return failure("时间格式错误：" + request.getString("startTime"));
        }
        int from = request.getString("nextToken") == null || request.getString("nextToken").isEmpty() ? 0 : Integer.parseInt(request.getString("nextToken"));
        int pageSize = request.getIntValue("pageSize") > 0 ? request.getIntValue("pageSize") : Integer.MAX_VALUE;
        List<JSONObject> infos = new ArrayList<>();
        int i = from;
        for (; i < cube.transactions.size() && infos.size() < pageSize; i++) {
            JSONObject t = cube.transactions.get(i);
            int at = t.getJSONArray("keys").indexOf(key);
            try {
                if (at < 0 || new SimpleDateFormat(TIME).parse(t.getString("time")).before(start)) {
                    continue;
                }
            } catch (ParseException e) {
                continue;
            }
            JSONObject info = new JSONObject(true);
            info.put("transactionId", t.getString("transactionId"));
            info.put("time", t.getString("time"));
            info.put("traceId", t.get("traceId"));
            info.put("value", t.getJSONArray("cells").getJSONObject(at).get("value"));
            infos.add(info);
        }
        JSONObject result = new JSONObject(true);
        result.put("infos", infos);
        result.put("nextToken", i < cube.transactions.size() ? String.valueOf(i) : "");
        return success(result);
    }

    private static String key(Map<String, Object> members) {
        StringBuilder key = new StringBuilder();
        new TreeMap<>(members).forEach((dim, member) -> key.append(key.length() == 0 ? "" : "|").append(dim).append('=').append(member));
        return key.toString();
    }

    private static JSONObject success(Object result) {
        JSONObject answer = new JSONObject(true);
        answer.put("success", true);
        answer.put("result", result);
        return answer;
    }

    private static JSONObject failure(String message) {
        JSONObject answer = new JSONObject(true);
        answer.put("success", false);
        answer.put("message", message);
        return answer;
    }
}
