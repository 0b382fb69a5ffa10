/*
 * Turns colon-delimited shortcodes in chat text into either image placeholders or Unicode emoji.
 * The constructor reads image mappings from a classpath properties file into shortcodeToFile, and
 * getEmoticon then loads each image lazily and keeps it in imageCache. replaceShortcodes brackets
 * only the codes that have such a mapping. The Unicode table is separate and static, so
 * replaceWithUnicode works even when the properties file is missing.
 */
package info.galvofen.pgn.client.ui;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps :shortcode: text to emoticon images or Unicode emoji.
 * Uses the properties file for shortcode-to-filename mapping.
 */
public class EmoticonRenderer {

    private static final Logger log = LoggerFactory.getLogger(EmoticonRenderer.class);
    private static final Pattern SHORTCODE_PATTERN = Pattern.compile(":(\\w+):");

    /**
     * Keys are the property keys exactly as written in the file, so they must include the colons
     * to match lookups such as ":smile:".
     */
    private final Map<String, String> shortcodeToFile = new HashMap<>();
    private final Map<String, Image> imageCache = new HashMap<>();
    private static final Map<String, String> UNICODE_MAP = new LinkedHashMap<>();

    static {
        UNICODE_MAP.put(":smile:", "\uD83D\uDE0A");
        UNICODE_MAP.put(":biggrin:", "\uD83D\uDE01");
        UNICODE_MAP.put(":laugh:", "\uD83D\uDE02");
        UNICODE_MAP.put(":heart_eyes:", "\uD83D\uDE0D");
        UNICODE_MAP.put(":thinking:", "\uD83E\uDD14");
        UNICODE_MAP.put(":rolling_eyes:", "\uD83D\uDE44");
        UNICODE_MAP.put(":angry:", "\uD83D\uDE21");
        UNICODE_MAP.put(":wink:", "\uD83D\uDE09");
        UNICODE_MAP.put(":cry:", "\uD83D\uDE22");
        UNICODE_MAP.put(":cool:", "\uD83D\uDE0E");
        UNICODE_MAP.put(":tongue:", "\uD83D\uDE1B");
        UNICODE_MAP.put(":shocked:", "\uD83D\uDE31");
        UNICODE_MAP.put(":sad:", "\uD83D\uDE1E");
        UNICODE_MAP.put(":blush:", "\uD83D\uDE07");
        UNICODE_MAP.put(":fire:", "\uD83D\uDD25");
        UNICODE_MAP.put(":skull:", "\uD83D\uDC80");
        UNICODE_MAP.put(":trophy:", "\uD83C\uDFC6");
        UNICODE_MAP.put(":thumbsup:", "\uD83D\uDC4D");
        UNICODE_MAP.put(":thumbsdown:", "\uD83D\uDC4E");
        UNICODE_MAP.put(":clap:", "\uD83D\uDC4F");
        UNICODE_MAP.put(":gg:", "\uD83E\uDD1D");
        UNICODE_MAP.put(":gl:", "\uD83C\uDF40");
        UNICODE_MAP.put(":hf:", "\uD83C\uDFAE");
    }

    public EmoticonRenderer() {
        loadMapping();
    }

    private void loadMapping() {
        try (InputStream is = getClass().getResourceAsStream("/emoticons/emoticons.properties")) {
            // A missing resource leaves the map empty, so every image lookup returns null and no
            // shortcode gets bracketed.
            if (is == null) return;
            Properties props = new Properties();
            props.load(is);
            // Runs only after load succeeds, so a failed read adds no partial entries.
            props.forEach((key, value) -> shortcodeToFile.put(key.toString(), value.toString()));
            log.info("Loaded {} emoticon mappings", shortcodeToFile.size());
        } catch (Exception e) {
            log.warn("Failed to load emoticon mappings: {}", e.getMessage());
        }
    }

    /**
     * Get an emoticon image for a shortcode like ":smile:".
     * Returns null if no mapping exists.
     */
    public Image getEmoticon(String shortcode) {
        String fileName = shortcodeToFile.get(shortcode);
        if (fileName == null) return null;

        // Cached by shortcode; when the lambda returns null the HashMap stores nothing, so a
        // missing or unreadable file is retried on every call.
        return imageCache.computeIfAbsent(shortcode, k -> {
            try (InputStream is = getClass().getResourceAsStream("/emoticons/" + fileName)) {
                if (is == null) return null;
                // Scaled to fit within 24 by 24 pixels, keeping the aspect ratio, with smooth
                // filtering.
                return new Image(is, 24, 24, true, true);
            } catch (Exception e) {
                return null;
            }
        });
    }

    public boolean hasEmoticon(String shortcode) {
        return shortcodeToFile.containsKey(shortcode);
    }

    /**
     * Replace emoticon shortcodes with [:shortcode:] placeholders for inline rendering.
     */
    public String replaceShortcodes(String text) {
        var matcher = SHORTCODE_PATTERN.matcher(text);
        // Rebuilds the full match from group 1, so for "hi :smile: :zzz:" with only :smile: mapped
        // the result is "hi [:smile:] :zzz:"; unmapped codes come back unchanged.
        return matcher.replaceAll(match -> {
            String code = ":" + match.group(1) + ":";
            return hasEmoticon(code) ? "[" + code + "]" : code;
        });
    }

    /**
     * Replace known shortcodes with Unicode emoji in message text.
     */
    public String replaceWithUnicode(String text) {
        String result = text;
        for (var entry : UNICODE_MAP.entrySet()) {
            // Literal replacement of every occurrence, so ":gg: :gg:" has both replaced; codes not
            // in the table are left as typed.
            result = result.replace(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Get all registered shortcodes.
     */
    public Map<String, String> getAllShortcodes() {
        // Returns an unmodifiable snapshot, so callers cannot alter the loaded mapping.
        return Map.copyOf(shortcodeToFile);
    }
}
