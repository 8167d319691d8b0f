/*
 * Checks that ServerProperties answers its own service id with the "base-url" it held at
 * construction, answers other ids from "<id>.base-url" keys, and cannot be built without "port".
 */
package com.jetbrains.youtrack.service;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ServerPropertiesTest {
  @Test
  void ownIdGivesCachedBaseUrlAndOtherIdsAreLookedUp() {
    Properties properties = new Properties();
    properties.setProperty("id", "youtrack");
    properties.setProperty("port", "8080");
    properties.setProperty("base-url", "http://localhost:8080/youtrack");
    properties.setProperty("hub.base-url", "http://localhost:8080/hub");
    ServerProperties serverProperties = new ServerProperties(properties);
    // This changes the key after construction, so the first assertion passing shows that the own
    // id's URL was kept from construction and not read again.
    properties.setProperty("base-url", "http://localhost:9090/changed");

    assertEquals("http://localhost:8080/youtrack", serverProperties.getServiceBaseUrl("youtrack"));
    assertEquals("http://localhost:8080/hub", serverProperties.getServiceBaseUrl("hub"));
    // No "other.base-url" key is set, so the lookup gives null instead of throwing.
    assertNull(serverProperties.getServiceBaseUrl("other"));
  }

  @Test
  void missingPortThrows() {
    // An empty Properties object has no "port", and the test expects NumberFormatException rather
    // than StatusException.
    assertThrows(NumberFormatException.class, () -> new ServerProperties(new Properties()));
  }
}
