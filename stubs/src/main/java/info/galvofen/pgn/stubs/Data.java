// Stand-in for the game-network server's storage: reads the data files and makes the large or
// packed downloads (AoE2 files, patch packages, the client update ZIP) at startup.
package info.galvofen.pgn.stubs;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.luben.zstd.ZstdOutputStream;

import jakarta.annotation.PreDestroy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class Data {

    private static final Logger log = LoggerFactory.getLogger(Data.class);
    private static final TypeReference<List<Map<String, Object>>> LIST = new TypeReference<>() {};

    public record User(String id, String email, String username, String password, int rating, String tier,
                       String statusMessage) {}

    private final ObjectMapper mapper = new ObjectMapper();
    private final Path dir;
    private final Path generated;

    final List<User> users;
    final List<Map<String, Object>> friendships;
    final List<Map<String, Object>> games;
    final List<Map<String, Object>> ladders;
    final List<Map<String, Object>> patches;
    final List<Map<String, Object>> mods;
    final Map<String, Map<String, String>> glossary;
    final Map<String, Object> clientVersion;
    /** Path of the update ZIP under /downloads/. */
    final String updatePath;

    public Data(@Value("${pgn.stubs.data:stubs/data}") Path dataDir,
                @Value("${pgn.stubs.updater-jar:}") String updaterJar) throws IOException {
        dir = dataDir.toAbsolutePath().normalize();
        users = mapper.readValue(dir.resolve("users.json").toFile(), new TypeReference<>() {});
        friendships = mapper.readValue(dir.resolve("friendships.json").toFile(), LIST);
        games = mapper.readValue(dir.resolve("games.json").toFile(), LIST);
        ladders = mapper.readValue(dir.resolve("ladders.json").toFile(), LIST);
        patches = mapper.readValue(dir.resolve("patches.json").toFile(), LIST);
        mods = mapper.readValue(dir.resolve("mods.json").toFile(), LIST);
        glossary = mapper.readValue(dir.resolve("glossary.json").toFile(), new TypeReference<>() {});
        clientVersion = mapper.readValue(dir.resolve("client-version.json").toFile(), new TypeReference<>() {});

        generated = Files.createTempDirectory("pgn-stand-in-downloads-");
        JsonNode spec = mapper.readTree(dir.resolve("generated.json").toFile());
        for (JsonNode f : spec.path("files")) {
            write(f.get("path").asText(), placeholder(f.get("path").asText(), f.get("size").asInt()));
        }
        for (JsonNode p : spec.path("packages")) {
            write(p.get("path").asText(), zstd(tar(p.get("entries"))));
        }
        String version = (String) clientVersion.get("version");
        updatePath = "updates/pgn-client-" + version + ".zip";
        write(updatePath, updateZip(version, updaterJar.isBlank() ? null : Path.of(updaterJar)));
        log.info("Data from {}; generated downloads in {}", dir, generated);
    }

    /** Folders served under /downloads/: generated files first, then data/downloads. */
    List<Path> downloadRoots() {
        return List.of(generated, dir.resolve("downloads"));
    }

    /** The served file for a path under /downloads/, or null. */
    Path download(String relative) {
        for (Path root : downloadRoots()) {
            Path p = root.resolve(relative).normalize();
            if (p.startsWith(root) && Files.isRegularFile(p)) return p;
        }
        return null;
    }

    static String sha256(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) digest.update(buf, 0, n);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    User userById(String id) {
        return users.stream().filter(u -> u.id().equals(id)).findFirst().orElse(null);
    }

    User userByName(String username) {
        return users.stream().filter(u -> u.username().equalsIgnoreCase(username)).findFirst().orElse(null);
    }

    @PreDestroy
    void removeGenerated() throws IOException {
        try (Stream<Path> walk = Files.walk(generated)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    private void write(String relative, byte[] content) throws IOException {
        Path target = generated.resolve(relative);
        Files.createDirectories(target.getParent());
        Files.write(target, content);
    }

    /** A file of the given size that names itself in its first line. */
    private static byte[] placeholder(String name, int size) {
        byte[] head = ("PGN stand-in placeholder: " + name + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[Math.max(size, head.length)];
        System.arraycopy(head, 0, data, 0, head.length);
        return data;
    }

    /** A ustar archive of the entries (name + text or size), with a directory entry for every parent. */
    private static byte[] tar(JsonNode entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Set<String> dirs = new LinkedHashSet<>();
        for (JsonNode e : entries) {
            String name = e.get("name").asText();
            for (int i = name.indexOf('/'); i > 0; i = name.indexOf('/', i + 1)) {
                if (dirs.add(name.substring(0, i + 1))) tarEntry(out, name.substring(0, i + 1), new byte[0], true);
            }
            byte[] content = e.has("text") ? e.get("text").asText().getBytes(StandardCharsets.UTF_8)
                    : placeholder(name, e.get("size").asInt());
            tarEntry(out, name, content, false);
        }
        out.write(new byte[1024]);
        return out.toByteArray();
    }

    private static void tarEntry(OutputStream out, String name, byte[] content, boolean directory) throws IOException {
        byte[] h = new byte[512];
        field(h, 0, name);
        field(h, 100, directory ? "0000755" : "0000644");
        field(h, 108, "0000000");
        field(h, 116, "0000000");
        field(h, 124, "%011o".formatted(content.length));
        field(h, 136, "%011o".formatted(System.currentTimeMillis() / 1000));
        field(h, 148, "        ");
        h[156] = (byte) (directory ? '5' : '0');
        field(h, 257, "ustar");
        field(h, 263, "00");
        int sum = 0;
        for (byte b : h) sum += b & 0xff;
        field(h, 148, "%06o".formatted(sum));
        h[154] = 0;
        out.write(h);
        out.write(content);
        out.write(new byte[(512 - content.length % 512) % 512]);
    }

    private static void field(byte[] header, int offset, String value) {
        byte[] b = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, header, offset, b.length);
    }

    private static byte[] zstd(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZstdOutputStream z = new ZstdOutputStream(out)) {
            z.write(data);
        }
        return out.toByteArray();
    }

    /** One top folder with the new client's start file and, when given, the updater JAR. */
    private static byte[] updateZip(String version, Path updaterJar) throws IOException {
        String top = "pgn-client-" + version + "/";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(top));
            zip.putNextEntry(new ZipEntry(top + "PGN Client.exe"));
            zip.write(("#!/bin/sh\necho \"PGN Client " + version + " (stand-in build)\"\n").getBytes(StandardCharsets.UTF_8));
            if (updaterJar != null && Files.isRegularFile(updaterJar)) {
                zip.putNextEntry(new ZipEntry(top + "pgn-updater.jar"));
                zip.write(Files.readAllBytes(updaterJar));
            }
        }
        return out.toByteArray();
    }
}
