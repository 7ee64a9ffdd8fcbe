// Stand-in: part of the small replacement of the maker's com.calnolio.objectbase module.
package com.calnolio.objectbase;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/** A transaction as listed in the statistics: serial number, name, kind and start time. */
public final class TransactionDetails extends FacelessBeamableValue {
    public static final BeamInfo<TransactionDetails> BEAM_INFO = BeamInfo.of(TransactionDetails.class, 300, 1);
    private static final AtomicLong SERIAL = new AtomicLong();

    private final long serial;
    private final String name;
    private final boolean write;
    private final long startTimeInEpochMillis;

    TransactionDetails(String name, boolean write) {
        this.serial = SERIAL.incrementAndGet();
        this.name = name;
        this.write = write;
        this.startTimeInEpochMillis = System.currentTimeMillis();
    }

    public String name() {
        return name;
    }

    public boolean isWrite() {
        return write;
    }

    public long startTimeInEpochMillis() {
        return startTimeInEpochMillis;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TransactionDetails && ((TransactionDetails) o).serial == serial
                && ((TransactionDetails) o).startTimeInEpochMillis == startTimeInEpochMillis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(serial);
    }

    @Override
    public String toString() {
        return (write ? "write '" : "read '") + name + "' #" + serial;
    }

    @Override
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    TransactionDetails(BeamableObjectReader reader) throws IOException {
        super(reader);
        ValueReader r = reader.position("serial");
        serial = r.readLong();
        name = r.readString();
        write = r.readBoolean();
        startTimeInEpochMillis = r.readLong();
    }

    static void $write(TransactionDetails d, ValueWriter writer) throws IOException {
        writer.writeLong(d.serial).writeString(d.name).writeBoolean(d.write).writeLong(d.startTimeInEpochMillis);
    }
}
