/*
 * Fetches an application's system properties over HTTP from a URL made of the server address,
 * product id and application name, and returns them as a Properties object.
 */
package com.brivinia.customer.product.start;

import java.io.IOException;
import java.util.Properties;

import org.springframework.core.io.UrlResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * @Description: 从配置管理中心在线获取产品下应用的系统属性
 */
public class OnlineObtainSysProperties {

    private final String serverUrl;

    public OnlineObtainSysProperties(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public Properties apply(String productId, String appName) {
        try {
            return PropertiesLoaderUtils.loadProperties(new UrlResource(serverUrl + "/" + productId + "/" + appName + ".properties"));
        } catch (IOException e) {
            // Wrapping the IOException lets callers skip a throws clause, but a failed fetch still
            // aborts them.
            throw new RuntimeException(e);
        }
    }
}
