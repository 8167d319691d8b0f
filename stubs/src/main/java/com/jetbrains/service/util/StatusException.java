// Stand-in for the launcher's framework: a failure that stops a service's start.
package com.jetbrains.service.util;

public class StatusException extends RuntimeException {
  public StatusException(String message) {
    super(message);
  }
}
