/*
 * Prints each received message to standard output as one line: the subscription's subject, the
 * message ID and the content decoded as UTF-8.
 */
package com.lormevio.main;

import com.lormevio.onemq.Subscription;
import com.lormevio.onemq.SubscriptionHandler;

import d3sw.shotgun.shotgunpb.ShotgunOuterClass;

public class SubMsgHandler implements SubscriptionHandler {
  public void handleSubscription(Subscription sub, ShotgunOuterClass.Message msg) throws Exception {
    System.out.println("subject=" + sub.getSubject() + " ID=" + msg.getID() + " content=" + msg.getContent().toStringUtf8());
  }
}
