// Stand-in: part of the small replacement of the maker's com.calnolio.objectbase module.
package com.calnolio.objectbase;

import com.calnolio.file.DirectoryPath;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * An objectbase kept in a directory: every write commit replaces {@code objectbase.dat} (revision
 * and all roots) atomically; {@code objectbase.lock} keeps a second objectbase off the directory
 * until release; backups go to {@code backup/objectbase.dat}.
 */
public final class FileBasedObjectbase extends Objectbase {
    static final String DATA = "objectbase.dat";

    private final DirectoryPath directory;
    private final FileChannel lockChannel;
    private final FileLock lock;

    FileBasedObjectbase(DirectoryPath directory, State state, FileChannel lockChannel, FileLock lock)
            throws ObjectbaseException {
        super(state, new ObjectbaseStatistics(directory));
        this.directory = directory;
        this.lockChannel = lockChannel;
        this.lock = lock;
    }

    /** Copies the last committed state to {@code backup/objectbase.dat}. */
    public void updateBackup() {
        try {
            write(directory.toPath().resolve("backup"), committedState());
        } catch (IOException e) {
            throw new UncheckedIOException("Backup of the objectbase in " + directory + " failed", e);
        }
    }

    @Override
    void persist(State state) throws IOException {
        write(directory.toPath(), state);
    }

    @Override
    void close() throws IOException {
        if (lock.isValid()) {
            lock.release();
        }
        lockChannel.close();
    }

    /** Writes the state to dir/objectbase.tmp, forces it to disk and renames it to dir/objectbase.dat. */
    static void write(Path dir, State state) throws IOException {
        Files.createDirectories(dir);
        Path tmp = dir.resolve("objectbase.tmp");
        try (FileChannel channel = FileChannel.open(tmp, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            channel.write(java.nio.ByteBuffer.wrap(state.encode()));
            channel.force(true);
        }
        Files.move(tmp, dir.resolve(DATA), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
