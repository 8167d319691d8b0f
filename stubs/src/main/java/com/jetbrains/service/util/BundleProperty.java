// Stand-in for the launcher's framework: settings of the bundle, kept under "bundle." keys.
package com.jetbrains.service.util;

import java.util.Locale;

public enum BundleProperty {
  LISTEN_ADDRESS,
  BACKUPS_DIR,
  ROOT_USER,
  ROOT_PASSWORD,
  LOCALE,
  STATISTICS_UPLOAD,
  ALLOW_ANONYMOUS_ACCESS,
  ADDITIONAL_KEYSTORE_PATH,
  ADDITIONAL_KEYSTORE_PASSWORD,
  ADDITIONAL_KEYSTORE_HUB_KEY_PASSWORD;

  /** "bundle." and the name in lower case with dashes, e.g. "bundle.listen-address". */
  public String getPrefixedName() {
    return prefixedName(name());
  }

  static String prefixedName(String constantName) {
    return "bundle." + constantName.toLowerCase(Locale.ROOT).replace('_', '-');
  }
}
