/*
 * Reads the update server address, an SSL option and an application type from the first
 * configuration file found, then brings local jars under the lib directory in line with the
 * server's list. Jars whose type, name and SHA-256 all match a server entry stay; unmatched server
 * entries are downloaded; local jars missing from a non-empty server list are deleted. A second
 * list of plain files is then checked by hash under the working directory, and the differing ones
 * are downloaded. Every request is a POST with a form-style body to one URL. Downloads arrive as a
 * stream of records, each a length-prefixed type, a length-prefixed name, an 8-byte size and the
 * content. main fills deleteLibs and loadLib prunes it, so library downloads must run before
 * deletions.
 */
package ru.seltevo.bgbilling.utils.apps.update;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class AppsUpdate {
    private static final String LIB_DIR = "lib";
    /**
     * Indexed by a 4-bit nibble in bytesToHex, so local hashes come out in uppercase and are
     * compared case-sensitively with the hash strings from the server lists.
     */
    private static final char[] HEX = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    private String serverUrl = null;
    private String serverConfigFileName = null;
    /**
     * Starts from the apps.type system property and is overridden by server.apps.type in the
     * config file; if neither is set, requests carry the text appsType=null.
     */
    private String serverAppsType = System.getProperty("apps.type");
    /**
     * Becomes true only when the config value is exactly "no"; it is then passed to every
     * getHttpURLConnection call.
     */
    private boolean serverNoCheckSSL = false;

    /**
     * Holds local jars with no exact match on the server; loadLib removes an entry when it
     * replaces a jar of the same type and name, so doDeleteLibs never removes a freshly downloaded
     * jar.
     */
    private List<LibInfo> deleteLibs = null;

    public static void main(String[] args) {

        AppsUpdate appsUpdate = new AppsUpdate();

        // Must run before any request, because it fills serverUrl, serverNoCheckSSL and
        // serverAppsType; it ends the process itself when no config file exists.
        appsUpdate.getUpdateServerInfo();

        if(appsUpdate.serverUrl == null) {
            System.err.println("В файле "+appsUpdate.serverConfigFileName+" не установлен параметр <param name=\"server.update.url\" value=\"http[s]://host[:port]/bgbilling\"/>");
            System.exit(1);
        }

        // The lib.dir property overrides the relative "lib" directory; its subdirectories are
        // library types.
        File libDir = new File(System.getProperty("lib.dir", LIB_DIR));
        try {
            List<LibInfo> localLibInfos = appsUpdate.getLocalLibInfos(libDir);

            List<LibInfo> serverLibInfos = appsUpdate.getServerLibInfos();

            appsUpdate.deleteLibs = new ArrayList<>();
            // An empty server list leads to no deletions at all, so a server that answers with
            // nothing leaves the local jars untouched.
            if( !serverLibInfos.isEmpty() ) {
                for (LibInfo libInfo : localLibInfos) {
                    // Equality covers type, name and hash, so a changed jar with the same name
                    // lands in both lists: deleted as the old entry and downloaded as the new one.
                    if( serverLibInfos.stream().noneMatch( lri -> lri.equals(libInfo)) ) {
                        appsUpdate.deleteLibs.add(libInfo);
                    }
                }
            }

            List<LibInfo> downloadLibs = new ArrayList<>();
            for (LibInfo libInfo : serverLibInfos) {
                if( localLibInfos.stream().noneMatch( lil -> lil.equals(libInfo)) ) {
                    downloadLibs.add(libInfo);
                }
            }

            System.out.println("\nБИБЛИОТЕКИ ДЛЯ ЗАГРУЗКИ:");
            if( downloadLibs.isEmpty() ) {
                System.out.println("\tне найдены");
            } else {
                downloadLibs.forEach( ll -> System.out.println("\t"+ll));
                // The download runs first: when loadLib overwrites a same-named jar it drops that
                // entry from deleteLibs before deletion starts.
                appsUpdate.doDownloadLibs(downloadLibs, libDir);
            }

            System.out.println("\nБИБЛИОТЕКИ ДЛЯ УДАЛЕНИЯ:");
            if( appsUpdate.deleteLibs.isEmpty() ) {
                System.out.println("\tне найдены");
            } else {
                appsUpdate.doDeleteLibs(appsUpdate.deleteLibs, libDir);
            }

            // Plain files are resolved against the process working directory, not the lib
            // directory.
            File filesRootDir = new File(".");
            List<LibInfo> serverFileInfos = appsUpdate.getServerFilesInfos();
            List<LibInfo> downloadFiles = appsUpdate.checkLocalFilesInfos(filesRootDir, serverFileInfos);

            System.out.println("\nФАЙЛЫ ДЛЯ ЗАГРУЗКИ:");
            if( downloadFiles.isEmpty() ) {
                System.out.println("\tне найдены");
            } else {
                downloadFiles.forEach( d -> System.out.println("\t"+d));
                appsUpdate.doDownloadFiles(filesRootDir, downloadFiles);
            }

        } catch (Exception e) {
            // Any failure ends with exit status 1; libraries and files already written stay in
            // place.
            System.err.println("Ошибка обновления:");
            e.printStackTrace();
            System.exit(1);
        }

        System.exit(0);
    }

    /**
     * Формирование списока библиотек в локальной папке lib
     */
    private List<LibInfo> getLocalLibInfos(File libDir) throws Exception {
        List<LibInfo> result = new ArrayList<>();
        // listFiles gives null when libDir is not a directory, and the resulting
        // NullPointerException reaches the handler in main.
        for (File dir : libDir.listFiles()) {
            if( dir.isDirectory() ) {
                String type = dir.getName();
                // Jars under the custom subdirectory are never listed, so they are never compared
                // or deleted.
                if( !"custom".equals(type) )
                    for (File file : dir.listFiles()) {
                        if (file.getName().endsWith(".jar")) {
                            // The name drops the 4-character ".jar" suffix, so lib/app/kernel.jar
                            // becomes type "app", name "kernel", plus the file's hex SHA-256.
                            result.add( new LibInfo(type, file.getName().substring(0, file.getName().length()-4), sha256Hex(file)) );
                        }
                    }
            }
        }
        return result;
    }

    /**
     * Получение списока библиотек на сервере
     */
    private List<LibInfo> getServerLibInfos() throws Exception {
        return getServerComponentInfos(false);
    }

    private List<LibInfo>  getServerComponentInfos(boolean isFiles) throws Exception {
        // Library and file lists share one request and parse path; only the action value and the
        // log label differ.
        String action = isFiles ? "getAppsFilesInfos" : "getAppsLibInfos";
        String componentsName = isFiles ? "ФАЙЛОВ" : "БИБЛИОТЕК";
        List<LibInfo> result = new ArrayList<>();
        String outputText = "appsType=" + serverAppsType + "&action="+action;

        HttpURLConnection urlConnection = getHttpURLConnection(serverUrl, outputText, serverNoCheckSSL);

        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader (urlConnection.getInputStream() ))) {
            String line = null;
            while((line = bufferedReader.readLine()) != null) {
                // Each response line is split on tabs into type, name, hash and an optional target
                // directory; a line with fewer than three fields throws.
                result.add( new LibInfo(line) );
            }
        }
        urlConnection.disconnect();

        System.out.println("\nЗАПРОС СПИСКА "+componentsName+":\n\t" + serverUrl+"?"+outputText);

        System.out.println("ОТВЕТ:");
        if(!result.isEmpty()) {
            result.forEach(li -> System.out.println("\t"+li));
        } else {
            System.out.println("\t(пусто)");
        }

        return result;
    }

    /**
     * Загрузка файлов библиотек  удалённого сервера
     */
    private void doDownloadLibs(List<LibInfo> downloadLibs, File libDir) throws Exception {
        if(downloadLibs == null || downloadLibs.isEmpty()) {
            return;
        }

        // files.dat is fetched only when at least one library is going to be downloaded.
        System.out.println("\nЗАПРОС НА ЗАГРУЗКУ ФАЙЛА files.dat:\n\t" + serverUrl+"?updateFilesDat=true");

        System.out.println("ОТВЕТ:");
        HttpURLConnection urlConnection = getHttpURLConnection(serverUrl, "updateFilesDat=true", serverNoCheckSSL);
        try (InputStream inputStream = urlConnection.getInputStream()) {
            // The body is decoded with the platform default charset and written back as text.
            String filesDat = new String(inputStream.readAllBytes());
            System.out.println(filesDat);

            // The target is the conf directory beside the lib directory (lib/../conf); if conf
            // does not exist, the write throws and the update aborts.
            Files.writeString( Paths.get( libDir.toPath().toString(),"..","conf","files.dat"), filesDat,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        }
        urlConnection.disconnect();



        // Each library adds libName=type*name, e.g.
        // appsType=X&action=getAppsLibs&libName=app*kernel&libName=ext*foo; values are not
        // URL-encoded.
        StringBuilder outputText = new StringBuilder("appsType=" + serverAppsType + "&action=getAppsLibs");
        downloadLibs.forEach( libinfo-> {
            outputText.append("&libName=").append(libinfo.type).append("*").append(libinfo.name);
        });

        System.out.println("\nЗАПРОС НА ЗАГРУЗКУ БИБЛИОТЕК:\n\t" + serverUrl+"?"+outputText.toString());
        System.out.println("ОТВЕТ:");
        urlConnection = getHttpURLConnection(serverUrl, outputText.toString(), serverNoCheckSSL);

        try (InputStream inputStream = urlConnection.getInputStream()) {
            while(true) {
                // read returns one unsigned byte, so each type or name is 0 to 255 bytes long; end
                // of stream at a record boundary ends the loop, while a cut inside a record throws
                // in getBytes.
                int len = inputStream.read();
                if(len == -1) {
                    break;
                }
                String libType = new String(getBytes(inputStream, len), "UTF-8");

                len = inputStream.read();
                if(len == -1) {
                    break;
                }
                String libName = new String(getBytes(inputStream, len), "UTF-8");

                loadLib(inputStream, libDir, libType, libName);
            }
        }
        urlConnection.disconnect();
    }

    /**
     * Удаление библиотек на локальном компьютере
     */
    private void doDeleteLibs(List<LibInfo> deleteLibs, File libDir) {
        for (LibInfo libInfo : deleteLibs) {
            File libNameFile = new File( libDir, libInfo.type + File.separator + libInfo.name + ".jar");
            // A jar that is missing, not a regular file, read-only or undeletable is only
            // reported, and the loop continues.
            if(!libNameFile.exists() || !libNameFile.isFile() || !libNameFile.canWrite() || !libNameFile.delete()) {
                System.out.println("\t"+libNameFile.getPath() + " -> не удалена");
                continue;
            }

            System.out.println("\t"+libNameFile.getPath() + " -> удалена");
        }
    }

    /** Цепочка поиска файла конфигурации приложения */
    private File getConfigFile(File configFile, String fileName) {
        // Once one file has been found, later calls return it unchanged, so the first existing
        // name in the chain wins; serverConfigFileName records it for the error message in main.
        if( configFile == null ) {
            configFile = new File( fileName );
            if( configFile.exists() ) {
                serverConfigFileName = fileName;
            } else {
                configFile = null;
            }
        }
        return configFile;
    }

    /**
     * Чтение настроек из файла конфигурации.
     */
    private void getUpdateServerInfo() {

        // варианты файлов конфигурации в приоритете

        File configFile = null;
        // The setup.name property gives the preferred file, defaulting to application.xml in the
        // working directory, checked ahead of conf/application.xml and the module-specific names.
        configFile = getConfigFile(configFile, System.getProperty("setup.name", "application")+".xml"); // явно определённое имя файла
        configFile = getConfigFile(configFile, "conf/application.xml");  // стандартное имя
        // далее перебор вереянтов если отсутствует стандартный
        configFile = getConfigFile(configFile, "voice-application.xml");
        configFile = getConfigFile(configFile, "inet-access.xml");
        configFile = getConfigFile(configFile, "inet-accounting.xml");
        configFile = getConfigFile(configFile, "tv-access.xml");
        configFile = getConfigFile(configFile, "tv-accounting.xml");

        if( configFile != null ) {
            try (FileInputStream fileInputStream = new FileInputStream(configFile)) {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
                String configData = new String(readInputStream(bufferedInputStream),"UTF-8");

                Pattern pattern;
                Matcher matcher;

                // The pattern needs name before value, double quotes and "/>" with no space before
                // it; only the first match counts.
                pattern = Pattern.compile("<\\s*param\\s+name=\"server\\.update\\.url\"\\s+value=\"([^\"]+)\"/>", Pattern.MULTILINE);
                matcher = pattern.matcher(configData);
                if (matcher.find()) {
                    serverUrl = matcher.group(1);
                }
                if (serverUrl != null) {
                    if (!serverUrl.endsWith("/clientUpdate")) {
                        serverUrl += serverUrl.endsWith("/") ? "" : "/";
                        serverUrl += "clientUpdate";
                    }
                }

                pattern = Pattern.compile("<\\s*param\\s+name=\"server\\.update\\.check\\.ssl\"\\s+value=\"([^\"]+)\"/>", Pattern.MULTILINE);
                matcher = pattern.matcher(configData);
                if (matcher.find()) {
                    // Any value other than "no" sets the flag to false.
                    serverNoCheckSSL = "no".equals(matcher.group(1));
                }

                pattern = Pattern.compile("<\\s*param\\s+name=\"server\\.apps\\.type\"\\s+value=\"([^\"]+)\"/>", Pattern.MULTILINE);
                matcher = pattern.matcher(configData);
                if (matcher.find()) {
                    serverAppsType = matcher.group(1);
                }

            } catch (Exception e) {
                System.err.print("Ошибка разбора файла конфигурации "+configFile);
                e.printStackTrace();
                System.exit(1);
            }

        } else {
            System.err.print("Не найден конфигурационный файл - application.xml");
            System.exit(1);
        }
    }

    /**
     * Reads one library's size and content from the shared response stream, writes them to
     * temp.jar in the type directory, then moves that over type/name.jar.
     */
    private void loadLib(InputStream inputStream, File dir, String libType,  String libName) throws Exception {
        File tmpFile = new File(dir, libType + File.separator + "temp.jar");
        Path libNamePath = Paths.get( dir.toPath().toString(), libType, libName+".jar");
        // The server supplies type and name, so both paths are checked to stay inside the lib
        // directory, rejecting values such as "../x", before anything is created.
        checkInsideDir(dir, tmpFile.toPath());
        checkInsideDir(dir, libNamePath);

        // The size is 8 bytes, read big-endian, which is ByteBuffer's default order.
        long lengthTotal = bytesToLong(getBytes(inputStream, Long.BYTES));

        System.out.printf("\ttype=%s   name=%s   size=%d  -> %s\n", libType, libName, lengthTotal, libNamePath.toString());

        // файл во временной папке
        tmpFile.getParentFile().mkdirs();
        // temp.jar is reused for every library of a type; libraries are handled one at a time, so
        // the name never clashes.
        tmpFile.createNewFile();

        writeFile(tmpFile, inputStream, lengthTotal);

        // An existing jar with the same name is replaced, and its deleteLibs entry is removed so
        // doDeleteLibs leaves the new file alone.
        if( Files.exists(libNamePath) && Files.isRegularFile(libNamePath)) {
            Files.deleteIfExists(libNamePath);

            LibInfo libInfo = null;
            for(LibInfo item: deleteLibs) {
                if(item.name.equals(libName) && item.type.equals(libType)) {
                    libInfo = item;
                    break;
                }
            }

            if(libInfo != null) {
                deleteLibs.remove(libInfo);
            }
        }

        Files.move(tmpFile.toPath(), libNamePath, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void checkInsideDir(File baseDir, Path target) throws IOException {
        // Both paths are made absolute and normalized; Path.startsWith compares whole name
        // elements, so a sibling such as lib2 is not treated as inside lib.
        Path base = baseDir.toPath().toAbsolutePath().normalize();
        Path resolved = target.toAbsolutePath().normalize();
        // The base directory itself is rejected too, so the target must name something below it.
        if (!resolved.startsWith(base) || resolved.equals(base)) {
            throw new IOException("path is outside of " + base + ": " + target);
        }
    }

    private static void writeFile(File tmpFile, InputStream inputStream, long lengthTotal) throws IOException {
        // запись во временный файл
        try (FileOutputStream fileOutputStream = new FileOutputStream(tmpFile)) {
            long length = lengthTotal;
            while(length > 0) {
                // Each read asks for at most 8192 bytes and never more than remain, so no bytes of
                // the next record are consumed; 20000 bytes arrive as 8192, 8192 and 3616.
                byte[] bytes = new byte[ (int) (length > 8192 ? 8192 : length) ];
                int count = inputStream.read(bytes);
                if(count == -1) {
                    throw new IOException("unexpected end of stream");
                }
                fileOutputStream.write(bytes, 0, count);
                length -= count;
            }
            fileOutputStream.flush();
        }
    }

    /**
     * Expects exactly 8 bytes, which getBytes always supplies for Long.BYTES; flip resets the
     * position so getLong reads from the start.
     */
    private long bytesToLong(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.put(bytes);
        buffer.flip();//need flip
        return buffer.getLong();
    }

    /**
     * Repeats reads until len bytes are filled; with len 5 and a first read of 3, the next read
     * starts at offset 3 and asks for 2.
     */
    private byte[] getBytes(InputStream inputStream, int len) throws Exception {
        byte[] bytes = new byte[len];

        int count;
        while(len > 0) {
            count = inputStream.read(bytes, bytes.length - len, len);
            if(count == -1) {
                throw new IOException("unexpected end of stream");
            }
            len -= count;
        }

        return bytes;
    }

    /**
     * Reads to end of stream in 4096-byte blocks, copies each filled part into its own chunk, then
     * joins the chunks into one array of the exact total size.
     */
    private static byte[] readInputStream(InputStream inputStream) throws Exception {
        List<byte[]> list = new ArrayList<>();

        final int BLOCK_LENGTH = 4096;

        int n = 0;
        int totalCount = 0;

        byte[] block = new byte[BLOCK_LENGTH];
        do {
            n = inputStream.read(block);
            if(n > 0) {
                totalCount += n;
                byte[] chunk = new byte[n];
                System.arraycopy( block, 0, chunk, 0, n);
                list.add(chunk);
            }
        }
        while(n != -1 );

        int offset = 0;
        byte[] bytes = new byte[totalCount];
        for(byte[] part: list) {
            System.arraycopy( part, 0, bytes, offset, part.length);
            offset+=part.length;
        }

        return bytes;
    }

    /**
     * Подключение  - закрывать методом disconnect()
     */
    public HttpURLConnection getHttpURLConnection(String serverURL, String outputText, boolean anySSL) throws Exception {
        // The request is a POST whenever outputText is non-null, which holds for every call here;
        // the connect timeout is 3000 ms.
        URL url = URI.create(serverURL).toURL();

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        ssl(urlConnection, url, anySSL);

        urlConnection.setConnectTimeout(3000);
        urlConnection.setRequestMethod(outputText == null ? "GET" : "POST");
        urlConnection.setDoOutput(outputText != null);
        urlConnection.setDoInput(true);

        try {
            urlConnection.connect();
        } catch (Exception e) {
            throw new Exception("error connect to \"" + serverURL + "\": " + e.toString());
        }

        if (outputText != null) {
            // The body is written with the platform default charset and closed before the caller
            // reads the response; the caller must call disconnect afterwards.
            try (BufferedWriter bw = new BufferedWriter( new OutputStreamWriter(urlConnection.getOutputStream()) )) {
                bw.write(outputText.toCharArray());
            }
        }

        return urlConnection;
    }

    private void ssl(HttpURLConnection urlConnection, URL url, boolean anySSL) throws Exception {
        // The custom trust manager and hostname verifier are installed only when the flag is set
        // and the scheme is https; the TLS protocol name comes from the version.tls property,
        // default TLSv1.2.
        if( anySSL && "https".equalsIgnoreCase(url.getProtocol()) ) {
            // Install the all-trusting trust manager
            SSLContext sslContext = SSLContext.getInstance( System.getProperty("version.tls","TLSv1.2") );
            sslContext.init(new KeyManager[0], new TrustManager[] {new BGTrustManager()}, new SecureRandom());
            ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
            ((HttpsURLConnection) urlConnection).setHostnameVerifier(new BGHostnameVerifier());
        }
    }

    /**
     * Each byte becomes two hex characters, high nibble first; a byte of -1 masks to 255 and gives
     * "FF", 0x3F gives "3F".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        int j = 0;
        for(int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            chars[j++] = HEX[v >>> 4];
            chars[j++] = HEX[v & 0x0F];
        }
        return new String(chars);
    }

    /**
     * The SHA-256 of a File.
     *
     * @param file The file to hash.
     * @return The hashcode
     * @throws Exception Problem accessing the Stream or the
     *      SHA-256 algorithim isn't available.
     */
    public static String sha256Hex(File file) throws Exception {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        try (InputStream inputStream = new FileInputStream(file)) {
            // The whole file is read only to feed the digest stream; the returned bytes are
            // discarded.
            readInputStream(new DigestInputStream(inputStream, messageDigest));
        }
        return bytesToHex(messageDigest.digest());
    }

    /**
     * One record type serves both libraries and plain files; toDir is only filled from server
     * lines.
     */
    class LibInfo {

        String type;
        String name;
        String hash;
        String toDir;

        LibInfo(String type, String name, String hash) {
            this.type = type;
            this.name = name;
            this.hash = hash;
        }

        /**
         * Expects type, name and hash separated by tabs, with an optional fourth field giving the
         * target directory for plain files.
         */
        LibInfo(String info) {
            String[] data = info.split("\t");
            type = data[0];
            name = data[1];
            hash = data[2];
            if(data.length > 3) {
                toDir = data[3];
            }
        }

        @Override
        public boolean equals(Object obj) {
            if(obj instanceof LibInfo) {
                LibInfo libInfo = (LibInfo) obj;
                // toDir is ignored, so a server entry and a local jar match on type, name and hash
                // alone.
                return name.equals(libInfo.name) && type.equals(libInfo.type) && hash.equals(libInfo.hash);
            } else {
                return super.equals(obj);
            }
        }

        @Override
        public String toString() {
            // An absent toDir prints as "null".
            return String.format("%s\t%-35s\t%s\t%s", type, name, hash, toDir);
        }
    }

    /** Trust manager that trusts all certificates */
    public class BGTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Returns null instead of an empty array of issuers.
            return null;
        }
    }

    /** Host name verifier that trusts all hosts */
    public class BGHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession sslSession) {
            return true;
        }
    }

    private List<LibInfo> getServerFilesInfos() throws Exception {
        return getServerComponentInfos(true);
    }

    /**
     * Returns the server entries whose local copy is missing or whose SHA-256 differs; a local
     * directory at that path also counts as missing.
     */
    private List<LibInfo> checkLocalFilesInfos(File filesRootDir, List<LibInfo> serverFileInfos) throws Exception {
        List<LibInfo> missingFiles = new ArrayList<>();

        File localFile;
        String localHash;

        for(LibInfo serverFileInfo: serverFileInfos) {

            String name = serverFileInfo.name;
            // With a target directory, only the last segment of the name is kept: name
            // "templates/a.xml" with toDir "conf" is checked as conf/a.xml.
            if(serverFileInfo.toDir != null && !serverFileInfo.toDir.isEmpty()) {
                int pos = name.lastIndexOf("/");
                if(pos > -1) {
                    name = name.substring(pos+1);
                }
                name = serverFileInfo.toDir + "/" + name;
            }

            localFile = new File( filesRootDir, name);

            if(localFile.isFile()) {
                localHash = sha256Hex(localFile);
                if(!localHash.equals(serverFileInfo.hash)) {
                    missingFiles.add(serverFileInfo);
                }
            } else {
                missingFiles.add(serverFileInfo);
            }
        }

        return missingFiles;
    }

    private void doDownloadFiles(File filesRootDir, List<LibInfo> downloadFiles) throws Exception {
        // Files are requested as type*name using the server's name, not the toDir-mapped path.
        StringBuilder outputText = new StringBuilder("appsType=" + serverAppsType + "&action=getAppsFiles");
        downloadFiles.forEach( libinfo-> {
            outputText.append("&libName=").append(libinfo.type).append("*").append(libinfo.name);
        });

        System.out.println("\nЗАПРОС НА ЗАГРУЗКУ ФАЙЛОВ:\n\t" + serverUrl+"?"+outputText.toString());
        System.out.println("ОТВЕТ:");
        HttpURLConnection urlConnection = getHttpURLConnection(serverUrl, outputText.toString(), serverNoCheckSSL);

        try (InputStream inputStream = urlConnection.getInputStream()) {
            while(true) {
                int len = inputStream.read();
                if(len == -1) {
                    break;
                }
                String libType = new String(getBytes(inputStream, len), "UTF-8");
                // An unexpected type is only reported; the record is still read and saved so the
                // stream stays in step.
                if(!libType.equals("file")) {
                    System.out.println("? libType="+libType);
                }

                len = inputStream.read();
                if(len == -1) {
                    break;
                }
                String fileName = new String(getBytes(inputStream, len), "UTF-8");

                // The destination comes from the name the server sends in the response, taken
                // relative to the working directory.
                loadFile(inputStream, filesRootDir, fileName);
            }
        }
        urlConnection.disconnect();
    }

    /**
     * Writes one file from the response to a .tmp sibling, then moves it over the destination.
     */
    private void loadFile(InputStream inputStream, File filesRootDir, String fileName) throws Exception {
        File tmpFile = new File(filesRootDir, fileName + ".tmp");
        File fileNamePath = new File( filesRootDir, fileName);
        // When a .orig sibling exists, the new content goes into it, and the file without the
        // suffix is left unchanged.
        File origFile = new File( filesRootDir, fileName + ".orig"); // в первую очередь записать в этот если он есть
        checkInsideDir(filesRootDir, tmpFile.toPath());
        checkInsideDir(filesRootDir, fileNamePath.toPath());
        // All three paths are checked before anything is created, so a name that escapes the root
        // aborts the update without writing.
        checkInsideDir(filesRootDir, origFile.toPath());

        if( origFile.isFile() ){
            fileNamePath = origFile;
        }

        long lengthTotal = bytesToLong(getBytes(inputStream, Long.BYTES));

        // " (!)" marks that the content is going into the .orig file.
        System.out.printf("\tname=%s   size=%d  -> %s%s\n", fileName, lengthTotal, fileNamePath.toString(), origFile.isFile() ? " (!)" :"");

        // файл во временном имени
        tmpFile.getParentFile().mkdirs();
        tmpFile.createNewFile();

        writeFile(tmpFile, inputStream, lengthTotal);

        // перемещение временного файла на свой
        Files.move(tmpFile.toPath(), fileNamePath.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
