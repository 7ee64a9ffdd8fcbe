// Stand-in: part of the small replacement of the maker's com.calnolio.objectbase module.
package com.calnolio.objectbase;

import com.calnolio.base.io.particle.RParticleTunnel;
import com.calnolio.file.DirectoryPath;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.TreeMap;

public final class Objectbases {
    private Objectbases() {
    }

    /** An empty in-memory objectbase at revision 0. */
    public static Objectbase createTransient() {
        try {
            return new Objectbase(new Objectbase.State(0, new TreeMap<>()), new ObjectbaseStatistics(null));
        } catch (ObjectbaseException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens the objectbase stored in the directory; if there is none yet, creates it and runs init
     * in a write transaction "init" (revision 1).
     */
    public static FileBasedObjectbase initFileBased(DirectoryPath directory, CreateOptions options, Runnable init)
            throws ObjectbaseException, InterruptedException {
        Path data = directory.toPath().resolve(FileBasedObjectbase.DATA);
        return open(directory, () -> {
            if (!Files.exists(data)) {
                return null;
            }
            try (InputStream in = Files.newInputStream(data)) {
                return Objectbase.State.decode(in);
            }
        }, init);
    }

    /** Creates the objectbase in the directory from a snapshot written by Objectbase.beam (replacing any stored one). */
    public static FileBasedObjectbase initFileBasedFromTunnel(DirectoryPath directory, CreateOptions options,
                                                              RParticleTunnel snapshot)
            throws ObjectbaseException, InterruptedException {
        return open(directory, () -> {
            Objectbase.State state = Objectbase.State.decode(snapshot);
            FileBasedObjectbase.write(directory.toPath(), state);
            return state;
        }, null);
    }

    private interface StateSource {
        Objectbase.State load() throws IOException;
    }

    private static FileBasedObjectbase open(DirectoryPath directory, StateSource source, Runnable init)
            throws ObjectbaseException, InterruptedException {
        FileChannel channel = null;
        boolean opened = false;
        try {
            Files.createDirectories(directory.toPath());
            channel = FileChannel.open(directory.toPath().resolve("objectbase.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock lock = tryLock(channel);
            if (lock == null) {
                throw new ObjectbaseException("The objectbase in " + directory + " is in use");
            }
            Objectbase.State state = source.load();
            FileBasedObjectbase objectbase = new FileBasedObjectbase(directory,
                    state != null ? state : new Objectbase.State(0, new TreeMap<>()), channel, lock);
            if (state == null) {
                objectbase.executeWrite("init", init);
            }
            opened = true;
            return objectbase;
        } catch (IOException e) {
            throw new ObjectbaseException("Opening the objectbase in " + directory + " failed", e);
        } finally {
            if (!opened && channel != null) {
                try {
                    channel.close();
                } catch (IOException ignored) {
                    // the original failure is reported
                }
            }
        }
    }

    private static FileLock tryLock(FileChannel channel) throws IOException {
        try {
            return channel.tryLock();
        } catch (OverlappingFileLockException e) {
            return null;
        }
    }
}
