package com.lormevio.onemq;

import d3sw.shotgun.shotgunpb.ShotgunOuterClass;

/**
 * Keep one abstract method: callers pass handlers as lambdas.
 */
public interface SubscriptionHandler {
  // a message is unacked when this throws, unless the subscription acks manually
  public void handleSubscription(Subscription sub, ShotgunOuterClass.Message msg) throws Exception;
}
