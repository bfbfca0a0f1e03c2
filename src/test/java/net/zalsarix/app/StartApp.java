package net.zalsarix.app;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, as the launcher would, then takes the user's actions, one a line,
 * from the file or the ';'-separated list given as -Dactions, and prints what the screen shows
 * after each. Actions: a nina:// link (a tap on the page shown), "click ID" (a native view by its
 * id name), "back", "dialog positive|negative|neutral", "wait SECONDS", "offline", "online",
 * "pref KEY [VALUE]" (a setting of the settings screen tapped, or set to VALUE; prints its summary).
 * Lines starting with '#' are comments. Not run by "mvn test": run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        PrintStream out = System.out;
        // Robolectric prints its broadcast bookkeeping on System.err.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        String actions = System.getProperty("actions", "");
        List<String> lines = new File(actions).isFile()
                ? Files.readAllLines(new File(actions).toPath()) : Arrays.asList(actions.split(";"));

        AppHost host = new AppHost();
        out.println("backend: " + host.server.getBaseUrl());
        host.startMain();
        out.println("> start");
        out.print(host.describe());
        for (String line : lines) {
            String action = line.trim();
            if (action.isEmpty() || action.startsWith("#")) {
                continue;
            }
            out.println("> " + action);
            String[] words = action.split("\\s+");
            try {
                switch (words[0]) {
                    case "back":
                        host.back();
                        break;
                    case "click":
                        host.click(words[1]);
                        break;
                    case "dialog":
                        host.dialog(words[1]);
                        break;
                    case "wait":
                        host.waitFor(Duration.ofSeconds(Long.parseLong(words[1])));
                        break;
                    case "pref":
                        out.println("summary: " + host.pref(words[1], words.length > 2 ? words[2] : null).getSummary());
                        break;
                    case "offline":
                    case "online":
                        host.network("online".equals(words[0]));
                        break;
                    default:
                        host.nina(action);
                }
            } catch (RuntimeException e) {
                out.println("failed: " + e);
            }
            out.print(host.describe());
        }
        host.stop();
    }
}
