// Stand-in for the launcher's framework: a service the launcher starts with the bundle's
// properties, through the Jetty service that it creates.
package com.jetbrains.service.jetty;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public abstract class JetLauncherJettyService {
  private JettyServiceBase myService;

  protected abstract JettyServiceBase createJettyService();

  /** The launcher's call. */
  public void start(@NotNull Properties bundleConfig) throws Exception {
    myService = createJettyService();
    myService.configure(bundleConfig);
    myService.start();
  }

  public void stop() throws Exception {
    if (myService != null) {
      myService.stop();
    }
  }
}
