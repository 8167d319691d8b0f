// Stand-in for the launcher's framework: reading a service config file.
package com.jetbrains.service.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;

public final class ConfiguratorUtils {
  private ConfiguratorUtils() {
  }

  public static Properties loadPropertiesFile(File file) {
    Properties properties = new Properties();
    try (InputStream in = Files.newInputStream(file.toPath())) {
      properties.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException("Could not read " + file, e);
    }
    return properties;
  }
}
