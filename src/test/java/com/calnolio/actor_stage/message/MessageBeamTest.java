/*
 * Encodes each message type with Scotty's V9 binary encoding, decodes it, and checks that the
 * result is equal to what was sent. A second test covers the byte-level rules: what a strict
 * ByteArrayLoader allows, how a ByteArrayReader reads values back in the order they were written,
 * and how Topics.event builds and rejects topic names.
 */
package com.calnolio.actor_stage.message;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.Avatar;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor_stage._communication.local.Topics;
import com.calnolio.actor_stage._observe.ObserveAcknowledgeReplication;
import com.calnolio.actor_stage.message._call.*;
import com.calnolio.actor_stage.message._internal.*;
import com.calnolio.actor_stage.message._reader.ByteArrayReader;
import com.calnolio.actor_stage.message._response.ResponseFailed;
import com.calnolio.actor_stage.message._response.ResponseOK;
import com.calnolio.actor_stage.message._writer.ByteArrayLoader;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.Scotty;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.calnolio.base.scotty.TransporterSettings.Encoding.BINARY;
import static com.calnolio.base.scotty.TransporterSettings.Version.V9;
import static org.junit.jupiter.api.Assertions.*;

class MessageBeamTest {

    @Test
    void everyMessageTypeReadsBackEqual() throws Exception {
        ActorAddress s = ActorAddress.of("s"), t = ActorAddress.of("t");
        Avatar av = Avatar.of("me");
        IByteList args = IByteList.of((byte) 1, (byte) 2);
        Uuid id = Uuid.ofRandom();
        // The same Call is sent on its own, wrapped in RemoteCall, and used as the request that
        // ResponseFailed.of answers, so all three encodings are covered.
        Call call = new Call(s, 3, av, t, 4, "900,1/1", args);
        List<Beamable> all = List.of(call,
                new ChangeObserveCall(s, 3, av, t, 5, "900,1/2", args, "ev", 7, ChangeObserveCall.ChangeObserveType.UNOBSERVE),
                new SubscribeMessage(s, 3, av, t, 6, "900,1/3", args, id),
                new RemoteCall(id, call),
                new RemoteListenerCall(s, 3, t, "ev", false),
                new Event(s, 3, "ev", args),
                new PublishCompleteMessage(s, 3, t, id, 8),
                new SubscriptionRequestMessage(s, 3, t, 9, "op/x", id, 10),
                new SubscriptionCancelMessage(s, 3, t, 11, "op/x", id),
                new ResponseOK(s, 3, t, 12, args, id),
                ResponseFailed.of(call, Failure.badRequest("no")),
                new ObserveAcknowledgeReplication(13));
        // materialize is only asked for Beamable, so the concrete type must come from the encoded
        // beam id. The class name is the assertion message, so a failure names the message type
        // that broke.
        for (Beamable m : all) assertEquals(m, Scotty.materialize(Scotty.beam(V9, BINARY, m), Beamable.class), m.getClass().getName());
    }

    @Test
    void loaderAndReaderRules() throws Exception {
        // These assertions show the strict loader's rules. An empty loader yields zero bytes, and
        // the list after writeInt(5) reads back as 5. Writing again afterwards and asking for
        // another list throws IllegalStateException.
        ByteArrayLoader strict = new ByteArrayLoader(true);
        assertEquals(0, strict.createBeamableByteList().toArray().length);
        assertEquals(5, new ByteArrayReader(strict.writeInt(5).createBeamableByteList()).readInt());
        strict.writeInt(6);
        assertThrows(IllegalStateException.class, strict::createBeamableByteList);

        Uuid id = Uuid.ofRandom();
        // A non-strict loader with mixed values. The reader keeps a cursor, so the reads must
        // follow the write order: int, string, beamable, any, long.
        ByteArrayReader r = new ByteArrayReader(new ByteArrayLoader(false)
                .writeInt(7).writeString("x").writeBeamable(id).writeAny(null).writeLong(9L).createBeamableByteList());
        assertEquals(7, r.readInt());
        assertEquals("x", r.readString());
        assertEquals(id, r.readBeamable(Uuid.class));
        // writeAny(null) reads back as null. The long after it still reads as 9, so readAny
        // consumes exactly what writeAny wrote.
        assertNull(r.readAny());
        assertEquals(9L, r.readLong());

        // Only the path appears in the topic. The remote stage alias "A" does not, so the local
        // and remote views of one actor give the same topic: "event:s:900,1/5".
        assertEquals("event:s:900,1/5", Topics.event(ActorAddress.of("s").withRemoteStageAlias("A"), "900,1/5"));
        // An event id that contains ':' is rejected with IllegalArgumentException, since ':'
        // separates the parts of the topic.
        assertThrows(IllegalArgumentException.class, () -> Topics.event(ActorAddress.of("s"), "a:b"));
    }
}
