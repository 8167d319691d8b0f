// Stand-in for the launcher's framework: the bundle's environment, kept under "bundle." keys.
package com.jetbrains.service.util;

public enum BundleEnvironmentProperty {
  CONF_DIR;

  public String getPrefixedName() {
    return BundleProperty.prefixedName(name());
  }
}
