/*
 * Finds a folder of taunt sound files for a game and turns its .wav files into numbered entries
 * that can be played. loadTaunts first asks findTauntDir for a folder. The search covers
 * subfolders of the game directory, then subfolders of its parent, then fixed install paths known
 * for the game id. A folder only counts if hasWavFiles finds a usable .wav in it. The digits in
 * each file name become its taunt number, which is looked up in a per-game name table and falls
 * back to a generic label.
 */
package info.galvofen.pgn.client.games.launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import javafx.scene.media.AudioClip;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TauntLoader {

    private static final Logger log = LoggerFactory.getLogger(TauntLoader.class);

    /**
     * Display names keyed by taunt number as a decimal string without leading zeros, which is the
     * form loadTaunts derives from file names; insertion order keeps iteration in numeric order.
     */
    private static final Map<String, String> AOE2_TAUNTS = new LinkedHashMap<>();
    static {
        AOE2_TAUNTS.put("1", "Yes");
        AOE2_TAUNTS.put("2", "No");
        AOE2_TAUNTS.put("3", "Food please");
        AOE2_TAUNTS.put("4", "Wood please");
        AOE2_TAUNTS.put("5", "Gold please");
        AOE2_TAUNTS.put("6", "Stone please");
        AOE2_TAUNTS.put("7", "Ahh!");
        AOE2_TAUNTS.put("8", "All hail, king of the losers!");
        AOE2_TAUNTS.put("9", "Ooh!");
        AOE2_TAUNTS.put("10", "I'll beat you back to Age of Empires");
        AOE2_TAUNTS.put("11", "Ahahaha!");
        AOE2_TAUNTS.put("12", "Ah! Being rushed");
        AOE2_TAUNTS.put("13", "Sure, blame it on your ISP");
        AOE2_TAUNTS.put("14", "Start the game already!");
        AOE2_TAUNTS.put("15", "Don't point that thing at me!");
        AOE2_TAUNTS.put("16", "Enemy sighted!");
        AOE2_TAUNTS.put("17", "It is good to be the king");
        AOE2_TAUNTS.put("18", "Monk! I need a monk!");
        AOE2_TAUNTS.put("19", "Long time, no siege");
        AOE2_TAUNTS.put("20", "My granny could scrap better than that");
        AOE2_TAUNTS.put("21", "Nice town, I'll take it");
        AOE2_TAUNTS.put("22", "Quit touching me!");
        AOE2_TAUNTS.put("23", "Raiding party!");
        AOE2_TAUNTS.put("24", "Dadgum");
        AOE2_TAUNTS.put("25", "Eh, smite me");
        AOE2_TAUNTS.put("26", "The wonder, the wonder, the... no!");
        AOE2_TAUNTS.put("27", "You played two hours to die like this?");
        AOE2_TAUNTS.put("28", "Yeah, well, you should see the other guy");
        AOE2_TAUNTS.put("29", "Roggan");
        AOE2_TAUNTS.put("30", "Wololo");
        AOE2_TAUNTS.put("31", "Attack an enemy now");
        AOE2_TAUNTS.put("32", "Cease creating extra villagers");
        AOE2_TAUNTS.put("33", "Create extra villagers");
        AOE2_TAUNTS.put("34", "Build a navy");
        AOE2_TAUNTS.put("35", "Stop building a navy");
        AOE2_TAUNTS.put("36", "Wait for my signal to attack");
        AOE2_TAUNTS.put("37", "Build a wonder");
        AOE2_TAUNTS.put("38", "Give me your extra resources");
        AOE2_TAUNTS.put("39", "(Ally sound)");
        AOE2_TAUNTS.put("40", "(Enemy sound)");
        AOE2_TAUNTS.put("41", "(Neutral sound)");
        AOE2_TAUNTS.put("42", "What age are you in?");
    }

    /**
     * Returns an empty map, never null, when no folder is found. Entries come in sorted path
     * order, which compares characters rather than numbers, so 10.wav comes before 2.wav.
     */
    public Map<String, TauntEntry> loadTaunts(GameDefinition game, Path gameDir) {
        var taunts = new LinkedHashMap<String, TauntEntry>();

        var tauntDir = findTauntDir(game, gameDir);
        if (tauntDir == null) return taunts;

        var names = getTauntNames(game.id());

        try (var stream = Files.list(tauntDir)) {
            // The extension test lowercases the whole path, so .WAV and .Wav files are taken too.
            stream.filter(p -> p.toString().toLowerCase().endsWith(".wav"))
                  .sorted()
                  .forEach(p -> {
                      // All non-digits are removed before zeros are stripped, so "Taunt 05.WAV"
                      // gives "05" and then "5"; the lookahead keeps one digit, so "00.wav" gives
                      // "0" rather than an empty key.
                      var fileName = p.getFileName().toString();
                      // Leading zeros are dropped, so "01.wav" is taunt 1 (typed as "1").
                      var num = fileName.replaceAll("\\D+", "").replaceFirst("^0+(?=\\d)", "");
                      var name = names.getOrDefault(num, "Taunt " + num);
                      // Files that reduce to the same number, such as 01.wav and 1.wav, share one
                      // key; the later one in sorted order replaces the entry but keeps the
                      // earlier position.
                      taunts.put(num, new TauntEntry(num, name, p));
                  });
        } catch (Exception e) {
            // A listing failure is only logged; entries added before it stay in the returned map.
            log.warn("Failed to load taunts from {}: {}", tauntDir, e.getMessage());
        }

        log.info("Loaded {} taunts for {} from {}", taunts.size(), game.name(), tauntDir);
        return taunts;
    }

    /**
     * Search order is the four name variants under gameDir, then the same variants under gameDir's
     * parent, then the fixed absolute paths for aoe2 or aoe1. The first directory that exists and
     * passes hasWavFiles wins, and null means nothing matched.
     */
    private Path findTauntDir(GameDefinition game, Path gameDir) {
        // Check game-specific taunt directory
        var candidates = new String[]{"Taunt", "taunts", "Taunts", "taunt"};

        for (var dir : candidates) {
            var path = gameDir.resolve(dir);
            if (Files.isDirectory(path) && hasWavFiles(path)) return path;
        }

        // Check parent (e.g., gamedata/aoc/taunts/)
        if (gameDir.getParent() != null) {
            // getParent is null for a root or single-name path, which skips this step.
            for (var dir : candidates) {
                var path = gameDir.getParent().resolve(dir);
                if (Files.isDirectory(path) && hasWavFiles(path)) return path;
            }
        }

        // Check Voobly structure
        var vooblyPaths = switch (game.id()) {
            case "aoe2" -> new String[]{
                    "C:\\Program Files (x86)\\Voobly\\gamedata\\aoc\\taunts",
                    "C:\\Program Files (x86)\\Voobly\\gamedata\\aok\\taunts",
            };
            case "aoe1" -> new String[]{
                    "C:\\Program Files (x86)\\Voobly\\gamedata\\aoe\\taunts",
            };
            // Other game ids have no fixed paths, so the search ends after the two relative steps.
            default -> new String[0];
        };

        for (var vPath : vooblyPaths) {
            var path = Path.of(vPath);
            if (Files.isDirectory(path) && hasWavFiles(path)) return path;
        }

        return null;
    }

    /**
     * A file counts only if its name ends in .wav in any case and it is larger than 100 bytes, so
     * empty or stub files do not make a folder qualify; an I/O error on one file or on the listing
     * counts as no match.
     */
    private boolean hasWavFiles(Path dir) {
        try (var stream = Files.list(dir)) {
            return stream.anyMatch(p -> {
                try {
                    return p.toString().toLowerCase().endsWith(".wav") && Files.size(p) > 100;
                } catch (Exception e) {
                    return false;
                }
            });
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only aoe2 has a name table; every other id gets an empty immutable map, so all its taunts
     * fall back to the "Taunt N" label.
     */
    private Map<String, String> getTauntNames(String gameId) {
        return switch (gameId) {
            case "aoe2" -> AOE2_TAUNTS;
            default -> Map.of();
        };
    }

    /**
     * One playable taunt: the number used as the map key, its display name and the .wav path.
     */
    public record TauntEntry(String number, String name, Path filePath) {
        public void play() {
            try {
                // The clip is built from the file's URI string; construction or playback errors
                // are logged with the taunt number rather than thrown, so a bad file does not
                // break the caller.
                var clip = new AudioClip(filePath.toUri().toString());
                clip.play();
            } catch (Exception e) {
                LoggerFactory.getLogger(TauntEntry.class).warn("Failed to play taunt {}: {}", number, e.getMessage());
            }
        }
    }
}
