/*
 * Wraps one plaintext gRPC channel to the message service with retries disabled, using a blocking
 * stub for publish, unsubscribe, ack and unack and an async stub for the consume stream. Every
 * call first checks that the channel is not shut down or terminated. subscribe attaches an
 * observer that passes each message to the subscription's handler and acks or unacks it unless
 * manual ack is on. On a stream error the observer marks the subscription for resubscribe and
 * notifies the ErrorHandler; on completion it releases the subscription's latch.
 */
package com.lormevio.onemq.internal;

import com.lormevio.onemq.Subscription;
import com.lormevio.onemq.SubscriptionHandler;
import com.google.protobuf.ByteString;

import d3sw.shotgun.shotgunpb.ShotgunGrpc;
import d3sw.shotgun.shotgunpb.ShotgunOuterClass;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.StreamObserver;

import java.time.Instant;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

class ShotgunClient {	
  private ManagedChannel channel;
  private ShotgunGrpc.ShotgunStub async;
  private ShotgunGrpc.ShotgunBlockingStub blocking;
  /**
   * Set once close shuts the channel; stream observers read it to drop messages that arrive
   * afterward.
   */
  private AtomicBoolean closed;
  private Logger logger;

  public ShotgunClient(String host, int port) {
    this(ManagedChannelBuilder.forAddress(host, port).usePlaintext().disableRetry().build());
  } 

  public ShotgunClient(String service) {
    this(ManagedChannelBuilder.forTarget(service).usePlaintext().disableRetry().build());
  }

  ShotgunClient(ManagedChannel channel) { // package visbility
    this.channel = channel;
    this.async = ShotgunGrpc.newStub(channel);
    this.blocking = ShotgunGrpc.newBlockingStub(channel);
    this.closed = new AtomicBoolean(false);
  }

  void setLogger(Logger logger) {
    this.logger = logger;
  }

  void close() {
    if (!isClosed() && this.channel != null) {
      // shutdownNow cancels in-flight calls instead of waiting for them to finish.
      this.channel.shutdownNow();
      closed.set(true);
    }
  }

  boolean isClosed() {
    return closed.get();
  }

  boolean isConnected() throws Exception {
    checkConnection();

    // Only TRANSIENT_FAILURE counts as disconnected; IDLE, CONNECTING and READY all return true,
    // and passing false does not trigger a connection attempt.
    switch(channel.getState(false)) {
      case TRANSIENT_FAILURE:
        return false;
      default:
        return true;
    }
  }

  void publish(String msgID, String subject, byte[] data) throws Exception {
    checkConnection();

    if (subject == null || subject.isEmpty()) {
      throw new Exception("invalid parameter: subject is null or empty");
    }

    if (data == null) {
      // A null payload is sent as empty content.
      data = "".getBytes();
    }

    // The timestamp is in whole seconds since the epoch, and the caller supplies the message ID.
    ShotgunOuterClass.Message msg = ShotgunOuterClass.Message.newBuilder()
      .setID(msgID)
      .setTimestamp(Instant.now().getEpochSecond())
      .setContent(ByteString.copyFrom(data))
      .build();

    ShotgunOuterClass.PublishRequest request = ShotgunOuterClass.PublishRequest.newBuilder()
      .addTopics(subject)
      .setMessage(msg)
      .build();

    // A server or transport error throws StatusRuntimeException, which internalPublish's catch
    // treats as a failed attempt.
    blocking.publish(request);
  }

  Subscription subscribe(Subscription sub, ErrorHandler errHandler) throws Exception {
    checkConnection();

    ShotgunOuterClass.ConsumeRequest request = ShotgunOuterClass.ConsumeRequest.newBuilder()
      .addTopics(sub.getSubject())
      .setClientID(sub.getClientID())
      .setGroup(sub.getGroupID())
      .build();

    SubscriptionHandler handler = sub.getHandler();

    // consume returns at once; messages arrive on gRPC threads, and the method returns the same
    // Subscription object it was given.
    async.consume(request, new StreamObserver<ShotgunOuterClass.Message>() {
      @Override
      public void onNext(ShotgunOuterClass.Message msg) {
        // early return
        if (isClosed() || handler == null || msg == null) {
          // Messages that arrive after close, or when there is no handler, are neither handled nor
          // acked.
          return;
        }

        boolean hasError = false;

        try {
          handler.handleSubscription(sub, msg);
        } catch (Exception ex) {
          hasError = true;

          if (logger != null) {
            logger.log("warn", "handler error", "error", ex.getMessage());
          }
        }

        // With manual ack, the handler is responsible for calling ack or unack itself.
        boolean shouldAck = !sub.isManualAck();

        if (shouldAck) {
          try {
            // A handler that throws gets its message unacked; a failure of the ack or unack itself
            // is only logged.
            if (hasError) {
              unack(msg);
            } else {
              ack(msg);
            }
          } catch (Exception ex) {
            if (logger != null) {
              logger.log("warn", "ack error", "error", ex.getMessage());
            }
          }
        }
      }

      @Override
      public void onError(Throwable t) {
        if (logger != null) {
          logger.log("warn", "subscription error", "error", t.getMessage());
        }

        // Marked before the error handler runs, so once PrototypeClient drops the channel, the
        // reconnect task already sees this entry as needing a resubscribe.
        sub.setShouldResubscribe(true);

        if (errHandler != null) {
          errHandler.handleError(sub, t);
        }
      }

      @Override
      public void onCompleted() {
        if (logger != null) {
          logger.log("info", "subscription completed", "subject", sub.getSubject());
        }

        // Releases any thread waiting on this subscription's latch.
        sub.getLatch().countDown();
      }
    });

    return sub;
  }

  void unsubscribe(Subscription sub) throws Exception {
    checkConnection();

    ShotgunOuterClass.UnsubscribeRequest request = ShotgunOuterClass.UnsubscribeRequest.newBuilder()
      .addTopics(sub.getSubject())
      .setClientID(sub.getClientID())
      .setGroup(sub.getGroupID())
      .build();

    blocking.unsubscribe(request);

    CountDownLatch latch = sub.getLatch();

    // Counts down until zero so that the latch always ends released; with the count of 1 set by
    // Subscription, this takes one step.
    while (latch.getCount() > 0) {
      latch.countDown();
    }
  }

  void ack(ShotgunOuterClass.Message msg) throws Exception {
    checkConnection();

    // An unset protobuf string field reads as empty, so a message without an ID is rejected before
    // any call.
    if (msg == null || msg.getID().isEmpty()) {
      throw new Exception("invalid parameter: msg is null or has an invalid ID");
    }

    ShotgunOuterClass.AckRequest request = ShotgunOuterClass.AckRequest.newBuilder().setID(msg.getID()).build();
    blocking.ack(request);
  }

  void unack(ShotgunOuterClass.Message msg) throws Exception {
    checkConnection();

    if (msg == null || msg.getID().isEmpty()) {
      throw new Exception("invalid parameter: msg is null or has an invalid ID");
    }

    ShotgunOuterClass.UnackRequest request = ShotgunOuterClass.UnackRequest.newBuilder().setID(msg.getID()).build();
    blocking.unack(request);
  }

  private void checkConnection() throws Exception {
    // Only a shut-down or terminated channel fails here; a channel in transient failure passes,
    // and isConnected treats that state separately.
    if (channel == null
      || channel.isShutdown()
      || channel.isTerminated()
    ) {
       throw new Exception("Invalid ShotgunClient connection.");
     }
  }
} // class ShotgunClient
