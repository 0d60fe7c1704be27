// Stand-in for the Shotgun message server, which can't be had here: written from the calls in
// com.lormevio.onemq.internal.ShotgunClient, it routes messages between the clients on this machine.
// Start: mvn -q compile exec:java -Dexec.mainClass=d3sw.shotgun.ShotgunServer -Dexec.args=PORT
package d3sw.shotgun;

import com.google.protobuf.Empty;

import d3sw.shotgun.shotgunpb.ShotgunGrpc;
import d3sw.shotgun.shotgunpb.ShotgunOuterClass.AckRequest;
import d3sw.shotgun.shotgunpb.ShotgunOuterClass.ConsumeRequest;
import d3sw.shotgun.shotgunpb.ShotgunOuterClass.Message;
import d3sw.shotgun.shotgunpb.ShotgunOuterClass.PublishRequest;
import d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnackRequest;
import d3sw.shotgun.shotgunpb.ShotgunOuterClass.UnsubscribeRequest;

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShotgunServer extends ShotgunGrpc.ShotgunImplBase {
  private record Consumer(String clientID, String group, List<String> topics, ServerCallStreamObserver<Message> stream) {}

  private record Delivery(String topic, String group, Message msg) {}

  private final List<Consumer> consumers = new ArrayList<Consumer>();
  private final Map<String, Delivery> pending = new HashMap<String, Delivery>(); // by message ID, until acked
  private final Map<String, Integer> turns = new HashMap<String, Integer>();    // by topic and group

  public static Server start(int port) throws Exception {
    return ServerBuilder.forPort(port).addService(new ShotgunServer()).build().start();
  }

  public static void main(String[] args) throws Exception {
    Server server = start(Integer.parseInt(args[0]));
    System.out.println("shotgun stand-in listening on port " + server.getPort());
    server.awaitTermination();
  }

  @Override
  public void consume(ConsumeRequest request, StreamObserver<Message> observer) {
    ServerCallStreamObserver<Message> stream = (ServerCallStreamObserver<Message>) observer;
    Consumer consumer = new Consumer(request.getClientID(), request.getGroup(), request.getTopicsList(), stream);
    stream.setOnCancelHandler(() -> remove(consumer));

    synchronized (this) {
      this.consumers.add(consumer);
    }
  }

  @Override
  public synchronized void publish(PublishRequest request, StreamObserver<Empty> observer) {
    for (String topic : request.getTopicsList()) {
      Set<String> groups = new LinkedHashSet<String>();

      for (Consumer c : this.consumers) {
        if (c.topics().contains(topic)) {
          groups.add(c.group());
        }
      }

      for (String group : groups) {
        deliver(new Delivery(topic, group, request.getMessage()));
      }
    }

    reply(observer);
  }

  @Override
  public void unsubscribe(UnsubscribeRequest request, StreamObserver<Empty> observer) {
    List<Consumer> gone = new ArrayList<Consumer>();

    synchronized (this) {
      for (Consumer c : this.consumers) {
        if (c.clientID().equals(request.getClientID()) && c.group().equals(request.getGroup())) {
          gone.add(c);
        }
      }

      this.consumers.removeAll(gone);
    }

    for (Consumer c : gone) {
      c.stream().onCompleted();
    }

    reply(observer);
  }

  @Override
  public synchronized void ack(AckRequest request, StreamObserver<Empty> observer) {
    this.pending.remove(request.getID());
    reply(observer);
  }

  @Override
  public synchronized void unack(UnackRequest request, StreamObserver<Empty> observer) {
    Delivery delivery = this.pending.get(request.getID());

    if (delivery != null) {
      deliver(delivery);
    }

    reply(observer);
  }

  // sends to the next consumer of the group, in turn; with none the message is dropped
  private void deliver(Delivery delivery) {
    List<Consumer> group = new ArrayList<Consumer>();

    for (Consumer c : this.consumers) {
      if (c.group().equals(delivery.group()) && c.topics().contains(delivery.topic())) {
        group.add(c);
      }
    }

    if (group.isEmpty()) {
      this.pending.remove(delivery.msg().getID());
      return;
    }

    int turn = this.turns.merge(delivery.topic() + "/" + delivery.group(), 1, Integer::sum);
    this.pending.put(delivery.msg().getID(), delivery);
    group.get(turn % group.size()).stream().onNext(delivery.msg());
  }

  private synchronized void remove(Consumer consumer) {
    this.consumers.remove(consumer);
  }

  private void reply(StreamObserver<Empty> observer) {
    observer.onNext(Empty.getDefaultInstance());
    observer.onCompleted();
  }
}
