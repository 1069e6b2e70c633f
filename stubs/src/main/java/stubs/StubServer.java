/*
 * Stand-in, not the real thing: a small HTTP server on 127.0.0.1 that replaces the servers the two programs talk to.
 * GET stands in for the vendor download site and the Maven repositories: it serves the file at that path under
 * the root folder (404 when missing); a folder is sent as a zip of its contents, directory entries first.
 * POST on a path ending in /clientUpdate stands in for the billing server's clientUpdate endpoint: it answers
 * the form that AppsUpdate sends from apps/<appsType>/ and data/files.dat under the root, read anew each time.
 * Usage: java -jar stubs.jar <root folder> <port>
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer
{
    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + args[0]);
    }

    /** Starts the stand-in over the root folder; port 0 takes a free port. */
    public static HttpServer start(Path root, int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange)
            {
                handle(root, exchange);
            }
            catch (IOException | RuntimeException e)
            {
                e.printStackTrace();
            }
        });
        server.start();
        return server;
    }

    private static void handle(Path root, HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/clientUpdate"))
        {
            clientUpdate(root, exchange);
            return;
        }

        Path file = root.resolve(path.substring(1));
        if (Files.isRegularFile(file))
        {
            send(exchange, Files.readAllBytes(file));
        }
        else if (Files.isDirectory(file))
        {
            // A real Maven repository serves only the files it stores. Here any folder is zipped
            // in memory on every request, so the sample site can keep a set's kernel.zip as an
            // unpacked folder.
            send(exchange, zip(file));
        }
        else
        {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private static byte[] zip(Path dir) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> paths = Files.walk(dir))
        {
            for (Path path : paths.filter(p -> !p.equals(dir)).sorted().toList())
            {
                String name = dir.relativize(path).toString();
                boolean isDirectory = Files.isDirectory(path);
                zip.putNextEntry(new ZipEntry(isDirectory ? name + '/' : name));
                if (!isDirectory)
                {
                    zip.write(Files.readAllBytes(path));
                }
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void clientUpdate(Path root, HttpExchange exchange) throws IOException
    {
        Map<String, List<String>> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
        {
            String[] keyValue = pair.split("=", 2);
            form.computeIfAbsent(decode(keyValue[0]), key -> new ArrayList<>()).add(keyValue.length > 1 ? decode(keyValue[1]) : "");
        }

        if (form.getOrDefault("updateFilesDat", List.of()).contains("true"))
        {
            send(exchange, Files.readAllBytes(root.resolve("data/files.dat")));
            return;
        }

        Path apps = root.resolve("apps").resolve(form.get("appsType").get(0));
        Path libDir = apps.resolve("lib");
        Path filesDir = apps.resolve("files");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String action = form.get("action").get(0);

        switch (action)
        {
            case "getAppsLibInfos":
                // <type>\t<name>\t<hash> for each apps/<appsType>/lib/<type>/<name>.jar
                for (Path jar : list(libDir, 2))
                {
                    String name = jar.getFileName().toString();
                    if (name.endsWith(".jar") && jar.getNameCount() - libDir.getNameCount() == 2)
                    {
                        out.write((jar.getParent().getFileName() + "\t" + name.substring(0, name.length() - 4) + "\t" + sha256Hex(jar) + "\n")
                                .getBytes(StandardCharsets.UTF_8));
                    }
                }
                break;
            case "getAppsFilesInfos":
                for (Path file : list(filesDir, Integer.MAX_VALUE))
                {
                    out.write(("file\t" + filesDir.relativize(file) + "\t" + sha256Hex(file) + "\n").getBytes(StandardCharsets.UTF_8));
                }
                break;
            case "getAppsLibs":
            case "getAppsFiles":
                for (String libName : form.getOrDefault("libName", List.of()))
                {
                    String type = libName.substring(0, libName.indexOf('*'));
                    String name = libName.substring(libName.indexOf('*') + 1);
                    byte[] content = Files.readAllBytes("getAppsLibs".equals(action) ? libDir.resolve(type).resolve(name + ".jar") : filesDir.resolve(name));
                    // one length byte and the type, one length byte and the name, the size as a long, the bytes
                    for (String text : new String[] { type, name })
                    {
                        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
                        out.write(utf8.length);
                        out.write(utf8);
                    }
                    out.writeLong(content.length);
                    out.write(content);
                }
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                return;
        }
        send(exchange, bytes.toByteArray());
    }

    private static List<Path> list(Path dir, int depth) throws IOException
    {
        try (Stream<Path> paths = Files.walk(dir, depth))
        {
            return paths.filter(Files::isRegularFile).sorted().toList();
        }
    }

    private static String sha256Hex(Path file) throws IOException
    {
        try
        {
            return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String text)
    {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
