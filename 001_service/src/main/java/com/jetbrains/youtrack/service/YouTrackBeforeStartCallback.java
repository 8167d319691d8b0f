/*
 * Before the service starts, copies settings from the service properties into JVM system
 * properties, mostly under the jetbrains.youtrack prefix plus two database keys. doPerform loads
 * the service config file and hands it to setupSystemProperties, which YouTrackMain also calls
 * directly with its merged properties. Some values are always written, many only when present, and
 * root login, root password and locale overrides only when no existing YouTrack database is found.
 * Whether the bundle is YouTrack, decided by product name, also chooses the default page and the
 * key the backups directory is read from.
 */
package com.jetbrains.youtrack.service;

import com.jetbrains.service.util.BundleEnvironmentProperty;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.ServiceProperties;
import com.jetbrains.service.util.contract.callbacks.impl.log4j.BeforeStartCallback;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class YouTrackBeforeStartCallback extends BeforeStartCallback {
  @Override
  protected void doPerform(@NotNull Map<String, Object> params) {
    Properties serviceProperties = ConfiguratorUtils.loadPropertiesFile(getServiceConfigFile(params));
    setupSystemProperties(serviceProperties);
  }

  void setupSystemProperties(@NotNull Properties serviceProperties) {
    // Computed before anything is set; for a non-YouTrack bundle isExistingYoutrackInstallation is
    // always false, so such bundles always count as new and get the root and locale overrides
    // below.
    boolean newYouTrackInstallation = !isExistingYoutrackInstallation(serviceProperties);

    System.setProperty("jetbrains.youtrack.ring.enabled", "true");
    // System.setProperty rejects a null value with NullPointerException, so the hub URL chosen by
    // computeHubUrl must be present.
    System.setProperty("jetbrains.youtrack.ring.url", computeHubUrl(serviceProperties));

    if (!isYouTrackBundle(serviceProperties)) {
      System.setProperty("jetbrains.youtrack.default.page", "/issues");
    }

    final String trustStorePath = serviceProperties.getProperty(BundleProperty.ADDITIONAL_KEYSTORE_PATH.getPrefixedName());
    final String trustStorePassword = serviceProperties.getProperty(BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getPrefixedName());
    final String trustStoreKeyPassword = serviceProperties.getProperty(BundleProperty.ADDITIONAL_KEYSTORE_HUB_KEY_PASSWORD.getPrefixedName());

    if (trustStorePath != null) {
      System.setProperty("jetbrains.youtrack.ssl.trustStorePath", trustStorePath);
    }
    if (trustStorePassword != null) {
      System.setProperty("jetbrains.youtrack.ssl.trustStorePassword", trustStorePassword);
    }
    if (trustStoreKeyPassword != null) {
      System.setProperty("jetbrains.youtrack.ssl.trustStoreKeyPassword", trustStoreKeyPassword);
    }

    final String collectUsageStatistics = serviceProperties.getProperty(BundleProperty.STATISTICS_UPLOAD.getPrefixedName());
    // An absent statistics setting becomes "false"; any present value is passed through unchanged.
    System.setProperty("jetbrains.youtrack.statistics.enabled", collectUsageStatistics == null ? "false" :
      collectUsageStatistics);

    // Only when the bundled hub is enabled is its data directory exported for backups, and only if
    // that directory is configured; otherwise the bundled hub is switched off.
    if (PropertiesBasedConfigurationHelper.getHelper().isServiceEnabled(serviceProperties, "hub")) {
      final String hubDataDir = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(serviceProperties, "hub", ServiceProperties.DATA_DIR_PROPERTY);
      if (hubDataDir != null) {
        System.setProperty("jetbrains.youtrack.backup.hubDatabaseLocation", hubDataDir);
      }
    } else {
      System.setProperty("jetbrains.youtrack.disableBundledHub", "true");
    }

    final String serviceId = serviceProperties.getProperty("hub-service-id");
    final String serviceSecret = serviceProperties.getProperty("hub-service-secret");
    // The secret is exported only together with an id; a secret without an id is ignored.
    if (serviceId != null) {
      System.setProperty("jetbrains.youtrack.ring.service.id", serviceId);
      if (serviceSecret != null) {
        System.setProperty("jetbrains.youtrack.ring.service.secret", serviceSecret);
      }
    }

    System.setProperty("jetbrains.youtrack.baseUrl", serviceProperties.getProperty("base-url"));

    String backupsDir;
    // YouTrack bundles take the backups directory from the prefixed bundle key, other bundles from
    // the plain service key.
    if (isYouTrackBundle(serviceProperties)) {
      backupsDir = serviceProperties.getProperty(BundleProperty.BACKUPS_DIR.getPrefixedName());
    } else {
      backupsDir = serviceProperties.getProperty(ServiceProperties.BACKUPS_DIR_PROPERTY);
    }
    if (backupsDir != null) {
      System.setProperty("database.backup.location", backupsDir);
    }

    if (newYouTrackInstallation) {
      String overriddenRootLogin = serviceProperties.getProperty(BundleProperty.ROOT_USER.getPrefixedName());
      if (overriddenRootLogin != null) {
        System.setProperty("jetbrains.youtrack.root.login", overriddenRootLogin);
      }
      String overriddenRootPassword = serviceProperties.getProperty(BundleProperty.ROOT_PASSWORD.getPrefixedName());
      if (overriddenRootPassword != null) {
        System.setProperty("jetbrains.youtrack.overrideRootPassword", overriddenRootPassword);
      }
      String bundleLocale = serviceProperties.getProperty(BundleProperty.LOCALE.getPrefixedName());
      if (bundleLocale != null) {
        System.setProperty("jetbrains.youtrack.locale", bundleLocale);
      }
    }
    
    final String licenseName = serviceProperties.getProperty("license-user-name");
    final String licenseKey = serviceProperties.getProperty("license-key");
    // isNotEmpty treats null and "" alike, and both values must pass, so a lone license name or
    // key is dropped rather than half-exported.
    if (StringUtils.isNotEmpty(licenseName) && StringUtils.isNotEmpty(licenseKey)) {
      System.setProperty("jetbrains.youtrack.licenseName", licenseName);
      System.setProperty("jetbrains.youtrack.licenseKey", licenseKey);
    }

    String bundledInService = serviceProperties.getProperty("bundledin");
    if (bundledInService != null) {
      System.setProperty("service.youtrack.bundledin", bundledInService);
    }

    String confDir = serviceProperties.getProperty(BundleEnvironmentProperty.CONF_DIR.getPrefixedName());
    // From here on, values are set without null checks, so a missing conf dir, logs dir, port,
    // listen address or installation dir makes System.setProperty throw NullPointerException.
    System.setProperty("jetbrains.youtrack.backup.confLocation", confDir);

    System.setProperty("jetbrains.youtrack.logDir", serviceProperties.getProperty(ServiceProperties.LOGS_DIR_PROPERTY));
    System.setProperty("jetbrains.youtrack.standalone.port", serviceProperties.getProperty("port"));
    System.setProperty("jetbrains.youtrack.standalone.host", serviceProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getPrefixedName()));
    System.setProperty("jetbrains.youtrack.installation-type", "BUNDLE");
    System.setProperty("jetbrains.youtrack.installation-dir", serviceProperties.getProperty("bundle.installation-dir"));

    final File serviceDataDir = new File(PropertiesBasedConfigurationHelper.
      getHelper().getMandatoryServiceProperty(serviceProperties, ServiceProperties.DATA_DIR_PROPERTY));
    // If the data directory holds a youtrack subfolder the database location is the data directory
    // itself, otherwise its parent: for data dir /d/data, an existing /d/data/youtrack gives
    // /d/data, none gives /d.
    System.setProperty("database.location", new File(serviceDataDir, "youtrack").exists()
                                            ? serviceDataDir.getAbsolutePath()
                                            : serviceDataDir.getParentFile().getAbsolutePath());

    String bundleConfiguratorUri = PropertiesBasedConfigurationHelper.
      getHelper().getServiceProperty(serviceProperties, "adminService", "context");
    if (bundleConfiguratorUri != null) {
      System.setProperty("jetbrains.youtrack.ring.configurator.uri", bundleConfiguratorUri);
    }

    String bundleConfiguratorInternalUrl = PropertiesBasedConfigurationHelper.
      getHelper().getServiceInternalBaseUrl(serviceProperties, "bundleBackend");
    // Set without a null check, so the helper must return an internal URL for bundleBackend.
    System.setProperty("jetbrains.youtrack.ring.configurator.internalUrl", bundleConfiguratorInternalUrl);
  }

  /**
   * The internal hub URL is computed even when unused; hub-url is used whenever hasEmbeddedHub is
   * anything other than exactly "true", including absent.
   */
  private static String computeHubUrl(@NotNull Properties serviceProperties) {
    String hubUrl = serviceProperties.getProperty("hub-url");
    String internalHubUrl = PropertiesBasedConfigurationHelper.getHelper().getInternalHubUrl(serviceProperties);
    boolean isEmbedded = "true".equals(serviceProperties.getProperty("jetbrains.youtrack.hasEmbeddedHub"));
    return isEmbedded ? internalHubUrl : hubUrl;
  }

  /**
   * True only for YouTrack bundles whose data directory, or its youtrack subfolder, already
   * contains a .xd file.
   */
  private static boolean isExistingYoutrackInstallation(@NotNull Properties properties) {
    return isYouTrackBundle(properties) && isExistingInstallation(properties);
  }

  private static boolean isYouTrackBundle(@NotNull Properties properties) {
    return "YouTrack".equalsIgnoreCase(properties.getProperty("bundle.product.name"));
  }

  private static boolean isExistingInstallation(@NotNull Properties properties) {
    String dbYouTrackLocation = properties.getProperty(ServiceProperties.DATA_DIR_PROPERTY);
    try {
      // The root directory is checked before the youtrack subfolder; an IOException from listing
      // either counts as a new installation, but a missing data directory property makes new File
      // throw NullPointerException, which is not caught here.
      return isDatabaseDir(new File(dbYouTrackLocation)) || isDatabaseDir(new File(dbYouTrackLocation, "youtrack"));
    } catch (IOException ignored) {
      return false;
    }
  }

  /**
   * Looks only at direct entries, matching names ending in .xd case-insensitively; a missing path
   * yields false, while an existing plain file makes newDirectoryStream throw
   * NotDirectoryException, an IOException.
   */
  private static boolean isDatabaseDir(File directory) throws IOException {
    if (directory.exists()) {
      // try-with-resources closes the stream even when the loop returns early on a match.
      try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(directory.toPath())) {
        for (Path f : dirStream) {
          if (f.toString().toLowerCase().endsWith(".xd")) {
            return true;
          }
        }
      }
    }
    return false;
  }
}
