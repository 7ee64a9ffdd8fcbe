/*
 * Routes point-to-point messages between channels over the Vert.x event bus, with one manager per
 * endpoint. Each endpoint is named by a random Uuid. registerConsumer subscribes a local consumer
 * on the endpoint's direct topic. sendDirect wraps a channel id and payload in a DirectMessage and
 * sends it to the topic of the address's endpoint, where dispatchMessage finds the listener stored
 * under that id. Closeables, the consumer among them, are closed by shutdown.
 */
package com.calnolio.actor_stage._communication.local;

import com.calnolio.actor._stageintegration.RunContext;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor_stage._communication.local.message.DirectMessage;
import com.calnolio.actor_stage._communication.local.message.data.ChannelAddress;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class for managing local communication channels.
 *
 * A "channel" here is identified by a {@link ChannelAddress} and can be used to
 * send messages to the listener registered for it. The handling of each message
 * is run in the run context of the receiving channel's listener.
 */
@EnhancedBySuperJava
final class LocalChannelManager
{
	/**
	 * Shared by every send in this class: delivery stays on the local event bus, bodies go through
	 * the codec registered under LocalCodec.localName, and the send timeout is Long.MAX_VALUE.
	 */
	@NotNull
	static final DeliveryOptions deliveryOptions = new DeliveryOptions()
		.setLocalOnly(true)
		.setCodecName(LocalCodec.localName)
		.setSendTimeout(Long.MAX_VALUE);

	@NotNull
	private final Uuid endpointId;
	@NotNull
	private final EndpointConfig config;

	@NotNull
	private final AtomicLong channelIdCounter = new AtomicLong();
	@NotNull
	private final ConcurrentMap<Long, ChannelListener> channels
		= new ConcurrentHashMap<>();

	@NotNull
	private final ConcurrentMap<Object, Closer> closeables
		= new ConcurrentHashMap<>();
	@NotNull
	private final AtomicBoolean shutDown = new AtomicBoolean();

	LocalChannelManager(@NotNull final EndpointConfig config)
	{ this.endpointId = Uuid.ofRandom(); this.config = config; }
	/**
	 * Until this runs, messages sent to this endpoint's topic reach no consumer here; the consumer
	 * is tracked as a closeable so shutdown unregisters it.
	 */
	void registerConsumer()
	{
		final MessageConsumer<DirectMessage> consumer = this.config.getEventBus()
			.<DirectMessage>localConsumer(
				Topics.directTopic(this.endpointId), this::dispatchMessage);

		this.registerCloseable(consumer, consumer::unregister);
	}

	@NotNull
	EndpointConfig getConfig() { return this.config; }

	/**
	 * incrementAndGet makes ids start at 1: the first call yields (endpointId, 1), the second
	 * (endpointId, 2).
	 */
	@NotNull ChannelAddress newChannelAddress() {
		return new ChannelAddress(
			this.endpointId, this.channelIdCounter.incrementAndGet());
	}

	void registerChannel(
		@NotNull final ChannelAddress address,
		@NotNull final ChannelListener listener)
	{
		Checks.checkArgument(address.endpoint().equals(this.endpointId),
			"ChannelAddress belongs to another endpoint");
		// A second registration for the same id throws instead of replacing the listener; the
		// entry stays until unregisterChannel.
		Checks.checkState(!this.channels.containsKey(address.channelId()),
			"ChannelAddress already in use");

		this.channels.put(address.channelId(), listener);
	}
	void unregisterChannel(@NotNull final ChannelAddress address)
	{
		Checks.checkArgument(address.endpoint().equals(this.endpointId),
			"ChannelAddress belongs to another endpoint");

		this.channels.remove(address.channelId());
	}

	/**
	 * There is no endpoint check here, so the address may belong to any manager on the same event
	 * bus; a channel id unknown to the receiver is only logged and dropped there.
	 */
	void sendDirect(@NotNull final ChannelAddress address, @Nullable final Object message) {
		this.config.getEventBus().send(Topics.directTopic(address.endpoint()),
			new DirectMessage(address.channelId(), message), deliveryOptions);
	}

	void registerCloseable(
		@NotNull final Object closeable, @NotNull final Closer closer
	) {
		Checks.checkState(
			!this.closeables.containsKey(closeable), "Closeable already registered");

		this.closeables.put(closeable, closer);

		// If it has been concurrently shutdown, remove closeable again and close it.
		if (this.shutDown.get()) {
			// Shutdown may have read the closeables before this put, so the flag is checked again
			// and the closer is run here instead.
			this.closeables.remove(closeable);
			closer.close();
		}
	}
	void unregisterCloseable(@NotNull final Object closeable)
	{ this.closeables.remove(closeable); }

	void shutdown() {
		// The flag is set before iterating so that a concurrent registerCloseable sees it and
		// closes its own entry.
		this.shutDown.set(true);
		for (final Closer closer : this.closeables.values())
			closer.close();
		this.closeables.clear();
	}
	@NotNull Failure shutdownFailure() {
		return Failure.ofReason(
			Failure.BasicReason.CONNECTION_LOST, "Destination has shut down");
	}

	private void dispatchMessage(@NotNull final Message<DirectMessage> message) {
		final long channelId = message.body().channelId();

		final ChannelListener listener = this.channels.get(channelId);
		// The listener is looked up on arrival, so a channel unregistered after the send gets
		// nothing; the payload, possibly null, is handed over unchanged.
		if (listener != null) {
			this.config.runTask(
				listener.runContext(), () -> listener.handleMessage(message.body().payload()));

		} else {
			this.config.logger().log("Message for channel "
				+ channelId + " dropped because the channel does not exist anymore.");
		}
	}
	@EnhancedBySuperJava
	interface ChannelListener {
		@NotNull RunContext runContext();
		void handleMessage(@Nullable Object payload);
	}
	@FunctionalInterface
	@EnhancedBySuperJava
	interface Closer { void close(); }
}
