// Stand-in for the launcher's framework: a service served by Jetty, configured with the bundle's
// properties.
package com.jetbrains.service.jetty;

import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.io.File;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public abstract class JettyServiceBase {
  private Properties myProperties = new Properties();

  public void configure(@NotNull Properties bundleConfig) {
    myProperties = bundleConfig;
  }

  @NotNull
  protected Properties getAllProperties() {
    return myProperties;
  }

  protected String getMandatoryProperty(String name, Properties properties) {
    return PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(properties, name);
  }

  /** "web" under the service home, the working directory. */
  protected File getWebApp() {
    return new File(System.getProperty("user.dir"), "web");
  }

  protected void beforeStart(@NotNull Properties allProperties) {
  }

  @NotNull
  protected abstract String getServiceCookieName();

  public abstract void start() throws Exception;

  public abstract void stop() throws Exception;
}
