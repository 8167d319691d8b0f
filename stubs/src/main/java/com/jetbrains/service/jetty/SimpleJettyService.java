// Stand-in for the launcher's framework: serves the web app in Jetty on the "listen" address and
// "port", at the "context" path.
package com.jetbrains.service.jetty;

import java.net.InetSocketAddress;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jetbrains.annotations.NotNull;

public class SimpleJettyService extends JettyServiceBase {
  private Server myServer;

  @NotNull
  @Override
  protected String getServiceCookieName() {
    return "JSESSIONID";
  }

  @Override
  public void start() throws Exception {
    Properties properties = getAllProperties();
    beforeStart(properties);

    WebAppContext webApp = new WebAppContext();
    webApp.setResourceBase(getWebApp().getPath());
    webApp.setContextPath(properties.getProperty("context", "/"));
    String overrideDescriptor = properties.getProperty("overridden-web-xml-path");
    if (overrideDescriptor != null) {
      webApp.addOverrideDescriptor(overrideDescriptor);
    }
    webApp.getSessionHandler().setSessionCookie(getServiceCookieName());

    int port = Integer.parseInt(getMandatoryProperty("port", properties));
    myServer = new Server(new InetSocketAddress(getMandatoryProperty("listen", properties), port));
    myServer.setHandler(webApp);
    myServer.start();
  }

  @Override
  public void stop() throws Exception {
    if (myServer != null) {
      myServer.stop();
    }
  }
}
