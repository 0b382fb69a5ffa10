/*
 * Preloads one AudioClip per Sound constant from the classpath when constructed, then plays them
 * on request, gated by the user's sound setting. Missing or unloadable files are skipped, so clips
 * may hold fewer entries than there are constants, and playing such a sound does nothing.
 */
package info.galvofen.pgn.client.ui;

import info.galvofen.pgn.client.settings.UserSettings;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.media.AudioClip;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays notification sounds in-process using JavaFX AudioClip.
 *
 * Sound files are WAV format bundled under /sounds/ on the classpath.
 */
public class SoundService {

    private static final Logger log = LoggerFactory.getLogger(SoundService.class);

    public enum Sound {
        MESSAGE,
        ALERT,
        ONLINE,
        GAME_FULL,
        GAME_STARTING,
        NUDGE
    }

    private final Map<Sound, AudioClip> clips = new HashMap<>();
    private final UserSettings settings;

    public SoundService(UserSettings settings) {
        this.settings = settings;
        loadSounds();
    }

    private void loadSounds() {
        for (Sound sound : Sound.values()) {
            // Derives the file from the constant name, so GAME_FULL becomes /sounds/game_full.wav;
            // renaming a constant requires renaming its file.
            String fileName = sound.name().toLowerCase() + ".wav";
            URL url = getClass().getResource("/sounds/" + fileName);
            if (url != null) {
                try {
                    clips.put(sound, new AudioClip(url.toExternalForm()));
                    log.debug("Loaded sound: {}", fileName);
                } catch (Exception e) {
                    log.debug("Could not load sound {}: {}", fileName, e.getMessage());
                }
            }
        }
        log.info("Loaded {}/{} sounds", clips.size(), Sound.values().length);
    }

    /**
     * Play a sound if enabled in settings.
     * Non-blocking — AudioClip.play() returns immediately.
     */
    public void play(Sound sound) {
        // Checked on every call rather than at load time, so changing the setting takes effect
        // immediately.
        if (!settings.isSoundsEnabled()) return;

        AudioClip clip = clips.get(sound);
        if (clip != null) {
            clip.play();
        }
    }
}
