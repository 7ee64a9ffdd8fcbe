package com.calnolio.actor_stage._communication.local.channel;

import com.calnolio.actor.async.Failure;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Event handlers for the outbound side of a communication channel.
 */
@EnhancedBySuperJava
public interface OutboundChannelHandler extends ChannelHandler
{
	/**
	 * Handler for when the channel has been connected.
	 * @param transmitter Transmitter to send messages over the channel.
	 * @param credits Additional data passed along with the connection, may be null.
	 */
	void handleConnection(@NotNull ChannelTransmitter transmitter, @Nullable Object credits);

	/**
	 * Handler for when a message is received from the communication channel.
	 *
	 * @param message The received message.
	 * @param complete Indicates that there are no further messages for this communication channel.
	 */
	@Override
	void handleMessage(@NotNull Object message, boolean complete);

	/**
	 * Handler for when the communication channel failed.
	 *
	 * @param failure The failure describing what caused the channel to terminate.
	 */
	@Override
	void handleFailure(@NotNull Failure failure);
}
