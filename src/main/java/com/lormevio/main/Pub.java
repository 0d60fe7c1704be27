/*
 * Demonstrates publishing: connects a client to the host given as the first argument or a built-in
 * default, prints the connection state before and after connecting, waits three seconds, publishes
 * the string "1" to one subject, then closes.
 */
package com.lormevio.main;

import com.lormevio.onemq.OneMQ;
import com.lormevio.onemq.OneMQClient;

import java.util.concurrent.TimeUnit;

public class Pub {
  public static void main(String args[]) throws Exception {
    String host = args.length > 0 ? args[0] : "192.168.1.174:8181";
    String subject = "deluxe.datamovement.transfer.dummy";

    OneMQClient client = new OneMQ();

    System.out.println("isConnected 1 = " + client.isConnected());

    client.connect(host, "", "");

    System.out.println("isConnected 2 = " + client.isConnected());

    System.out.println("Stop shotgun");

    Thread.sleep(3000);

    client.publish(subject, "1");

    // The one-second pause before close lets the publish call's logging finish before the channel
    // and reconnect timer are torn down.
    TimeUnit.SECONDS.sleep(1);

    client.close();
  }
}
