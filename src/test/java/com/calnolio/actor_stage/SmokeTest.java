package com.calnolio.actor_stage;

import com.calnolio.file.DirectoryPath;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SmokeTest {
    @Test
    void startsAndStops() throws Exception {
        Stage stage = Stage.of().shutdownOnUncaughtThrowable()
                .createLogManager(DirectoryPath.of(Files.createTempDirectory("smoke")))
                .keepStaticExecutionContext().headless().startStage();
        assertEquals(StageState.RUNNING, stage.getCurrentStageState());
        stage.shutdownAndWait();
        assertEquals(StageState.DISPOSED, stage.getCurrentStageState());
    }
}
