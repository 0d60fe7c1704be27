/*
 * Public facade over PrototypeClient: each OneMQClient call is forwarded unchanged to one internal
 * client created per instance, so the connection state, subscriptions and reconnect timer all live
 * there. Only publish adds a check of its own, rejecting a null or empty subject before anything
 * is sent.
 */
package com.lormevio.onemq;

import com.lormevio.onemq.internal.PrototypeClient;

import d3sw.shotgun.shotgunpb.ShotgunOuterClass;

import java.time.Duration;

public class OneMQ implements OneMQClient {
	private PrototypeClient internalClient;
	public OneMQ() {
    this.internalClient = new PrototypeClient();
	}

	public void connect(String host, String username, String password) throws Exception {
    this.internalClient.connect(host, username, password);
  }

  public boolean isConnected() {
    return internalClient.isConnected();
  }

  public void close() {
    this.internalClient.close();
  }

  public Subscription subscribe(String subject, String serviceID, String groupID, SubscriptionHandler handler) throws Exception {
    return this.internalClient.subscribe(subject, serviceID, groupID, handler);
	}

  public void unsubscribe(Subscription sub) throws Exception {
    this.internalClient.unsubscribe(sub);
  }

  /**
   * Checking here makes an empty subject fail at once; in internalPublish the same error would be
   * caught as a failed attempt, closing the channel and sleeping between retries.
   */
  public void publish(String subject, byte[] data, Duration... delays) throws Exception {
    if (subject == null || subject.isEmpty()) {
      throw new Exception("invalid subject: can not be null or empty");
    }
    this.internalClient.publish(subject, data, delays);
  }

  /**
   * The string is encoded with the platform default charset and then goes through the subject
   * check in the byte-array overload.
   */
  public void publish(String subject, String message, Duration... delays) throws Exception {
    publish(subject, message.getBytes(), delays);
  }

  public void ack(ShotgunOuterClass.Message msg) throws Exception {
    this.internalClient.ack(msg);
  }

  public void unack(ShotgunOuterClass.Message msg) throws Exception {
    this.internalClient.unack(msg);
  }
}
