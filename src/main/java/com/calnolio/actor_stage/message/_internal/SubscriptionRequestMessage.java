/*
 * Subscription message for a subscription request, carrying an int amount on top of
 * AbstractSubscriptionMessage's fields. Its reader and writer call the parent's first and put
 * amount last. equals, hashCode, fillName and the copy method all take amount into account, so two
 * requests differing only in amount are different messages.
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
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class SubscriptionRequestMessage extends AbstractSubscriptionMessage {

    public static final BeamInfo<SubscriptionRequestMessage> BEAM_INFO =
            BeamInfo.of(SubscriptionRequestMessage.class, 779, 4863);

    @EnhancedBySuperJava
    public SubscriptionRequestMessage(@NotNull ActorAddress sourceAddress, long revision, @NotNull ActorAddress targetAddress, long messageNo, String operationPath, @NotNull Uuid subscriberId, int amount) {
        super(sourceAddress, revision, targetAddress, messageNo, operationPath, subscriberId);
        // amount is set before validate, so the check sees the whole object.
        this.amount = amount;
        BEAM_INFO.validate(this);
    }

    public int amount() {
        return amount;
    }

    private final int amount;

    @Override
    public void fillName(StringBuilder sb) {
        // For example, amount 5 gives the name "Subscription Request 5".
        sb.append("Subscription Request ").append(amount);
    }


    @Override
    public SubscriptionRequestMessage createCopyWithSourceStage(String alias) {
        // Copies every field, amount included; only the source address is rebound to the alias.
        return new SubscriptionRequestMessage(sourceAddress().withRemoteStageAlias(alias), revision(), targetAddress(), messageNo(), operationPath(), getSubscriberId(), amount);
    }

    @Override
    @GeneratedBySuperJava
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        SubscriptionRequestMessage that = (SubscriptionRequestMessage) obj;
        // amount, then all inherited fields through super.equals.
        return amount == that.amount && super.equals(obj);
    }

    @Override
    @GeneratedBySuperJava
    public int hashCode() {
        // amount is hashed alone, and the result is folded with the parent hash by multiplying by
        // 31.
        return Objects.hash(amount) * 31 + super.hashCode();
    }

    @GeneratedBySuperJava
    public BeamId beamId() { return BEAM_INFO.beamId(); }

    @GeneratedBySuperJava
    protected SubscriptionRequestMessage(BeamableObjectReader __reader) throws IOException {
        super(__reader);
        // Read last, after every parent field, matching the order in $write.
        amount = __reader.position("amount").readInt();
        __reader.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    protected static void $write(SubscriptionRequestMessage obj, ValueWriter wr) throws IOException {
        AbstractSubscriptionMessage.$write(obj, wr);
        // Appended after the parent's fields, which is where the reader constructor looks for it.
        wr.writeInt(obj.amount);
    }

}
