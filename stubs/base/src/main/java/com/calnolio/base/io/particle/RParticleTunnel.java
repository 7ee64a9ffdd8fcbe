
package com.calnolio.base.io.particle;

import java.io.IOException;

/** A readable byte stream. */
public interface RParticleTunnel {
    /** Reads up to len bytes; returns -1 at the end. */
    int read(byte[] b, int off, int len) throws IOException;

    /** Reads every byte that is left. */
    byte[] readRemaining() throws IOException;
}
