/*
 * Reads a fixed set of keys from the bundle properties once, at construction, and returns them
 * through getters. The base URL of another service is not cached: it is looked up on each call,
 * through the shared configuration helper, against the stored properties object.
 */
package com.jetbrains.youtrack.service;

import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class ServerProperties {
 // values from bundle
  private String myListenAddress;
  private int myPort;
  private String myServiceId;
  private String myBaseUrl;
  private String myServiceContext;
  private Properties myProperties;

  public ServerProperties(@NotNull Properties bundleProperties) {
    myProperties = bundleProperties;
    myServiceId = bundleProperties.getProperty("id");
    myServiceContext = bundleProperties.getProperty("context");
    myListenAddress = bundleProperties.getProperty("listen");
    // Integer.parseInt throws NumberFormatException when "port" is missing or not a number, so
    // construction fails for such bundles.
    myPort = Integer.parseInt(bundleProperties.getProperty("port"));
    myBaseUrl = bundleProperties.getProperty("base-url");
  }

  public String getServiceBaseUrl(String serviceId) {
    // serviceId must be non-null or equals throws NullPointerException; a match with this
    // service's own id returns the cached URL without asking the helper.
    if (serviceId.equals(myServiceId)) {
      return getServiceBaseUrl();
    } else {
      return PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(myProperties, serviceId, "base-url");
    }
  }

  public String getServiceBaseUrl() {
    return myBaseUrl;
  }

  public String getListenAddress() {
    return myListenAddress;
  }

  public int getPort() {
    return myPort;
  }

  public String getServiceContext() {
    return myServiceContext;
  }

}
