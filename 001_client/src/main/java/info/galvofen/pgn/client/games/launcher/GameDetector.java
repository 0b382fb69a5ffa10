/*
 * Finds where a game is installed on Windows and checks that the installation holds the game's
 * required files. detect walks the game's own list of detection sources in order and returns the
 * first directory that any of them yields. The Steam, GOG-folder and default-folder searches all
 * pair per-game folder-name candidates with per-game executable-name candidates. They accept a
 * directory only when one executable exists and findMissingFile reports nothing missing. Registry
 * lookups, including finding the Steam root, go through readRegistryValue, which runs the reg
 * query command and parses its text output; the class keeps no state beyond its logger, so calls
 * need no set order.
 */
package info.galvofen.pgn.client.games.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects installed games using multiple strategies:
 * Steam, GOG, Windows Registry, default folders, and required file validation.
 */
public class GameDetector {

    private static final Logger log = LoggerFactory.getLogger(GameDetector.class);

    // =========================================================================
    // Public API
    // =========================================================================

    /**
     * Attempts to auto-detect the installation path of a game, trying
     * each detection source defined in the game's detection order.
     *
     * @param game the game to detect
     * @return the installation path if found, empty otherwise
     */
    public Optional<Path> detect(GameDefinition game) {
        // The enum switch has no default, so as a switch expression it must cover every
        // DetectionSource constant; the four cases are therefore all of them, and adding a
        // constant will not compile until a case is added here.
        for (GameDefinition.DetectionSource source : game.detectionSources()) {
            Optional<Path> result = switch (source) {
                case STEAM -> detectSteam(game);
                case GOG -> detectGog(game);
                case REGISTRY -> detectRegistry(game);
                case DEFAULT_PATHS -> detectDefaultPaths(game);
            };
            // First hit wins: once a source returns a path, later sources are never tried, so the
            // order of detectionSources() decides which copy is found when the game is installed
            // in several places.
            if (result.isPresent()) {
                log.info("Game {} found via {}: {}", game.id(), source, result.get());
                return result;
            }
        }
        // Also reached at once when detectionSources() is empty.
        log.info("Game {} not found by auto-detection", game.id());
        return Optional.empty();
    }

    /**
     * Verifies that the required files for a game exist
     * in the given installation path.
     *
     * @param game        the game definition
     * @param installPath the installation directory
     * @return true if all required files are present
     */
    public boolean verifyInstallation(GameDefinition game, Path installPath) {
        // Passes only when no required file is missing; a game whose requiredFiles list is empty
        // always verifies.
        return findMissingFile(game, installPath).isEmpty();
    }

    /**
     * Finds the first missing required file.
     *
     * @param game        the game definition
     * @param installPath the installation directory
     * @return the path of the first missing file, or empty if everything is fine
     */
    public Optional<String> findMissingFile(GameDefinition game, Path installPath) {
        for (String relativePath : game.requiredFiles()) {
            // Required paths are written with forward slashes and turned into the platform
            // separator before resolving, so a/b.dat becomes a\b.dat under installPath on Windows.
            Path file = installPath.resolve(relativePath.replace("/", File.separator));
            if (!Files.exists(file)) {
                log.warn("Missing required file: {}", file);
                // Returns the path as written in the definition, not the resolved one, and stops
                // at the first gap, so any later missing files go unreported.
                return Optional.of(relativePath);
            }
        }
        return Optional.empty();
    }

    // =========================================================================
    // Detection by source
    // =========================================================================

    private Optional<Path> detectSteam(GameDefinition game) {
        // Find Steam path in registry
        Optional<String> steamPath = readRegistryValue(
                "HKLM\\SOFTWARE\\Valve\\Steam", "InstallPath");
        // Tries the native key first, then the WOW6432Node key, where 64-bit Windows keeps entries
        // written by 32-bit programs; with no Steam root from either, Steam detection gives up.
        if (steamPath.isEmpty()) {
            steamPath = readRegistryValue(
                    "HKLM\\SOFTWARE\\WOW6432Node\\Valve\\Steam", "InstallPath");
        }
        if (steamPath.isEmpty()) return Optional.empty();

        // Parse libraryfolders.vdf for all libraries
        List<String> libraries = getSteamLibraries(steamPath.get());

        // Search in each library for candidate folders
        List<String> candidates = getGameFolderCandidates(game);
        List<String> executables = getExecutableCandidates(game);

        // Each library is searched fully before the next: first every folder candidate with every
        // executable candidate, then the app manifest. A match in an earlier library therefore
        // beats any later one, and the Steam root itself comes first.
        for (String library : libraries) {
            Path steamCommon = Path.of(library, "steamapps", "common");
            for (String candidate : candidates) {
                Path gameDir = steamCommon.resolve(candidate);
                for (String exe : executables) {
                    // A directory counts only if one listed executable is present and every
                    // required file is there too.
                    if (Files.exists(gameDir.resolve(exe))
                            && findMissingFile(game, gameDir).isEmpty()) {
                        return Optional.of(gameDir);
                    }
                }
            }

            // Also try to parse appmanifest files
            if (game.steamAppId() > 0) {
                // The manifest for app id N is appmanifest_N.acf in the library's steamapps
                // folder; a steamAppId of zero or less skips this lookup entirely.
                Path appManifest = Path.of(library, "steamapps",
                        "appmanifest_" + game.steamAppId() + ".acf");
                if (Files.exists(appManifest)) {
                    Optional<String> installDir = parseManifestInstallDir(appManifest);
                    if (installDir.isPresent()) {
                        Path gameDir = steamCommon.resolve(installDir.get());
                        // The manifest route accepts the installdir folder as soon as it is a
                        // directory, without the executable or required-file checks used by the
                        // folder search above.
                        if (Files.isDirectory(gameDir)) {
                            log.info("Game {} found via Steam manifest: {}", game.id(), gameDir);
                            return Optional.of(gameDir);
                        }
                    }
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Builds the list of Steam library roots: the Steam install itself first, then each path entry
     * found in libraryfolders.vdf, in file order. A missing or unreadable vdf leaves just the
     * install root, so the list is never empty.
     */
    private List<String> getSteamLibraries(String steamPath) {
        List<String> libraries = new ArrayList<>();
        libraries.add(steamPath);

        Path vdf = Path.of(steamPath, "steamapps", "libraryfolders.vdf");
        if (Files.exists(vdf)) {
            try {
                String content = Files.readString(vdf);
                // Captures the quoted value after any quoted path key; the file's nesting is
                // ignored, so a path pair anywhere in the file counts as a library.
                Pattern pathPattern = Pattern.compile("\"path\"\\s+\"([^\"]+)\"");
                Matcher matcher = pathPattern.matcher(content);
                while (matcher.find()) {
                    // Doubled backslashes in the file text are collapsed, so D:\\Lib becomes
                    // D:\Lib. Duplicates, such as the install root listed again, are dropped only
                    // on exact string match, so a difference in case or a trailing separator still
                    // adds a second entry.
                    String lib = matcher.group(1).replace("\\\\", "\\");
                    if (!libraries.contains(lib)) {
                        libraries.add(lib);
                    }
                }
            } catch (Exception e) {
                log.debug("Failed to parse libraryfolders.vdf: {}", e.getMessage());
            }
        }

        return libraries;
    }

    /**
     * Returns the first installdir value in the manifest, a folder name the caller resolves under
     * steamapps/common; read or match failures are logged at debug level and give empty.
     */
    private Optional<String> parseManifestInstallDir(Path manifest) {
        try {
            String content = Files.readString(manifest);
            Pattern p = Pattern.compile("\"installdir\"\\s+\"([^\"]+)\"");
            Matcher m = p.matcher(content);
            if (m.find()) return Optional.of(m.group(1));
        } catch (Exception e) {
            log.debug("Failed to parse manifest {}: {}", manifest, e.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Runs the same folder-by-executable search as detectDefaultPaths, over fixed base directories
     * in the listed order.
     */
    private Optional<Path> detectGog(GameDefinition game) {
        List<String> gogPaths = List.of(
                "C:\\Program Files (x86)\\GOG Galaxy\\Games",
                "C:\\GOG Games",
                "D:\\GOG Games",
                "D:\\Games\\GOG"
        );

        List<String> candidates = getGameFolderCandidates(game);
        List<String> executables = getExecutableCandidates(game);

        for (String gogBase : gogPaths) {
            for (String candidate : candidates) {
                Path gameDir = Path.of(gogBase, candidate);
                for (String exe : executables) {
                    if (Files.exists(gameDir.resolve(exe))
                            && findMissingFile(game, gameDir).isEmpty()) {
                        return Optional.of(gameDir);
                    }
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Each key is asked for InstallPath, then Path. Only the definition's main executable is
     * checked here, not the alternative names or the required files. Games with no known keys get
     * an empty list and return at once.
     */
    private Optional<Path> detectRegistry(GameDefinition game) {
        List<String> registryKeys = getRegistryKeys(game);
        for (String key : registryKeys) {
            Optional<String> value = readRegistryValue(key, "InstallPath");
            if (value.isEmpty()) {
                value = readRegistryValue(key, "Path");
            }
            if (value.isPresent()) {
                Path path = Path.of(value.get());
                if (Files.exists(path.resolve(game.executable()))) {
                    return Optional.of(path);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Base directories are tried in list order, and within each base every folder candidate with
     * every executable candidate, so the first base that holds a passing copy decides the result.
     */
    private Optional<Path> detectDefaultPaths(GameDefinition game) {
        List<String> basePaths = List.of(
                "C:\\Program Files (x86)",
                "C:\\Program Files",
                "D:\\Games",
                "D:\\Program Files (x86)",
                "E:\\Games"
        );

        List<String> candidates = getGameFolderCandidates(game);
        List<String> executables = getExecutableCandidates(game);

        for (String base : basePaths) {
            for (String candidate : candidates) {
                Path gameDir = Path.of(base, candidate);
                for (String exe : executables) {
                    if (Files.exists(gameDir.resolve(exe))
                            && findMissingFile(game, gameDir).isEmpty()) {
                        return Optional.of(gameDir);
                    }
                }
            }
        }

        return Optional.empty();
    }

    // =========================================================================
    // Known candidates by game
    // =========================================================================

    /**
     * Alternative executable names per game (detection only).
     * Unknown games fall back to their main executable.
     */
    private List<String> getExecutableCandidates(GameDefinition game) {
        // Entries may contain a backslash, which resolves to a subdirectory of the game folder
        // rather than a file at its top level.
        return switch (game.id()) {
            case "aoe1" -> List.of("empiresx.exe", "empires.exe");
            case "aoe2" -> List.of("age2_x1.exe", "AoK HD.exe", "age2_x1\\age2_x1.exe", "empires2.exe");
            case "aoe3" -> List.of("age3.exe", "age3y.exe");
            case "aom" -> List.of("aomx.exe", "aom.exe");
            case "shc" -> List.of("Stronghold Crusader.exe", "Stronghold Crusader HD.exe", "Stronghold.exe");
            case "swgb" -> List.of("battlegrounds_x1.exe", "battlegrounds.exe");
            case "cossacks" -> List.of("cossacks.exe", "dmcr.exe");
            case "cncgen" -> List.of("generals.exe", "GeneralsMD.exe");
            case "cncra2" -> List.of("ra2.exe", "ra2md.exe");
            case "wc3" -> List.of("war3.exe", "Warcraft III.exe");
            default -> List.of(game.executable());
        };
    }

    /**
     * Common folder names per game (detection only).
     */
    private List<String> getGameFolderCandidates(GameDefinition game) {
        // Names with a backslash point to a nested folder under the base directory. Ids not listed
        // fall back to the game's name as the only folder candidate.
        return switch (game.id()) {
            case "aoe1" -> List.of("Age of Empires", "Microsoft Games\\Age of Empires");
            case "aoe2" -> List.of("Age2HD", "Age of Empires II", "Age of Empires II (2013)",
                    "Microsoft Games\\Age of Empires II", "Microsoft Games\\Age of Empires II\\The Conquerors Expansion");
            case "aoe3" -> List.of("Age of Empires 3", "Age Of Empires III",
                    "Microsoft Games\\Age of Empires III");
            case "aom" -> List.of("Age of Mythology", "Age of Mythology Extended Edition",
                    "Microsoft Games\\Age of Mythology");
            case "rt3" -> List.of("Railroad Tycoon 3", "Railroad Tycoon 3 Gold", "RT3");
            case "rt2" -> List.of("Railroad Tycoon II", "Railroad Tycoon 2", "RT2");
            case "ee" -> List.of("Empire Earth Gold Edition", "Empire Earth",
                    "GOG.com\\Empire Earth Gold Edition");
            case "shc" -> List.of("Stronghold Crusader HD", "Stronghold Crusader Extreme",
                    "Stronghold Crusader", "FireFly Studios\\Stronghold Crusader",
                    "GOG.com\\Stronghold Crusader HD");
            case "ron" -> List.of("Rise of Nations", "Rise of Nations - Extended Edition",
                    "Microsoft Games\\Rise of Nations");
            case "swgb" -> List.of("STAR WARS - Galactic Battlegrounds Saga",
                    "Star Wars Galactic Battlegrounds", "LucasArts\\Star Wars Galactic Battlegrounds");
            case "hoi4" -> List.of("Hearts of Iron IV");
            case "hoi2" -> List.of("Hearts of Iron 2", "Paradox Interactive\\Hearts of Iron 2");
            case "hoi3" -> List.of("Hearts of Iron III", "Hearts of Iron 3");
            case "cossacks" -> List.of("Cossacks - European Wars", "Cossacks Back to War",
                    "Cossacks Art of War", "GSC Game World\\Cossacks");
            case "cncgen" -> List.of("Command and Conquer Generals", "Command & Conquer Generals",
                    "EA Games\\Command & Conquer Generals");
            case "cncra2" -> List.of("Command and Conquer Red Alert 2", "Command & Conquer Red Alert 2",
                    "EA Games\\Command & Conquer Red Alert 2", "Westwood\\Red Alert 2");
            case "wc3" -> List.of("Warcraft III", "Warcraft III Frozen Throne");
            default -> List.of(game.name());
        };
    }

    /**
     * Windows registry keys per game (detection only).
     */
    private List<String> getRegistryKeys(GameDefinition game) {
        // The empty default makes detectRegistry return nothing for every other id.
        return switch (game.id()) {
            case "aoe1" -> List.of(
                    "HKLM\\SOFTWARE\\Microsoft\\Microsoft Games\\Age of Empires\\1.0",
                    "HKLM\\SOFTWARE\\WOW6432Node\\Microsoft\\Microsoft Games\\Age of Empires\\1.0"
            );
            case "aoe2" -> List.of(
                    "HKLM\\SOFTWARE\\Microsoft\\Microsoft Games\\Age of Empires II: The Conquerors Expansion\\1.0",
                    "HKLM\\SOFTWARE\\WOW6432Node\\Microsoft\\Microsoft Games\\Age of Empires II: The Conquerors Expansion\\1.0",
                    "HKLM\\SOFTWARE\\Microsoft\\DirectPlay\\Applications\\Age of Empires II - The Conquerors"
            );
            case "aoe3" -> List.of(
                    "HKLM\\SOFTWARE\\Microsoft\\Microsoft Games\\Age of Empires 3\\1.0",
                    "HKLM\\SOFTWARE\\WOW6432Node\\Microsoft\\Microsoft Games\\Age of Empires 3\\1.0"
            );
            case "aom" -> List.of(
                    "HKLM\\SOFTWARE\\Microsoft\\Microsoft Games\\Age of Mythology\\1.0",
                    "HKLM\\SOFTWARE\\WOW6432Node\\Microsoft\\Microsoft Games\\Age of Mythology\\1.0"
            );
            case "rt3" -> List.of(
                    "HKLM\\SOFTWARE\\GOG.com\\Games\\1445251062"
            );
            case "wc3" -> List.of(
                    "HKCU\\Software\\Blizzard Entertainment\\Warcraft III"
            );
            default -> List.of();
        };
    }

    // =========================================================================
    // Windows registry read
    // =========================================================================

    /**
     * Reads a registry value using the reg query command.
     */
    private Optional<String> readRegistryValue(String keyPath, String valueName) {
        // Runs reg query and scans its merged stdout and stderr for a string-typed value line.
        // Where reg cannot be started, the start call throws, the exception is caught, and the
        // result is empty.
        try {
            ProcessBuilder pb = new ProcessBuilder("reg", "query", keyPath, "/v", valueName);
            pb.redirectErrorStream(true);
            Process process = pb.start();

            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.contains("REG_SZ") || line.contains("REG_EXPAND_SZ")) {
                        // Columns in reg output are separated by runs of spaces, so a line such as
                        // InstallPath    REG_SZ    C:\Games\X splits into three parts and the last
                        // one, C:\Games\X, is returned. Single spaces inside a value survive this
                        // split.
                        String[] parts = line.split("\\s{2,}");
                        if (parts.length >= 3) {
                            return Optional.of(parts[parts.length - 1]);
                        }
                    }
                }
            }
            // Reached only when no line matched, for example when the key or value does not exist.
            process.waitFor();
        } catch (Exception e) {
            log.debug("Registry read failed for {}: {}", keyPath, e.getMessage());
        }
        return Optional.empty();
    }
}
