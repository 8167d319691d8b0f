// Stand-in for the launcher program that loads a service: it runs the named before-start
// callbacks on the service config file, then starts the service with the working directory as
// the service home.
package com.jetbrains.service.launcher;

import com.jetbrains.service.jetty.JetLauncherJettyService;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.contract.callbacks.impl.log4j.BeforeStartCallback;
import com.jetbrains.service.util.contract.service.ConfigurableServiceBase;

import java.io.File;
import java.util.Map;
import java.util.Properties;

public final class Launcher {
  private Launcher() {
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: <service class> <service config file> [<before-start callback class>...]");
      System.exit(2);
    }
    File configFile = new File(args[1]);
    Properties properties = ConfiguratorUtils.loadPropertiesFile(configFile);
    for (int i = 2; i < args.length; i++) {
      BeforeStartCallback callback = (BeforeStartCallback) newInstance(args[i]);
      callback.perform(Map.of(BeforeStartCallback.SERVICE_CONFIG_FILE, configFile.getPath()));
    }

    Object service = newInstance(args[0]);
    AutoCloseable stopper;
    if (service instanceof JetLauncherJettyService) {
      JetLauncherJettyService jettyService = (JetLauncherJettyService) service;
      jettyService.start(properties);
      stopper = jettyService::stop;
    } else {
      ConfigurableServiceBase configurableService = (ConfigurableServiceBase) service;
      File serviceHome = new File(System.getProperty("user.dir"));
      configurableService.start(properties, () -> serviceHome);
      stopper = configurableService::stop;
    }
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        stopper.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }));
    System.out.println("Serving http://" + properties.getProperty("listen") + ":" + properties.getProperty("port")
                       + properties.getProperty("context", "") + "/");
  }

  private static Object newInstance(String className) throws Exception {
    return Class.forName(className).getDeclaredConstructor().newInstance();
  }
}
