// Stand-in for the game-network server's REST API and the auth issuer's login / refresh / register pages.
package info.galvofen.pgn.stubs;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.util.HtmlUtils;

@RestController
public class RestApi {

    private static final Pattern WORD = Pattern.compile("[\\p{L}']+");

    private final Data data;
    private final Tokens tokens;
    private final Lobby lobby;
    private final String serverVersion;

    public RestApi(Data data, Tokens tokens, Lobby lobby, @Value("${pgn.stubs.server-version:1.0.0}") String serverVersion) {
        this.data = data;
        this.tokens = tokens;
        this.lobby = lobby;
        this.serverVersion = serverVersion;
    }

    // ── Auth issuer ──

    @PostMapping("/api/login")
    public ResponseEntity<?> login(@RequestBody Map<String, String> body) {
        String loginId = body.getOrDefault("loginId", "");
        Data.User user = data.users.stream()
                .filter(u -> u.email().equalsIgnoreCase(loginId) || u.username().equalsIgnoreCase(loginId))
                .findFirst().orElse(null);
        if (user == null || !user.password().equals(body.get("password"))) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok(Map.of(
                "token", tokens.issue(user),
                "refreshToken", tokens.newRefreshToken(user.id()),
                "user", Map.of("id", user.id(), "email", user.email(), "username", user.username())));
    }

    @PostMapping("/api/jwt/refresh")
    public ResponseEntity<?> refresh(@RequestBody Map<String, String> body) {
        Data.User user = data.userById(String.valueOf(tokens.useRefreshToken(body.get("refreshToken"))));
        if (user == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        return ResponseEntity.ok(Map.of("token", tokens.issue(user), "refreshToken", tokens.newRefreshToken(user.id())));
    }

    @GetMapping(value = "/oauth2/register", produces = MediaType.TEXT_HTML_VALUE)
    public String register(@RequestParam(name = "client_id", required = false) String clientId) {
        return "<!DOCTYPE html><html><head><title>Register</title></head><body><h1>Create an account</h1>"
                + "<p>Application: " + HtmlUtils.htmlEscape(String.valueOf(clientId)) + "</p>"
                + "<p>This sign-in issuer stand-in has " + data.users.size()
                + " fixed accounts and takes no new registrations.</p></body></html>";
    }

    // ── Server ──

    @GetMapping("/api/status")
    public Map<String, Object> status() {
        return Map.of("status", "ONLINE", "version", serverVersion, "activeRooms", lobby.roomCount());
    }

    @GetMapping("/api/rooms")
    public JsonNode rooms() {
        return lobby.roomsJson();
    }

    @GetMapping("/api/rooms/{id}")
    public ResponseEntity<JsonNode> room(@PathVariable String id) {
        JsonNode room = lobby.roomJson(id);
        return room != null ? ResponseEntity.ok(room) : ResponseEntity.notFound().build();
    }

    @GetMapping("/api/profile")
    public ResponseEntity<?> profile(@RequestHeader(name = "Authorization", required = false) String authorization) {
        Data.User user = data.userById(String.valueOf(tokens.fromBearer(authorization)));
        if (user == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
        }
        return ResponseEntity.ok(Map.of("id", user.id(), "username", user.username(), "email", user.email()));
    }

    @GetMapping("/api/client/version")
    public Map<String, Object> clientVersion() throws Exception {
        String installer = (String) data.clientVersion.get("installer");
        Path installerFile = data.download(installer);
        Path zip = data.download(data.updatePath);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("version", data.clientVersion.get("version"));
        info.put("required", data.clientVersion.get("required"));
        info.put("downloadUrl", base() + "/downloads/" + installer);
        info.put("size", installerFile != null ? Files.size(installerFile) : 0);
        info.put("updateUrl", base() + "/downloads/" + data.updatePath);
        info.put("updateChecksum", "SHA256:" + Data.sha256(zip));
        info.put("updateSize", Files.size(zip));
        return info;
    }

    @GetMapping("/api/games")
    public List<Map<String, Object>> games(@RequestParam(required = false) String category) {
        return data.games.stream()
                .filter(g -> category == null || category.equalsIgnoreCase((String) g.get("category")))
                .toList();
    }

    @GetMapping("/api/patches/{slug}")
    public Map<String, Object> patches(@PathVariable String slug) throws Exception {
        List<Map<String, Object>> versions = new ArrayList<>();
        for (Map<String, Object> p : data.patches) {
            if (!slug.equals(p.get("game"))) continue;
            Map<String, Object> v = new LinkedHashMap<>(p);
            v.remove("file");
            Path file = data.download((String) p.get("file"));
            if (file != null) {
                v.put("downloadUrl", base() + "/downloads/" + p.get("file"));
                v.put("fileSizeBytes", Files.size(file));
                v.put("packageSizeMb", Math.round(Files.size(file) / 10485.76) / 100.0);
            }
            versions.add(v);
        }
        return Map.of("game", slug, "totalVersions", versions.size(), "versions", versions);
    }

    /** A patch by pgnVersion, gameVersion or id, or a mod by slug. */
    @GetMapping("/api/patches/{slug}/{version}/download")
    public ResponseEntity<Resource> downloadPatch(@PathVariable String slug, @PathVariable String version) {
        Path file = data.patches.stream().filter(p -> slug.equals(p.get("game")))
                .filter(p -> version.equals(p.get("pgnVersion")) || version.equals(p.get("gameVersion"))
                        || version.equals(String.valueOf(p.get("id"))))
                .map(p -> data.download((String) p.get("file")))
                .findFirst()
                .orElseGet(() -> data.mods.stream()
                        .filter(m -> slug.equals(m.get("game")) && version.equals(m.get("slug")))
                        .map(m -> data.download((String) m.get("file")))
                        .findFirst().orElse(null));
        if (file == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM).body(new FileSystemResource(file));
    }

    @GetMapping("/api/ladders")
    public List<Map<String, Object>> ladders() {
        return data.ladders;
    }

    /** Mods of a game; with a patch, those that list it or list no patch at all. */
    @GetMapping("/api/mods")
    public List<Map<String, Object>> mods(@RequestParam String game, @RequestParam(required = false) String patch) {
        return data.mods.stream()
                .filter(m -> game.equals(m.get("game")))
                .filter(m -> {
                    List<?> patches = (List<?>) m.get("patches");
                    return patch == null || patches == null || patches.isEmpty() || patches.contains(patch);
                })
                .toList();
    }

    @GetMapping("/api/games/{slug}/mods")
    public List<Map<String, Object>> gameMods(@PathVariable String slug) {
        return mods(slug, null);
    }

    /**
     * Word by word through English: each word is read as English, or as a word of the source
     * language (any language for "auto"), then written in the target language. Unknown words stay.
     */
    @PostMapping("/api/translate")
    public Map<String, String> translate(@RequestBody Map<String, String> body) {
        String source = body.getOrDefault("source", "auto");
        Map<String, String> target = data.glossary.getOrDefault(body.get("target"), Map.of());
        Matcher m = WORD.matcher(body.getOrDefault("text", ""));
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String word = m.group().toLowerCase();
            String english = toEnglish(word, source);
            String translated = english == null ? m.group()
                    : "en".equals(body.get("target")) ? english : target.getOrDefault(english, m.group());
            m.appendReplacement(out, Matcher.quoteReplacement(translated));
        }
        m.appendTail(out);
        return Map.of("translatedText", out.toString());
    }

    private String toEnglish(String word, String source) {
        if (("auto".equals(source) || "en".equals(source))
                && data.glossary.values().stream().anyMatch(g -> g.containsKey(word))) {
            return word;
        }
        for (Map.Entry<String, Map<String, String>> lang : data.glossary.entrySet()) {
            if (!"auto".equals(source) && !lang.getKey().equals(source)) continue;
            for (Map.Entry<String, String> e : lang.getValue().entrySet()) {
                if (e.getValue().equalsIgnoreCase(word)) return e.getKey();
            }
        }
        return null;
    }

    @GetMapping(value = "/api/signature/{username}.png", produces = MediaType.IMAGE_PNG_VALUE)
    public ResponseEntity<byte[]> signature(@PathVariable String username) throws Exception {
        Data.User user = data.userByName(username);
        if (user == null) {
            return ResponseEntity.notFound().build();
        }
        BufferedImage image = new BufferedImage(468, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, new Color(0x1a2332), 468, 60, new Color(0x2c3e50)));
        g.fillRect(0, 0, 468, 60);
        g.setColor(new Color(0xf39c12));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        g.drawString(user.username(), 14, 28);
        g.setColor(new Color(0xecf0f1));
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        g.drawString("Rating " + user.rating() + "  |  " + user.tier(), 14, 50);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return ResponseEntity.ok(png.toByteArray());
    }

    /** Scheme, host and port the caller used, e.g. http://localhost:7021. */
    private static String base() {
        return ServletUriComponentsBuilder.fromCurrentContextPath().toUriString();
    }
}
