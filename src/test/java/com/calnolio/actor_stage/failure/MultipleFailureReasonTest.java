/*
 * Checks that a MultipleFailureReason built from a map of failures reports HTTP 500 and prints one
 * line per entry in map order. It then sends the reason inside a ResponseFailed through Scotty's
 * V9 binary encoding and checks that it reads back equal and prints the same. After the round
 * trip, field 0 is an IMap and cannot be set again.
 */
package com.calnolio.actor_stage.failure;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor_stage.message._response.ResponseFailed;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.scotty.Scotty;
import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.Map;

import static com.calnolio.base.scotty.TransporterSettings.Encoding.BINARY;
import static com.calnolio.base.scotty.TransporterSettings.Version.V9;
import static org.junit.jupiter.api.Assertions.*;

class MultipleFailureReasonTest {

    @Test
    void combinedReasonTravelsInAFailedResponseAndReadsBackEqual() throws Exception {
        // LinkedHashMap keeps insertion order, so key 1 prints before key 2; the expected text
        // below depends on that.
        Map<Integer, Failure> m = new LinkedHashMap<>();
        m.put(1, Failure.notFound("x"));
        m.put(2, Failure.conflict("y"));
        // The key function turns key 1 into "k1" and key 2 into "k2", the labels each printed line
        // starts with.
        MultipleFailureReason r = MultipleFailureReason.of(m, k -> "k" + k);
        assertEquals(500, r.httpStatusCode());
        assertEquals("Multiple failures:\n  k1: NOT_FOUND: x\n  k2: CONFLICT: y\n", r.toString());

        ResponseFailed sent = new ResponseFailed(ActorAddress.of("s"), 1, ActorAddress.of("t"), 2, Failure.ofReason(r, "many"), null);
        ResponseFailed back = Scotty.materialize(Scotty.beam(V9, BINARY, sent), ResponseFailed.class);
        assertEquals(sent, back);
        // The cast only works because the reason decodes back as a MultipleFailureReason, not as a
        // basic reason.
        MultipleFailureReason read = (MultipleFailureReason) back.failure().reason();
        assertEquals(r, read);
        assertEquals(r.toString(), read.toString());

        assertInstanceOf(IMap.class, read._getFieldValue(0));
        // Writing field 0 after reading throws IllegalStateException, even when the value is the
        // field's own.
        assertThrows(IllegalStateException.class, () -> read._setFieldValue(0, read._getFieldValue(0)));
    }
}
