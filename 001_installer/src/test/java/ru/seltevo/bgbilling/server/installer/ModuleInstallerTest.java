/*
 * Tests ModuleInstaller end to end. Before each test, layOut copies the sample site and server
 * folders into a fresh temp folder, serves the site copy over HTTP on a free loopback port with
 * StubServer, and points the server's data/maven.url at that site. run then starts the installer
 * in a child JVM and feeds menu answers through stdin. Each test checks the printed output, the
 * component lines of data/files.dat, and installed files, which must match the site's files byte
 * for byte. layOut must run before run because run reads server and needs the port in host.
 */
package ru.seltevo.bgbilling.server.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.StubServer;

/** Runs ModuleInstaller in its own JVM against the stand-in over a copy of the sample download site. */
class ModuleInstallerTest
{
    /**
     * A new folder is made for each test, so tests can edit their copies of the site and server
     * freely without touching ../stubs/sample.
     */
    @TempDir
    Path tmp;
    Path site;
    Path server;
    HttpServer stub;
    String host;

    @BeforeEach
    void layOut() throws IOException
    {
        // The relative path, and target/classes in run, resolve against the working directory, so
        // the tests must be started from the installer module's folder.
        site = copy(Paths.get("../stubs/sample/site"), tmp.resolve("site"));
        server = copy(Paths.get("../stubs/sample/server"), tmp.resolve("server"));
        // Port 0 lets the OS pick a free port, and host is built from the port that was actually
        // bound.
        stub = StubServer.start(site, 0);
        host = "http://127.0.0.1:" + stub.getAddress().getPort();
        // Maven downloads then come from the site's maven folder, which
        // exitWritesDynIgnoreAndBuildsLibraries checks against.
        Files.writeString(server.resolve("data/maven.url"), host + "/maven/\n");
    }

    @AfterEach
    void stop()
    {
        // A delay of 0 stops the server at once, and the next test starts its own.
        stub.stop(0);
    }

    @Test
    void newInstallationInstallsKernelUpdateLibAndLicensedModules() throws Exception
    {
        // The server folder has no installation yet. Answering "yes" installs inet along with
        // kernel and updateLib, while the "no" in anUnreachableOrFailingHostIsSkipped installs
        // only kernel and updateLib. "0" then leaves the menu.
        run(host, "yes\n0\n");
        assertInstalledFrom("1.0/sets/100/kernel.zip/lib/server/kernel-server.jar", "lib/server/kernel-server.jar");
        assertInstalledFrom("1.0/sets/100/updateLib.zip/lib/server/update-lib.jar", "lib/server/update-lib.jar");
        assertInstalledFrom("1.0/sets/100/inet.zip/components/inet/module.properties", "components/inet/module.properties");
        assertFalse(Files.exists(server.resolve("components/voice")));
        // filesDat keeps only the text before the first tab, so this checks the version, the set
        // and the component order, but not the checksums.
        assertEquals(List.of("version:1.0", "set:100", "name:kernel", "name:updateLib", "name:inet"), filesDat());
    }

    @Test
    void menuOneInstallsANewComponentAndHidesBGModules() throws Exception
    {
        installed("100");
        // Menu 1 picks the first offered component, voice, and 0 exits. The output must list voice
        // first and never offer BGplugin.
        String out = run(host, "1\n1\n0\n");
        assertTrue(out.contains("Выберите компонент:\n 1) voice "));
        assertFalse(out.contains("BGplugin"));
        assertInstalledFrom("1.0/sets/100/voice.zip/components/voice/module.properties", "components/voice/module.properties");
        assertEquals(List.of("version:1.0", "set:100", "name:kernel", "name:updateLib", "name:inet", "name:voice"), filesDat());
    }

    @Test
    void menuTwoUpdatesInstalledComponentsToANewerSet() throws Exception
    {
        installed("100");
        // Menu 2 picks the first newer set, 101, and 0 exits.
        run(host, "2\n1\n0\n");
        assertInstalledFrom("1.0/sets/101/kernel.zip/lib/server/kernel-server.jar", "lib/server/kernel-server.jar");
        // The whole first component line is compared up to its checksum, so zipName and checkSum
        // must come from set 101.
        assertTrue(Files.readString(server.resolve("data/files.dat")).startsWith("version:1.0\nset:101\nname:kernel\tzipName:kernel.zip\tcheckSum:101-kernel"));
    }

    @Test
    void menuThreeShowsInstalledComponents() throws Exception
    {
        installed("100");
        String out = run(host, "3\n0\n");
        // Names are padded to 21 characters, so kernel gets 15 trailing spaces and updateLib gets
        // 12 before "[".
        assertTrue(out.contains("Установленные компоненты:\n 1) kernel               [checkSum: 100-kernel  zip: kernel.zip]\n"
                + " 2) updateLib            [checkSum: 100-updateLib  zip: updateLib.zip]\n 3) inet "));
    }

    @Test
    void menuFourReinstallsTheCurrentSet() throws Exception
    {
        installed("100");
        // installed() left the kernel jar reading "changed", so matching the site here proves menu
        // 4 rewrote it.
        run(host, "4\n0\n");
        assertInstalledFrom("1.0/sets/100/kernel.zip/lib/server/kernel-server.jar", "lib/server/kernel-server.jar");
    }

    @Test
    void menuFiveMovesToANewerVersion() throws Exception
    {
        installed("100");
        // Menu 5 picks the first newer version, 2.0, and its set 200 is installed with the same
        // three components.
        run(host, "5\n1\n0\n");
        assertInstalledFrom("2.0/sets/200/kernel.zip/lib/server/kernel-server.jar", "lib/server/kernel-server.jar");
        assertEquals(List.of("version:2.0", "set:200", "name:kernel", "name:updateLib", "name:inet"), filesDat());
    }

    @Test
    void exitWritesDynIgnoreAndBuildsLibraries() throws Exception
    {
        installed("100");
        // With inet both in files.dat and present as a folder, InetHook's requirement is met. The
        // sample VoiceHook requires voice, which is absent, so it is the only entry expected in
        // dyn_ignore.
        Files.createDirectories(server.resolve("components/inet"));
        // writeString creates no folders; dyn/example already exists because the sample server
        // copy includes VoiceHook.java there.
        Files.writeString(server.resolve("dyn/example/InetHook.java"), "//@bg_required=inet\n");
        run(host, "0\n");
        assertEquals(List.of("VoiceHook.java"), Files.readAllLines(server.resolve("data/dyn_ignore")));
        // The same demo-lib jar must land in .cache under its group folder and also in lib/maven.
        assertInstalledFrom("maven/org/example/demo-lib/1.0/demo-lib-1.0.jar", ".cache/org.example/demo-lib-1.0.jar");
        assertInstalledFrom("maven/org/example/demo-lib/1.0/demo-lib-1.0.jar", "lib/maven/demo-lib-1.0.jar");
    }

    @Test
    void anUnreachableOrFailingHostIsSkipped() throws Exception
    {
        int closedPort;
        // A socket is bound on a free loopback port only to learn the port number. Closing it
        // leaves nothing listening there.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            closedPort = socket.getLocalPort();
        }
        // There are three hosts, tried in order: a closed port, a path that answers 404, and the
        // working site. The install must still finish from the last one.
        String out = run("http://127.0.0.1:" + closedPort + "," + host + "/missing," + host, "no\n0\n");
        assertTrue(out.contains("Сервер http://127.0.0.1:" + closedPort + ": "));
        assertTrue(out.contains("[!] Ошибка загрузки " + host + "/missing/1.0/current: java.io.IOException: http code 404"));
        assertInstalledFrom("1.0/sets/100/kernel.zip/lib/server/kernel-server.jar", "lib/server/kernel-server.jar");
        // The "no" answer is why inet is missing here.
        assertEquals(List.of("version:1.0", "set:100", "name:kernel", "name:updateLib"), filesDat());
    }

    @Test
    void aWrongMenuAnswerIsRefusedAndAskedAgain() throws Exception
    {
        installed("100");
        // "9" and "x" each draw one error message. Then 3 shows the list and 0 exits.
        String out = run(host, "9\nx\n3\n0\n");
        // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // equals the number of times the message occurs.
        assertEquals(2, out.split("Ошибка ввода, повторите...", -1).length - 1);
        assertTrue(out.contains("Установленные компоненты:"));
    }

    @Test
    void noNewerSetIsSaidAndNothingChanges() throws Exception
    {
        installed("101");
        String filesDat = Files.readString(server.resolve("data/files.dat"));
        String out = run(host, "2\n0\n");
        // Set 101 is already the newest for 1.0, so menu 2 only reports this.
        assertTrue(out.contains("Обновлений для [1.0] нет (ваша 101 самая свежая)..."));
        assertEquals(filesDat, Files.readString(server.resolve("data/files.dat")));
        // The jar still reads "changed", which shows nothing was reinstalled.
        assertEquals("changed", Files.readString(server.resolve("lib/server/kernel-server.jar")));
    }

    @Test
    void aZipEntryOutsideTheServerFolderIsRefused() throws Exception
    {
        Path setFilesDat = site.resolve("1.0/sets/100/files.dat");
        // Kernel now points at evil.zip, a real zip file on the site whose one entry would resolve
        // to tmp/outside.txt, just above the server folder.
        Files.writeString(setFilesDat, Files.readString(setFilesDat).replace("zipName:kernel.zip", "zipName:evil.zip"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(site.resolve("1.0/sets/100/evil.zip"))))
        {
            zip.putNextEntry(new ZipEntry("../outside.txt"));
            zip.write("outside".getBytes(StandardCharsets.UTF_8));
        }
        String out = run(host, "0\n");
        // The message quotes the server folder's full path. run still requires exit code 0, so the
        // refusal must not abort the installer.
        assertTrue(out.contains("zip entry outside of " + server + ": ../outside.txt"));
        assertFalse(Files.exists(tmp.resolve("outside.txt")));
    }

    @Test
    void aMalformedLibConfLineIsReportedAndTheOthersBuilt() throws Exception
    {
        installed("100");
        // This line has one colon-separated part fewer than the sample's lines. It must be
        // reported, while the other lib.conf.d entries still build.
        Files.writeString(server.resolve("lib.conf.d/broken.conf"), "org.example:broken\tlib/maven\n");
        String out = run(host, "0\n");
        assertTrue(out.contains("Ошибка парсинга строки - org.example:broken\tlib/maven"));
        assertInstalledFrom("maven/org/example/demo-lib/1.0/demo-lib-1.0.jar", "lib/maven/demo-lib-1.0.jar");
    }

    @Test
    void aNonJarFileIsWrittenToItsOrigWhenOneExists() throws Exception
    {
        Files.createDirectories(server.resolve("components/inet"));
        // An existing .orig redirects the site's file into it, and the plain module.properties
        // must not be created.
        Files.writeString(server.resolve("components/inet/module.properties.orig"), "local");
        run(host, "yes\n0\n");
        assertInstalledFrom("1.0/sets/100/inet.zip/components/inet/module.properties", "components/inet/module.properties.orig");
        assertFalse(Files.exists(server.resolve("components/inet/module.properties")));
    }

    /** An installation of kernel, updateLib and inet from the set, its kernel jar changed since. */
    private void installed(String set) throws IOException
    {
        Files.createDirectories(server.resolve("lib/server"));
        // The "changed" content lets a test tell whether the kernel jar was rewritten.
        Files.writeString(server.resolve("lib/server/kernel-server.jar"), "changed");
        List<String> lines = new ArrayList<>(List.of("version:1.0", "set:" + set));
        // The site's set files.dat starts with component lines, so the first three (kernel,
        // updateLib, inet) follow the version and set header. Later lines, such as voice, are left
        // out, and a set with fewer than three lines would throw.
        lines.addAll(Files.readAllLines(site.resolve("1.0/sets/" + set + "/files.dat")).subList(0, 3));
        Files.write(server.resolve("data/files.dat"), lines);
    }

    private String run(String hosts, String answers) throws Exception
    {
        Path out = tmp.resolve("out.txt");
        // The installer runs with the JDK running the tests, UTF-8 output and the compiled
        // classes. Hosts are passed as a comma-separated list, and stderr is merged into out.txt
        // so error messages are checked too.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=UTF-8",
                "-Dbgbilling.server.url=" + hosts, "-Dbgbilling.server.directory=" + server, "-cp", "target/classes",
                ModuleInstaller.class.getName()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        // All answers are written at once and stdin is then closed, so after the last answer the
        // child reads end of input instead of waiting for more.
        try (OutputStream in = process.getOutputStream())
        {
            in.write(answers.getBytes(StandardCharsets.UTF_8));
        }
        try
        {
            // If the child hangs, the test fails after 60 seconds. destroyForcibly in finally
            // makes sure it never outlives the test.
            assertTrue(process.waitFor(60, TimeUnit.SECONDS), "ModuleInstaller did not exit");
        }
        finally
        {
            process.destroyForcibly();
        }
        String output = Files.readString(out);
        // The output is passed as the failure message, so a nonzero exit shows the installer's
        // log.
        assertEquals(0, process.exitValue(), output);
        return output;
    }

    private List<String> filesDat() throws IOException
    {
        return Files.readAllLines(server.resolve("data/files.dat")).stream().map(line -> line.split("\t")[0]).toList();
    }

    private void assertInstalledFrom(String sitePath, String serverPath) throws IOException
    {
        // The server path is the failure message, so it names which file differs.
        assertEquals(Files.readString(site.resolve(sitePath)), Files.readString(server.resolve(serverPath)), serverPath);
    }

    private static Path copy(Path from, Path to) throws IOException
    {
        // Files.walk lists a folder before its contents, and copying a folder creates it empty, so
        // every target folder exists before its files are copied. The first path is the root
        // itself; it relativizes to "", which resolves to the target.
        try (Stream<Path> paths = Files.walk(from))
        {
            for (Path path : paths.toList())
            {
                Files.copy(path, to.resolve(from.relativize(path).toString()));
            }
        }
        return to;
    }
}
