/*
 * Contract for a message-queue client: connect with a host and credentials, publish byte or string
 * payloads with optional retry delays, subscribe a handler to a subject within a service and
 * group, unsubscribe, and ack or unack received messages.
 */
package com.lormevio.onemq;

import d3sw.shotgun.shotgunpb.ShotgunOuterClass;

import java.time.Duration;

public interface OneMQClient {
  public void connect(String host, String username, String password) throws Exception;

  public boolean isConnected();

  public void close();

  public Subscription subscribe(String subject, String serviceID, String groupID, SubscriptionHandler handler) throws Exception;

  public void unsubscribe(Subscription sub) throws Exception;

  public void publish(String subject, byte[] data, Duration... delays) throws Exception;

  public void publish(String subject, String message, Duration... delays) throws Exception;

  public void ack(ShotgunOuterClass.Message msg) throws Exception;

  public void unack(ShotgunOuterClass.Message msg) throws Exception;
}
