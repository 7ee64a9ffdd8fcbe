// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.scotty;

import com.calnolio.base.io.particle.RParticleTunnel;
import com.calnolio.base.scotty.underthehood.GenericReader;

import java.io.IOException;

/** Reads beamed values, one after the other, from a tunnel. */
public final class SafeMaterializer {
    private final BinaryReader reader;

    SafeMaterializer(RParticleTunnel in) {
        this.reader = new BinaryReader(in);
    }

    /** Kept for the builder style of callers; this materializer counts nothing. */
    public SafeMaterializer counter() {
        return this;
    }

    /** Kept for the builder style of callers; no limit is applied. */
    public SafeMaterializer virtualBytesLimit(long limit) {
        return this;
    }

    /** Object graphs hold no back-references here, so starting and ending one does nothing. */
    public void startObjectGraph() throws IOException {
    }

    public <T> T materializeValue(GenericReader<T> valueReader) throws IOException {
        return valueReader.read(reader);
    }

    public void endObjectGraph() throws IOException {
    }
}
