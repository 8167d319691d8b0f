/*
 * Turns a service properties file into JVM system properties before the service starts. doPerform
 * loads the file named by the callback parameters, and setupSystemProperties copies or derives
 * each setting. The private helpers decide which branches run: whether the bundle product name
 * matches, whether a database already exists on disk, and which hub URL to publish. Later startup
 * code is expected to read these settings, so this callback has to run before that code does.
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

import org.jetbrains.annotations.NotNull;

public class YouTrackBeforeStartCallback extends BeforeStartCallback {

  /**
   * The properties file must be loaded before any value is set, because every branch of
   * setupSystemProperties reads from it.
   */
  @Override
  protected void doPerform(@NotNull Map<String, Object> params) {
    Properties serviceProperties = ConfiguratorUtils.loadPropertiesFile(getServiceConfigFile(params));
    setupSystemProperties(serviceProperties);
  }

  void setupSystemProperties(@NotNull Properties properties) {
    // This is evaluated before any property is set. A bundle with a different product name is
    // always treated as a new installation.
    boolean notNewInstallation = isExistingYoutrackInstallation(properties);

    System.setProperty("jetbrains.youtrack.ring.enabled", "true");
    // System.setProperty rejects null, so whichever URL computeHubUrl returns must be present in
    // the file.
    System.setProperty("jetbrains.youtrack.ring.url", computeHubUrl(properties));

    if(!isYouTrackBundle(properties)) {
      System.setProperty("jetbrains.youtrack.default.page", "/issues");
    }

    String additionalKeystorePath = properties.getProperty(BundleProperty.ADDITIONAL_KEYSTORE_PATH.getPrefixedName());
    String additionalKeystorePassword = properties.getProperty(BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getPrefixedName());
    if (additionalKeystorePath != null) {
      System.setProperty("jetbrains.youtrack.ssl.trustStorePath", additionalKeystorePath);
    }
    if(additionalKeystorePassword != null) {
      System.setProperty("jetbrains.youtrack.ssl.trustStorePassword", additionalKeystorePassword);
    }

    String statisticsUpload = properties.getProperty(BundleProperty.STATISTICS_UPLOAD.getPrefixedName());
    // An absent key becomes "false". Any other value is copied as written, not parsed.
    System.setProperty("jetbrains.youtrack.statistics.enabled",
        statisticsUpload == null ? "false" : statisticsUpload);

    //read embedded hub data dir
    if(PropertiesBasedConfigurationHelper.getHelper().isServiceEnabled(properties, "hub")) {
      String embeddedHubBackupDir = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(properties, "hub", ServiceProperties.DATA_DIR_PROPERTY);
      if (embeddedHubBackupDir != null) {
        System.setProperty("jetbrains.youtrack.backup.hubDatabaseLocation", embeddedHubBackupDir);
      }
    } else {
      System.setProperty("jetbrains.youtrack.disableBundledHub", "true");
    }

    String serviceId = properties.getProperty("hub-service-id");
    String serviceSecret = properties.getProperty("hub-service-secret");
    // The secret is only applied when a service id is also present.
    if(serviceId != null) {
      System.setProperty("jetbrains.youtrack.ring.service.id", serviceId);
      if (serviceSecret != null) {
        System.setProperty("jetbrains.youtrack.ring.service.secret", serviceSecret);
      }
    }

    // base-url, the conf dir, the logs dir, port, listen address and installation dir are all
    // passed straight to setProperty, so each must exist in the file.
    System.setProperty("jetbrains.youtrack.baseUrl", properties.getProperty("base-url"));

    String backupsDir;
    if(isYouTrackBundle(properties)) {
      backupsDir = properties.getProperty(BundleProperty.BACKUPS_DIR.getPrefixedName());
    } else {
      backupsDir = properties.getProperty(ServiceProperties.BACKUPS_DIR_PROPERTY);
    }

    if (backupsDir != null) {
      System.setProperty("database.backup.location", backupsDir);
    }

    // Root login, root password, locale and guest access are seeded only when no database was
    // found, so that existing installations keep their stored settings.
    if (!notNewInstallation) {
      String rootLogin = properties.getProperty(BundleProperty.ROOT_USER.getPrefixedName());
      if (rootLogin != null) {
        System.setProperty("jetbrains.youtrack.root.login", rootLogin);
      }

      String rootPassword = properties.getProperty(BundleProperty.ROOT_PASSWORD.getPrefixedName());
      if (rootPassword != null) {
        System.setProperty("jetbrains.youtrack.overrideRootPassword", rootPassword);
      }

      String locale = properties.getProperty(BundleProperty.LOCALE.getPrefixedName());
      if (locale != null) {
        System.setProperty("jetbrains.youtrack.locale", locale);
      }

      // parseBoolean treats a missing or non-"true" value as false. Example: no anonymous-access
      // key gives guest.banned = "true".
      boolean allowAnonymousAccess = Boolean.parseBoolean(properties.getProperty(BundleProperty.ALLOW_ANONYMOUS_ACCESS.getPrefixedName()));
      System.setProperty("jetbrains.youtrack.guest.banned", String.valueOf(!allowAnonymousAccess));
    }

    String licenseUserName = properties.getProperty("license-user-name");
    String licenseKey = properties.getProperty("license-key");
    // Both license values must be non-null and non-empty. A name without a key sets neither.
    if (isNotEmpty(licenseUserName) && isNotEmpty(licenseKey)) {
      System.setProperty("jetbrains.youtrack.licenseName", licenseUserName);
      System.setProperty("jetbrains.youtrack.licenseKey", licenseKey);
    }

    String bundledIn = properties.getProperty("bundledin");
    if(bundledIn != null) {
      System.setProperty("service.youtrack.bundledin", bundledIn);
    }

    String confLocation = properties.getProperty(BundleEnvironmentProperty.CONF_DIR.getPrefixedName());
    System.setProperty("jetbrains.youtrack.confLocation", confLocation);
    System.setProperty("jetbrains.youtrack.logDir", properties.getProperty(ServiceProperties.LOGS_DIR_PROPERTY));

    System.setProperty("jetbrains.youtrack.standalone.port", properties.getProperty("port"));
    System.setProperty("jetbrains.youtrack.standalone.host", properties.getProperty(BundleProperty.LISTEN_ADDRESS.getPrefixedName()));

    System.setProperty("jetbrains.youtrack.installation-type", "BUNDLE");
    System.setProperty("jetbrains.youtrack.installation-dir", properties.getProperty("bundle.installation-dir"));

    File dataDir = new File(PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(properties, ServiceProperties.DATA_DIR_PROPERTY));
    File youTrackDir = new File(dataDir, "youtrack");
    // If the data dir already has a "youtrack" child, it is used as is; otherwise its parent is
    // used. Example: /srv/data without that child gives /srv.
    System.setProperty("database.location", youTrackDir.exists() ? dataDir.getAbsolutePath() : dataDir.getParentFile().getAbsolutePath());

    String bundleConfiguratorUri = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(properties, "adminService", "context");
    if(bundleConfiguratorUri != null) {
      System.setProperty("jetbrains.youtrack.ring.configurator.uri", bundleConfiguratorUri);
    }

    String bundleConfiguratorInternalUrl = PropertiesBasedConfigurationHelper.getHelper().getServiceInternalBaseUrl(properties, "bundleBackend");
    System.setProperty("jetbrains.youtrack.ring.configurator.internalUrl", bundleConfiguratorInternalUrl);

    System.setProperty("jetbrains.hub.token.compatibility", "true");
  }

  private static String computeHubUrl(@NotNull Properties properties) {
    String hubUrl = properties.getProperty("hub-url");
    String internalHubUrl = PropertiesBasedConfigurationHelper.getHelper().getInternalHubUrl(properties);
    // The comparison is exact and case-sensitive, so only "true" selects the internal hub URL.
    boolean hasEmbeddedHub = "true".equals(properties.getProperty("jetbrains.youtrack.hasEmbeddedHub"));
    return hasEmbeddedHub ? internalHubUrl : hubUrl;
  }

  private static boolean isExistingYoutrackInstallation(@NotNull Properties properties) {
    return isYouTrackBundle(properties) && isExistingInstallation(properties);
  }

  private static boolean isYouTrackBundle(@NotNull Properties properties) {
    return "YouTrack".equalsIgnoreCase(properties.getProperty("bundle.product.name"));
  }

  private static boolean isExistingInstallation(@NotNull Properties properties) {
    String dbYouTrackLocation = properties.getProperty(ServiceProperties.DATA_DIR_PROPERTY);
    try {
      // A database counts as existing if it is found either in the data dir itself or in its
      // "youtrack" subdirectory. An I/O error while listing either directory reports the
      // installation as new.
      return isDatabaseDir(new File(dbYouTrackLocation))
          || isDatabaseDir(new File(dbYouTrackLocation, "youtrack"));
    } catch (IOException ignored) {
      return false;
    }
  }

  private static boolean isDatabaseDir(File dbYouTrackLocation) throws IOException {
    if (!dbYouTrackLocation.exists()) return false;
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(dbYouTrackLocation.toPath())) {
      for (Path path : stream) {
        // The suffix match is case-insensitive, so "data.XD" also counts as a database file.
        if (path.toString().toLowerCase().endsWith(".xd")) {
          return true;
        }
      }
      return false;
    }
  }

  private static boolean isNotEmpty(String value) {
    return value != null && !value.isEmpty();
  }

}
