package at.pelnolin.vystormpaddock;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import standin.console.Console;
import standin.server.Out;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** Test helper: the stand-in console with its output captured, in a fresh run folder. */
final class ServerRun implements AutoCloseable {
    final Path folder;
    final List<String> out = new ArrayList<>();
    private Console console;

    ServerRun(String... options) {
        try {
            folder = Files.createTempDirectory("paddock-run");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        start(options);
    }

    void start(String... options) {
        Out.to(out::add);
        List<String> args = new ArrayList<>(List.of(options));
        args.add("--run");
        args.add(folder.toString());
        console = new Console(args.toArray(new String[0]));
    }

    /** Runs the lines and returns what they printed. */
    List<String> run(String... lines) {
        int from = out.size();
        for (String line : lines) console.handle(line);
        return new ArrayList<>(out.subList(from, out.size()));
    }

    /** Runs the lines and asserts that one printed line contains each expected text, in order. */
    List<String> expect(String lines, String... expected) {
        List<String> printed = run(lines.split("\n"));
        int at = 0;
        for (String text : expected) {
            while (at < printed.size() && !printed.get(at).contains(text)) at++;
            if (at == printed.size()) fail("missing '" + text + "' in:\n" + String.join("\n", printed));
            at++;
        }
        return printed;
    }

    static void none(List<String> printed, String text) {
        assertTrue(printed.stream().noneMatch(line -> line.contains(text)),
                () -> "unexpected '" + text + "' in:\n" + String.join("\n", printed));
    }

    Path data(String file) { return folder.resolve("plugins/VystormPaddock").resolve(file); }

    /** The UUID printed for a spawned entity ("#n"). */
    static String uuid(List<String> printed, String handle) {
        return printed.stream().filter(l -> l.startsWith("[spawn] " + handle + " ")).findFirst()
                .orElseThrow().split(" ")[3];
    }

    /** Rewrites settings in config.yml ("key: value", keys unique in the file) and reloads. */
    void config(String... lines) throws java.io.IOException {
        Path file = data("config.yml");
        String text = Files.readString(file);
        for (String line : lines)
            text = text.replaceFirst("(?m)^(\\s*)" + line.substring(0, line.indexOf(':')) + ":.*$", "$1" + line);
        Files.writeString(file, text);
        expect("console: /paddock reload", "[console] VystormPaddock reloaded.");
    }

    @Override
    public void close() {
        console.close();
        Out.to(null);
    }
}
