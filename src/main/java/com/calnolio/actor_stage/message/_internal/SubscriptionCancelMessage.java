/*
 * Subscription message fillName labels Subscription Cancel. It adds no fields to those of
 * AbstractSubscriptionMessage but has its own beam id. After the parent constructors validate
 * against their beam info, it validates against its own. Its reader and writer only defer to the
 * parent's, so its wire form is the parent's fields alone.
 */
package com.calnolio.actor_stage.message._internal;

import com.calnolio.actor.ActorAddress;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class SubscriptionCancelMessage extends AbstractSubscriptionMessage {

    @EnhancedBySuperJava
    public SubscriptionCancelMessage(@NotNull ActorAddress sourceAddress, long revision, @NotNull ActorAddress targetAddress, long messageNo, @NotNull String operationPath, @NotNull Uuid subscriberId) {
        super(sourceAddress, revision, targetAddress, messageNo, operationPath, subscriberId);
        // Runs after the parent constructors have validated, this time against this class's beam
        // info.
        BEAM_INFO.validate(this);
    }

    @Override
    public void fillName(StringBuilder sb) {
        sb.append("Subscription Cancel");
    }


    /**
     * Declared after the constructor, but as a static field it is set when the class loads, before
     * any instance is built.
     */
    public static final BeamInfo<SubscriptionCancelMessage> BEAM_INFO =
            BeamInfo.of(SubscriptionCancelMessage.class, 779, 4862);

    @Override
    public SubscriptionCancelMessage createCopyWithSourceStage(String alias) {
        // The subscriber id comes through the package-private getter, since the parent's field is
        // private.
        return new SubscriptionCancelMessage(sourceAddress().withRemoteStageAlias(alias), revision(), targetAddress(), messageNo(), operationPath(), getSubscriberId());
    }



    @Override
    @GeneratedBySuperJava
    public boolean equals(Object obj) {
        // Identity, or same class and super.equals. The class adds no fields of its own to compare.
        return this == obj || obj != null && getClass() == obj.getClass() && super.equals(obj);

    }

    @Override
    @GeneratedBySuperJava
    public int hashCode() {
        // Same hash as the parent, consistent with equals adding no fields.
        return super.hashCode();
    }

    @GeneratedBySuperJava
    public BeamId beamId() { return BEAM_INFO.beamId(); }

    @GeneratedBySuperJava
    protected SubscriptionCancelMessage(BeamableObjectReader __reader) throws IOException {
        super(__reader);
        // Nothing is read past the parent's fields.
        __reader.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    protected static void $write(SubscriptionCancelMessage obj, ValueWriter wr) throws IOException {
        // There are no own fields to write, so the wire form is exactly the parent's.
        AbstractSubscriptionMessage.$write(obj, wr);
    }

}
