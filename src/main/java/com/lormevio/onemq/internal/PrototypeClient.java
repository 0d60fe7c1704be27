/*
 * Implements the client: connect stores the host and credentials, arms a daemon timer, and opens
 * one ShotgunClient channel that publish, subscribe, ack and unack share. Publish retries over a
 * list of delays, closing and reopening the channel after each failure. Active subscriptions are
 * kept in a copy-on-write list. A stream error marks its subscription for resubscribe and drops
 * the channel, and the timer task later reconnects, resubscribes the marked entries and sends a
 * periodic ping. connect, close and the internal channel and subscription steps are synchronized
 * on this instance.
 */
package com.lormevio.onemq.internal;

import com.lormevio.SRV;
import com.lormevio.onemq.OneMQClient;
import com.lormevio.onemq.Subscription;
import com.lormevio.onemq.SubscriptionHandler;

import d3sw.shotgun.shotgunpb.ShotgunOuterClass;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class PrototypeClient implements OneMQClient, ErrorHandler {
  private final String VERSION = "0.3.5";
  private final String ENABLE_LOGGING = "com_lormevio_onemq_log";

  private String host;
  private String username;
  private String password;
  /**
   * The current channel wrapper; it is null before the first connect and after every
   * internalClose, which makes isConnected return false.
   */
  private ShotgunClient shotgun;
  /**
   * Copy-on-write so that the timer thread can iterate while callers add or remove entries,
   * without a ConcurrentModificationException.
   */
  private List<Subscription> subs;
  private Duration reconnectDelay;
  private final Duration defaultReconnectDelay = Duration.ofSeconds(15);
  private boolean reconnectWithoutDelay;
  private Timer timer;
  private ReconnectTask reconnectTask;
  private Logger logger;

  public PrototypeClient() {
    this.host = "";
    this.shotgun = null;
    this.subs = new CopyOnWriteArrayList<Subscription>();
    this.reconnectDelay = defaultReconnectDelay;
    this.reconnectWithoutDelay = true;

    logger = new Logger("host", host, "version", VERSION, "lang", "java");
    logger.setEnabled(shouldLog());
  }

  public synchronized void connect(String host, String username, String password) throws Exception {
    // The host must be non-null; an empty one is rejected before any state changes.
    if (host.isEmpty()) {
      throw new Exception("no host provided");
    }

    // Being already connected is only logged; the steps below still run, but internalConnect then
    // returns early and keeps the existing channel.
    if (isConnected()) {
      logger.log("info", "onemq: already connected");
    }

    logger.log("info", "onemq: started", "host", host);

    setHost(host);
    setUsername(username);
    setPassword(password);

    // Cancelling first discards any timer left by an earlier connect, so repeated connects leave
    // one reconnect task, first run 15 seconds after connect and then every 15 seconds.
    cancelReconnectTimer();
    prepareReconnectTimer();
    startReconnectTimer(defaultReconnectDelay, defaultReconnectDelay);

    internalConnect();
  }

  public boolean isConnected() {
    if (shotgun == null) {
      return false;
    }

    boolean connected = false;

    // Any exception from the channel check, such as a shut-down channel, is reported as not
    // connected.
    try {
      connected = shotgun.isConnected();
    } catch (Exception ex) {
      // do nothing
    }

    return connected;
  }

  public synchronized void close() {
    // The subscription list is left as it is; only the channel and the timer are released.
    internalClose();
    cancelReconnectTimer();
    logger.log("info", "onemq: stopped");
  }

  public Subscription subscribe(String subject, String serviceID, String groupID, SubscriptionHandler handler) throws Exception {
    logger.log("subject", subject, "serviceID", serviceID, "groupID", groupID);
    // Each call creates a new Subscription with a fresh UUID, so subscribing twice to the same
    // subject gives two distinct entries.
    Subscription sub = new Subscription(subject, serviceID, groupID, handler);

    try {
      // Reuses a connected channel or opens one to the stored host; if that fails, the channel is
      // dropped so the next attempt starts fresh.
      internalConnect();
    } catch (Exception ex) {
      logger.log("error", ex.getMessage(), "warn", "onemq: subscription failed at connect");
      internalClose(); // just to be sure
      throw ex; // rethrow
    }

    try {
      sub = internalSubscribe(sub);
    } catch (Exception ex) {
      logger.log("error", ex.getMessage(), "warn", "onemq: subscription failed at subscribe");
      throw ex; // rethrow
    }

    // The entry is added only after the stream request succeeds, so the reconnect task never sees
    // a subscription that failed at its first subscribe.
    subs.add(sub);
    return sub;
  }

  public void unsubscribe(Subscription sub) throws Exception {
    // While disconnected this does nothing, leaving the subscription in the list and its latch
    // untouched.
    if (isConnected()) {
      internalUnsubscribe(sub);
    }
  }

  public void publish(String subject, byte[] data, Duration... delays) throws Exception {
    logger.log("subject", subject, "data", new String(data));
    internalPublish(subject, data, delays);
  }

  public void publish(String subject, String message, Duration... delays) throws Exception {
    publish(subject, message.getBytes(), delays);
  }

  public void ack(ShotgunOuterClass.Message msg) throws Exception {
    // Without a connected channel, the ack is dropped without raising an error.
    if (isConnected()) {
      shotgun.ack(msg);
    }
  }

  public void unack(ShotgunOuterClass.Message msg) throws Exception {
    if (isConnected()) {
      shotgun.unack(msg);
    }
  }

  /**
   * ShotgunClient's stream observer calls this after it marks the subscription for resubscribe;
   * dropping the channel here makes the next timer run reconnect and resubscribe.
   */
  public void handleError(Subscription sub, Throwable t) {
    logger.log("warn", "onemq: subscription error",
      "subject", sub.getSubject(),
      "serviceID", sub.getServiceID(),
      "groupID", sub.getGroupID(),
      "clientID", sub.getClientID(),
      "UUID", sub.getUUID(),
      "error", t.getMessage()
    );

    internalClose();
  }

  String getHost() {
    return this.host;
  }

  void setHost(String host) {
    this.host = host;
  }

  String getUsername() {
    return this.username;
  }

  void setUsername(String username) {
    this.username = username;
  }

  String getPassword() {
    return this.password;
  }

  void setPassword(String password) {
    this.password = password;
  }

  private synchronized void internalConnect() throws Exception {
    if (isConnected()) {
      return;
    }

    String host = getHost();
    String svc = SRV.getOne(host);

    // A null lookup result falls back to the raw host string as the gRPC target.
    if (svc == null) {
      svc = host; // last resort (won't know for sure until we attempt a connection, so let's try)
      logger.log("info", "service discovery failed for host: " + host + " defaulting to: " + svc);
    }

    // Reaching here with a non-null channel means it is in transient failure, so it is shut down
    // before being replaced.
    if (shotgun != null) {
      shotgun.close();
    }

    shotgun = new ShotgunClient(svc);
    shotgun.setLogger(logger);

    // Building a gRPC channel does not contact the server, so connection problems surface at the
    // first call made on it.
    logger.log("info", "onemq: connection attempted");
  }

  private synchronized void internalClose() {
    if (shotgun != null) {
      shotgun.close();
      shotgun = null;
      logger.log("info", "onemq: connection stopped");
    }
  }

  private synchronized Subscription internalSubscribe(Subscription sub) throws Exception {
    if (sub.getClientID().isEmpty()) {
      // Gives an ID of the form service-UUID-group-subject, e.g. "svc-<uuid>-grp-orders"; it is
      // assigned only once, so resubscribes reuse the same ID.
      sub.setClientID(sub.getServiceID() + "-" + newUUID() + "-" + sub.getGroupID() + "-" + sub.getSubject());
    }

    Subscription result = shotgun.subscribe(sub, this);
    // Cleared after the stream is requested, so the reconnect task skips this entry until a new
    // stream error sets the flag again.
    sub.setShouldResubscribe(false);

    logger.log("UUID", result.getUUID(), "subject", result.getSubject(), "serviceID", result.getServiceID(), "groupID", result.getGroupID(), "clientID", result.getClientID(), "info", "onemq: subscription started");

    return result;
  }

  private synchronized void internalUnsubscribe(Subscription sub) throws Exception {
    if (shotgun != null) {
      shotgun.unsubscribe(sub);
      // The entry is removed only after the server unsubscribe returns; an exception leaves it in
      // the list.
      subs.remove(sub);
      logger.log("UUID", sub.getUUID(), "subject", sub.getSubject(), "serviceID", sub.getServiceID(), "clientID", sub.getClientID(), "groupID", sub.getGroupID(), "info", "onemq subscription stopped");
    }
  }

  private void internalPublish(String subject, byte[] data, Duration... delays) throws Exception {
    if (delays == null || delays.length == 0) {
      // The defaults give three attempts: the first, an immediate retry after delays[0] = 0 s, and
      // a last one 10 s later; the 20 s entry adds only the third attempt, since no sleep follows
      // the final failure.
      delays = defaultPublishRetryDelays();
    }

    // delays.length sets the number of attempts, and delays[i] is the pause after attempt i fails.
    for (int i = 0; i < delays.length; i++) {
      try {
        internalConnect();
        shotgun.publish(newMsgID(), subject, data);
        break;
      } catch (Exception ex) {
        logger.log("internalPublish error", ex.getMessage());
        // Dropping the channel forces internalConnect to build a fresh one on the next attempt.
        internalClose();

        if (i == delays.length - 1) {
          throw ex; // the last attempt failed
        }

        Thread.sleep(delays[i].toMillis()); // i = 0 is for a quick retry sequence without a delay
      }
    }
  }

  private String newUUID() {
    return UUID.randomUUID().toString();
  }

  private String newMsgID() {
    return newUUID();
  }

  private boolean shouldLog() {
    Map<String, String> env = System.getenv();
    // Unset means logging is enabled; any value other than "true", in any letter case, disables
    // it.
    String value = env.getOrDefault(ENABLE_LOGGING, "true");
    return Boolean.parseBoolean(value);
  }

  private Duration[] defaultPublishRetryDelays() {
    return new Duration[] {
      Duration.ofSeconds(0),
      Duration.ofSeconds(10),
      Duration.ofSeconds(20)
    };
  }

  private void prepareReconnectTimer() {
    // A daemon thread, so a pending timer does not keep the JVM alive after main returns.
    timer = new Timer(true); // true for daemon
    reconnectTask = new ReconnectTask();
  }

  private void startReconnectTimer(Duration delay, Duration period) {
    // At fixed rate, runs that start late are followed by quick catch-up runs rather than being
    // skipped.
    timer.scheduleAtFixedRate(reconnectTask, delay.toMillis(), period.toMillis());
  }

  /**
   * A cancelled Timer cannot be reused, so connect builds a new timer and task after calling this.
   */
  private void cancelReconnectTimer() {
    if (reconnectTask != null) {
      reconnectTask.cancel();
      reconnectTask = null;
    }

    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  /**
   * Periodic maintenance run on the timer thread: it reconnects if the channel is down,
   * resubscribes entries marked by stream errors, and publishes a ping once the randomized ping
   * time has passed. Any failure is logged and ends the run, and the next tick tries again.
   */
  class ReconnectTask extends TimerTask {
    private final Duration defaultPingServerDelay = Duration.ofMinutes(5);
    private final int defaultBound = 75;
    /**
     * Set by cancel so that a run already in progress stops between its steps.
     */
    private AtomicBoolean canceled;
    private Instant nextPing;
    private Random rand;

    ReconnectTask() {
      this.canceled = new AtomicBoolean(false);
      this.rand = new Random();
      setNextPing(defaultPingServerDelay);
    }

    public boolean cancel() {
      canceled.set(true);
      return super.cancel();
    }

    public void run() {
      // early return
      if (subs.isEmpty()) {
        // don't reconnect if we have no subscriptions
        return;
      }

      if (canceled.get()) {
        return;
      }

      try {
        if (!isConnected()) {
          logger.log("info", "onemq: attempting to reconnect...");
          internalConnect();
        }
      } catch (Exception ex) {
        logger.log("warn", "onemq: reconnection failed", "error", ex.getMessage());
        return;
      }

      // Checked again because a reconnect can wait on the lock long enough for close to cancel the
      // task in the meantime.
      if (canceled.get()) {
        return;
      }

      try {
        // One failing resubscribe ends the loop, and later marked entries wait for the next tick.
        for (Subscription s: subs) {
          if (s.shouldResubscribe()) {
            internalSubscribe(s);
          }
        }
      } catch (Exception ex) {
        logger.log("warn", "onemq: resubscribe failed", "error", ex.getMessage());
        return;
      }

      try {
        if (isConnected()) {
          // time to ping the server?
          Instant now = Instant.now();

          if (now.isAfter(nextPing)) {
            logger.log("info", "onemq: attempting ping...");
            // The ping goes directly to the channel with no retries, so one failure ends this run.
            shotgun.publish(newMsgID(), "ping", "{}".getBytes()); // ***SYNTHETIC PING***
            // The ping time is rescheduled only after success, so a failing ping is tried again on
            // every tick.
            setNextPing(defaultPingServerDelay);

            long until = ChronoUnit.SECONDS.between(now, nextPing);
            logger.log("info", "ping completed", "next", String.format("%d seconds", until));
            reconnectWithoutDelay = true; //ping successful
          }
        }
      } catch (Exception ex) {
        logger.log("warn", "onemq: ping failed", "error", ex.getMessage());
        return;
      }
    } // run

    /**
     * Picks the next ping time between 75% and 100% of d from now; for 5 minutes, 300 s gives
     * bound 75 and seconds = 225 + nextInt(75), so 225 to 299 s.
     */
    private void setNextPing(Duration d) {
      long seconds = d.getSeconds();
      int bound = 0;

      try {
        bound = Math.toIntExact(seconds / 4);
      } catch (Exception ex) {
        bound = defaultBound;
        logger.log("warn", "onemq: ping delay calculation error", "bound", String.format("%d", bound));
      }

      seconds = seconds * 3 / 4 + rand.nextInt(bound); // add 0 to 1/4 delay to help decorrelate a bunch of clients ping'ing, Now to get us between 75% and 100% of the default delay.
      nextPing = Instant.now().plusSeconds(seconds);
    }
  } // class ReconnectTask
}
