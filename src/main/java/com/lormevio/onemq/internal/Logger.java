/*
 * Writes key=value lines to standard error: a timestamp, then the call's pairs, then the
 * constructor's fixed context pairs; setEnabled(false) silences output.
 */
package com.lormevio.onemq.internal;

import java.time.Instant;

class Logger {
  private String[] context;
  private boolean enabled;

  Logger(String... keyvals) {
    this.context = keyvals;
    this.enabled = true;
  }

  void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  // prints one line of key=value pairs: the call's, then the context's
  void log(String... keyvals) {
    if (!this.enabled) {
      return;
    }

    StringBuilder line = new StringBuilder("ts=" + Instant.now());
    append(line, keyvals);
    append(line, this.context);
    System.err.println(line);
  }

  private void append(StringBuilder line, String[] keyvals) {
    for (int i = 0; i < keyvals.length; i += 2) {
      // With an odd count the last key gets an empty value, so ("a", "1", "b") appends " a=1 b=".
      line.append(' ').append(keyvals[i]).append('=').append(i + 1 < keyvals.length ? keyvals[i + 1] : "");
    }
  }
}
