// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.io.ram;

import com.calnolio.base.io.particle.RParticleTunnel;
import com.calnolio.base.io.particle.WParticleTunnel;

import java.util.Arrays;

/** Tunnels held in memory. */
public final class RamTunnels {
    private RamTunnels() {}

    /** A fresh, empty tape to write to. */
    public static RamTunnel of() {
        return new RamTunnel();
    }

    /** A reader over the given bytes (not copied). */
    public static RParticleTunnel wrap(byte[] bytes) {
        return new Reader(bytes, bytes.length);
    }

    public static final class RamTunnel implements WParticleTunnel {
        private byte[] buf = new byte[64];
        private int size;

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            if (size + len > buf.length) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, size + len));
            System.arraycopy(b, off, buf, size, len);
            size += len;
        }

        /** A reader over everything written so far. */
        public synchronized RParticleTunnel start() {
            return new Reader(Arrays.copyOf(buf, size), size);
        }
    }

    private static final class Reader implements RParticleTunnel {
        private final byte[] bytes;
        private final int end;
        private int pos;

        Reader(byte[] bytes, int end) {
            this.bytes = bytes;
            this.end = end;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) {
            if (len == 0) return 0;
            if (pos >= end) return -1;
            int n = Math.min(len, end - pos);
            System.arraycopy(bytes, pos, b, off, n);
            pos += n;
            return n;
        }

        @Override
        public synchronized byte[] readRemaining() {
            byte[] rest = Arrays.copyOfRange(bytes, pos, end);
            pos = end;
            return rest;
        }
    }
}
