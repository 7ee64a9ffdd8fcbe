/*
 * Acknowledgement outcomes for a channel: OK or RESET, nothing more.
 */
package com.calnolio.actor_stage._communication.local.message;

import com.calnolio.base.superjava.EnhancedBySuperJava;

@EnhancedBySuperJava
public enum ChannelAckMessage
{
	OK,
	RESET
}
