// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.objectbase;

import com.calnolio.actor.objectbase.backup.BackupStrategy;
import com.calnolio.base.io.particle.RParticleTunnel;
import com.calnolio.file.DirectoryPath;
import com.calnolio.objectbase.CreateOptions;
import com.calnolio.objectbase.Objectbase;

import org.jetbrains.annotations.Nullable;

/**
 * Which objectbase an objectbase actor uses. An objectbase given with {@link #withObjectBase} wins;
 * otherwise a directory makes a file based objectbase (filled from the snapshot tunnel if one is
 * given); with neither the objectbase is transient. Immutable: each with... returns a copy.
 */
public final class ObjectbaseActorConfiguration {
    private final @Nullable Objectbase objectBase;
    private final @Nullable DirectoryPath objectBaseDirectory;
    private final @Nullable RParticleTunnel snapshotTunnel;
    private final @Nullable CreateOptions createOptions;
    private final @Nullable BackupStrategy backupStrategy;

    private ObjectbaseActorConfiguration(@Nullable Objectbase objectBase, @Nullable DirectoryPath objectBaseDirectory,
            @Nullable RParticleTunnel snapshotTunnel, @Nullable CreateOptions createOptions,
            @Nullable BackupStrategy backupStrategy) {
        this.objectBase = objectBase;
        this.objectBaseDirectory = objectBaseDirectory;
        this.snapshotTunnel = snapshotTunnel;
        this.createOptions = createOptions;
        this.backupStrategy = backupStrategy;
    }

    /** A transient objectbase. */
    public static ObjectbaseActorConfiguration of() {
        return new ObjectbaseActorConfiguration(null, null, null, null, null);
    }

    public ObjectbaseActorConfiguration withObjectBase(@Nullable Objectbase objectBase) {
        return new ObjectbaseActorConfiguration(objectBase, objectBaseDirectory, snapshotTunnel, createOptions,
                backupStrategy);
    }

    public ObjectbaseActorConfiguration withObjectBaseDirectory(@Nullable DirectoryPath directory) {
        return new ObjectbaseActorConfiguration(objectBase, directory, snapshotTunnel, createOptions, backupStrategy);
    }

    public ObjectbaseActorConfiguration withSnapshotTunnel(@Nullable RParticleTunnel tunnel) {
        return new ObjectbaseActorConfiguration(objectBase, objectBaseDirectory, tunnel, createOptions, backupStrategy);
    }

    public ObjectbaseActorConfiguration withBackupStrategy(@Nullable BackupStrategy strategy) {
        return new ObjectbaseActorConfiguration(objectBase, objectBaseDirectory, snapshotTunnel, createOptions,
                strategy);
    }

    public @Nullable Objectbase objectBase() {
        return objectBase;
    }

    public @Nullable DirectoryPath objectBaseDirectory() {
        return objectBaseDirectory;
    }

    public @Nullable RParticleTunnel snapshotTunnel() {
        return snapshotTunnel;
    }

    public @Nullable CreateOptions createOptions() {
        return createOptions;
    }

    public @Nullable BackupStrategy backupStrategy() {
        return backupStrategy;
    }
}
