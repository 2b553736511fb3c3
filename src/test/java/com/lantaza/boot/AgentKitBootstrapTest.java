/*
 * Checks that AgentKitBootstrap.run installs a release's jars into app/, records the release
 * version and later refetches only the jars whose SHA-256 no longer matches, and that it reports
 * each kind of failure as an IllegalStateException message. Before each test a loopback HttpServer
 * starts. It serves the release JSON held in the release field and two fixed jars. The test then
 * writes kit/kit.properties pointing ots.agent.cloud-url at that server and sets user.dir to the
 * temp install folder, so run works there; stopServer restores user.dir.
 */
package com.lantaza.boot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lantaza.common.utils.AgentPlatform;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentKitBootstrapTest {

    private static final byte[] JAR_A = "jar a".getBytes(StandardCharsets.UTF_8);
    private static final byte[] JAR_B = "jar b".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path install;
    private HttpServer server;
    private String base;
    /**
     * Body served for /api/public/agent-release; null makes the server answer 404.
     */
    private String release;
    /**
     * Every requested path other than the release endpoint, in order, including paths answered
     * with 404.
     */
    private final List<String> fetched = new ArrayList<>();
    /**
     * Read when the test instance is built so stopServer can put back the JVM-wide property
     * changed in startServer.
     */
    private final String userDir = System.getProperty("user.dir");

    @BeforeEach
    void startServer() throws Exception {
        Map<String, byte[]> files = Map.of("/files/a.jar", JAR_A, "/abs/b.jar", JAR_B);
        // Port 0 lets the OS choose a free port, read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            if (path.equals("/api/public/agent-release")) {
                body = release == null ? null : release.getBytes(StandardCharsets.UTF_8);
            } else {
                fetched.add(path);
            }
            // A length of -1 tells HttpServer that no body follows, as needed for the 404 case.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Files.createDirectories(install.resolve("kit"));
        // The cloud URL ends in a slash while a.jar's release url is the relative "files/a.jar";
        // the second run expects the request as /files/a.jar.
        Files.writeString(install.resolve("kit/kit.properties"), "ots.agent.cloud-url=" + base + "/\n");
        System.setProperty("user.dir", install.toString());
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
        System.setProperty("user.dir", userDir);
    }

    @Test
    void provisionsAppThenFetchesOnlyChangedJars() throws Exception {
        // Only a.jar's checksum is passed in; b.jar always gets its true hash from release().
        release = release(AgentPlatform.current(), sha(JAR_A));
        assertEquals(0, AgentKitBootstrap.run());
        assertArrayEquals(JAR_A, Files.readAllBytes(install.resolve("app/a.jar")));
        assertArrayEquals(JAR_B, Files.readAllBytes(install.resolve("app/b.jar")));
        assertEquals("7.2.0", Files.readString(install.resolve("data/kit-provisioned")).trim());
        Path staging = install.resolve("data/updates/kit-staging");
        // The staging folder may be removed or left empty; either passes.
        assertTrue(!Files.exists(staging) || Files.list(staging).findAny().isEmpty());

        // "stale" has a different hash from JAR_A, so only a.jar is out of date.
        Files.writeString(install.resolve("app/a.jar"), "stale");
        fetched.clear();
        assertEquals(0, AgentKitBootstrap.run());
        // b.jar still matches its checksum, so it must not be downloaded again.
        assertEquals(List.of("/files/a.jar"), fetched);
        assertArrayEquals(JAR_A, Files.readAllBytes(install.resolve("app/a.jar")));
    }

    @Test
    void reportsBrokenReleasesAndSettings() throws Exception {
        Files.createDirectories(install.resolve("app"));
        Files.writeString(install.resolve("app/a.jar"), "old");
        // The hash of "other" never matches JAR_A, so the a.jar download fails its check and the
        // existing "old" copy must stay in place.
        release = release(AgentPlatform.current(), sha("other".getBytes(StandardCharsets.UTF_8)));
        assertEquals("Checksum mismatch for a.jar", failure());
        assertEquals("old", Files.readString(install.resolve("app/a.jar")));

        // The only platform key differs from the current one, so there are no files for this
        // machine.
        release = release("no-such-platform", sha(JAR_A));
        assertTrue(failure().contains("no jar list"));
        release = null;
        assertTrue(failure().startsWith("Could not download"));
        Files.delete(install.resolve("kit/kit.properties"));
        // Deleting the settings file comes last because every earlier case needs it to reach the
        // server.
        assertTrue(failure().startsWith("Missing kit"));
    }

    private String failure() {
        // Fails the test unless run throws exactly IllegalStateException, then returns its
        // message.
        return assertThrows(IllegalStateException.class, AgentKitBootstrap::run).getMessage();
    }

    /**
     * Release JSON with version 7.2.0 and one platform whose a.jar uses a relative url and b.jar
     * an absolute one.
     */
    private String release(String platform, String shaA) throws Exception {
        return "{\"version\":\"7.2.0\",\"platforms\":{\"" + platform + "\":{\"files\":["
                + "{\"path\":\"app/a.jar\",\"sha256\":\"" + shaA + "\",\"url\":\"files/a.jar\"},"
                + "{\"path\":\"app/b.jar\",\"sha256\":\"" + sha(JAR_B) + "\",\"url\":\"" + base + "/abs/b.jar\"}]}}}";
    }

    private static String sha(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
