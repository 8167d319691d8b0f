// Stand-in for the launcher's framework: a service the launcher configures and starts with its
// context, served by Jetty from "web" under the service home.
package com.jetbrains.service.util.contract.service;

import com.jetbrains.service.jetty.SimpleJettyService;
import com.jetbrains.service.util.contract.service.context.CommonContextProvider;

import java.io.File;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class ConfigurableServiceBase {
  private SimpleJettyService myService;

  protected void configure(@NotNull Properties properties, @NotNull CommonContextProvider commonContextProvider) {
    myService = new SimpleJettyService() {
      @Override
      protected File getWebApp() {
        return new File(commonContextProvider.getServiceHome(), "web");
      }
    };
    myService.configure(properties);
  }

  /** The launcher's call. */
  public void start(@NotNull Properties properties, @NotNull CommonContextProvider commonContextProvider) throws Exception {
    configure(properties, commonContextProvider);
    myService.start();
  }

  public void stop() throws Exception {
    if (myService != null) {
      myService.stop();
    }
  }
}
