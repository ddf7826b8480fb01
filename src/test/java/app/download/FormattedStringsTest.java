/*
 * Scans the main Java sources for getString calls that pass format arguments after an R.string
 * resource. It then loads each named string through the Robolectric application and fails, naming
 * them all, when any of them lacks a %1$ placeholder.
 */
package app.download;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import idm.clone.internet.download.manager.pro.R;

/** Every string that the code formats with arguments holds placeholders for them, so the values show. */
@RunWith(RobolectricTestRunner.class)
public class FormattedStringsTest {

    @Test
    public void everyStringFormattedWithArgumentsHasPlaceholders() throws Exception {
        // The trailing comma is required, so a getString(R.string.x) call with no arguments never
        // matches.
        Pattern call = Pattern.compile("getString\\(\\s*R\\.string\\.(\\w+)\\s*,");
        Set<String> formatted = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                Matcher m = call.matcher(new String(Files.readAllBytes(file), "UTF-8"));
                while (m.find()) formatted.add(m.group(1));
            }
        }
        // Requiring more than 100 names keeps the test from passing on an empty set if the pattern
        // or the source root stops matching.
        assertTrue(formatted.size() > 100);
        Context app = RuntimeEnvironment.getApplication();
        Set<String> without = new TreeSet<>();
        for (String name : formatted) {
            String text = app.getString(R.string.class.getField(name).getInt(null));
            // Only the first positional placeholder counts; a string using only plain %s or %d
            // lands in the failure list.
            if (!text.contains("%1$")) without.add(name);
        }
        assertTrue("formatted without placeholders: " + without, without.isEmpty());
    }
}
