/*
 * Checks whether the Elasticsearch cluster that holds audit logs can be reached, and builds the
 * error text shown when it cannot. The address comes from the system property epbs.es.address, or
 * else from the same key in the epbs application configuration; checkEsAlive opens a short-lived
 * RestClient, queries cluster health and closes the client again.
 */
package kd.epm.epbs.common.elasticsearch;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.AppTypeEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;

/**
 * 日志服务（Elasticsearch）：审计日志存放在 Elasticsearch 中，地址来自设置 epbs.es.address（应用配置，-D 设置优先）
 */
public class ElasticSearchService {

    private static final Log LOG = LogFactory.getLog(ElasticSearchService.class);

    private static final String ADDRESS = "epbs.es.address";

    private static final ElasticSearchService INSTANCE = new ElasticSearchService();

    public static ElasticSearchService getInstance() {
        return INSTANCE;
    }

    private static String getAddress() {
        String address = System.getProperty(ADDRESS);
        // A system property set to any value, even a blank one, takes precedence over the
        // configuration file.
        return address != null ? address : ConfigurationContext.INSTANCE.loadByAppNum(AppTypeEnum.EPBS.getAppNum()).get(ADDRESS);
    }

    /** 配置的集群可连接且状态不是 red */
    public boolean checkEsAlive() {
        String address = getAddress();
        if (StringUtils.isBlank(address)) {
            return false;
        }
        // Connect and socket timeouts of 3000 ms and 5000 ms limit how long the check can block.
        try (RestClient client = RestClient.builder(HttpHost.create(address.trim()))
                .setRequestConfigCallback(c -> c.setConnectTimeout(3000).setSocketTimeout(5000)).build()) {
            Response response = client.performRequest(new Request("GET", "/_cluster/health"));
            String status = JSON.parseObject(EntityUtils.toString(response.getEntity())).getString("status");
            // Counts as healthy on HTTP 200 with any status other than red, so yellow is alive;
            // any I/O or runtime failure, including an address HttpHost cannot parse, is logged
            // and gives false.
            return response.getStatusLine().getStatusCode() == 200 && !"red".equals(status);
        } catch (IOException | RuntimeException e) {
            LOG.warn("Elasticsearch " + address + ": " + e.getMessage());
            return false;
        }
    }

    public static String getEsConfigError() {
        return String.format(ResManager.loadKDString("日志服务（Elasticsearch）不可用，请检查配置项%1$s（当前为：%2$s）。", "ElasticSearchService_1", "epm-epbs-common"),
                ADDRESS, StringUtils.defaultString(getAddress()));
    }
}
