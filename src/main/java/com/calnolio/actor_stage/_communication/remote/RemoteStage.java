/*
 * Bridges this stage to one remote stage as a Vert.x verticle. It takes requests addressed to its
 * stage id from a LocalEndpoint, and it sorts each message arriving through the StageConnector by
 * its runtime type. Inside this class, every outgoing message goes through sendMessage, which
 * posts to the connector. Shared state lives in concurrent maps: pending replies keyed by CallKey,
 * event listener sets keyed by observed actor and event id, subscription handlers keyed by
 * SubscriptionKey, outbound observe handlers keyed by event id, and reference-counted event-bus
 * consumers that forward local events to the remote side. start must run before anything is
 * received, because it installs both listeners.
 */
package com.calnolio.actor_stage._communication.remote;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor._stageintegration.RunContext;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.interfaces.Logger;
import com.calnolio.actor_stage.StageState;
import com.calnolio.actor_stage._communication.local.EndpointConfig;
import com.calnolio.actor_stage._communication.local.LocalEndpoint;
import com.calnolio.actor_stage._communication.local.Request;
import com.calnolio.actor_stage._communication.local.Topics;
import com.calnolio.actor_stage._communication.message.BasicRequest;
import com.calnolio.actor_stage._communication.message.DownstreamRequest;
import com.calnolio.actor_stage._communication.message.ObserveRequest;
import com.calnolio.actor_stage._internal.Director;
import com.calnolio.actor_stage.message.Message;
import com.calnolio.actor_stage.message._call.Call;
import com.calnolio.actor_stage.message._call.ChangeObserveCall;
import com.calnolio.actor_stage.message._call.RemoteListenerCall;
import com.calnolio.actor_stage.message._call.SubscribeMessage;
import com.calnolio.actor_stage.message._internal.AbstractSubscriptionMessage;
import com.calnolio.actor_stage.message._internal.Event;
import com.calnolio.actor_stage.message._internal.EventKey;
import com.calnolio.actor_stage.message._internal.PublishCompleteMessage;
import com.calnolio.actor_stage.message._internal.TargetedMessage;
import com.calnolio.actor_stage.message._response.BeamableResponse;
import com.calnolio.actor_stage.message._response.ResponseOK;
import com.calnolio.actor_stage.remote.StageConnector;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;
import com.calnolio.base.superjava.Value;
import com.calnolio.log.Log;
import com.calnolio.log.records.LogRecord;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.MessageConsumer;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public final class RemoteStage extends AbstractVerticle {

    /**
     * Supplies the event bus, the loggers and the current stage state used throughout this class.
     */
    private final Director director;
    private final StageConnector stageConnector;
    private final String stageId;
    /**
     * The config reads director only inside its methods, because field initialisers run before the
     * constructor body assigns director.
     */
    private final LocalEndpoint localEndpoint = new LocalEndpoint(new RemoteEndpointConfig());

    /**
     * Source of per-stage message numbers; incrementAndGet makes the first number handed out 1.
     */
    private final AtomicLong messageCounter = new AtomicLong();
    /**
     * Callers waiting for a response or a publish-complete, keyed so that an incoming reply can be
     * found with CallKey.fromMessage.
     */
    private final ConcurrentMap<CallKey, ResponseHandler> pendingResponses = new ConcurrentHashMap<>();
    /**
     * Listeners for events coming from the remote stage, keyed by the observed actor and the event
     * id.
     */
    private final ConcurrentMap<EventKey, EventListenerSet> eventListeners = new ConcurrentHashMap<>();
    private final ConcurrentMap<SubscriptionKey, SubscriptionHandler> subscriptionHandlers = new ConcurrentHashMap<>();
    /**
     * Event-bus consumers that forward local events to the remote stage, one per observed actor
     * and event id, shared through a reference count.
     */
    private final Map<EventKey, ConsumerRef> remoteListenerConsumers = new ConcurrentHashMap<>();
    /**
     * Outbound observe handlers keyed by event id; handleChangeObserve looks them up here to
     * unobserve.
     */
    private final Map<String, OutboundObserveHandler> remoteListeners = new ConcurrentHashMap<>();

    public RemoteStage(Director director, StageConnector connector) {
        // Without an explicit id, a random UUID string names this stage. It serves both as the
        // LocalEndpoint listening name and as the source stage stamped on incoming messages.
        this(director, connector, Uuid.ofRandom().toString());
    }

    public RemoteStage(Director director, StageConnector stageConnector, String stageId) {
        this.director = director;
        this.stageConnector = stageConnector;
        this.stageId = stageId;
    }

    @Override
    public void start(Promise<Void> promise) {
        // The endpoint is initialised before it starts listening, so handleRequest can receive
        // requests for this stage id.
        localEndpoint.init();
        localEndpoint.listenForRemoteRequests(stageId, this::handleRequest);
        stageConnector.setRemoteListener(reqMsg -> {
            // Each incoming message is first copied with this stage's id as source stage, and only
            // the copy is dispatched. The instanceof checks run in order and the first match wins,
            // so a message that fits several types goes to the earliest branch. A message that
            // matches no branch is dropped.
            Message message = reqMsg.createCopyWithSourceStage(stageId);
            if (message instanceof BeamableResponse) {
                // a beamable response answers a message we sent
                BeamableResponse res = (BeamableResponse) message;
                // Without a registered handler nobody is waiting, and the response is ignored.
                ResponseHandler callHandler = pendingResponses.get(CallKey.fromMessage(res));
                if (callHandler != null) {
                    // a caller is waiting for this response, pass the message on
                    callHandler.handleRemoteMessage(res);
                }
            } else if (message instanceof ChangeObserveCall) {
                handleChangeObserve((ChangeObserveCall) message);
            } else if (message instanceof SubscribeMessage) {
                // The handler is constructed and its reference is not kept here; the same holds
                // for the other handler constructions below.
                new OutboundSubscriptionHandler(this, (SubscribeMessage) message);
            } else if (message instanceof Call) {
                new LocalResponseHandler(this, (Call) message);
            } else if (message instanceof RemoteListenerCall) {
                RemoteListenerCall listenerCall = (RemoteListenerCall) message;
                if (listenerCall.isAdd()) {
                    handleRemoteListenerAdd(listenerCall);
                } else {
                    handleRemoteListenerRemove(listenerCall);
                }
            } else if (message instanceof Event) {
                publishEvent((Event) message);
            } else if (message instanceof AbstractSubscriptionMessage) {
                AbstractSubscriptionMessage subMsg = (AbstractSubscriptionMessage) message;
                // The key is built from the message's own source, target and operation path, so it
                // must equal the key the handler registered under; an unknown key drops the
                // message.
                SubscriptionKey key = new SubscriptionKey(subMsg.sourceAddress(), subMsg.targetAddress(), subMsg.operationPath());
                SubscriptionHandler handler = subscriptionHandlers.get(key);
                if (handler != null) {
                    handler.handleRemoteMessage(subMsg);
                }
            } else if (message instanceof PublishCompleteMessage) {
                PublishCompleteMessage pubComplete = (PublishCompleteMessage) message;
                ResponseHandler handler = pendingResponses.get(CallKey.fromMessage(pubComplete));
                if (handler != null) {
                    handler.handleRemoteMessage(pubComplete);
                }
            }
        });
        // Completing the promise tells Vert.x that this verticle started successfully.
        promise.complete();
    }

    @Override
    public void stop(Promise<Void> promise) {
        localEndpoint.close();
        promise.complete();
    }

    @NotNull
    LocalEndpoint getLocalEndpoint() {
        return localEndpoint;
    }

    /**
     * The returned promise is already completed; it does not wait for the remote stage to confirm
     * the listener.
     */
    public com.calnolio.actor.async.Promise<Void> remoteOnEvent(@NotNull ActorAddress sourceAddress, long revision, @NotNull ActorAddress targetAddress, @NotNull String eventId) {
        registerEventListener(sourceAddress, revision, targetAddress, eventId, null);
        return com.calnolio.actor.async.Promise.okVoid();
    }

    void registerEventListener(@NotNull ActorAddress sourceAddress, long revision, @NotNull ActorAddress targetAddress, @NotNull String eventId, @Nullable RemoteEventListener listener) {
        // Listeners are grouped by the observed actor (targetAddress) and the event id;
        // publishEvent looks them up by the event's source address, which is that same actor.
        EventKey key = new EventKey(targetAddress, eventId);
        // compute runs atomically per key, so concurrent adds and removes on one key cannot lose a
        // refCount change or a set.
        eventListeners.compute(key, (k, set) -> {
            if (set == null) {
                set = new EventListenerSet();
            }
            if (listener == null) {
                // listener without a handler: only counted, so we know when none are left
                set.refCount++;
            } else {
                // register a real listener
                set.listeners.add(listener);
            }
            return set;
        });
        // The add call is posted for every registration, counted or with a listener object, so the
        // other side sees one add per registration.
        sendMessage(new RemoteListenerCall(sourceAddress, revision, targetAddress, eventId, true));
    }

    public com.calnolio.actor.async.Promise<Void> remoteOffEvent(@NotNull ActorAddress sourceAddress, long revision, @NotNull ActorAddress targetAddress, @NotNull String eventId) {
        unregisterEventListener(sourceAddress, revision, targetAddress, eventId, null);
        return com.calnolio.actor.async.Promise.okVoid();
    }

    void unregisterEventListener(@NotNull ActorAddress sourceAddress, long revision, @NotNull ActorAddress targetAddress, @NotNull String eventId, @Nullable RemoteEventListener listener) {
        EventKey key = new EventKey(targetAddress, eventId);
        // The entry is dropped once both the counter and the listener set are empty. For example,
        // two remoteOnEvent calls and then two remoteOffEvent calls take refCount through 1, 2, 1,
        // 0, and the key disappears.
        eventListeners.compute(key, (k, set) -> {
            if (set == null) {
                return null;
            }
            if (listener == null) {
                set.refCount--;
            } else {
                set.listeners.remove(listener);
            }
            if (set.refCount == 0 && set.listeners.isEmpty()) {
                return null;
            } else {
                return set;
            }
        });
        // The remove call is posted even when no local entry existed.
        sendMessage(new RemoteListenerCall(sourceAddress, revision, targetAddress, eventId, false));
    }

    /**
     * A checked IOException from the connector is rethrown unchecked, so callers, including the
     * message dispatch in start, get an IllegalStateException instead.
     */
    void sendMessage(@NotNull Message message) {
        try {
            stageConnector.post(message);
        } catch (IOException e) {
            throw new IllegalStateException("IOException in StageConnector: " + stageConnector, e);
        }
    }

    public String remoteStageId() {
        return stageId;
    }

    /**
     * @return The StageConnector instance used for communication with the remote stage.
     */
    @NotNull
    public StageConnector getStageConnector() {
        return stageConnector;
    }

    public void removeAllRemoteListeners() {
        // Every consumer is unregistered whatever its reference count, and then the map is
        // emptied, so later remove calls for these keys find nothing.
        remoteListenerConsumers.values().forEach(ConsumerRef::unregister);
        remoteListenerConsumers.clear();
    }

    long nextMessageNo() {
        return messageCounter.incrementAndGet();
    }

    /**
     * putIfAbsent keeps the first handler; a second registration under the same key throws instead
     * of replacing it.
     */
    void registerResponseHandler(@NotNull RemoteStage.CallKey key, @NotNull ResponseHandler handler) {
        if (pendingResponses.putIfAbsent(key, handler) != null) {
            // messageNo must be unique
            throw new IllegalStateException("messageNo collision");
        }
    }

    void unregisterResponseHandler(@NotNull CallKey key, @NotNull ResponseHandler handler) {
        // Two-argument remove deletes the entry only if it still maps to this handler, so an older
        // handler cannot remove a newer one registered under the same key.
        pendingResponses.remove(key, handler);
    }

    boolean registerRemoteListener(@NotNull String key, @NotNull OutboundObserveHandler handler) {
        // Returns false and leaves the existing handler in place when another outbound observe
        // handler already uses this key.
        return remoteListeners.putIfAbsent(key, handler) == null;
    }

    void removeRemoteListener(@NotNull String key) {
        remoteListeners.remove(key);
    }

    boolean registerSubscriptionHandler(@NotNull SubscriptionKey key, @NotNull SubscriptionHandler handler) {
        // Same first-wins rule as registerRemoteListener: false means another handler already owns
        // the key.
        return subscriptionHandlers.putIfAbsent(key, handler) == null;
    }

    void unregisterSubscriptionHandler(@NotNull SubscriptionKey key, @NotNull SubscriptionHandler handler) {
        subscriptionHandlers.remove(key, handler);
    }

    void logWarning(@NotNull String text) {
        director.stageLog().developerLogger().yellow(text);
    }

    /**
     * Requests are dispatched by payload type, and the channelTransmitter check ties each type to
     * its reply mode. A BasicRequest must arrive without a transmitter, while observe and
     * downstream requests must arrive with one.
     */
    private void handleRequest(@NotNull Request<?> request) {
        if (request.isPayloadInstanceOf(BasicRequest.class)) {
            Checks.checkStateNull(request.channelTransmitter()); // a simple request must not reply
            new StandardRequestHandler(this, request.castPayload(BasicRequest.class));
        } else if (request.isPayloadInstanceOf(ObserveRequest.class)) {
            Checks.checkStateNotNull(request.channelTransmitter()); // an observe request must reply
            new InboundObserveHandler(this, request.castPayload(ObserveRequest.class));
        } else if (request.isPayloadInstanceOf(DownstreamRequest.class)) {
            Checks.checkStateNotNull(request.channelTransmitter());
            new InboundSubscriptionHandler(this, request.castPayload(DownstreamRequest.class));
        } else {
            // Any other payload type raises UnsupportedOperationException.
            throw new UnsupportedOperationException("Request not supported by remote stage: " + request.data().payload().getClass());
        }
    }

    private void handleChangeObserve(@NotNull ChangeObserveCall changeObserve) {
        // Unobserve finds the handler by event id alone.
        if (changeObserve.isUnobserve()) {
            OutboundObserveHandler listener = remoteListeners.get(changeObserve.eventId());
            if (listener != null) {
                listener.unobserve();
            }
            // always respond with success, even if no listener is registered on this stage
            sendMessage(ResponseOK.of(changeObserve, Message.REVISION_IF_NOT_SUPPORTED, IByteList.of()));
        } else {
            // An observe request creates a new OutboundObserveHandler; no response is sent from
            // here.
            new OutboundObserveHandler(this, changeObserve);
        }
    }

    private void handleRemoteListenerAdd(RemoteListenerCall call) {
        assert call.isAdd();
        // Unless the stage is running or preparing to stop, add and remove calls are ignored, so
        // no consumer is created or released.
        if (isStageInactive()) {
            return;
        }
        //noinspection Convert2Lambda
        remoteListenerConsumers.compute(new EventKey(call.getTargetAddress(), call.getEventId()), new BiFunction<EventKey, ConsumerRef, ConsumerRef>() {
            @Override
            public ConsumerRef apply(EventKey key, ConsumerRef consumer) {
                if (consumer == null) {
                    // The first add for an actor and event subscribes to that pair's local
                    // event-bus topic, and each event published there is posted to the remote
                    // stage as is. Later adds only raise the reference count.
                    consumer = new ConsumerRef(director.getEventBus().consumer(Topics.event(call.getTargetAddress(), call.getEventId()), message -> {
                        sendMessage((Event) message.body());
                    }));
                } else {
                    consumer.retain();
                }
                return consumer;
            }
        });
    }

    private void handleRemoteListenerRemove(RemoteListenerCall call) {
        assert !call.isAdd();
        if (isStageInactive()) {
            return;
        }
        // release unregisters the consumer and returns null when the count reaches zero, which
        // makes computeIfPresent remove the entry. Two adds followed by two removes go 1, 2, 1, 0.
        // A remove with no entry does nothing.
        remoteListenerConsumers.computeIfPresent(new EventKey(call.getTargetAddress(), call.getEventId()), (key, consumer) -> consumer.release());
    }

    private void publishEvent(Event event) {
        if (isStageInactive()) {
            return;
        }
        // The event's source is the observed actor, matching the targetAddress used as the key in
        // registerEventListener.
        EventKey key = new EventKey(event.sourceAddress(), event.eventId());
        EventListenerSet set = eventListeners.get(key);
        if (set == null) {
            return;
        }
        // All counted registrations share a single republish on the local event bus, however many
        // there are, while explicit listeners are each called directly once.
        if (set.refCount > 0) {
            director.getEventBus().publish(Topics.event(event.sourceAddress(), event.eventId()), event);
        }
        for (RemoteEventListener listener : set.listeners) {
            listener.handleRemoteMessage(event);
        }
    }

    private boolean isStageInactive() {
        StageState state = director.getCurrentStageState();
        // Only RUNNING and PREPARE_STOP count as active; every other state makes the stage
        // inactive.
        if (state == StageState.RUNNING || state == StageState.PREPARE_STOP) {
            return false;
        }
        return true;
    }

    @EnhancedBySuperJava
    static final class CallKey implements Value {

        @NotNull private final ActorAddress sourceAddress;
        @NotNull private final ActorAddress targetAddress;
        private final long messageNo;

        CallKey(@NotNull ActorAddress sourceAddress, @NotNull ActorAddress targetAddress, long messageNo) {
            this.sourceAddress = sourceAddress;
            this.targetAddress = targetAddress;
            this.messageNo = messageNo;
        }

        @NotNull
        private static CallKey fromMessage(@NotNull TargetedMessage message) {
            // Source and target are swapped. A reply travelling from B to A with messageNo 7 gives
            // CallKey(source=A, target=B, no=7), the direction of the call it answers.
            return new CallKey(message.targetAddress(), message.sourceAddress(), message.messageNo());
        }

        @Override
        @NotNull
        public String toString() {
            return "CallKey{source=" + sourceAddress + ";target=" + targetAddress + ";no=" + messageNo + "}";
        }

        @Override
        @GeneratedBySuperJava
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o != null && getClass() == o.getClass()) {
                CallKey other = (CallKey) o;
                return Objects.equals(sourceAddress, other.sourceAddress) && Objects.equals(targetAddress, other.targetAddress) && messageNo == other.messageNo;
            }
            return false;
        }

        @Override
        @GeneratedBySuperJava
        public int hashCode() {
            return Objects.hash(sourceAddress, targetAddress, messageNo);
        }

    }

    @EnhancedBySuperJava
    interface RemoteEventListener {

        void handleRemoteMessage(@NotNull Event message);

    }

    @EnhancedBySuperJava
    interface ResponseHandler {

        void handleRemoteMessage(@NotNull BeamableResponse response);

        void handleRemoteMessage(@NotNull PublishCompleteMessage publishComplete);

    }

    @EnhancedBySuperJava
    interface SubscriptionHandler {

        void handleRemoteMessage(@NotNull AbstractSubscriptionMessage message);

    }

    @EnhancedBySuperJava
    private static final class ConsumerRef {

        private final MessageConsumer<?> consumer;
        /**
         * Starts at 1 for the add that created the consumer.
         */
        private int refCount = 1;

        private ConsumerRef(MessageConsumer<?> consumer) {
            this.consumer = consumer;
        }

        /**
         * Unregisters directly and ignores refCount; removeAllRemoteListeners uses it to drop
         * everything at once.
         */
        private void unregister() {
            consumer.unregister();
        }

        private void retain() {
            refCount++;
        }

        /**
         * Returns null when the last reference goes, which the caller's computeIfPresent uses to
         * remove the map entry.
         */
        private ConsumerRef release() {
            refCount--;
            if (refCount == 0) {
                consumer.unregister();
                return null;
            } else {
                return this;
            }
        }

    }

    @EnhancedBySuperJava
    private static final class EventListenerSet {

        @NotNull private final Set<RemoteEventListener> listeners = ConcurrentHashMap.newKeySet();
        /**
         * Number of registrations made without a listener object; it changes only inside compute
         * on the owning map entry.
         */
        private int refCount;

    }

    @EnhancedBySuperJava
    static final class SubscriptionKey implements Value {

        @NotNull private final ActorAddress sourceAddress;
        @NotNull private final ActorAddress targetAddress;
        @NotNull private final String operationPath;

        SubscriptionKey(@NotNull ActorAddress sourceAddress, @NotNull ActorAddress targetAddress, @NotNull String operationPath) {
            this.sourceAddress = sourceAddress;
            this.targetAddress = targetAddress;
            this.operationPath = operationPath;
        }

        @Override
        @GeneratedBySuperJava
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o != null && getClass() == o.getClass()) {
                SubscriptionKey other = (SubscriptionKey) o;
                return Objects.equals(sourceAddress, other.sourceAddress) && Objects.equals(targetAddress, other.targetAddress) && Objects.equals(operationPath, other.operationPath);
            }
            return false;
        }

        @Override
        @GeneratedBySuperJava
        public int hashCode() {
            return Objects.hash(sourceAddress, targetAddress, operationPath);
        }

    }

    @EnhancedBySuperJava
    private final class RemoteEndpointConfig implements EndpointConfig {

        @Override
        @NotNull
        public EventBus getEventBus() {
            return director.getEventBus();
        }

        @Override
        @NotNull
        public Logger logger() {
            // A new Logger is built on each call; plain log lines go to the developer log in
            // green.
            return new Logger() {
                @Override
                public Uuid log(String s) {
                    return director.stageLog().developerLogger().green(s);
                }

                public Uuid log(Supplier<String> supplier) {
                    return director.stageLog().developerLogger().green(supplier.get());
                }

                // Admin records go to the application log, coloured by severity, with the details
                // appended after the message; any severity other than yellow or red flag falls
                // back to green.
                public Uuid logAdminRecord(LogRecord.@NotNull Severity severity, @NotNull String message, @NotNull String details) {
                    Log log = director.stageLog().applicationLogger();
                    switch (severity) {
                        case YELLOW_FLAG: return log.yellow(message + ", details: " + details);
                        case RED_FLAG: return log.red(message + ", details: " + details);
                        default: return log.green(message + ", details: " + details);
                    }
                }

                @Override
                public Uuid logBug(Throwable throwable) {
                    return director.logBug(throwable, null);
                }
            };
        }

        @Override
        @NotNull
        public RunContext currentRunContext() {
            // There is no run context here, and runTask runs each task at once on the calling
            // thread.
            return RunContext.NONE;
        }

        @Override
        public void runTask(@NotNull RunContext runContext, @NotNull Runnable runnable) {
            runnable.run();
        }

        @Override
        @NotNull
        public Failure localShutdownFailure() {
            // Failure reported when the local endpoint shuts down, given as a lost connection.
            return Failure.ofReason(Failure.BasicReason.CONNECTION_LOST, "Remote stage disconnected");
        }

    }

}
