/*
 * Drives the before-start callback, which copies service settings into JVM system properties, and
 * checks which keys appear. Each test builds properties from conf/service.properties with
 * "data-dir" moved to tmp/data, plus its own keys. It then calls setupSystemProperties directly,
 * or calls perform with a config file written to disk. A snapshot of system properties taken when
 * the test instance is made is restored after every test. One test also restores it partway
 * through, between its passes.
 */
package com.jetbrains.youtrack.service;

import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.StatusException;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class YouTrackBeforeStartCallbackTest {
  @TempDir
  Path tmp;
  /**
   * JUnit makes a new instance for each test method by default, so this snapshot holds the
   * properties from before that test ran.
   */
  private final Properties savedSystemProperties = (Properties) System.getProperties().clone();

  @AfterEach
  void restoreSystemProperties() {
    // This sets a fresh clone so that later writes into the live properties never reach the
    // snapshot, which can then be restored more than once.
    System.setProperties((Properties) savedSystemProperties.clone());
  }

  /** The project's settings with the data dir in a temp dir, and the given keys and values. */
  private Properties serviceProperties(String... keysAndValues) {
    // The path is relative to the working directory, which must be the module directory.
    Properties properties = ConfiguratorUtils.loadPropertiesFile(new File("conf/service.properties"));
    properties.setProperty("data-dir", tmp.resolve("data").toString());
    // Keys and values come in pairs, so an even count is required, and each pair overrides the
    // value loaded from the file.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    }
    return properties;
  }

  private void setup(String... keysAndValues) {
    // This bypasses perform and the config file, passing the properties straight in.
    new YouTrackBeforeStartCallback().setupSystemProperties(serviceProperties(keysAndValues));
  }

  @Test
  void performSetsSystemPropertiesFromServiceConfigFile() throws IOException {
    Properties properties = serviceProperties("adminService.context", "/admin");
    Path configFile = tmp.resolve("service.properties");
    // perform reads the settings back from disk through "service-config-file", as the launcher
    // supplies it, so they are stored first.
    try (Writer writer = Files.newBufferedWriter(configFile)) {
      properties.store(writer, null);
    }
    new YouTrackBeforeStartCallback().perform(Map.of("service-config-file", configFile.toString()));

    assertEquals(properties.getProperty("base-url"), System.getProperty("jetbrains.youtrack.baseUrl"));
    assertEquals(properties.getProperty("hub-url"), System.getProperty("jetbrains.youtrack.ring.url"));
    // data-dir is tmp/data and has no "youtrack" child, so the database location expected is the
    // parent, tmp.
    assertEquals(tmp.toString(), System.getProperty("database.location"));
    assertEquals(properties.getProperty("bundle.backups-dir"), System.getProperty("database.backup.location"));
    assertEquals("/admin", System.getProperty("jetbrains.youtrack.ring.configurator.uri"));
    // This expectation is a literal, not read from properties, so changing listen, port or context
    // in conf/service.properties can break it.
    assertEquals("http://127.0.0.1:8080/bundle", System.getProperty("jetbrains.youtrack.ring.configurator.internalUrl"));
    assertEquals(properties.getProperty("port"), System.getProperty("jetbrains.youtrack.standalone.port"));
    assertEquals("127.0.0.1", System.getProperty("jetbrains.youtrack.standalone.host"));
    // With the product name as loaded, no default page is set, unlike the "Other" product case.
    assertNull(System.getProperty("jetbrains.youtrack.default.page"));
  }

  @Test
  void rootSettingsApplyOnlyToNewInstallation() throws IOException {
    // "TRUE" in capitals must still count as allowing anonymous access. No root password is given
    // here.
    String[] rootSettings = {"bundle.root-user", "root", "bundle.locale", "de", "bundle.allow-anonymous-access", "TRUE"};
    setup(rootSettings);
    assertEquals("root", System.getProperty("jetbrains.youtrack.root.login"));
    // No password key was given, so no override password is set.
    assertNull(System.getProperty("jetbrains.youtrack.overrideRootPassword"));
    assertEquals("de", System.getProperty("jetbrains.youtrack.locale"));
    // Anonymous access was allowed, so guests are not banned: "false".
    assertEquals("false", System.getProperty("jetbrains.youtrack.guest.banned"));

    Path dataDir = tmp.resolve("data");
    // The database file is tried directly in data-dir and then in a "youtrack" child. Either one
    // marks an existing installation, so all four root settings must be left unset.
    for (Path databaseDir : List.of(dataDir, dataDir.resolve("youtrack"))) {
      // This wipes the values from the previous setup call so the null checks below are
      // meaningful.
      restoreSystemProperties();
      Path database = Files.createFile(Files.createDirectories(databaseDir).resolve("db.XD"));
      setup(rootSettings);
      assertNull(System.getProperty("jetbrains.youtrack.root.login"));
      assertNull(System.getProperty("jetbrains.youtrack.overrideRootPassword"));
      assertNull(System.getProperty("jetbrains.youtrack.locale"));
      assertNull(System.getProperty("jetbrains.youtrack.guest.banned"));
      // The file is removed so that the next pass sees only its own layout.
      Files.delete(database);
    }
    // with a "youtrack" child, the database sits in the data dir itself
    assertEquals(dataDir.toString(), System.getProperty("database.location"));
  }

  @Test
  void anotherProductCountsAsNewAndUsesDefaultPageAndPlainBackupsKey() throws IOException {
    // A database file exists, but for product "Other" the root user is still applied, so this
    // counts as a new install.
    Files.createFile(Files.createDirectories(tmp.resolve("data")).resolve("db.xd"));
    setup("bundle.product.name", "Other", "backups-dir", "plain-backups", "bundle.root-user", "root");
    assertEquals("/issues", System.getProperty("jetbrains.youtrack.default.page"));
    assertEquals("plain-backups", System.getProperty("database.backup.location"));
    assertEquals("root", System.getProperty("jetbrains.youtrack.root.login"));
    // allow-anonymous-access is not given, so guests are banned: "true".
    assertEquals("true", System.getProperty("jetbrains.youtrack.guest.banned"));
  }

  @Test
  void embeddedHubGivesInternalHubUrlAndHubBackupLocation() {
    setup("jetbrains.youtrack.hasEmbeddedHub", "true", "hub.enabled", "true", "hub.listen", "localhost",
          "hub.port", "8082", "hub.context", "/hub", "hub.data-dir", "hub-data");
    assertEquals("http://localhost:8082/hub", System.getProperty("jetbrains.youtrack.ring.url"));
    assertEquals("hub-data", System.getProperty("jetbrains.youtrack.backup.hubDatabaseLocation"));
    assertNull(System.getProperty("jetbrains.youtrack.disableBundledHub"));
  }

  @Test
  void licenseIsCopiedOnlyWhenNameAndKeyAreBothSet() {
    // A user name without a license key sets no license properties.
    setup("license-user-name", "Made Up");
    assertNull(System.getProperty("jetbrains.youtrack.licenseName"));

    // There is no restore between the two calls, so this call alone must set both license
    // properties.
    setup("license-user-name", "Made Up", "license-key", "made-up-key");
    assertEquals("Made Up", System.getProperty("jetbrains.youtrack.licenseName"));
    assertEquals("made-up-key", System.getProperty("jetbrains.youtrack.licenseKey"));
  }

  @Test
  void missingDataDirStopsWithStatusException() {
    Properties properties = serviceProperties("bundle.product.name", "Other");
    // The key is removed after loading so the file's own data-dir cannot fill it in.
    properties.remove("data-dir");
    assertThrows(StatusException.class, () -> new YouTrackBeforeStartCallback().setupSystemProperties(properties));
  }
}
