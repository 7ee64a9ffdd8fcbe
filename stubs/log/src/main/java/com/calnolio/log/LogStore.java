// Stand-in: part of the small replacement of the maker's com.calnolio.log module.
package com.calnolio.log;

import com.calnolio.base.misc.Uuid;
import com.calnolio.log.query.Query;
import com.calnolio.log.records.LogRecord;
import com.calnolio.log.records.LogRecord.Severity;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A log manager: every record is appended as one line to {@code dir/actor.log} (flushed before the
 * call returns) and kept in memory for queries. Without a directory, records are echoed to stderr.
 */
final class LogStore implements LogManager, LogQueryExecutor {
    private final List<LogRecord> records = new ArrayList<>();
    private final Map<Uuid, LogRecord> byId = new HashMap<>();
    private final boolean echo;
    private Writer writer;

    LogStore(Path dir) {
        echo = dir == null;
        if (dir == null) {
            return;
        }
        try {
            Files.createDirectories(dir);
            Path file = dir.resolve("actor.log");
            if (Files.exists(file)) {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    LogRecord r = parse(line);
                    if (r != null) {
                        add(r);
                    }
                }
            }
            writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot open the log in " + dir, e);
        }
    }

    @Override
    public ActorLog createActorLog(SourceSystemID source) {
        return new Source(source);
    }

    @Override
    public LogQueryExecutor queryExecutor() {
        return this;
    }

    @Override
    public synchronized void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                System.err.println("Closing the log file failed: " + e);
            }
            writer = null;
        }
    }

    @Override
    public synchronized List<LogRecord> findAll() {
        return List.copyOf(records);
    }

    @Override
    public synchronized List<LogRecord> findBySourceSystemID(SourceSystemID id) {
        return records.stream().filter(r -> r.sourceSystemID().equals(id)).collect(Collectors.toList());
    }

    @Override
    public synchronized Optional<LogRecord> findByID(Uuid id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public synchronized List<LogRecord> query(Query query) {
        return records.stream().filter(query::matches).collect(Collectors.toList());
    }

    private void add(LogRecord r) {
        records.add(r);
        byId.put(r.id(), r);
    }

    /** Never throws: a failing file write is reported on stderr, the record is kept anyway. */
    private synchronized Uuid append(SourceSystemID source, LogType type, Severity severity,
                                     String message, Throwable t) {
        String trace = null;
        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            trace = sw.toString();
        }
        LogRecord r = new LogRecord(Uuid.ofRandom(), System.currentTimeMillis(), source, type,
                severity, message, trace);
        add(r);
        if (echo) {
            System.err.println(Instant.ofEpochMilli(r.timeInEpochMillis()) + " " + severity + " "
                    + type + " [" + source + "] " + message + (trace == null ? "" : "\n" + trace));
        }
        if (writer != null) {
            try {
                writer.write(String.join("\t", r.id().toString(), Long.toString(r.timeInEpochMillis()),
                        escape(source.name()), type.name(), severity.name(), escape(message),
                        escape(trace)));
                writer.write('\n');
                writer.flush();
            } catch (IOException e) {
                System.err.println("Writing to the log file failed: " + e);
            }
        }
        return r.id();
    }

    private static String escape(String s) {
        if (s == null) {
            return "\\N";
        }
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String s) {
        if (s.equals("\\N")) {
            return null;
        }
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                b.append(n == 't' ? '\t' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static LogRecord parse(String line) {
        String[] f = line.split("\t", -1);
        if (f.length != 7) {
            return null;
        }
        try {
            return new LogRecord(Uuid.of(f[0]), Long.parseLong(f[1]), SourceSystemID.of(unescape(f[2])),
                    LogType.valueOf(f[3]), Severity.valueOf(f[4]), unescape(f[5]), unescape(f[6]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private final class Source implements ActorLog {
        private final Level[] levels = new Level[LogType.values().length];

        Source(SourceSystemID source) {
            for (LogType type : LogType.values()) {
                levels[type.ordinal()] = new Level(source, type);
            }
        }

        @Override
        public Log defectLogger() {
            return getLog(LogType.DEFECT);
        }

        @Override
        public Log developerLogger() {
            return getLog(LogType.DEVELOPER);
        }

        @Override
        public Log applicationLogger() {
            return getLog(LogType.APPLICATION);
        }

        @Override
        public Log getLog(LogType type) {
            return levels[type.ordinal()];
        }
    }

    private final class Level implements Log {
        private final SourceSystemID source;
        private final LogType type;

        Level(SourceSystemID source, LogType type) {
            this.source = source;
            this.type = type;
        }

        @Override
        public Uuid green(String message) {
            return append(source, type, Severity.GREEN_FLAG, message, null);
        }

        @Override
        public Uuid yellow(String message) {
            return append(source, type, Severity.YELLOW_FLAG, message, null);
        }

        @Override
        public Uuid yellow(String message, Throwable t) {
            return append(source, type, Severity.YELLOW_FLAG, message, t);
        }

        @Override
        public Uuid red(String message) {
            return append(source, type, Severity.RED_FLAG, message, null);
        }

        @Override
        public Uuid red(String message, Throwable t) {
            return append(source, type, Severity.RED_FLAG, message, t);
        }
    }
}
