/*
 * Callback that receives a subscription together with a Throwable raised for it.
 */
package com.lormevio.onemq.internal;

import com.lormevio.onemq.Subscription;

interface ErrorHandler {
  public void handleError(Subscription sub, Throwable t);
}
