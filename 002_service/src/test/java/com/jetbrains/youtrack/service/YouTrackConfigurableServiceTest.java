/*
 * Starts the configurable service on a free port, with the working directory as service home. It
 * checks that start records the canonical path of web/WEB-INF/override-web.xml in the given
 * properties and serves web/index.html at the context root.
 */
package com.jetbrains.youtrack.service;

import com.jetbrains.service.util.ConfiguratorUtils;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class YouTrackConfigurableServiceTest {
  @Test
  void startServesIndexWithOverrideDescriptor() throws Exception {
    Properties properties = ConfiguratorUtils.loadPropertiesFile(new File("conf/service.properties"));
    // Port 0 makes the OS pick a free port. The socket is closed before the service binds to that
    // port.
    try (ServerSocket socket = new ServerSocket(0)) {
      properties.setProperty("port", String.valueOf(socket.getLocalPort()));
    }
    // With the working directory as service home, web/ and its override descriptor resolve
    // relative to where tests run.
    File serviceHome = new File(System.getProperty("user.dir"));
    YouTrackConfigurableService service = new YouTrackConfigurableService();
    service.start(properties, () -> serviceHome);
    try {
      // The path is read from the same Properties object passed to start, so start must write it
      // there.
      assertEquals(new File("web/WEB-INF/override-web.xml").getCanonicalPath(),
                   properties.getProperty("overridden-web-xml-path"));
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
}
