// Stand-in: part of the small replacement of the maker's com.calnolio.log module.
package com.calnolio.log;

import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.scotty.underthehood.Types;
import com.calnolio.log.query.Query;
import com.calnolio.log.records.LogRecord;

/** Registers the log beams (group 400): 1 LogRecord, 2 SourceSystemID, 3 Query. */
public final class _ScottysAgent implements ScottysAgent {

    @Override
    public long[] getManagedBeamIds() {
        return new long[] {(400L << 32) | 1, (400L << 32) | 2, (400L << 32) | 3};
    }

    @Override
    public BeamableDef<?> load(long beamId) {
        int[] ids = ScottysAgent.splitBeamId(beamId);
        if (ids[0] != 400) {
            return null;
        }
        switch (ids[1]) {
            case 1:
                return ScottysAgent.register(LogRecord.BEAM_INFO, "LogRecord")
                        .superClass(FacelessBeamableValue.BEAM_INFO.beamId())
                        .field(0, "id", Uuid.BEAM_INFO.type)
                        .field(0, "timeInEpochMillis", Types.LONG)
                        .field(0, "sourceSystemID", SourceSystemID.BEAM_INFO.type)
                        .field(0, "logType", Types.STRING)
                        .field(0, "severity", Types.STRING)
                        .field(0, "message", Types.nullable(Types.STRING))
                        .field(0, "stackTrace", Types.nullable(Types.STRING))
                        .read(LogRecord::new)
                        .write(LogRecord::$write);
            case 2:
                return ScottysAgent.register(SourceSystemID.BEAM_INFO, "SourceSystemID")
                        .superClass(FacelessBeamableValue.BEAM_INFO.beamId())
                        .field(0, "name", Types.STRING)
                        .read(SourceSystemID::new)
                        .write(SourceSystemID::$write);
            case 3:
                return ScottysAgent.register(Query.BEAM_INFO, "Query")
                        .superClass(FacelessBeamableValue.BEAM_INFO.beamId())
                        .field(0, "source", Types.nullable(SourceSystemID.BEAM_INFO.type))
                        .field(0, "logType", Types.nullable(Types.STRING))
                        .field(0, "minSeverity", Types.nullable(Types.STRING))
                        .field(0, "messageContains", Types.nullable(Types.STRING))
                        .field(0, "fromEpochMillis", Types.LONG)
                        .field(0, "toEpochMillis", Types.LONG)
                        .read(Query::new)
                        .write(Query::$write);
            default:
                return null;
        }
    }
}
