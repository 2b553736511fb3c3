/*
 * Compares a release's file list with the jars in the app folder, downloads the missing or
 * outdated ones into a staging folder, checks their SHA-256, and copies them into the app folder.
 * The expected call order is stageMissing (which empties staging first), then copyFlatJars, then
 * clearDir on the staging folder. Fetching and progress reporting are supplied through the
 * Downloader and Listener interfaces, so callers decide how bytes are fetched; download is one
 * ready-made implementation over HttpClient.
 */
package com.lantaza.services.otsagent;

import com.lantaza.common.utils.AgentPlatform;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Downloads missing agent jars into a staging folder and copies them into the working app folder.
 */
public final class AgentJarSync {

    private AgentJarSync() {
    }

    @FunctionalInterface
    public interface Downloader {
        /**
         * Implementations must leave the complete file at dest, because stageMissing hashes that
         * path right after the call returns.
         */
        void download(String resolvedUrl, Path dest) throws Exception;
    }

    /** Platform-scoped file list from an agent release payload. */
    public static JSONArray platformFiles(JSONObject release) {
        if (release == null) {
            return new JSONArray();
        }
        // Looks up platforms, then the current platform's id, then files; a missing or wrongly
        // typed value at any of these levels yields a new empty array.
        Object platforms = release.get("platforms");
        if (platforms instanceof JSONObject map) {
            Object mine = map.get(AgentPlatform.current());
            if (mine instanceof JSONObject obj && obj.get("files") instanceof JSONArray files) {
                return files;
            }
        }
        return new JSONArray();
    }

    /**
     * Stages jars that are missing or whose disk hash does not match the manifest.
     *
     * @param appDir working app folder to compare against
     * @return the number of jars staged
     */
    public static int stageMissing(Path appDir, Path stagingDir, JSONArray files, String cloudUrl,
                                   Downloader downloader, Listener listener) throws Exception {
        if (downloader == null) {
            throw new IllegalArgumentException("Downloader is required.");
        }
        // Staging is emptied first so jars left over from an earlier failed run are not copied
        // later.
        clearDir(stagingDir);
        Files.createDirectories(stagingDir);
        List<JSONObject> needed = new ArrayList<>();
        if (files != null) {
            for (Object raw : files) {
                if (!(raw instanceof JSONObject file)) {
                    continue;
                }
                String rel = str(file.get("path"));
                // Only jars lying directly under app/ are considered; other paths, including
                // nested ones like app/lib/x.jar, are skipped.
                if (!isAppJar(rel)) {
                    continue;
                }
                String name = rel.substring("app/".length());
                String expected = str(file.get("sha256")).toLowerCase(Locale.ROOT);
                Path local = appDir == null ? null : appDir.resolve(name);
                // A local file is kept if its hash matches the manifest. When the manifest gives
                // no hash, a file that merely exists is also kept. A missing file, or one with a
                // different hash, is queued for download.
                if (!expected.isEmpty() && local != null && Files.isRegularFile(local)
                        && expected.equals(sha256(local))) {
                    continue;
                }
                if (expected.isEmpty() && local != null && Files.isRegularFile(local)) {
                    continue;
                }
                needed.add(file);
            }
        }
        // The full list is built first so the listener can report the total before the first
        // download starts.
        int index = 0;
        for (JSONObject file : needed) {
            index++;
            String rel = str(file.get("path"));
            String name = rel.substring("app/".length());
            String expected = str(file.get("sha256")).toLowerCase(Locale.ROOT);
            String url = resolveDownload(cloudUrl, str(file.get("url")));
            if (url.isEmpty()) {
                // This throws mid-loop, leaving files already downloaded in staging.
                throw new IllegalStateException("Missing download URL for " + rel);
            }
            if (listener != null) {
                listener.onFile(name, index, needed.size());
            }
            Path dest = stagingDir.resolve(name);
            downloader.download(url, dest);
            // Entries without a hash are accepted unchecked; a mismatch deletes the downloaded
            // file and aborts the whole staging run.
            if (!expected.isEmpty() && !expected.equals(sha256(dest))) {
                Files.deleteIfExists(dest);
                throw new IllegalStateException("Checksum mismatch for " + name);
            }
        }
        // Every queued file was either downloaded or caused a throw, so this equals the number of
        // files staged.
        return needed.size();
    }

    /**
     * Copies only top-level .jar files from staging, replacing same-named files in the app folder;
     * subfolders are not descended.
     */
    public static void copyFlatJars(Path stagingDir, Path appDir) throws IOException {
        Files.createDirectories(appDir);
        try (Stream<Path> stream = Files.list(stagingDir)) {
            for (Path jar : stream.filter(p -> p.getFileName().toString().endsWith(".jar")).toList()) {
                Files.copy(jar, appDir.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    public static void download(HttpClient http, String url, Path dest) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMinutes(15))
                .GET()
                .header("Accept", "application/octet-stream")
                .build();
        // The response body is streamed straight to dest; on a non-2xx status the written error
        // body is deleted before throwing.
        HttpResponse<Path> resp = http.send(req, HttpResponse.BodyHandlers.ofFile(dest));
        if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
            Files.deleteIfExists(dest);
            throw new IllegalStateException("Download failed (HTTP " + resp.statusCode() + ").");
        }
    }

    public static String resolveDownload(String cloudUrl, String download) {
        if (download == null || download.isBlank()) {
            return "";
        }
        if (download.startsWith("http://") || download.startsWith("https://")) {
            return download;
        }
        String base = cloudUrl == null ? "" : cloudUrl.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + (download.startsWith("/") ? download : "/" + download);
    }

    public static void clearDir(Path dir) throws IOException {
        if (dir == null || !Files.exists(dir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is empty by the
            // time it is deleted; the root folder itself is removed last.
            List<Path> paths = walk.sorted(Comparator.reverseOrder()).toList();
            for (Path p : paths) {
                Files.deleteIfExists(p);
            }
        }
    }

    public static boolean isAppJar(String rel) {
        // E.g. "app/a.jar" passes while "app/lib/a.jar" and "lib/a.jar" fail; callers pass ""
        // rather than null for absent paths.
        return rel.startsWith("app/") && rel.endsWith(".jar")
                && !rel.substring("app/".length()).contains("/")
                && rel.length() > "app/".length();
    }

    public static String sha256(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    digest.update(buf, 0, n);
                }
            }
            byte[] raw = digest.digest();
            StringBuilder hex = new StringBuilder(raw.length * 2);
            for (byte b : raw) {
                // Two lowercase hex digits per byte give a 64-character string, comparable with
                // the lowercased manifest hash.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 is not available.", e);
        }
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o).trim();
    }

    @FunctionalInterface
    public interface Listener {
        /**
         * Called once per file before its download starts, with a 1-based index.
         */
        void onFile(String name, int index, int total);
    }
}
