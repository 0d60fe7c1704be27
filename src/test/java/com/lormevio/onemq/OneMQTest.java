/*
 * Runs the OneMQ client end to end against a ShotgunServer that each test starts on a port the OS
 * picks. Clients made through connect are tracked so stop closes them before the server shuts
 * down. Every subscribe handler feeds the shared got queue, which content() and the assertions
 * drain with timeouts. Because the server registers consumers and pending deliveries
 * asynchronously, the tests order events with sleeps and polls rather than callbacks.
 */
package com.lormevio.onemq;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lormevio.main.Pub;
import com.lormevio.main.Sub;

import d3sw.shotgun.ShotgunServer;
import d3sw.shotgun.shotgunpb.ShotgunOuterClass.Message;

import io.grpc.Server;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Each test runs the library against the stand-in server of stubs/ on a free loopback port.
class OneMQTest {
  /**
   * Replaced by restartServer and by some tests, so stop always shuts down the latest server.
   */
  private Server server;
  private String host;
  /**
   * Only clients made through connect land here; a test that builds a OneMQ directly must close it
   * itself.
   */
  private List<OneMQ> clients = new ArrayList<OneMQ>();
  /**
   * JUnit builds a fresh instance per test, so messages never leak from one test into the next.
   */
  private BlockingQueue<Message> got = new LinkedBlockingQueue<Message>();

  @BeforeEach
  void startServer() throws Exception {
    // Port 0 lets the OS choose a free port, and host is built from the port actually bound.
    this.server = ShotgunServer.start(0);
    this.host = "localhost:" + this.server.getPort();
  }

  @AfterEach
  void stop() {
    this.clients.forEach(OneMQ::close);
    this.server.shutdownNow();
  }

  private OneMQ connect(String host) throws Exception {
    OneMQ client = new OneMQ();
    this.clients.add(client);
    client.connect(host, "", "");
    return client;
  }

  // queues each message it gets, and throws on the first `failures` of them
  private Subscription subscribe(OneMQ client, String subject, int failures) throws Exception {
    // Counts calls across redeliveries too, so with failures 1 the first call reaches 1 and
    // throws, and the redelivery reaches 2 and returns normally.
    AtomicInteger calls = new AtomicInteger();
    Subscription sub = client.subscribe(subject, "svc", "group", (s, msg) -> {
      // The message is queued before any throw, so the test sees failed deliveries as well.
      this.got.add(msg);
      if (calls.incrementAndGet() <= failures) {
        throw new Exception("handler failed");
      }
    });
    Thread.sleep(500); // the server takes the subscription in while publish goes on
    return sub;
  }

  private String content() throws Exception {
    // Null after ten seconds without a message, so a missing delivery fails the assertion instead
    // of hanging.
    Message msg = this.got.poll(10, SECONDS);
    return msg == null ? null : msg.getContent().toStringUtf8();
  }

  private void restartServer() throws Exception {
    int port = this.server.getPort();
    // Waiting for termination frees the port before the new server binds the same one.
    this.server.shutdownNow().awaitTermination();
    this.server = ShotgunServer.start(port);
  }

  @Test
  void publishedMessagesReachTheHandlerAndAreAcked() throws Exception {
    OneMQ client = connect(this.host);
    subscribe(client, "s", 0);
    client.publish("s", "one");
    client.publish("s", "two".getBytes());
    Message first = this.got.poll(10, SECONDS);
    assertEquals("one", first.getContent().toStringUtf8());
    assertEquals("two", content());
    // The pause lets the automatic ack reach the server first; the server's unack does nothing for
    // an ID it no longer holds pending.
    Thread.sleep(300);
    client.unack(first); // acked already, so the server holds nothing to send again
    assertNull(this.got.poll(1, SECONDS));
  }

  @Test
  void aMessageTheHandlerThrowsOnIsUnackedAndComesAgain() throws Exception {
    OneMQ client = connect(this.host);
    // With failures 1 the first delivery throws and is unacked, the server sends it again, and the
    // second call succeeds, hence "again" twice.
    subscribe(client, "s", 1);
    client.publish("s", "again");
    assertEquals("again", content());
    assertEquals("again", content());
  }

  @Test
  void withManualAckOnlyTheCallerAcksOrUnacks() throws Exception {
    OneMQ client = connect(this.host);
    // Manual ack is switched on after subscribing, on the returned subscription.
    subscribe(client, "s", 1).setManualAck(true);
    client.publish("s", "manual");
    Message msg = this.got.poll(10, SECONDS);
    assertNull(this.got.poll(1, SECONDS)); // the handler threw, and the library left the message alone
    client.unack(msg);
    // Protobuf messages compare by value, so the redelivered copy equals the first.
    assertEquals(msg, this.got.poll(10, SECONDS));
    // After the ack the server drops the pending entry, so the unack that follows has nothing to
    // resend.
    client.ack(msg);
    client.unack(msg);
    assertNull(this.got.poll(1, SECONDS));
  }

  @Test
  void afterUnsubscribeTheLatchIsDownAndNothingArrives() throws Exception {
    OneMQ client = connect(this.host);
    Subscription sub = subscribe(client, "s", 0);
    client.unsubscribe(sub);
    assertEquals(0, sub.getLatch().getCount());
    client.publish("s", "late");
    assertNull(this.got.poll(1, SECONDS));
  }

  @Test
  void errorPathsAndConnectionState() throws Exception {
    OneMQ client = new OneMQ();
    assertFalse(client.isConnected());
    // An empty host makes connect throw, and the client stays usable for the real connect that
    // follows.
    assertThrows(Exception.class, () -> client.connect("", "", ""));
    client.connect(this.host, "", "");
    assertTrue(client.isConnected());
    assertThrows(Exception.class, () -> client.publish("", "x"));
    client.close();
    assertFalse(client.isConnected());
  }

  @Test
  void publishRetriesUntilTheServerAnswers() throws Exception {
    int port = this.server.getPort();
    // Connecting while nothing listens still succeeds, so only the publish below fails.
    this.server.shutdownNow().awaitTermination();
    OneMQ publisher = connect(this.host);
    assertThrows(Exception.class, () -> publisher.publish("s", "lost", Duration.ZERO)); // its one attempt failed
    // Publish blocks while it retries, so it runs on its own thread while the server comes back on
    // the same port.
    new Thread(() -> {
      try {
        publisher.publish("s", "retried", Duration.ZERO, Duration.ofSeconds(3), Duration.ZERO);
      } catch (Exception ex) {
        // the message does not arrive
      }
    }).start();
    Thread.sleep(500); // two tries have failed
    this.server = ShotgunServer.start(port);
    // A publish that reaches the server before any consumer of the subject exists is dropped, so
    // this only passes if a retry lands after the subscription.
    subscribe(connect(this.host), "s", 0);
    assertEquals("retried", content());
  }

  @Test
  void afterTheServerRestartsTheSubscriptionIsMadeAgain() throws Exception {
    OneMQ client = connect(this.host);
    subscribe(client, "s", 0);
    restartServer();
    // 45 seconds gives the reconnect task three of its 15-second runs to subscribe again.
    long deadline = System.currentTimeMillis() + 45000; // the reconnect task runs every 15 seconds
    Message msg = null;
    while (msg == null && System.currentTimeMillis() < deadline) {
      // Published repeatedly because publishes made before the subscription is restored are
      // dropped for lack of consumers.
      client.publish("s", "back", Duration.ZERO);
      msg = this.got.poll(1, SECONDS);
    }
    // If the deadline passes, msg is still null and this throws, failing the test.
    assertEquals("back", msg.getContent().toStringUtf8());
  }

  @Test
  void theHostIsFoundThroughItsDnsSrvRecordOfLowestPriority() throws Exception {
    DatagramSocket dns = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    new Thread(() -> answerSrv(dns, this.server.getPort())).start();
    // JNDI reads this system property, so DNS lookups through InitialDirContext, such as
    // SRV.getOne, go to the socket above.
    System.setProperty("java.naming.provider.url", "dns://127.0.0.1:" + dns.getLocalPort());
    try {
      OneMQ client = connect("onemq.test");
      subscribe(client, "s", 0);
      client.publish("s", "found", Duration.ZERO);
      assertEquals("found", content());
    } finally {
      // The property is set back to the local default rather than cleared.
      System.setProperty("java.naming.provider.url", "dns://127.0.0.1");
      dns.close();
    }
  }

  // answers each query with two SRV records: priority 20 on a closed port, then priority 10 on the server
  private static void answerSrv(DatagramSocket dns, int port) {
    byte[] query = new byte[512];
    try {
      while (true) {
        // The 512-byte query buffer is reused for every request.
        DatagramPacket packet = new DatagramPacket(query, query.length);
        dns.receive(packet);
        int end = 12;
        // Walks the question name's length-prefixed labels from offset 12, just past the header;
        // for "onemq.test" end goes 12, 18, 23 and stops on the zero byte at 23.
        while (query[end] != 0) {
          end += query[end] + 1;
        }
        // end + 5 also copies the zero byte plus the 2-byte type and 2-byte class, 28 bytes for
        // "onemq.test", and cuts off any records after the question.
        ByteBuffer answer = ByteBuffer.allocate(512).put(query, 0, end + 5); // header and question
        // Offset 2 gets the response flags, offset 6 the answer count of 2, and offset 10 a zero
        // additional count, since those records were not copied.
        answer.putShort(2, (short) 0x8180).putShort(6, (short) 2).putShort(10, (short) 0);
        // The higher-priority-number record comes first, so only a client that picks the lowest
        // priority, not the first record, reaches the server.
        for (int[] record : new int[][] {{20, 1}, {10, port}}) {
          // Each answer names offset 12 (the question name), type 33 (SRV), class 1, a 60-second
          // TTL and 17 data bytes: 6 for priority, weight and port plus 11 for the target.
          answer.putShort((short) 0xC00C).putShort((short) 33).putShort((short) 1).putInt(60).putShort((short) 17);
          // The target is one 9-byte label "localhost" and its zero terminator, giving the 11
          // target bytes counted above.
          answer.putShort((short) record[0]).putShort((short) 0).putShort((short) record[1]).put((byte) 9).put("localhost".getBytes()).put((byte) 0);
        }
        // position() is the number of bytes written, so only the built answer is sent back to the
        // asker.
        dns.send(new DatagramPacket(answer.array(), answer.position(), packet.getSocketAddress()));
      }
    } catch (Exception ex) {
      // the socket is closed
    }
  }

  @Test
  void theClientLogsKeyValueLines() throws Exception {
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // Autoflushing print stream; System.err is redirected only while connect runs.
    System.setErr(new PrintStream(log, true));
    try {
      connect(this.host);
    } finally {
      System.setErr(err);
    }
    assertTrue(log.toString().contains("info=onemq: started host=" + this.host), log.toString());
    assertTrue(log.toString().contains("version=0.3.5 lang=java"), log.toString());
  }

  @Test
  void subPrintsWhatArrivesOnItsSubject() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    // Sub.main blocks, so it runs on its own thread and is interrupted when the test ends.
    Thread sub = new Thread(() -> {
      try {
        Sub.main(new String[] {this.host});
      } catch (Exception ex) {
        // interrupted at the end of the test
      }
    });
    try {
      sub.start();
      // Gives Sub time to subscribe before the publish, which the server would otherwise drop.
      Thread.sleep(1500);
      // The expected "content=" text is the form SubMsgHandler prints.
      connect(this.host).publish("deluxe.conductor.deluxeone.workflow.update", "to sub");
      Thread.sleep(1000);
    } finally {
      // Standard output is restored before the interrupt, so anything printed afterwards no longer
      // lands in the capture.
      System.setOut(out);
      sub.interrupt();
    }
    assertTrue(printed.toString().contains("Sub is ready"), printed.toString());
    assertTrue(printed.toString().contains("content=to sub"), printed.toString());
  }

  @Test
  void pubPublishesOnItsSubject() throws Exception {
    subscribe(connect(this.host), "deluxe.datamovement.transfer.dummy", 0);
    // Runs on the test thread; the subscription above must already exist for its message "1" to
    // arrive.
    Pub.main(new String[] {this.host});
    assertEquals("1", content());
  }
}
