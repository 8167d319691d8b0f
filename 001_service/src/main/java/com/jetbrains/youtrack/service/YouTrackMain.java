/*
 * Launches the service through an anonymous SimpleJettyService with its own session cookie name.
 * During configure it records the canonical path of the web app's override descriptor in the
 * bundle config. Before start it makes sure the data directory exists and then fills system
 * properties via YouTrackBeforeStartCallback.
 */
package com.jetbrains.youtrack.service;

import com.jetbrains.service.jetty.JetLauncherJettyService;
import com.jetbrains.service.jetty.JettyServiceBase;
import com.jetbrains.service.jetty.SimpleJettyService;
import com.jetbrains.service.util.ServiceProperties;
import com.jetbrains.service.util.StatusException;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class YouTrackMain extends JetLauncherJettyService {

  @Override
  protected JettyServiceBase createJettyService() {
    return new SimpleJettyService() {
      @NotNull
      @Override
      protected String getServiceCookieName() {
        return "YTJSESSIONID";
      }

      @Override
      protected void beforeStart(@NotNull Properties allProperties) {
        super.beforeStart(allProperties);

        String dataDirectory = getMandatoryProperty(ServiceProperties.DATA_DIR_PROPERTY, getAllProperties());
        File file = new File(dataDirectory);
        // mkdirs runs only when no directory exists and also creates missing parents; a false
        // result, for example when a plain file has that name, aborts start with StatusException.
        if (!file.isDirectory() && !file.mkdirs()) {
          throw new StatusException("Could not create YouTrack data directory: " + file);
        }


        // Runs after the directory check, with the merged properties from getAllProperties rather
        // than the allProperties argument.
        YouTrackBeforeStartCallback callback = new YouTrackBeforeStartCallback();
        callback.setupSystemProperties(getAllProperties());
      }

      @Override
      public void configure(@NotNull Properties bundleConfig) {
        final File overrideDescriptor = new File(getWebApp(), "WEB-INF/override-web.xml");
        try {
          // The canonical path resolves relative parts; an IOException from it is rethrown
          // unchecked, and the key is stored before super.configure runs.
          bundleConfig.put("overridden-web-xml-path", overrideDescriptor.getCanonicalPath());
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
        super.configure(bundleConfig);
      }
    };
  }

}
