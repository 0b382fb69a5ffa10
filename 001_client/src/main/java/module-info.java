/**
 * Declares the client module: the JavaFX, HTTP, Jackson, Spring messaging and WebSocket, UPnP,
 * zstd, JNA and SLF4J modules it needs, the packages it exports, and the packages it opens for
 * reflection. The app package is opened to Jackson because ClientConfig is read and written by
 * ObjectMapper.
 */
module info.galvofen.pgn.client {

    // JavaFX
    requires javafx.controls;
    requires javafx.fxml;
    requires javafx.web;
    requires javafx.media;

    // Networking
    requires java.net.http;

    // Serialization
    requires com.fasterxml.jackson.databind;
    // Lets Jackson handle java.time types once its module is registered on a mapper.
    requires com.fasterxml.jackson.datatype.jsr310;
    requires com.fasterxml.jackson.annotation;

    // WebSocket / STOMP
    requires spring.messaging;
    // Used by the STOMP-over-WebSocket messaging listed above.
    requires spring.websocket;

    // Spring
    requires spring.web;
    requires spring.core;
    requires spring.context;

    // UPnP
    requires weupnp;

    // Compression
    requires com.github.luben.zstd_jni;

    // JNA
    requires com.sun.jna;
    requires com.sun.jna.platform;

    // Logging
    requires org.slf4j;

    // Lombok
    requires static lombok;

    // Export API types
    exports info.galvofen.pgn.client.app;
    exports info.galvofen.pgn.client.auth;
    exports info.galvofen.pgn.client.lobby;
    exports info.galvofen.pgn.client.network;
    exports info.galvofen.pgn.client.network.model;
    exports info.galvofen.pgn.client.ui;
    exports info.galvofen.pgn.client.games.launcher;
    exports info.galvofen.pgn.client.games.patcher;
    exports info.galvofen.pgn.client.games.health;
    exports info.galvofen.pgn.client.updater;
    exports info.galvofen.pgn.client.settings;
    exports info.galvofen.pgn.client.social;

    // Open packages for JavaFX FXML reflection + Jackson
    opens info.galvofen.pgn.client.app to javafx.fxml, com.fasterxml.jackson.databind;
    // FXML needs reflective access to controllers and fields in each package whose views it loads.
    opens info.galvofen.pgn.client.auth to javafx.fxml;
    opens info.galvofen.pgn.client.lobby to javafx.fxml, com.fasterxml.jackson.databind;
    opens info.galvofen.pgn.client.ui to javafx.fxml;
    // Model classes are opened to spring.messaging as well so incoming STOMP payloads can be
    // converted into them.
    opens info.galvofen.pgn.client.network.model to com.fasterxml.jackson.databind, spring.messaging;
    opens info.galvofen.pgn.client.games.launcher to com.fasterxml.jackson.databind;
    opens info.galvofen.pgn.client.settings to com.fasterxml.jackson.databind, javafx.fxml;
    opens info.galvofen.pgn.client.social to com.fasterxml.jackson.databind, javafx.fxml;
}
