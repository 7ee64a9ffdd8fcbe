// Stand-in: part of the small replacement of the maker's com.calnolio.file module.
package com.calnolio.file;

import java.nio.file.Path;

/** A directory on disk, held as an absolute, normalized path. */
public final class DirectoryPath {
    private final Path path;

    private DirectoryPath(Path path) {
        this.path = path.toAbsolutePath().normalize();
    }

    public static DirectoryPath of(Path path) {
        return new DirectoryPath(path);
    }

    public static DirectoryPath of(String path) {
        return new DirectoryPath(Path.of(path));
    }

    public Path toPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DirectoryPath && ((DirectoryPath) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
