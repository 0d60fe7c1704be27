/*
 * Demonstrates subscribing: connects to the host from the first argument or a default, registers a
 * SubMsgHandler for one subject under a service ID and group ID, then blocks the main thread so
 * that messages keep arriving on background threads.
 */
package com.lormevio.main;

import com.lormevio.onemq.OneMQ;
import com.lormevio.onemq.OneMQClient;
import com.lormevio.onemq.SubscriptionHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Sub {
  public static void main(String args[]) throws Exception {
    String host = args.length > 0 ? args[0] : "192.168.1.174:8181";
    String subject = "deluxe.conductor.deluxeone.workflow.update";
    String serviceID = "demo-user";
    String groupID = "group";

    OneMQClient client = new OneMQ();

    client.connect(host, "", "");

    SubscriptionHandler handler = new SubMsgHandler();

    client.subscribe(subject, serviceID, groupID, handler);

    boolean result = false;

    System.out.println("Sub is ready");

    CountDownLatch latch = new CountDownLatch(1);

    // Each five-hour await that times out returns false and the loop waits again, so close is
    // reached only if the latch reaches zero.
    while(!result) {
      result = latch.await(5, TimeUnit.HOURS);
    }

    client.close();
  }
}
