// Stand-in: part of the small replacement of the maker's com.calnolio.log module.
package com.calnolio.log.query;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.log.LogType;
import com.calnolio.log.SourceSystemID;
import com.calnolio.log.records.LogRecord;

import java.io.IOException;
import java.util.Objects;

/**
 * A filter over log records. Every criterion is optional (null or 0 = any): source, log type,
 * minimum severity, a message substring, and a time range [fromEpochMillis, toEpochMillis).
 * Built as {@code Query.all().logType(t).minSeverity(RED_FLAG)...}; each step returns a new Query.
 */
public final class Query extends FacelessBeamableValue {
    public static final BeamInfo<Query> BEAM_INFO = BeamInfo.of(Query.class, 400, 3);

    private final SourceSystemID source;
    private final LogType logType;
    private final LogRecord.Severity minSeverity;
    private final String messageContains;
    private final long fromEpochMillis;
    private final long toEpochMillis;

    private Query(SourceSystemID source, LogType logType, LogRecord.Severity minSeverity,
                  String messageContains, long fromEpochMillis, long toEpochMillis) {
        this.source = source;
        this.logType = logType;
        this.minSeverity = minSeverity;
        this.messageContains = messageContains;
        this.fromEpochMillis = fromEpochMillis;
        this.toEpochMillis = toEpochMillis;
    }

    public static Query all() {
        return new Query(null, null, null, null, 0, 0);
    }

    public Query logType(LogType t) {
        return new Query(source, t, minSeverity, messageContains, fromEpochMillis, toEpochMillis);
    }

    public Query minSeverity(LogRecord.Severity s) {
        return new Query(source, logType, s, messageContains, fromEpochMillis, toEpochMillis);
    }

    public Query messageContains(String text) {
        return new Query(source, logType, minSeverity, text, fromEpochMillis, toEpochMillis);
    }

    public boolean matches(LogRecord r) {
        return (source == null || source.equals(r.sourceSystemID()))
                && (logType == null || logType == r.logType())
                && (minSeverity == null || r.severity().compareTo(minSeverity) >= 0)
                && (messageContains == null || (r.message() != null && r.message().contains(messageContains)))
                && (fromEpochMillis == 0 || r.timeInEpochMillis() >= fromEpochMillis)
                && (toEpochMillis == 0 || r.timeInEpochMillis() < toEpochMillis);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Query)) {
            return false;
        }
        Query q = (Query) o;
        return Objects.equals(source, q.source) && logType == q.logType && minSeverity == q.minSeverity
                && Objects.equals(messageContains, q.messageContains)
                && fromEpochMillis == q.fromEpochMillis && toEpochMillis == q.toEpochMillis;
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, logType, minSeverity, messageContains, fromEpochMillis, toEpochMillis);
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    /** Read constructor, for com.calnolio.log._ScottysAgent. */
    public Query(BeamableObjectReader reader) throws IOException {
        super(reader);
        ValueReader r = reader.position("source");
        source = r.readBeamable(SourceSystemID.class);
        String t = r.readString();
        logType = t == null ? null : LogType.valueOf(t);
        String s = r.readString();
        minSeverity = s == null ? null : LogRecord.Severity.valueOf(s);
        messageContains = r.readString();
        fromEpochMillis = r.readLong();
        toEpochMillis = r.readLong();
    }

    public static void $write(Query q, ValueWriter writer) throws IOException {
        writer.writeBeamable(q.source).writeString(q.logType == null ? null : q.logType.name())
                .writeString(q.minSeverity == null ? null : q.minSeverity.name())
                .writeString(q.messageContains).writeLong(q.fromEpochMillis).writeLong(q.toEpochMillis);
    }
}
