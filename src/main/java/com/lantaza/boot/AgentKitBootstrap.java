/*
 * Reads the kit properties from the working directory's kit folder, fetches the agent release JSON
 * from the configured cloud URL, brings the app folder's jars up to date for this platform, and
 * finally writes a marker file holding the release version. run drives the whole sequence: it
 * opens an optional non-modal progress dialog, hands the per-file comparison, download and
 * checksum work to AgentJarSync, and disposes the dialog in a finally block whether or not the
 * steps succeed. main prints any exception's message and exits with 1, otherwise with 0. Progress
 * text always goes to standard output, and also to the dialog label when one exists.
 */
package com.lantaza.boot;

import com.lantaza.services.otsagent.AgentJarSync;

import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Install-kit launcher step: downloads the agent jars missing from the install's app folder
 * (sha256-verified) and writes a provisioned marker with the release version.
 */
public final class AgentKitBootstrap {

    private AgentKitBootstrap() {
    }

    public static void main(String[] args) {
        int code;
        try {
            code = run();
        } catch (Exception e) {
            // Some exceptions carry no message, so toString is used to make sure something
            // readable is printed.
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            System.err.println(message);
            code = 1;
        }
        System.exit(code);
    }

    static int run() throws Exception {
        // The install root is the process working directory, made absolute and normalized; kit,
        // app and data paths are all resolved from it.
        Path install = Path.of(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
        Path kitProps = install.resolve("kit").resolve("kit.properties");
        if (!Files.isRegularFile(kitProps)) {
            throw new IllegalStateException("Missing kit\\kit.properties next to the launcher.");
        }
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(kitProps)) {
            props.load(in);
        }
        String cloud = props.getProperty("ots.agent.cloud-url", "").trim();
        while (cloud.endsWith("/")) {
            cloud = cloud.substring(0, cloud.length() - 1);
        }
        if (cloud.isEmpty()) {
            throw new IllegalStateException("kit.properties has no ots.agent.cloud-url.");
        }

        // The label is created on the event thread inside openProgress, so it is handed back
        // through this one-element array; it stays null when no dialog could be shown, which the
        // listener below checks.
        JLabel[] labelBox = new JLabel[1];
        JDialog progress = openProgress(labelBox);
        JLabel label = labelBox[0];
        try {
            JSONObject release = fetchRelease(cloud);
            String version = str(release.get("version"));
            if (version.isEmpty()) {
                throw new IllegalStateException("Agent release has no version.");
            }
            // Only the running platform's entry is used; a release without a platforms map or
            // without an entry for this machine gives an empty list and stops the install.
            JSONArray files = AgentJarSync.platformFiles(release);
            if (files.isEmpty()) {
                throw new IllegalStateException(
                        "This release has no jar list. Publish the agent jars before installing the kit.");
            }
            Path app = install.resolve("app");
            Path staging = install.resolve("data").resolve("updates").resolve("kit-staging");
            HttpClient http = HttpClient.newBuilder()
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .connectTimeout(Duration.ofSeconds(20))
                    .build();
            // The listener gets a 1-based index and the total count, e.g. "Downloading x.jar (2 of
            // 5)"; label updates are queued onto the event thread because this code runs off it.
            int changed = AgentJarSync.stageMissing(app, staging, files, cloud,
                    (url, dest) -> AgentJarSync.download(http, url, dest),
                    (name, index, total) -> {
                        String text = "Downloading " + name + " (" + index + " of " + total + ")";
                        System.out.println(text);
                        if (label != null) {
                            SwingUtilities.invokeLater(() -> label.setText(text));
                        }
                    });
            // When every jar already matches, nothing was staged and the app folder is left
            // untouched.
            if (changed > 0) {
                AgentJarSync.copyFlatJars(staging, app);
            }
            // A failure earlier skips this cleanup; leftovers are removed when stageMissing clears
            // the folder on the next run.
            AgentJarSync.clearDir(staging);
            // The marker is written only after every step above succeeded, containing the version
            // followed by a line separator.
            Path marker = install.resolve("data").resolve("kit-provisioned");
            Files.createDirectories(marker.getParent());
            Files.writeString(marker, version + System.lineSeparator(), StandardCharsets.UTF_8);
            System.out.println("Research Agent files ready (" + version + ").");
            return 0;
        } finally {
            // Disposal is queued on the event thread so it runs there whether run returns or
            // throws.
            if (progress != null) {
                SwingUtilities.invokeLater(() -> {
                    progress.setVisible(false);
                    progress.dispose();
                });
            }
        }
    }

    /**
     * Sends a GET to the release endpoint with a 20-second connect and 30-second request timeout;
     * any non-2xx status throws, and a parsed value that is not a JSON object (an array or a plain
     * string, for instance) is rejected.
     */
    private static JSONObject fetchRelease(String cloud) throws Exception {
        HttpClient http = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(20))
                .build();
        HttpRequest req = HttpRequest.newBuilder(URI.create(cloud + "/api/public/agent-release"))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .GET().build();
        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
            throw new IllegalStateException(
                    "Could not download the Research Agent (HTTP " + resp.statusCode()
                            + "). The website did not respond.");
        }
        // A null body is passed to the parser as an empty string rather than as null.
        Object parsed = new JSONParser().parse(resp.body() == null ? "" : resp.body());
        if (!(parsed instanceof JSONObject obj)) {
            throw new IllegalStateException("Agent release was not JSON.");
        }
        return obj;
    }

    /**
     * Returns null in a headless environment or if building the dialog fails, so callers must
     * handle a missing dialog. invokeAndWait makes sure both the dialog and labelBox are filled
     * before returning.
     */
    private static JDialog openProgress(JLabel[] labelBox) {
        try {
            if (GraphicsEnvironment.isHeadless()) {
                return null;
            }
            JDialog[] holder = new JDialog[1];
            SwingUtilities.invokeAndWait(() -> {
                JLabel label = new JLabel("Downloading Research Agent files…");
                labelBox[0] = label;
                JProgressBar bar = new JProgressBar();
                bar.setIndeterminate(true);
                // The empty options array gives a pane with no buttons, so the dialog only reports
                // progress.
                JOptionPane pane = new JOptionPane(
                        new Object[]{label, bar},
                        JOptionPane.INFORMATION_MESSAGE,
                        JOptionPane.DEFAULT_OPTION,
                        null,
                        new Object[]{},
                        null);
                JDialog dialog = pane.createDialog("Research Agent");
                // The dialog must be non-modal: a modal setVisible would block inside
                // invokeAndWait and stall the launcher.
                dialog.setModal(false);
                dialog.setAlwaysOnTop(true);
                // The user cannot close the dialog; only the finally block in run removes it.
                dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                dialog.setVisible(true);
                holder[0] = dialog;
            });
            return holder[0];
        } catch (Exception e) {
            return null;
        }
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o).trim();
    }
}
