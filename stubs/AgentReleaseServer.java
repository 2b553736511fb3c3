// Stand-in for the release website that the launcher asks for its agent release (the real site
// cannot be had here). It serves GET /api/public/agent-release, built on every request from the
// jars in RELEASE_DIR/<platform>/, and GET /files/<platform>/<name>.jar; everything else is 404.
// Start: java -cp target/agent-kit.jar stubs/AgentReleaseServer.java PORT VERSION RELEASE_DIR

import com.lantaza.services.otsagent.AgentJarSync;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public final class AgentReleaseServer {

    private AgentReleaseServer() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("Usage: AgentReleaseServer PORT VERSION RELEASE_DIR");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        String version = args[1];
        Path releaseDir = Path.of(args[2]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                boolean get = exchange.getRequestMethod().equals("GET");
                byte[] body = null;
                if (get && path.equals("/api/public/agent-release")) {
                    body = release(version, releaseDir).getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                } else if (get && path.startsWith("/files/") && path.endsWith(".jar")) {
                    Path file = releaseDir.resolve(path.substring("/files/".length())).normalize();
                    if (file.getParent() != null && releaseDir.equals(file.getParent().getParent())
                            && Files.isRegularFile(file)) {
                        body = Files.readAllBytes(file);
                    }
                }
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
            }
        });
        server.start();
        System.out.println("Release stand-in listening on http://127.0.0.1:" + port
                + " (version " + version + ", jars from " + releaseDir + ")");
    }

    @SuppressWarnings("unchecked")
    private static String release(String version, Path releaseDir) throws IOException {
        JSONObject platforms = new JSONObject();
        for (Path platformDir : list(releaseDir)) {
            if (!Files.isDirectory(platformDir)) {
                continue;
            }
            String platform = platformDir.getFileName().toString();
            JSONArray files = new JSONArray();
            for (Path jar : list(platformDir)) {
                String name = jar.getFileName().toString();
                if (name.endsWith(".jar") && Files.isRegularFile(jar)) {
                    JSONObject file = new JSONObject();
                    file.put("path", "app/" + name);
                    file.put("sha256", AgentJarSync.sha256(jar));
                    file.put("url", "/files/" + platform + "/" + name);
                    files.add(file);
                }
            }
            JSONObject entry = new JSONObject();
            entry.put("files", files);
            platforms.put(platform, entry);
        }
        JSONObject release = new JSONObject();
        release.put("version", version);
        release.put("platforms", platforms);
        return release.toJSONString();
    }

    private static List<Path> list(Path dir) throws IOException {
        try (Stream<Path> stream = Files.list(dir)) {
            return stream.sorted().toList();
        }
    }
}
