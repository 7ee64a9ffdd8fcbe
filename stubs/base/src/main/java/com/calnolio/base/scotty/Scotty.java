// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.scotty;

import com.calnolio.base.io.particle.RParticleTunnel;
import com.calnolio.base.io.particle.WParticleTunnel;
import com.calnolio.base.io.ram.RamTunnels;
import com.calnolio.base.io.sugar.IoConsumer;
import com.calnolio.base.scotty.underthehood.ValueWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/** Beams values to bytes and materialises them again. */
public final class Scotty {
    private Scotty() {}

    public static byte[] beam(TransporterSettings.Version version, TransporterSettings.Encoding encoding, Beamable value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new BinaryWriter(out).writeBeamable(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    public static <T extends Beamable> T materialize(byte[] bytes, Class<T> cls) throws IOException {
        return new BinaryReader(RamTunnels.wrap(bytes)).readBeamable(cls);
    }

    /** A detached deep copy, made by beaming and materialising. */
    @SuppressWarnings("unchecked")
    public static <T extends Beamable> T replicate(T value) {
        try {
            return (T) materialize(beam(TransporterSettings.Version.V9, TransporterSettings.Encoding.BINARY, value), Beamable.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The number of bytes the value takes when beamed (see ValueWriter.writeAny). */
    public static long count(Object value) {
        long[] count = {0};
        try {
            new BinaryWriter(new OutputStream() {
                @Override
                public void write(int b) {
                    count[0]++;
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    count[0] += len;
                }
            }).writeAny(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return count[0];
    }

    public static Transporter newTransporter(TransporterSettings settings, WParticleTunnel out) {
        return new TunnelTransporter(out);
    }

    public static SafeMaterializer newMaterializer(RParticleTunnel in) {
        return new SafeMaterializer(in);
    }

    /** Writes values into a tunnel; each value's bytes reach the tunnel when beamValue returns. */
    public interface Transporter extends AutoCloseable {
        void startObjectGraph() throws IOException;

        void beamValue(IoConsumer<? super ValueWriter> write) throws IOException;

        void endObjectGraph() throws IOException;

        /** Does not close the tunnel. */
        @Override
        void close() throws IOException;
    }

    private static final class TunnelTransporter implements Transporter {
        private final WParticleTunnel tunnel;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private final BinaryWriter writer = new BinaryWriter(buffer);

        TunnelTransporter(WParticleTunnel tunnel) {
            this.tunnel = tunnel;
        }

        @Override
        public void startObjectGraph() {
        }

        @Override
        public void beamValue(IoConsumer<? super ValueWriter> write) throws IOException {
            try {
                write.accept(writer);
            } catch (IOException | RuntimeException e) {
                buffer.reset();
                throw e;
            }
            flush();
        }

        @Override
        public void endObjectGraph() {
        }

        @Override
        public void close() throws IOException {
            flush();
        }

        private void flush() throws IOException {
            byte[] bytes = buffer.toByteArray();
            buffer.reset();
            if (bytes.length > 0) tunnel.write(bytes, 0, bytes.length);
        }
    }
}
