/*
 * Holds a fixed table of supported games as record constants. Each constant pairs a lowercase id
 * with an executable name, a list of files expected in an install, ordered auto-detection sources,
 * a patch DLL name, a default port and a store app id. all gathers the constants into one list,
 * and getById searches that list, so the two must stay in step. Everything is built at class load
 * and the record exposes no setters.
 */
package info.galvofen.pgn.client.games.launcher;

import java.util.List;

/**
 * Static metadata for a supported PGN game.
 *
 * @param id              unique identifier (e.g. {@code "aoe2"})
 * @param name            user-visible display name
 * @param executable      relative executable filename (e.g. {@code "age2_x1.exe"})
 * @param requiredFiles   relative paths validating a proper install
 * @param detectionSources ordered list of sources to try for auto-detection
 * @param patchDll        patch DLL file name, or {@code null}
 * @param defaultPort     default multiplayer listen port
 * @param steamAppId      Steam App ID (0 if none)
 */
public record GameDefinition(
        String id,
        String name,
        String executable,
        List<String> requiredFiles,
        List<DetectionSource> detectionSources,
        String patchDll,
        int defaultPort,
        int steamAppId
) {
    /**
     * Constants carry no data of their own; each definition picks a subset, for example only STEAM
     * for HOI4, or REGISTRY and DEFAULT_PATHS for WARCRAFT3.
     */
    public enum DetectionSource { STEAM, GOG, REGISTRY, DEFAULT_PATHS }

    // ── Game definitions ──

    public static final GameDefinition AOE1 = new GameDefinition(
            "aoe1", "Age of Empires", "empiresx.exe",
            List.of("Data"),
            List.of(DetectionSource.REGISTRY, DetectionSource.DEFAULT_PATHS),
            "dsound.dll", 2300, 0
    );

    /**
     * This is the only entry whose requiredFiles list is empty, and its executable name matches
     * the one AoE2Launcher starts.
     */
    public static final GameDefinition AOE2 = new GameDefinition(
            "aoe2", "Age of Empires II", "age2_x1.exe",
            List.of(),
            List.of(DetectionSource.STEAM, DetectionSource.REGISTRY, DetectionSource.DEFAULT_PATHS),
            "dsound.dll", 2300, 221380
    );

    public static final GameDefinition AOE3 = new GameDefinition(
            "aoe3", "Age of Empires III", "age3.exe",
            List.of("Data"),
            List.of(DetectionSource.STEAM, DetectionSource.DEFAULT_PATHS),
            "dsound.dll", 2300, 105450
    );

    public static final GameDefinition AOM = new GameDefinition(
            "aom", "Age of Mythology", "aomx.exe",
            List.of("data"),
            List.of(DetectionSource.STEAM, DetectionSource.REGISTRY, DetectionSource.DEFAULT_PATHS),
            "dsound.dll", 2300, 266840
    );

    /**
     * requiredFiles can mix the executable, folders and DLLs, four entries here, and this entry
     * departs from the dsound.dll and 2300 pairing seen in the first entries.
     */
    public static final GameDefinition RT3 = new GameDefinition(
            "rt3", "Railroad Tycoon 3", "RT3.exe",
            List.of("RT3.exe", "Data", "Mss32.dll", "binkw32.dll"),
            List.of(DetectionSource.GOG, DetectionSource.STEAM, DetectionSource.DEFAULT_PATHS),
            "wsock32.dll", 9000, 7610
    );

    /**
     * 0 is the value used for steamAppId when there is none, and here defaultPort is also 0.
     */
    public static final GameDefinition RT2 = new GameDefinition(
            "rt2", "Railroad Tycoon 2", "RT2.exe",
            List.of("RT2.exe"),
            List.of(DetectionSource.GOG, DetectionSource.DEFAULT_PATHS),
            "dsound.dll", 0, 0
    );

    public static final GameDefinition EMPIRE_EARTH = new GameDefinition(
            "ee", "Empire Earth", "Empire Earth.exe",
            List.of("Empire Earth.exe"),
            List.of(DetectionSource.GOG, DetectionSource.DEFAULT_PATHS),
            "dsound.dll", 33333, 0
    );

    public static final GameDefinition STRONGHOLD_CRUSADER = new GameDefinition(
            "shc", "Stronghold Crusader", "Stronghold Crusader.exe",
            List.of("Stronghold Crusader.exe"),
            List.of(DetectionSource.STEAM, DetectionSource.GOG, DetectionSource.DEFAULT_PATHS),
            "dsound.dll", 47066, 40970
    );

    public static final GameDefinition RISE_OF_NATIONS = new GameDefinition(
            "ron", "Rise of Nations", "rise.exe",
            List.of("rise.exe"),
            List.of(DetectionSource.STEAM, DetectionSource.GOG, DetectionSource.DEFAULT_PATHS),
            "dsound.dll", 0, 287450
    );

    public static final GameDefinition SWGB = new GameDefinition(
            "swgb", "Star Wars: Galactic Battlegrounds", "battlegrounds_x1.exe",
            List.of("Data"),
            List.of(DetectionSource.STEAM, DetectionSource.GOG, DetectionSource.DEFAULT_PATHS),
            "dsound.dll", 2300, 356500
    );

    /**
     * patchDll is null here and in every later entry except COSSACKS.
     */
    public static final GameDefinition HOI4 = new GameDefinition(
            "hoi4", "Hearts of Iron IV", "hoi4.exe",
            List.of("hoi4.exe"),
            List.of(DetectionSource.STEAM),
            null, 0, 394360
    );

    public static final GameDefinition HOI2 = new GameDefinition(
            "hoi2", "Hearts of Iron II", "Hoi2.exe",
            List.of("Hoi2.exe"),
            List.of(DetectionSource.GOG, DetectionSource.DEFAULT_PATHS),
            null, 0, 0
    );

    public static final GameDefinition HOI3 = new GameDefinition(
            "hoi3", "Hearts of Iron III", "hoi3game.exe",
            List.of("hoi3game.exe"),
            List.of(DetectionSource.STEAM, DetectionSource.DEFAULT_PATHS),
            null, 0, 25890
    );

    public static final GameDefinition COSSACKS = new GameDefinition(
            "cossacks", "Cossacks: European Wars", "cossacks.exe",
            List.of("cossacks.exe"),
            List.of(DetectionSource.STEAM, DetectionSource.GOG, DetectionSource.DEFAULT_PATHS),
            "dsound.dll", 0, 4850
    );

    public static final GameDefinition CNC_GENERALS = new GameDefinition(
            "cncgen", "C&C: Generals", "generals.exe",
            List.of("generals.exe"),
            List.of(DetectionSource.STEAM, DetectionSource.DEFAULT_PATHS),
            null, 0, 2229870
    );

    public static final GameDefinition CNC_RA2 = new GameDefinition(
            "cncra2", "C&C: Red Alert 2", "ra2.exe",
            List.of("ra2.exe"),
            List.of(DetectionSource.STEAM, DetectionSource.DEFAULT_PATHS),
            null, 0, 2229850
    );

    public static final GameDefinition WARCRAFT3 = new GameDefinition(
            "wc3", "Warcraft III", "war3.exe",
            List.of("war3.exe"),
            List.of(DetectionSource.REGISTRY, DetectionSource.DEFAULT_PATHS),
            null, 0, 0
    );

    // ── Lookup ──

    public static GameDefinition getById(String id) {
        // Linear scan in all() order that returns the first match or null. For example, "aoe2"
        // gives AOE2 but "AOE2" gives null, since equals is case-sensitive, and a null id also
        // gives null.
        for (GameDefinition game : all()) {
            if (game.id().equals(id)) return game;
        }
        return null;
    }

    /**
     * Returns an unmodifiable list in declaration order; a new constant must be added here as
     * well, or getById will not find it.
     */
    public static List<GameDefinition> all() {
        return List.of(
                AOE1, AOE2, AOE3, AOM, RT3, RT2, EMPIRE_EARTH,
                STRONGHOLD_CRUSADER, RISE_OF_NATIONS, SWGB,
                HOI4, HOI2, HOI3, COSSACKS,
                CNC_GENERALS, CNC_RA2,
                WARCRAFT3
        );
    }
}
