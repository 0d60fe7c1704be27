/*
 * Holds one subscription's identity and settings (subject, service, group, client ID, handler)
 * plus the ack and resubscribe flags that the client reads while consuming. Equality and hashing
 * use only a random UUID, so two subscriptions with identical fields stay distinct in lists. A
 * latch is released when the stream completes or the subscription is unsubscribed.
 */
package com.lormevio.onemq;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class Subscription {
  private String subject;
  private String serviceID;
  private String clientID;
  private String groupID;

  private boolean manualAck;
  private boolean resubscribe;

  private SubscriptionHandler handler;

  // used internally
  private String uuid;
  private CountDownLatch latch;

  public Subscription(String subject, String serviceID, String groupID, SubscriptionHandler handler) {
    this.subject = subject;
    this.serviceID = serviceID;
    this.groupID = groupID;
    this.handler = handler;
    // An empty client ID means none has been assigned yet; PrototypeClient fills it in at the
    // first subscribe and keeps it for every later resubscribe.
    this.clientID = "";
    // With false, the stream observer acks each message after the handler returns and unacks it
    // when the handler throws.
    this.manualAck = false;
    // Set to true when the stream reports an error; the reconnect task resubscribes entries that
    // carry this flag.
    this.resubscribe = false;

    // private fields
    this.uuid = UUID.randomUUID().toString();  // to allow uniquly identify (equals) two different subscriptions with otherwise the same properties
    this.latch = new CountDownLatch(1);        // to be counted down when subscription is closed
  }

  public String getSubject() {
    return this.subject;
  }

  public String getServiceID() {
    return this.serviceID;
  }

  public String getClientID() {
    return this.clientID;
  }

  public void setClientID(String id) {
    this.clientID = id;
  }

  public String getGroupID() {
    return this.groupID;
  }

  public void setManualAck(boolean manualAck) {
    this.manualAck = manualAck;
  }

  public boolean isManualAck() {
    return this.manualAck;
  }

  public void setShouldResubscribe(boolean resubscribe) {
    this.resubscribe = resubscribe;
  }

  public boolean shouldResubscribe() {
    return this.resubscribe;
  }

  public SubscriptionHandler getHandler() {
    return this.handler;
  }

  public String getUUID() {
    return this.uuid;
  }

  public CountDownLatch getLatch() {
    return this.latch;
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this)
      return true;

    if (!(o instanceof Subscription))
      return false;

    final Subscription s = (Subscription) o;

    return Objects.equals(getUUID(), s.getUUID());
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.uuid);
  }
}
