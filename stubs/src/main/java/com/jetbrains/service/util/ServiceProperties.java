// Stand-in for the launcher's framework: the keys of a service's own directories.
package com.jetbrains.service.util;

public final class ServiceProperties {
  public static final String DATA_DIR_PROPERTY = "data-dir";
  public static final String LOGS_DIR_PROPERTY = "logs-dir";
  public static final String BACKUPS_DIR_PROPERTY = "backups-dir";

  private ServiceProperties() {
  }
}
