/*
 * Starts the main service on a free port with a temp data dir. It checks that start creates the
 * directory, sets the database and port system properties, and serves web/index.html at the
 * context root. A second test checks that a data dir that cannot be created makes start throw
 * StatusException. System properties are snapshotted when the test instance is made and put back
 * after each test.
 */
package com.jetbrains.youtrack.service;

import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.StatusException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class YouTrackMainTest {
  @TempDir
  Path tmp;
  private final Properties savedSystemProperties = (Properties) System.getProperties().clone();

  @AfterEach
  void restoreSystemProperties() {
    // The snapshot object itself becomes the live system properties. Each test instance takes its
    // own snapshot, so every test still starts from the state before it ran.
    System.setProperties(savedSystemProperties);
  }

  private static Properties serviceProperties(File dataDir) throws IOException {
    Properties properties = ConfiguratorUtils.loadPropertiesFile(new File("conf/service.properties"));
    // Port 0 makes the OS choose a free port. Its number is read and the socket is closed before
    // the service binds to that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      properties.setProperty("port", String.valueOf(socket.getLocalPort()));
    }
    properties.setProperty("data-dir", dataDir.getPath());
    return properties;
  }

  @Test
  void startMakesDataDirSetsSystemPropertiesAndServesIndex() throws Exception {
    File dataDir = tmp.resolve("data").toFile();
    Properties properties = serviceProperties(dataDir);
    YouTrackMain service = new YouTrackMain();
    service.start(properties);
    try {
      // tmp/data did not exist before, so start must have created it.
      assertTrue(dataDir.isDirectory());
      // The expected value is tmp, the parent of data-dir tmp/data.
      assertEquals(tmp.toString(), System.getProperty("database.location"));
      assertEquals(properties.getProperty("port"), System.getProperty("jetbrains.youtrack.standalone.port"));
      // The URL is built from the same listen, port and context keys the server binds to, so it
      // follows whatever conf/service.properties holds.
      URL index = new URL("http://" + properties.getProperty("listen") + ":" + properties.getProperty("port")
                          + properties.getProperty("context") + "/");
      try (InputStream in = index.openStream()) {
        String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(Files.readString(Path.of("web/index.html")), page);
      }
    } finally {
      // Stopping in finally frees the port even when an assertion fails.
      service.stop();
    }
  }

  @Test
  void dataDirThatCannotBeMadeStopsStart() throws IOException {
    // A regular file as the parent means tmp/file/data can never be created as a directory.
    File plainFile = Files.createFile(tmp.resolve("file")).toFile();
    Properties properties = serviceProperties(new File(plainFile, "data"));
    assertThrows(StatusException.class, () -> new YouTrackMain().start(properties));
  }
}
