// Stand-in for the launcher's framework: a callback the launcher runs before a service starts.
package com.jetbrains.service.util.contract.callbacks.impl.log4j;

import java.io.File;
import java.util.Map;

public abstract class BeforeStartCallback {
  public static final String SERVICE_CONFIG_FILE = "service-config-file";

  /** The launcher's call. */
  public void perform(Map<String, Object> params) {
    doPerform(params);
  }

  protected abstract void doPerform(Map<String, Object> params);

  protected File getServiceConfigFile(Map<String, Object> params) {
    return new File(String.valueOf(params.get(SERVICE_CONFIG_FILE)));
  }
}
