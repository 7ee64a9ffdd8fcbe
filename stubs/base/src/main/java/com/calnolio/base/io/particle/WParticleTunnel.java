
package com.calnolio.base.io.particle;

import java.io.IOException;

/** A writable byte stream. */
public interface WParticleTunnel {
    void write(byte[] b, int off, int len) throws IOException;
}
