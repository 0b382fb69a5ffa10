package info.galvofen.pgn.client.lobby;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import info.galvofen.pgn.client.games.launcher.GameLaunchSettings;
import info.galvofen.pgn.client.games.launcher.GameLaunchSettings.SettingOption;

import java.util.Map;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launch options of one game (GameLaunchSettings.getOptionsFor), each shown as a checkbox or
 * dropdown bound to the GameSettings property its key names. Every change is saved at once to
 * ~/.pgn/launch-settings.json.
 */
public class GameSettingsPanel extends VBox {

    private static final Logger log = LoggerFactory.getLogger(GameSettingsPanel.class);
    /** Option keys are GameSettings property names, so Jackson reads and sets them by key. */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String TEXT_STYLE = "-fx-text-fill: #ecf0f1; -fx-font-size: 12px;";

    private final String gameType;

    public GameSettingsPanel(String gameType) {
        super(6);
        this.gameType = gameType;

        JsonNode current = MAPPER.valueToTree(GameLaunchSettings.load().getFor(gameType));
        for (SettingOption option : GameLaunchSettings.getOptionsFor(gameType)) {
            switch (option.type()) {
                case CHECKBOX -> {
                    CheckBox box = new CheckBox(option.label());
                    box.setStyle(TEXT_STYLE);
                    box.setSelected(current.path(option.key()).asBoolean());
                    box.selectedProperty().addListener((obs, old, value) -> change(option.key(), value));
                    getChildren().add(box);
                }
                case DROPDOWN -> {
                    ComboBox<String> combo = new ComboBox<>();
                    combo.getItems().addAll(option.options());
                    combo.setValue(current.path(option.key()).asText(null));
                    combo.valueProperty().addListener((obs, old, value) -> change(option.key(), value));
                    Label label = new Label(option.label());
                    label.setStyle(TEXT_STYLE);
                    HBox row = new HBox(8, label, combo);
                    row.setAlignment(Pos.CENTER_LEFT);
                    getChildren().add(row);
                }
            }
        }
    }

    /** Reloads the file before changing it, so settings saved elsewhere meanwhile are kept. */
    private void change(String key, Object value) {
        try {
            GameLaunchSettings settings = GameLaunchSettings.load();
            MAPPER.updateValue(settings.getFor(gameType), Map.of(key, value));
            settings.save();
        } catch (Exception e) {
            log.warn("Failed to change launch setting {} for {}: {}", key, gameType, e.getMessage());
        }
    }
}
