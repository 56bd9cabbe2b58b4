/*
 * Starts bare Spring applications with system properties pointing at a local HTTP server that
 * serves files from the stubs directory. It then checks that the served values reach the
 * Environment and override a local value. It also checks that a second start in the same JVM logs
 * no served value, and that an unlisted profile makes startup throw.
 */
package com.brivinia.customer.product.start.env;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.core.env.Environment;

@ExtendWith(OutputCaptureExtension.class)
class CjRemoteEnvironmentPostProcessorTest {

    @AfterEach
    void clear() {
        // System properties are JVM-wide, so each test's settings are removed here to keep them
        // from leaking into the next test.
        for (String key : new String[] {"spring.profiles.active", "server", "CUSTOMER_PRODUCT_ID", "appName", "demo.greeting"}) {
            System.clearProperty(key);
        }
    }

    @Test
    void loadsTheCenterPropertiesIntoTheEnvironment(CapturedOutput output) throws Exception {
        // Port 0 lets the OS pick a free port, which is read back when the server address property
        // is set.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // A request for /a/b is answered with the bytes of stubs/a/b; a missing file makes the
            // handler throw, so no response is sent.
            byte[] body = Files.readAllBytes(Path.of("stubs", exchange.getRequestURI().getPath()));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            System.setProperty("spring.profiles.active", "test");
            System.setProperty("server", "localhost:" + server.getAddress().getPort());
            System.setProperty("CUSTOMER_PRODUCT_ID", "P1");
            System.setProperty("appName", "demo");
            // A local value is set so that the assertion on demo.greeting shows the served "hello"
            // takes precedence over it.
            System.setProperty("demo.greeting", "local");

            Environment environment = new SpringApplication(Object.class).run().getEnvironment();

            assertEquals("hello", environment.getProperty("demo.greeting"));
            assertEquals("8081", environment.getProperty("server.port"));

            // 同一 JVM 中再次启动时日志已初始化，远程配置的值不得写入日志
            new SpringApplication(Object.class).run();
            assertFalse(output.toString().contains("=hello"));
        } finally {
            // A delay of 0 stops the server at once, even when an assertion above has failed.
            server.stop(0);
        }
    }

    @Test
    void stopsWhenTheProfileHasNoStartFile() {
        // "dev" is not one of the profiles the test expects startup to accept, so the run must
        // fail with a RuntimeException.
        System.setProperty("spring.profiles.active", "dev");
        assertThrows(RuntimeException.class, () -> new SpringApplication(Object.class).run());
    }
}
