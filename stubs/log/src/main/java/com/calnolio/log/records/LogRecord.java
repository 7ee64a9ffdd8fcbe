// Stand-in: part of the small replacement of the maker's com.calnolio.log module.
package com.calnolio.log.records;

import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.log.LogType;
import com.calnolio.log.SourceSystemID;

import java.io.IOException;

/** One immutable log record. message and stackTrace may be null. */
public final class LogRecord extends FacelessBeamableValue {
    public static final BeamInfo<LogRecord> BEAM_INFO = BeamInfo.of(LogRecord.class, 400, 1);

    public enum Severity { GREEN_FLAG, YELLOW_FLAG, RED_FLAG }

    private final Uuid id;
    private final long timeInEpochMillis;
    private final SourceSystemID sourceSystemID;
    private final LogType logType;
    private final Severity severity;
    private final String message;
    private final String stackTrace;

    public LogRecord(Uuid id, long timeInEpochMillis, SourceSystemID sourceSystemID, LogType logType,
                     Severity severity, String message, String stackTrace) {
        this.id = id;
        this.timeInEpochMillis = timeInEpochMillis;
        this.sourceSystemID = sourceSystemID;
        this.logType = logType;
        this.severity = severity;
        this.message = message;
        this.stackTrace = stackTrace;
    }

    public Uuid id() {
        return id;
    }

    public long timeInEpochMillis() {
        return timeInEpochMillis;
    }

    public SourceSystemID sourceSystemID() {
        return sourceSystemID;
    }

    public LogType logType() {
        return logType;
    }

    public Severity severity() {
        return severity;
    }

    public String message() {
        return message;
    }

    /** Records are equal when their ids are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof LogRecord && ((LogRecord) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return severity + " " + logType + " [" + sourceSystemID + "] " + message + " (" + id + ")";
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    /** Read constructor, for com.calnolio.log._ScottysAgent. */
    public LogRecord(BeamableObjectReader reader) throws IOException {
        super(reader);
        ValueReader r = reader.position("id");
        id = r.readBeamable(Uuid.class);
        timeInEpochMillis = r.readLong();
        sourceSystemID = r.readBeamable(SourceSystemID.class);
        logType = LogType.valueOf(r.readString());
        severity = Severity.valueOf(r.readString());
        message = r.readString();
        stackTrace = r.readString();
    }

    public static void $write(LogRecord rec, ValueWriter writer) throws IOException {
        writer.writeBeamable(rec.id).writeLong(rec.timeInEpochMillis).writeBeamable(rec.sourceSystemID)
                .writeString(rec.logType.name()).writeString(rec.severity.name())
                .writeString(rec.message).writeString(rec.stackTrace);
    }
}
