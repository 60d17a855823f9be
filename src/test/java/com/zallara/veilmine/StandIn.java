package com.zallara.veilmine;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * Runs the stand-in server in-process with the plug-in from target/classes, in the given server
 * folder, and types console lines into it as a user would.
 */
final class StandIn implements AutoCloseable {
    private final StandInServer server;
    private boolean stopped;

    StandIn(Path folder, String... options) {
        List<String> args = new ArrayList<>(List.of(options));
        args.add(Path.of("target/classes").toAbsolutePath().toString());
        server = StandInServer.start(folder, line -> { }, args.toArray(String[]::new));
    }

    /** Runs the lines one after another and gives what they printed. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) server.run(line).forEach(printed -> out.append(printed).append('\n'));
        return out.toString();
    }

    /** Everything printed since the start. */
    String printed() { return String.join("\n", server.printed()); }

    @Override
    public void close() {
        if (!stopped) run("stop");
        stopped = true;
    }
}
