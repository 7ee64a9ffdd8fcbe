/*
 * Lets a channel holder send messages, flagging the last with complete, or report a Failure.
 */
package com.calnolio.actor_stage._communication.local.channel;

import com.calnolio.actor.async.Failure;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public interface ChannelTransmitter
{
	void send(@NotNull Object message, boolean complete);
	void fail(@NotNull Failure failure);
}
