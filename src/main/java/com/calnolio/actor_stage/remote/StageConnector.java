/*
 * Interface pairing an outgoing message post, which can fail with IOException, with a setter for a
 * message consumer.
 */
package com.calnolio.actor_stage.remote;

import com.calnolio.actor_stage.message.Message;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.io.IOException;
import java.util.function.Consumer;

@EnhancedBySuperJava
public interface StageConnector {
	void post(Message msg) throws IOException;
	void setRemoteListener(Consumer<Message> consumerIn);
}
