package me.garmetix.allbooster;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Each test gets a server folder; every server it starts is stopped after it. */
abstract class ServerTest {
    @TempDir
    File folder;
    private final List<TestServer> started = new ArrayList<>();

    /**
     * Every server is tracked so stopAll stops it, even when the test fails before its own stop.
     */
    TestServer start() throws Exception {
        TestServer server = new TestServer(folder);
        started.add(server);
        return server;
    }

    @AfterEach
    void stopAll() {
        started.forEach(TestServer::stop);
    }
}
