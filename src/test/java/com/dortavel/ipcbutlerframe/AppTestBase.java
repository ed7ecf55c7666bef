package com.dortavel.ipcbutlerframe;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The whole program as its main class joins it, on a temporary SQLite file of this test run
 * and a random HTTP port. Test classes that extend it share one started program.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class AppTestBase {

    /** the broker that .ci/run starts for the tests */
    protected static final int MQTT_PORT = Integer.parseInt(System.getenv().getOrDefault("MQTT_TEST_PORT", "18830"));

    protected static final File DB = new File(System.getProperty("java.io.tmpdir"),
            "ipc-butler-test-" + ProcessHandle.current().pid() + ".db");

    @Autowired
    protected TestRestTemplate rest;

    @DynamicPropertySource
    static void database(DynamicPropertyRegistry registry) {
        DB.deleteOnExit();
        registry.add("spring.datasource.url", () -> "jdbc:sqlite:" + DB.getAbsolutePath());
    }
}
