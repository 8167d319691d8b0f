// Stand-in for the launcher's framework: what the launcher hands a service about its home.
package com.jetbrains.service.util.contract.service.context;

import java.io.File;

public interface CommonContextProvider {
  File getServiceHome();
}
