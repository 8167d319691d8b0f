// Stand-in for the launcher's framework: lookups in a service's properties, where another
// service's key is "<serviceId>.<key>".
package com.jetbrains.service.util.properties.impl;

import com.jetbrains.service.util.StatusException;

import java.util.Properties;

public class PropertiesBasedConfigurationHelper {
  private static final PropertiesBasedConfigurationHelper HELPER = new PropertiesBasedConfigurationHelper();

  public static PropertiesBasedConfigurationHelper getHelper() {
    return HELPER;
  }

  public String getServiceProperty(Properties properties, String serviceId, String key) {
    return properties.getProperty(serviceId + "." + key);
  }

  public String getMandatoryServiceProperty(Properties properties, String key) {
    String value = properties.getProperty(key);
    if (value == null) {
      throw new StatusException("Missing mandatory property: " + key);
    }
    return value;
  }

  public boolean isServiceEnabled(Properties properties, String serviceId) {
    return "true".equals(getServiceProperty(properties, serviceId, "enabled"));
  }

  public String getServiceInternalBaseUrl(Properties properties, String serviceId) {
    String listen = getServiceProperty(properties, serviceId, "listen");
    String port = getServiceProperty(properties, serviceId, "port");
    if (listen == null || port == null) {
      return null;
    }
    String context = getServiceProperty(properties, serviceId, "context");
    return "http://" + listen + ":" + port + (context == null ? "" : context);
  }

  public String getInternalHubUrl(Properties properties) {
    return getServiceInternalBaseUrl(properties, "hub");
  }
}
