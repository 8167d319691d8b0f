/*
 * Before the base class configures the service, records the canonical path of an override web
 * descriptor inside the service's "web" directory.
 */
package com.jetbrains.youtrack.service;

import com.jetbrains.service.util.contract.service.ConfigurableServiceBase;
import com.jetbrains.service.util.contract.service.context.CommonContextProvider;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class YouTrackConfigurableService extends ConfigurableServiceBase {
  @Override
  protected void configure(@NotNull Properties properties, @NotNull CommonContextProvider commonContextProvider) {
    File overrideXml = new File(getWebApp(commonContextProvider), "WEB-INF/override-web.xml");
    try {
      properties.put("overridden-web-xml-path", overrideXml.getCanonicalPath());
    } catch (IOException e) {
      // getCanonicalPath can fail on file system errors, and configure cannot throw checked
      // exceptions.
      throw new RuntimeException(e);
    }
    // The path is added before delegating, so the base configuration can see it.
    super.configure(properties, commonContextProvider);
  }

  @NotNull
  private File getWebApp(@NotNull CommonContextProvider commonContextProvider) {
    return new File(commonContextProvider.getServiceHome(), "web");
  }
}
