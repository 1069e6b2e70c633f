/*
 * Tests AppsUpdate end to end. Each test builds a client folder with conf/application.xml pointing
 * server.update.url at StubServer's /app path with apps type access, and seeds a few local jars.
 * run then starts the updater in a child JVM with that folder as its working directory. Files that
 * end up on the client are compared byte for byte with the site's apps/access tree and
 * data/files.dat.
 */
package ru.seltevo.bgbilling.utils.apps.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.StubServer;

/** Runs AppsUpdate in its own JVM, in a client folder laid out here, against the stand-in over the sample site. */
class AppsUpdateTest {
    /**
     * The site is only read, never changed, so unlike the installer tests it is served in place
     * without copying.
     */
    private static final Path SITE = Paths.get("../stubs/sample/site");

    @TempDir
    Path tmp;
    Path client;
    HttpServer stub;

    @BeforeEach
    void layOut() throws IOException {
        stub = StubServer.start(SITE, 0);
        client = tmp.resolve("client");
        write("conf/application.xml", "<config>\n    <param name=\"server.update.url\" value=\"http://127.0.0.1:"
                + stub.getAddress().getPort() + "/app\"/>\n    <param name=\"server.apps.type\" value=\"access\"/>\n</config>\n");
        // core.jar differs from the site's copy and old.jar has no counterpart there. Both let a
        // test see a replaced jar and a removed one, while lib/custom/my.jar must stay untouched.
        write("lib/app/core.jar", "core 1.0");
        write("lib/app/old.jar", "old 1.0");
        write("lib/custom/my.jar", "my own library");
    }

    @AfterEach
    void stop() {
        stub.stop(0);
    }

    @Test
    void librariesAreBroughtInLineWithTheServer() throws Exception {
        run(0);
        assertFromServer("apps/access/lib/app/core.jar", "lib/app/core.jar");
        assertFromServer("apps/access/lib/app/ui.jar", "lib/app/ui.jar");
        assertFromServer("apps/access/lib/common/util.jar", "lib/common/util.jar");
        assertFalse(Files.exists(client.resolve("lib/app/old.jar")));
        assertEquals("my own library", Files.readString(client.resolve("lib/custom/my.jar")));
        assertFromServer("data/files.dat", "conf/files.dat");
    }

    @Test
    void filesAreBroughtInLineWithTheServer() throws Exception {
        write("conf/client.properties", "changed");
        // The local edit plus an existing .orig means the site's version must go to the .orig and
        // the edit must be kept, while client.properties, which has no .orig, is overwritten.
        write("conf/log.properties", "local edit");
        write("conf/log.properties.orig", "old");
        run(0);
        assertFromServer("apps/access/files/help.txt", "help.txt");
        assertFromServer("apps/access/files/conf/client.properties", "conf/client.properties");
        assertFromServer("apps/access/files/conf/log.properties", "conf/log.properties.orig");
        assertEquals("local edit", Files.readString(client.resolve("conf/log.properties")));
    }

    @Test
    void withoutAConfigOrItsUrlTheUpdaterExitsWithItsMessage() throws Exception {
        // Without the url parameter the updater exits with code 1. Deleting the whole config then
        // gives a different message, also with code 1.
        write("conf/application.xml", "<config>\n    <param name=\"server.apps.type\" value=\"access\"/>\n</config>\n");
        assertTrue(run(1).contains("В файле conf/application.xml не установлен параметр <param name=\"server.update.url\""));
        Files.delete(client.resolve("conf/application.xml"));
        assertTrue(run(1).contains("Не найден конфигурационный файл - application.xml"));
    }

    private String run(int exitCode) throws Exception {
        Path out = tmp.resolve("out.txt");
        // The classpath is made absolute because the child runs in the client folder, where
        // target/classes would not resolve.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=UTF-8",
                "-cp", Paths.get("target/classes").toAbsolutePath().toString(), AppsUpdate.class.getName())
                .directory(client.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        try {
            // Nothing is written to stdin; the updater must finish within 60 seconds, and
            // destroyForcibly kills it otherwise.
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), "AppsUpdate did not exit");
        } finally {
            process.destroyForcibly();
        }
        String output = Files.readString(out);
        // Each caller states the exit code it expects, and the output becomes the failure message.
        assertEquals(exitCode, process.exitValue(), output);
        return output;
    }

    private void write(String path, String text) throws IOException {
        Files.createDirectories(client.resolve(path).getParent());
        Files.writeString(client.resolve(path), text);
    }

    private void assertFromServer(String sitePath, String clientPath) throws IOException {
        assertEquals(Files.readString(SITE.resolve(sitePath)), Files.readString(client.resolve(clientPath)), clientPath);
    }
}
