// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.async;

import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.BeamableEnum;

import java.util.Objects;

/** Why a promise failed: a reason and a message. A value; beamed by com.calnolio.actor._ScottysAgent. */
public final class Failure implements Beamable {

    public static final BeamInfo<Failure> BEAM_INFO = BeamInfo.of(Failure.class, 200, 3);

    private final Reason reason;
    private final String message;

    private Failure(Reason reason, String message) {
        this.reason = Objects.requireNonNull(reason, "reason");
        this.message = message == null ? "" : message;
    }

    /** An unexpected error; the message names the log record that describes it. */
    public static Failure error(Uuid logReceipt) {
        return new Failure(BasicReason.ERROR, "Internal error, see log record " + logReceipt);
    }

    public static Failure notFound(String message) {
        return new Failure(BasicReason.NOT_FOUND, message);
    }

    public static Failure badRequest(String message) {
        return new Failure(BasicReason.BAD_REQUEST, message);
    }

    public static Failure conflict(String message) {
        return new Failure(BasicReason.CONFLICT, message);
    }

    public static Failure ofReason(Reason reason, String message) {
        return new Failure(reason, message);
    }

    public Reason reason() {
        return reason;
    }

    public String message() {
        return message;
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Failure f && reason.equals(f.reason) && message.equals(f.message);
    }

    @Override
    public int hashCode() {
        return reason.hashCode() * 31 + message.hashCode();
    }

    @Override
    public String toString() {
        return reason + ": " + message;
    }

    /** The reasons the library knows. */
    public enum BasicReason implements Reason, BeamableEnum {
        ERROR(500), NOT_FOUND(404), BAD_REQUEST(400), CONFLICT(409), TIMEOUT(504), SHUTDOWN(503),
        CONNECTION_LOST(503), ABORTED(499);

        public static final BeamInfo<BasicReason> BEAM_INFO = BeamInfo.ofEnum(BasicReason.class, 200, 4);

        private final int httpStatusCode;

        BasicReason(int httpStatusCode) {
            this.httpStatusCode = httpStatusCode;
        }

        @Override
        public int httpStatusCode() {
            return httpStatusCode;
        }

        @Override
        public BeamId beamId() {
            return BEAM_INFO.beamId();
        }
    }
}
