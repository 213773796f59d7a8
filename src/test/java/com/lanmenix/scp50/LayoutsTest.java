/*
 * Collects every R.layout name written in the app's Java sources and inflates each one under the
 * app theme inside a bare FragmentActivity. Failures are gathered instead of stopping the test at
 * the first one. Because the names come from the source text, only layouts the code names are
 * checked.
 */
package com.lanmenix.scp50;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {

    @Test
    public void everyLayoutTheAppNamesInflates() throws Exception {
        // The path is relative to the working directory, so the test must run from the module
        // folder, or Files.walk fails.
        Set<String> names = layoutsNamedIn(Paths.get("src/main/java"));

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The app theme is set before inflating so that themed attributes in the layouts resolve.
        activity.setTheme(R.style.AppTheme);
        LayoutInflater inflater = activity.getLayoutInflater();
        FrameLayout parent = new FrameLayout(activity);
        List<String> failures = new ArrayList<>();
        for (String name : names) {
            try {
                // Each name becomes its id through reflection on R.layout. A name with no field
                // throws NoSuchFieldException and is recorded like any inflate error.
                inflater.inflate(R.layout.class.getField(name).getInt(null), parent, false);
            } catch (Exception | Error e) {
                // Inflation wraps the real error, so the deepest cause is the one recorded.
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failures.add(name + ": " + cause);
            }
        }
        // Comparing against an empty list prints every failure at once.
        assertEquals(new ArrayList<String>(), failures);
    }

    private static Set<String> layoutsNamedIn(Path root) throws IOException {
        // \w+ stops at the first non-word character, so "R.layout.foo)" yields "foo". The TreeSet
        // drops repeated names and sorts them.
        Pattern layout = Pattern.compile("R\\.layout\\.(\\w+)");
        Set<String> names = new TreeSet<>();
        try (Stream<Path> files = Files.walk(root)) {
            // The cast turns the stream into an Iterable, so the IOException from readAllBytes can
            // propagate out of a plain loop.
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                Matcher m = layout.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                while (m.find()) {
                    names.add(m.group(1));
                }
            }
        }
        return names;
    }
}
