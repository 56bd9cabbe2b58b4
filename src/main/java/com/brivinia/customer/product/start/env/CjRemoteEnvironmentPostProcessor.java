/*
 * Loads remote configuration into the Spring environment at startup. It reads a profile-specific
 * classpath properties file to find the config server URL, then fetches properties for the product
 * and app from that server. Before the fetched map is appended as a property source, each of its
 * keys is cleared from JVM system properties, and a numeric per-app port value is copied into
 * server.port.
 */
package com.brivinia.customer.product.start.env;

import com.brivinia.customer.product.start.OnlineObtainSysProperties;
import com.brivinia.customer.product.start.SpringProfile;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * @Description: 提供自定义服务配置管理中心的系统属性加载和配置
 */
@Order(Ordered.HIGHEST_PRECEDENCE + 11)
public class CjRemoteEnvironmentPostProcessor implements EnvironmentPostProcessor {

    private static final Logger log = LoggerFactory.getLogger(CjRemoteEnvironmentPostProcessor.class);

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {

        // The profile defaults to prod when unset, so "test" yields test-appStart.properties.
        String configSpringProfile = System.getProperty("spring.profiles.active", "prod");
        String propertiesName = configSpringProfile + "-appStart.properties";

        String serverUrl;
        try {
            Properties properties = PropertiesLoaderUtils.loadProperties(new ClassPathResource(propertiesName));
            serverUrl = properties.getProperty("get.config.url");

            // valueOf throws IllegalArgumentException when the profile matches no SpringProfile
            // constant.
            if (SpringProfile.test.equals(SpringProfile.valueOf(configSpringProfile))) {
                // 测试环境可通过 server 系统属性替换配置中心地址中的主机
                String server = System.getProperty("server");
                if (server != null) {
                    serverUrl = serverUrl.replaceFirst("test\\.config-server\\.example", server);
                }
            }
        } catch (IOException e) {
            // A missing or unreadable properties file aborts startup with an unchecked exception.
            throw new RuntimeException(e);
        }

        String productId = System.getProperty("CUSTOMER_PRODUCT_ID");
        String appName = System.getProperty("appName");
        Map map = new OnlineObtainSysProperties(serverUrl).apply(productId, appName);

        log.info("远程配置属性总数：{}", map.size());
        map.forEach((k, v) -> {
            // Clearing the key stops a same-named system property, which ranks above a source
            // added last, from hiding the remote value.
            System.clearProperty(k.toString());
            log.info("{}", k);

            // 使 server.port 系统属性生效
            if (k.toString().contains(appName + ".") && k.toString().contains(".port") && StringUtils.isNumeric(v.toString())) {
                // With appName "orders", the key "orders.http.port" = "8081" sets server.port,
                // while "8081a" is skipped as non-numeric.
                environment.getSystemProperties().put("server.port", v);
            }
        });
        environment.getPropertySources().addLast(new MapPropertySource("cjRemoteProperties", map));
    }
}
