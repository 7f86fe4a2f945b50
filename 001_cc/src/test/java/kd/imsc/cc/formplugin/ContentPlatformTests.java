/*
 * Base for test classes that need the content platform server: one GcpServer per class, started
 * before all tests and stopped after them. Each test gets a cleared runtime as user 1.
 */
package kd.imsc.cc.formplugin;

import java.nio.file.Paths;

import kd.bos.context.RequestContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import standin.form.Forms;
import standin.gcp.GcpServer;
import standin.perm.Permissions;
import standin.store.Store;

/** Runs a test class against the content platform replacement on the test catalogue; resets the runtime before each test. */
abstract class ContentPlatformTests {
    static GcpServer server;

    @BeforeAll
    static void start() throws Exception {
        // The data folder passed to the server is the directory that contains the
        // /gcp/catalogue.json resource.
        server = GcpServer.start(0, Paths.get(ContentPlatformTests.class.getResource("/gcp/catalogue.json").toURI()).getParent(), "test-key");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @BeforeEach
    void reset() {
        Store.reset();
        Forms.reset();
        Permissions.reset();
        RequestContext.get().setCurrUserId(1L);
        // Points gcp.env.config at this class's server. It is set after the resets, before every
        // test.
        System.setProperty("gcp.env.config", server.envConfig("cc", "standin"));
    }
}
