/*
 * Abstract base for call messages sent to a target actor. On top of TargetedMessage's fields
 * (target address and message number, passed up by the constructor), it adds an operation id, the
 * arguments as an encoded byte list, and an optional avatar. Arguments stay as raw bytes until
 * argsReader wraps them for decoding. Serialization chains: $write first delegates to
 * TargetedMessage.$write and then appends operationId, args and avatar. The reader constructor
 * reads them in that same order after super(reader) has consumed the inherited fields.
 */
package com.calnolio.actor_stage.message._call;

import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.Avatar;
import com.calnolio.actor.underthehood.reader.ArgsReader;
import com.calnolio.actor_stage.message._internal.TargetedMessage;
import com.calnolio.actor_stage.message._reader.ByteArrayReader;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;

import java.io.IOException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public abstract class AbstractCall extends TargetedMessage {

    public static final BeamInfo<AbstractCall> BEAM_INFO = BeamInfo.ofAbstract(AbstractCall.class, 779, 4583);

    private final String operationId;

    @NotNull
    private final IByteList args;

    @Nullable
    private final Avatar avatar;

    @EnhancedBySuperJava
    protected AbstractCall(ActorAddress sourceAddress, long revision, @Nullable Avatar avatar, ActorAddress targetAddress, long messageNo, String operationId, @NotNull IByteList args) {
        super(sourceAddress, revision, targetAddress, messageNo);
        this.operationId = operationId;
        this.args = args;
        this.avatar = avatar;
        BEAM_INFO.validate(this);
    }

    public final String operationId() {
        return operationId;
    }

    /**
     * A new ByteArrayReader object is created over the same args list on every call.
     */
    public final @NotNull ArgsReader argsReader() {
        return new ByteArrayReader(args);
    }

    public final @Nullable Avatar avatar() {
        return avatar;
    }

    public final IByteList args() {
        return args;
    }

    @Override
    @GeneratedBySuperJava
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            AbstractCall call = (AbstractCall) o;
            // Own fields are compared first; super.equals then brings in the inherited target,
            // message number, source and revision fields.
            return Objects.equals(operationId, call.operationId) && Objects.equals(args, call.args)
                    && Objects.equals(avatar, call.avatar) && super.equals(o);
        }
        return false;
    }

    @Override
    @GeneratedBySuperJava
    public int hashCode() {
        // The own-field hash is multiplied by 31 and the parent hash added, so inherited fields
        // also affect the result, in step with equals.
        return Objects.hash(operationId, args, avatar) * 31 + super.hashCode();
    }

    @GeneratedBySuperJava
    protected AbstractCall(BeamableObjectReader reader) throws IOException {
        super(reader);
        ValueReader values = reader.position("operationId");
        operationId = values.readString();
        args = values.readBeamable(IByteList.class);
        // The avatar may be null, so it is read through readNullable rather than a plain
        // readBeamable.
        avatar = values.readNullable(avatarReader -> avatarReader.readBeamable(Avatar.class));
        reader.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    protected static void $write(AbstractCall call, ValueWriter writer) throws IOException {
        TargetedMessage.$write(call, writer);
        writer.writeString(call.operationId).writeBeamable(call.args).writeBeamable(call.avatar);
    }
}
