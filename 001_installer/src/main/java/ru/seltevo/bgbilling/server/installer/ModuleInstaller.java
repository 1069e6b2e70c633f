/*
 * Interactive console tool that installs and updates server components from a download host. main
 * reads data/files.dat into LOCAL_FILES_DATA and picks the first host that answers. It then turns
 * a "current" set into a real set name. If kernel-server.jar is absent, it installs kernel,
 * updateLib and, on request, every licensed module before entering the menu loop. checkVersionSet
 * and the menu branches parse a set's remote component list into REMOTE_FILES_DATA.
 * downloadAndInstall unpacks one component zip into the server directory, records it in
 * LOCAL_FILES_DATA, and saveFilesData writes that back. Leaving any menu runs processExit, which
 * rebuilds data/dyn_ignore and the library directories before exiting.
 */
package ru.seltevo.bgbilling.server.installer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandler;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ModuleInstaller
{
    /**
     * Assigned only by selectDownloadHost and stays null if no host answers; every later URL is
     * built by concatenating onto it.
     */
    private static String host;

    /**
     * One component entry as read from a files.dat line; name is the key in the filesData maps and
     * zipName is the archive fetched from the set's directory on the host.
     */
    public static class FileData
    {
        public String name;
        public String zipName;
        /**
         * checkSum and size are parsed, stored and written back to files.dat; this class does not
         * compare them against downloaded data.
         */
        public String checkSum;
        public long size;
    }

    /**
     * Version, set and ordered component map of either the local installation or a remote set; the
     * defaults apply only when the parsed lines carry no version: or set: line.
     */
    public static class FilesData
    {
        public String version = "beta";
        public String set = "current";
        /**
         * Null until parseFilesData runs, which replaces the whole map rather than merging into
         * it.
         */
        public LinkedHashMap<String, FileData> filesData = null;
    }

    /**
     * What is installed locally, loaded from and saved to data/files.dat; downloadAndInstall adds
     * or replaces entries here after each successful unpack.
     */
    private static final FilesData LOCAL_FILES_DATA = new FilesData();
    /**
     * Component list of one remote set; it is overwritten each time a set's files.dat is parsed,
     * so it always reflects the last set fetched.
     */
    private static final FilesData REMOTE_FILES_DATA = new FilesData();

    /**
     * Falls back to a second property name and then to the current directory; all installer paths
     * are resolved against this value.
     */
    private static final String SERVER_DIRECTORY = System.getProperty("bgbilling.server.directory",
            System.getProperty("bgbiling.server.directory", "."));
    /**
     * Filled in main from the comma-separated bgbilling.server.url property; entries are used
     * exactly as split, so any spaces stay in the URLs.
     */
    private static List<String> downloadHosts;
    /**
     * A single shared reader, so input buffered for one prompt is not lost when main and
     * selectMenu read in turn.
     */
    private static final BufferedReader STDIN_READER = new BufferedReader(new InputStreamReader(System.in));

    /**
     * Sends a GET with a 10-second request timeout on top of the client's connect timeout; with
     * checkStatusCode the caller gets only statuses below 300, otherwise it must check the status
     * itself, as buildLibs does.
     */
    private static <T> HttpResponse<T> request(HttpClient httpClient, String url, BodyHandler<T> responseBodyHandler, boolean checkStatusCode)
            throws IOException
    {
        try 
        {
            System.out.println("Загружаем " + url);
            HttpRequest request = HttpRequest.newBuilder().timeout(Duration.ofSeconds(10)).uri(URI.create(url)).build();
            HttpResponse<T> response = httpClient.send(request, responseBodyHandler);

            // For example, 404 becomes an IOException here, while 200 or 204 passes through.
            if (checkStatusCode && response.statusCode() >= 300)
            {
                throw new IOException("http code " + response.statusCode());
            }

            return response;
        }
        catch (Exception e)
        {
            // Every failure, including the status error above and interruption, is printed with
            // its cause and rethrown as a new IOException that carries only the URL, not the
            // original exception.
            System.err.println("[!] Ошибка загрузки " + url + ": " + e.toString());
            throw new IOException("error request " + url);
        }
    }

    public static void main(String[] args)
    {
        // The default lists two hosts, tried in order by selectDownloadHost.
        downloadHosts = Arrays.asList(System.getProperty("bgbilling.server.url",
                "https://updates.example/download,https://download2.updates.example").split(","));

        // If this file is missing, readAllLines throws below and main prints the trace and returns
        // before any menu is shown.
        Path filesDatPath = Paths.get(SERVER_DIRECTORY, "/data/files.dat");
        // A fresh install is detected solely by the absence of the kernel server jar.
        boolean newInstall = Files.notExists(Paths.get(SERVER_DIRECTORY, "lib", "server", "kernel-server.jar"));

        HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

        try
        {
            // The local data must be parsed before choosing a host, because the probe URL uses
            // LOCAL_FILES_DATA.version.
            parseFilesData(LOCAL_FILES_DATA, Files.readAllLines(filesDatPath));

            selectDownloadHost();

            // "current" is a placeholder that is resolved to the set named by the host's
            // version/current file, and the response body is stored unmodified as the set name.
            if ("current".equals(LOCAL_FILES_DATA.set))
            {
                LOCAL_FILES_DATA.set = request(httpClient, host + '/' + LOCAL_FILES_DATA.version + "/current", BodyHandlers.ofString(),
                        true).body();
            }

            System.out.println("Версия (version): " + LOCAL_FILES_DATA.version);
            System.out.println("Сборка (set): " + LOCAL_FILES_DATA.set);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

        if (newInstall)
        {
            System.out.println("Обнаружена новая инсталляция...");

            try
            {
                // Loads REMOTE_FILES_DATA for the resolved set; kernel and updateLib below are
                // looked up in it, so failure aborts the process with status 1.
                if (!checkVersionSet(httpClient))
                {
                    System.out.println("Ошибка при загрузке списка компонентов с удаленного сервера...");
                    System.exit(1);
                }

                // устанавливаем kernel
                downloadAndInstall(LOCAL_FILES_DATA.set, REMOTE_FILES_DATA.filesData.get("kernel"), httpClient, SERVER_DIRECTORY);

                // устанавливаем updateLib
                downloadAndInstall(LOCAL_FILES_DATA.set, REMOTE_FILES_DATA.filesData.get("updateLib"), httpClient, SERVER_DIRECTORY);

                System.out.println("Установить все модули и плагины указанные в файле лицензий (yes/no)");

                System.out.print("=> ");
                // Only the answer "yes", in any letter case, installs licensed modules; anything
                // else, including end of input (null), skips straight to saving.
                String result = STDIN_READER.readLine();

                if ("yes".equalsIgnoreCase(result))
                {
                    Path licPath = Paths.get(SERVER_DIRECTORY, "/data/lic.properties");
                    if (Files.exists(licPath) && Files.isRegularFile(licPath))
                    {
                        for (String line : Files.readAllLines(licPath))
                        {
                            // Only keys beginning with "licence." name modules; other properties
                            // in the file are ignored.
                            if (!line.startsWith("licence."))
                            {
                                continue;
                            }

                            String name = line.split("=")[0];
                            // The module name is the last dot-separated part of the key, e.g.
                            // "licence.module.inet=1" gives key "licence.module.inet" and name
                            // "inet".
                            name = name.substring(name.lastIndexOf('.') + 1);
                            System.out.println("Попытка установки -> " + name);
                            // A licensed name with no entry in the remote list reaches
                            // downloadAndInstall as null, which prints a message and skips it.
                            downloadAndInstall(LOCAL_FILES_DATA.set, REMOTE_FILES_DATA.filesData.get(name), httpClient, SERVER_DIRECTORY);
                        }
                    }
                    else
                    {
                        System.out.println("Файл лицензий " + licPath.toString() + " не найден...");
                    }
                }

                // Saved once after all new-install steps, so kernel and updateLib are recorded
                // even when no licensed module was installed.
                saveFilesData(filesDatPath);
            }
            catch (Exception e)
            {
                // Failures of the new-install step are only logged; the menu loop still starts.
                System.err.println("Ошибка обработки новой инсталляции:");
                e.printStackTrace();
            }
        }

        // Any exception in a branch is logged and the menu is shown again; the loop ends only
        // through processExit inside selectMenu.
        while (true)
        {
            try
            {
                // Returns the chosen position as a string "1" to "5"; "0" never comes back because
                // selectMenu exits on it.
                String operation = selectMenu(List.of(
                        "Установить новые компоненты",
                        "Обновить установленные компоненты",
                        "Показать установленные компоненты",
                        "Переустановить текущие компоненты",
                        "Обновить версию"), "операцию");
                switch (operation)
                {
                    case "1":
                    {
                        // Refreshes REMOTE_FILES_DATA from the current set, since only components
                        // of the set already installed are offered.
                        if (!checkVersionSet(httpClient))
                        {
                            System.out.println(
                                    "Установка новых компонентов для вашей текущей версии недоступна, требуется сначала обновить до более новой версии/сборки");
                            continue;
                        }

                        List<String> menus = new ArrayList<>();

                        for (FileData fileData : REMOTE_FILES_DATA.filesData.values())
                        {
                            // Components whose names start with "BG" are never offered here.
                            if (fileData.name.startsWith("BG"))
                            {
                                // модули "BG..." не показываем в списке
                                continue;
                            }

                            // A remote component counts as installed when any local entry has the
                            // same name.
                            boolean notInstalled = true;
                            for (FileData localFileData : LOCAL_FILES_DATA.filesData.values())
                            {
                                if (fileData.name.equals(localFileData.name))
                                {
                                    notInstalled = false;
                                    break;
                                }
                            }

                            if (notInstalled)
                            {
                                menus.add(fileData.name);
                            }
                        }

                        // If nothing is left to install, the list is empty and selectMenu accepts
                        // only 0, which exits, so the index here is always within range.
                        String name = menus.get(Integer.valueOf(selectMenu(menus, "компонент")) - 1);

                        // устанавливаем компонент
                        downloadAndInstall(LOCAL_FILES_DATA.set, REMOTE_FILES_DATA.filesData.get(name), httpClient, SERVER_DIRECTORY);
                        // Saving right away records the new component even if a later operation
                        // fails.
                        saveFilesData(filesDatPath);

                        break;
                    }
                    case "2":
                    {
                        // Update flow: list the set names for the current version, offer only
                        // newer ones, switch to the chosen set, then reinstall every installed
                        // component from it.
                        String listDat = request(httpClient, host + '/' + LOCAL_FILES_DATA.version + "/sets/list.dat", BodyHandlers.ofString(),
                                true).body();

                        if (listDat == null || listDat.isEmpty())
                        {
                            System.out.printf("\nОбновить не удалось, недоступен список сборок для вашей версии [%s]\n", LOCAL_FILES_DATA.version);
                            continue;
                        }

                        List<String> sets = new ArrayList<>();

                        // Set names must parse as numbers; a non-numeric local set or list line (a
                        // blank one included) throws NumberFormatException, which the loop's catch
                        // reports.
                        long localSetNumber = Long.valueOf(LOCAL_FILES_DATA.set);
                        // Keeps sets newer than the local one, newest first; e.g. local 120 with
                        // list 118, 121, 125 offers 125 then 121.
                        Stream.of(listDat.split("\n"))
                                .filter(setNumber -> Long.valueOf(setNumber) > localSetNumber)
                                .sorted(Comparator.comparing(Long::valueOf, Comparator.reverseOrder())).forEach(setNumber -> sets.add(setNumber));

                        if (sets.isEmpty())
                        {
                            System.out.printf(
                                    "\nОбновлений для [%s] нет (ваша %s самая свежая)...\n", LOCAL_FILES_DATA.version, LOCAL_FILES_DATA.set);
                            continue;
                        }

                        // The set changes in memory before any download; saveFilesData after each
                        // component then persists the new set name.
                        LOCAL_FILES_DATA.set = sets.get(Integer.valueOf(selectMenu(sets, "cборку")) - 1);

                        // REMOTE_FILES_DATA is replaced with the chosen set's list, so the lookups
                        // below resolve against it.
                        parseFilesData(REMOTE_FILES_DATA, Arrays.asList(
                                request(httpClient, host + '/' + LOCAL_FILES_DATA.version + "/sets/" + LOCAL_FILES_DATA.set + "/files.dat",
                                        BodyHandlers.ofString(), true).body().split("\n")));

                        // downloadAndInstall puts into the map being iterated, but it reuses an
                        // existing key, which is not a structural change to a LinkedHashMap, so
                        // iteration continues.
                        for (FileData fileData : LOCAL_FILES_DATA.filesData.values())
                        {
                            if (fileData.name.startsWith("BG"))
                            {
                                continue;
                            }
                            // A component missing from the new set reaches downloadAndInstall as
                            // null and keeps its old local entry.
                            downloadAndInstall(LOCAL_FILES_DATA.set, REMOTE_FILES_DATA.filesData.get(fileData.name), httpClient, SERVER_DIRECTORY);
                            // Saving after every component keeps files.dat consistent with what
                            // was unpacked if a later download fails.
                            saveFilesData(filesDatPath);
                        }
                        break;
                    }
                    case "3":
                    {
                        // Numbering is 1-based, matching the positions shown by selectMenu.
                        int pos = 1;

                        System.out.println("\nУстановленные компоненты:");
                        for (FileData fileData : LOCAL_FILES_DATA.filesData.values())
                        {
                            System.out.println(String.format("%2d) %-20s [checkSum: %s  zip: %s]", pos, fileData.name, fileData.checkSum,
                                    fileData.zipName));
                            pos++;
                        }
                        break;
                    }
                    case "4":
                    {
                        String listDat = request(httpClient, host + '/' + LOCAL_FILES_DATA.version + "/sets/list.dat", BodyHandlers.ofString(),
                                true).body();

                        if (listDat == null || listDat.isEmpty())
                        {
                            System.out.printf("\nПереустановить не удалось, недоступен список сборок для вашей версии [%s]\n", LOCAL_FILES_DATA.version);
                            continue;
                        }

                        // Reinstall is offered only while the current set still appears in the
                        // host's set list; its files are then fetched again and unpacked over the
                        // installation.
                        List<String> sets = Arrays.asList(listDat.split("\n"));
                        if (sets.contains(LOCAL_FILES_DATA.set))
                        {
                            parseFilesData(REMOTE_FILES_DATA, Arrays.asList(
                                    request(httpClient, host + '/' + LOCAL_FILES_DATA.version + "/sets/" + LOCAL_FILES_DATA.set + "/files.dat",
                                            BodyHandlers.ofString(), true).body().split("\n")));

                            for (FileData fileData : LOCAL_FILES_DATA.filesData.values())
                            {
                                if (fileData.name.startsWith("BG"))
                                {
                                    continue;
                                }
                                downloadAndInstall(LOCAL_FILES_DATA.set, REMOTE_FILES_DATA.filesData.get(fileData.name), httpClient, SERVER_DIRECTORY);
                                saveFilesData(filesDatPath);
                            }

                        }
                        else
                        {
                            System.out.printf("\nПереустановить не удалось, компоненты вашей сборки недоступны для загрузки [%s-%s]\n",
                                    LOCAL_FILES_DATA.version, LOCAL_FILES_DATA.set);
                        }
                        break;
                    }
                    case "5":
                    {
                        // Version upgrade flow: choose a newer version, adopt its current set,
                        // then reinstall installed components from that set.
                        String versions = request(httpClient, host + "/versions.dat", BodyHandlers.ofString(), true).body();

                        // A local "beta" version is never upgraded here, because it cannot be
                        // compared numerically below.
                        if (versions.isEmpty() || "beta".equals(LOCAL_FILES_DATA.version))
                        {
                            continue;
                        }

                        // Versions are compared as decimals, e.g. local 8.0 with list 7.2, 8.0,
                        // 9.0 offers only 9.0; a non-numeric line throws and is reported by the
                        // loop's catch.
                        BigDecimal ver = new BigDecimal(LOCAL_FILES_DATA.version);
                        List<String> versionList = List.of(versions.split("\n")).stream()
                                .filter(version -> new BigDecimal(version).compareTo(ver) > 0)
                                .toList();

                        String selNum = selectMenu(versionList, "версию");
                        if ("0".equals(selNum))
                        {
                            continue;
                        }

                        // Version and set are replaced before the set list is checked, so the new
                        // values are saved even when installation cannot proceed.
                        LOCAL_FILES_DATA.version = versionList.get(Integer.valueOf(selNum) - 1);

                        LOCAL_FILES_DATA.set = request(httpClient, host + '/' + LOCAL_FILES_DATA.version + "/current", BodyHandlers.ofString(),
                                true).body();

                        String listDat = request(httpClient, host + '/' + LOCAL_FILES_DATA.version + "/sets/list.dat", BodyHandlers.ofString(),
                                true).body();

                        // With no set list, the new version and set are still saved before
                        // returning to the menu.
                        if (listDat == null || listDat.isEmpty())
                        {
                            System.out.printf("\nОбновить не удалось, недоступен список сборок для вашей версии [%s]\n", LOCAL_FILES_DATA.version);
                            saveFilesData(filesDatPath);
                            continue;
                        }

                        List<String> sets = Arrays.asList(listDat.split("\n"));
                        if (sets.contains(LOCAL_FILES_DATA.set))
                        {
                            parseFilesData(REMOTE_FILES_DATA, Arrays.asList(
                                    request(httpClient, host + '/' + LOCAL_FILES_DATA.version + "/sets/" + LOCAL_FILES_DATA.set + "/files.dat",
                                            BodyHandlers.ofString(), true).body().split("\n")));

                            for (FileData fileData : LOCAL_FILES_DATA.filesData.values())
                            {
                                if (fileData.name.startsWith("BG"))
                                {
                                    continue;
                                }
                                downloadAndInstall(LOCAL_FILES_DATA.set, REMOTE_FILES_DATA.filesData.get(fileData.name), httpClient, SERVER_DIRECTORY);
                                saveFilesData(filesDatPath);
                            }
                        }
                        else
                        {
                            System.out.printf("\nОбновить не удалось, компоненты вашей сборки недоступны для загрузки [%s-%s]\n",
                                    LOCAL_FILES_DATA.version, LOCAL_FILES_DATA.set);
                        }
                        // Also persists the new version and set when the set was not found in the
                        // list.
                        saveFilesData(filesDatPath);
                        break;
                    }
                }
            }
            catch (Exception ex)
            {
                System.err.println("Ошибка загрузки/установки:");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Prints the options in columns and reads until the input is a whole number between 0 and the
     * list size; it returns that text as typed, and 0 or end of input calls processExit instead of
     * returning.
     */
    private static String selectMenu(List<String> list, String selectText) throws IOException
    {
        // The widest label sets the column width; an empty list uses width 0 and prints only the
        // exit line.
        int max = list.isEmpty() ? 0 : list.stream().map(String::length).max(Integer::compare).get();
        // Columns fit into 80 characters with 5 extra per cell for the number, e.g. a 20-character
        // longest label gives 80 / 25 = 3 columns.
        int allCol = 80 / (max + 5);

        System.out.println("\nВыберите" + (selectText != null ? " " + selectText : "") + ":");
        while (true)
        {
            // Row count is the ceiling of size / columns, e.g. 7 items in 3 columns give 3 rows.
            int allRow = (list.size() / allCol) + (list.size() % allCol > 0 ? 1 : 0);
            for (int row = 0; row < allRow; row++)
            {
                for (int col = 0; col < allCol; col++)
                {
                    // Fills columns top to bottom: with 3 rows, row 0 shows items 1, 4 and 7, row
                    // 1 shows 2 and 5.
                    int pos = col * allRow + row + 1;
                    if (pos > list.size())
                    {
                        break;
                    }

                    System.out.printf("%2d) %-" + (max + 1) + "s", pos, list.get(pos - 1));
                }
                System.out.println();
            }

            System.out.println(" 0) Выход");

            System.out.print("=> ");
            String result = STDIN_READER.readLine();

            // End of input (e.g. stdin closed) is treated like choosing exit.
            if (result == null)
            {
                processExit();
            }

            // Digits only and not above the list size, so "0" always passes this check and is
            // handled next.
            if (!result.matches("^[0-9]+$") || Integer.valueOf(result) > list.size())
            {
                System.out.println("Ошибка ввода, повторите...\n");
                continue;
            }

            if ("0".equals(result))
            {
                processExit();
            }

            return result;
        }
    }

    /**
     * Runs the post-install steps and ends the process; an IOException from updateDynIgnoreFile
     * propagates to the caller before buildLibs runs and without exiting.
     */
    private static void processExit() throws IOException
    {
        // Must run before exit, because components installed in this session change which dyn
        // files are excluded.
        updateDynIgnoreFile();
        buildLibs();
        System.exit(0);
    }

    /**
     * Rebuilds data/dyn_ignore: each file under dyn whose first line declares required modules
     * that are not all installed is listed by file name, one per line.
     */
    private static void updateDynIgnoreFile() throws IOException
    {
        List<String> installedModules = new ArrayList<>();
        // Installed modules are the directory names directly under components; without that
        // directory, dyn_ignore is left untouched.
        Path componentsDir = Paths.get(SERVER_DIRECTORY, "/components");
        if(!Files.exists(componentsDir))
        {
            return;
        }
        
        // Files.list returns a stream holding an open directory handle, so try-with-resources
        // closes it.
        try(Stream<Path> components = Files.list(componentsDir))
        {
            installedModules.addAll(
                    components
                       .filter(path -> Files.isDirectory(path))
                       .map(Path::getFileName)
                       .map(Path::toString)
                       .toList());
        }
        
        List<String> excludedClasses = new ArrayList<>();
        // Without a dyn directory, dyn_ignore is also left as it was.
        Path dynDir = Paths.get(SERVER_DIRECTORY, "/dyn");
        if(!Files.exists(dynDir))
        {
            System.out.println("Not found: " + dynDir);
            return;
        }
        try(Stream<Path> dynCodeFiles = Files.walk(dynDir))
        {
            dynCodeFiles
                .filter(file -> Files.isRegularFile(file))
                .forEach(f -> {
                    // ISO-8859-1 maps every byte to a character, so reading the first line never
                    // fails on encoding.
                    try(Stream<String> lines = Files.lines(f, StandardCharsets.ISO_8859_1))
                    {
                        // Only the first line is read; an empty file yields "" and is never
                        // excluded.
                        String firstLine = lines.findFirst().orElse("");
                        if(firstLine.contains("//@bg_required="))
                        {
                            // Module names are taken after the first "=" and split on commas
                            // without trimming, e.g. "//@bg_required=inet,voice" gives inet and
                            // voice.
                            String[] requiredModules = firstLine
                                    .substring(firstLine.indexOf("=") + 1)
                                    .split(",");
                            
                            // Excluded when any required module lacks a directory, e.g. with only
                            // components/inet present, the example above is excluded.
                            if(Arrays.stream(requiredModules)
                                    .anyMatch(m -> !installedModules.contains(m)))
                            {
                                excludedClasses.add(f.getFileName().toString());
                            }
                        }
                    }
                    catch(Exception ex)
                    {
                        System.out.println(f.toString() + " => " + ex.getMessage());
                        ex.printStackTrace();
                    }
                });
        }
        
        // Creating the file needs the data directory to exist already.
        Path dynIgnoreFile = Paths.get(SERVER_DIRECTORY, "/data/dyn_ignore");
        if(!Files.exists(dynIgnoreFile))
        {
            Files.createFile(dynIgnoreFile);
        }
        
        // The file is rewritten from scratch, so exclusions from earlier runs disappear when their
        // modules are now installed.
        Files.write(dynIgnoreFile, new byte[] {});
        Files.write(dynIgnoreFile, excludedClasses);
    }

    /**
     * Populates lib directories from Maven-style coordinates listed in lib.conf.d: each jar is
     * downloaded once into .cache, then copied into every target directory that starts with "lib/"
     * after that directory is emptied.
     */
    private static void buildLibs()
    {
        System.out.println("\nПроверка библиотек\n");

        Path libConfPath = Paths.get(SERVER_DIRECTORY, "/lib.conf.d");
        if (!Files.isDirectory(libConfPath))
        {
            System.out.println("Каталог " + libConfPath + " не существует...");
            return;
        }

        // A set, so identical lines from different config files are processed once; processing
        // order is not fixed.
        Set<String> libInfos = new HashSet<>();

        try (Stream<Path> libConfigs = Files.list(libConfPath))
        {
            libConfigs.forEach(libConfigPath -> {
                if (Files.isRegularFile(libConfigPath))
                {
                    try (Stream<String> lines = Files.lines(libConfigPath))
                    {
                        lines.forEach(libInfos::add);
                    }
                    catch (IOException e1)
                    {
                        System.err.println("Ошибка чтения " + libConfigPath.toString() + ":");
                        e1.printStackTrace();
                    }
                }
            });

            // получаем maven.url
            List<String> mavenUrls = new ArrayList<>();

            // Repositories from maven.url are tried before those from maven.url.custom; each URL
            // is concatenated directly with the artifact path, so it needs a trailing slash.
            Path mavenUrlPath = Paths.get(SERVER_DIRECTORY, "/data/maven.url");
            if (Files.isRegularFile(mavenUrlPath))
            {
                mavenUrls.addAll(Files.readAllLines(mavenUrlPath));
            }

            mavenUrlPath = Paths.get(SERVER_DIRECTORY, "/data/maven.url.custom");
            if (Files.isRegularFile(mavenUrlPath))
            {
                mavenUrls.addAll(Files.readAllLines(mavenUrlPath));
            }

            if (mavenUrls.isEmpty())
            {
                System.out.println("Список maven.url пустой....");
                return;
            }

            // The cache persists between runs, so a jar already present is not downloaded again.
            Path cachePath = Paths.get(SERVER_DIRECTORY, "/.cache");
            if (!Files.exists(cachePath))
            {
                Files.createDirectory(cachePath);
            }

            if (!Files.isDirectory(cachePath))
            {
                System.out.println(cachePath + " не директория...");
                return;
            }

            // Its own client with a 3-second connect timeout; request still applies its 10-second
            // request timeout.
            HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();

            // Maps each target directory to the cached jars that belong there.
            Map<String, List<Path>> libs = new HashMap<>();

            for (String libInfo : libInfos)
            {
                // A line needs "coordinates<TAB>target directory"; lines without a tab are skipped
                // silently.
                String[] data = libInfo.split("\t");
                if (data.length > 1)
                {
                    // Coordinates must be exactly group:artifact:version.
                    String[] libData = data[0].split(":");
                    if (libData.length != 3)
                    {
                        System.out.println("Ошибка парсинга строки - " + libInfo);
                        continue;
                    }

                    // E.g. "org.example:util:1.0" is cached as .cache/org.example/util-1.0.jar.
                    Path libPath = Paths.get(cachePath.toString(), "/", libData[0], "/", libData[1] + "-" + libData[2] + ".jar");

                    if (Files.notExists(libPath))
                    {
                        if (Files.notExists(libPath.getParent()))
                        {
                            Files.createDirectories(libPath.getParent());
                        }

                        for (String mavenUrl : mavenUrls)
                        {
                            // Standard Maven repository layout, e.g.
                            // <repo>org/example/util/1.0/util-1.0.jar.
                            String libUrl = mavenUrl + libData[0].replace('.', '/') + '/' + libData[1] + '/' + libData[2] + '/' + libData[1] + '-'
                                    + libData[2] + ".jar";
                            try
                            {
                                HttpResponse<byte[]> response = request(httpClient, libUrl, BodyHandlers.ofByteArray(), false);
                                // The status check is off in request, so non-200 answers arrive
                                // here and the next repository is tried.
                                if (response.statusCode() != 200)
                                {
                                    continue;
                                }

                                Files.write(libPath, response.body());
                            }
                            catch (IOException e)
                            {
                                System.out.println("Ошибка загрузки - " + e.toString());
                                continue;
                            }
                            // Reached only after a successful write, so later repositories are not
                            // contacted.
                            break;
                        }

                        // A jar that no repository served ends the whole method, so remaining jars
                        // are not fetched and no directory is rebuilt.
                        if (Files.notExists(libPath))
                        {
                            System.out.println("Ошибка загрузки - файл не скачался? - " + libPath);
                            return;
                        }
                    }

                    // Groups jars by target directory, so several config lines can feed one
                    // directory.
                    List<Path> paths = libs.getOrDefault(data[1], new ArrayList<>());
                    paths.add(libPath);
                    libs.put(data[1], paths);
                }
            }

            for (String libDir : libs.keySet())
            {
                // Only targets under lib/ are rebuilt; other target directories are ignored.
                if (!libDir.startsWith("lib/"))
                {
                    continue;
                }

                Path libDirPath = Paths.get(SERVER_DIRECTORY, libDir);
                if (Files.isDirectory(libDirPath))
                {
                    // Existing entries are deleted first so jars dropped from the config do not
                    // remain; Files.delete fails on non-empty subdirectories, which is logged and
                    // skipped.
                    try (Stream<Path> libDirPaths = Files.list(libDirPath))
                    {
                        libDirPaths.forEach(dir -> {
                            try
                            {
                                Files.delete(dir);
                            }
                            catch (IOException e1)
                            {
                                System.err.println("Ошибка удаления " + dir + ":");
                                e1.printStackTrace();
                            }
                        });

                    }
                }
                for (Path libPath : libs.get(libDir))
                {
                    Path toPath = Paths.get(libDirPath.toString(), libPath.getFileName().toString());
                    if (Files.notExists(toPath.getParent()))
                    {
                        Files.createDirectories(toPath.getParent());
                    }

                    // Copy without REPLACE_EXISTING throws if the target survived deletion, and
                    // the outer catch then ends the method.
                    Files.copy(libPath, toPath);
                }
            }
        }
        catch (IOException e)
        {
            System.err.println("Общая ошибка загрузки:");
            e.printStackTrace();
            return;
        }
    }

    /**
     * Rewrites the whole file from LOCAL_FILES_DATA in the format parseFilesData reads: version
     * and set lines, then one tab-separated line per component in map order.
     */
    private static void saveFilesData(Path filesDatPath) throws IOException
    {
        StringWriter stringWriter = new StringWriter();
        stringWriter.write("version:" + LOCAL_FILES_DATA.version + '\n');
        stringWriter.write("set:" + LOCAL_FILES_DATA.set + '\n');
        LOCAL_FILES_DATA.filesData.values().forEach(fd -> {
            stringWriter.write(String.format("name:%s\tzipName:%s\tcheckSum:%s\tsize:%s\n",
                    fd.name, fd.zipName, fd.checkSum, fd.size));
        });
        Files.writeString(filesDatPath, stringWriter.toString());
    }

    /**
     * Fetches one component zip for the given set and unpacks it over serverDirectory, writing
     * only files whose bytes differ, then records the entry in LOCAL_FILES_DATA.
     */
    private static void downloadAndInstall(String set, FileData fileData, HttpClient httpClient, String serverDirectory)
            throws IOException, InterruptedException
    {

        // Callers pass map lookups that return null for unknown names; this skips them without
        // touching local data.
        if (fileData == null)
        {
            System.out.println("Ошибка fileData = null");
            return;
        }

        // The version always comes from LOCAL_FILES_DATA, while the set comes from the parameter.
        HttpResponse<InputStream> fileResponse = request(httpClient, host + '/' + LOCAL_FILES_DATA.version + "/sets/" + set + '/' + fileData.zipName,
                BodyHandlers.ofInputStream(), true);

        // Normalized absolute base used to check each entry's resolved path.
        Path basePath = Paths.get(serverDirectory).toAbsolutePath().normalize();

        try (ZipInputStream zipInputStream = new ZipInputStream(fileResponse.body()))
        {
            ZipEntry zipEntry = zipInputStream.getNextEntry();

            while (zipEntry != null)
            {
                Path path = Paths.get(serverDirectory, zipEntry.getName());
                // An entry resolving outside the base, e.g. via "..", raises IOException before
                // writing it; entries already written stay, and the component is not recorded.
                if (!path.toAbsolutePath().normalize().startsWith(basePath))
                {
                    throw new IOException("zip entry outside of " + serverDirectory + ": " + zipEntry.getName());
                }

                if (zipEntry.isDirectory())
                {
                    // The lib/ext/client, server or common directories are removed recursively
                    // before recreation, so jars absent from the new archive do not remain.
                    if (zipEntry.getName().matches(".*lib[\\\\/]+ext[/\\\\]+(client|server|common)[\\\\/]+") && Files.exists(path))
                    {
                        try (Stream<Path> s = Files.walk(path))
                        {
                            // Reverse order visits children before parents, so each directory is
                            // empty when deleted.
                            s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                        }
                    }
                    // Files.write below needs existing parents, so archives rely on directory
                    // entries preceding their files.
                    Files.createDirectories(path);
                }
                else
                {
                    // для не-jar файлов пишем в *.orig, если такой файл уже есть
                    if (!zipEntry.getName().endsWith(".jar"))
                    {
                        // For a non-jar file, an existing sibling with ".orig" appended receives
                        // the new content instead, leaving the existing file unchanged.
                        Path origPath = Paths.get(path + ".orig");
                        path = Files.exists(origPath) ? origPath : path;
                    }

                    // Reads only the current entry, since ZipInputStream stops at the entry
                    // boundary.
                    byte[] newBytes = zipInputStream.readAllBytes();

                    byte[] oldBytes = null;
                    if (Files.exists(path))
                    {
                        oldBytes = Files.readAllBytes(path);
                    }

                    // The length check settles most changes before the full byte comparison;
                    // identical files are not rewritten or printed.
                    if (oldBytes == null || newBytes.length != oldBytes.length
                            || !Arrays.equals(newBytes, oldBytes))
                    {
                        Files.write(path, newBytes);
                        System.out.println('\t' + zipEntry.getName() + " to " + path);
                    }
                }
                zipEntry = zipInputStream.getNextEntry();
            }
        }
        // Replaces the local entry with the remote one, so the saved checkSum, zipName and size
        // follow the installed set.
        LOCAL_FILES_DATA.filesData.put(fileData.name, fileData);
    }

    /**
     * Parses files.dat text into the given FilesData: "version:" and "set:" lines set those
     * fields, and every other line becomes an entry from tab-separated name:, zipName:, checkSum:
     * and size: fields, e.g. "name:inet\tzipName:inet.zip\tcheckSum:ab\tsize:10".
     */
    private static void parseFilesData(FilesData filesData, List<String> lines)
    {
        LinkedHashMap<String, FileData> map = new LinkedHashMap<>();

        if (lines != null && !lines.isEmpty())
        {
            for (String line : lines)
            {
                // Without version: or set: lines the existing field values are kept.
                if (line.startsWith("version:"))
                {
                    filesData.version = line.substring("version:".length());
                }
                else if (line.startsWith("set:"))
                {
                    filesData.set = line.substring("set:".length());
                }
                else
                {
                    // Any other line, a blank one included, yields an entry; fields missing from
                    // it stay null or 0.
                    FileData fileData = new FileData();
                    for (String field : line.split("\t"))
                    {
                        if (field.startsWith("name:"))
                        {
                            fileData.name = field.substring("name:".length());
                        }
                        else if (field.startsWith("zipName:"))
                        {
                            fileData.zipName = field.substring("zipName:".length());
                        }
                        else if (field.startsWith("checkSum:"))
                        {
                            fileData.checkSum = field.substring("checkSum:".length());
                        }
                        else if (field.startsWith("size:"))
                        {
                            // A non-numeric size throws NumberFormatException out of the parser.
                            fileData.size = Long.valueOf(field.substring("size:".length()));
                        }
                    }

                    // A repeated name replaces the earlier entry's value but keeps its original
                    // position in the map.
                    map.put(fileData.name, fileData);
                }
            }
        }
        // Assigned only after parsing completes, so an exception leaves the previous map in place.
        filesData.filesData = map;
    }

    /**
     * Loads the remote component list of the local version and set into REMOTE_FILES_DATA and
     * reports success instead of throwing.
     */
    private static boolean checkVersionSet(HttpClient httpClient)
    {
        try
        {
            HttpResponse<String> response = request(httpClient,
                    host + '/' + LOCAL_FILES_DATA.version + "/sets/" + LOCAL_FILES_DATA.set + "/files.dat", BodyHandlers.ofString(), true);

            // request already rejects statuses of 300 and above, so this only turns away other 2xx
            // answers such as 204.
            if (response.statusCode() != 200)
            {
                return false;
            }

            // Overwrites REMOTE_FILES_DATA, including its version and set when the response
            // contains them.
            parseFilesData(REMOTE_FILES_DATA, Arrays.asList(response.body().split("\n")));

            return true;
        }
        catch (Exception ex)
        {
            System.err.println("Ошибка checkVersionSet:");
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Picks the first host, in configured order, whose version/current file answers with status
     * below 300.
     */
    private static void selectDownloadHost()
    {
        // Short 2-second connect timeout so unreachable hosts are passed quickly; request still
        // allows 10 seconds per response.
        HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build();
        // выбираем первый доступный сервер
        for (String testHost : downloadHosts)
        {
            try
            {
                request(httpClient, testHost + '/' + LOCAL_FILES_DATA.version + "/current", BodyHandlers.ofString(), true).body();
                // Assigned only after a successful probe, so a failing host never becomes the
                // host.
                host = testHost;
            }
            catch (Exception ex)
            {
                System.err.println("Сервер " + testHost + ": " + ex.getLocalizedMessage());
                continue;
            }
            break;
        }
    }
}
