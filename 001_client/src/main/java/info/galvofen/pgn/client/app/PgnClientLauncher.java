package info.galvofen.pgn.client.app;

import javafx.application.Application;

/**
 * Main entry point; launches the JavaFX application.
 */
public class PgnClientLauncher {

    /**
     * This main class doesn't extend Application. Application.launch starts the toolkit, then
     * calls init() and start() on PgnClientApplication.
     */
    public static void main(String[] args) {
        Application.launch(PgnClientApplication.class, args);
    }
}
