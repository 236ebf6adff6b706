/*
 * Sends commands to an OLAP service as JSON over HTTP POST, using a datasource's connect address
 * and credentials. execute builds the request and checks both the HTTP status and the "success"
 * flag in the reply, then returns the "result" value. Every failure becomes a KDBizException.
 * testIsOnline turns a "ping" command's failure into false.
 */
package kd.epm.epbs.common.util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.common.ds.DatasourceModel;

/**
 * OLAP 服务：以数据源的地址（dataconnect）和账号向 OLAP 服务发送指令
 */
public class OlapManagerHelper {

    private static final Log log = LogFactory.getLog(OlapManagerHelper.class);

    /**
     * One shared client serves all calls. Its 5-second limit covers only connecting, and each
     * request also sets its own 30-second timeout.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    /** 连接测试：服务可达且账号被接受 */
    public static boolean testIsOnline(DatasourceModel datasource) {
        try {
            execute(datasource, "ping", null);
            return true;
        } catch (KDBizException e) {
            // Only KDBizException is caught. Any other runtime exception from execute still
            // propagates.
            log.info("OLAP connect test failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * 执行一条指令，返回其结果；服务不可达或拒绝时抛出 KDBizException
     *
     * @param command 指令，如 saveCube、existsCube、existsDimension、hasData、trace、command
     * @param args    指令参数
     */
    public static Object execute(DatasourceModel datasource, String command, Map<String, Object> args) {
        // The true argument makes the JSON object keep insertion order.
        JSONObject request = new JSONObject(true);
        request.put("user", datasource.getUsername());
        request.put("password", datasource.getPassword());
        request.put("command", command);
        if (args != null) {
            // Arguments are merged after the fixed keys. An argument named "user", "password" or
            // "command" would replace that key.
            request.putAll(args);
        }
        JSONObject answer;
        try {
            HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(URI.create(datasource.getConnect()))
                            .timeout(Duration.ofSeconds(30))
                            .header("Content-Type", "application/json; charset=utf-8")
                            .POST(HttpRequest.BodyPublishers.ofString(request.toJSONString())).build(),
                    HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                // Any status other than 200 fails before the body is parsed. This exception is not
                // caught by the clauses below.
                throw new KDBizException(String.format(ResManager.loadKDString("OLAP服务返回错误：%s", "OlapManagerHelper_1", "epm-epbs-common"), response.statusCode()));
            }
            answer = JSON.parseObject(response.body());
        } catch (IOException | IllegalArgumentException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("无法连接OLAP服务：%s", "OlapManagerHelper_2", "epm-epbs-common"), e.getMessage()));
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the exception is converted, so callers can
            // still see the interrupt.
            Thread.currentThread().interrupt();
            throw new KDBizException(e.getMessage());
        }
        if (!answer.getBooleanValue("success")) {
            throw new KDBizException(answer.getString("message"));
        }
        // The "result" value is returned as fastjson produced it.
        return answer.get("result");
    }
}
