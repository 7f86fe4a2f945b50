package kd.imsc.cc.formplugin;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import standin.gcp.GcpServer;

/** Runs a test class against the content platform replacement serving the install test packages (InstallPackages). */
abstract class InstallPackageTests {
    static GcpServer server;

    @BeforeAll
    static void start() throws Exception {
        server = InstallPackages.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @BeforeEach
    void reset() {
        InstallPackages.reset(server);
    }
}
