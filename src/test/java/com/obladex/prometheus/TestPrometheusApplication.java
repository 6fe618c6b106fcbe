package com.obladex.prometheus;

import com.obladex.prometheus.core.PrometheusApi;
import com.obladex.prometheus.utils.PrometheusUtils;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Stream;

/**
 * Robolectric's test twin of PrometheusApplication (found by its name): each test starts the app
 * as a new process would. Robolectric keeps the app's statics from test to test but drops what was
 * still queued on the main looper, so the singletons and event-bus subscribers that earlier tests
 * left are dropped first, and the old request queue is stopped. A new process also starts with no
 * screen shown (a screen an earlier test left resumed would keep the quiet sync off), and in the
 * JVM's zone (user.timezone, set by surefire): Robolectric's reset after a test restores the zone in
 * force when its alarm shadow was loaded, which may be one an earlier test set.
 */
public class TestPrometheusApplication extends PrometheusApplication {

    @Override
    public void onCreate() {
        PrometheusApi api = PrometheusApi.getInstance();
        if (api != null) {
            api.getRequestQueue().stop();
        }
        for (String root : new String[] {"com/obladex", "com/evlaria"}) {
            try (Stream<Path> files = Files.walk(Paths.get("target/classes", root))) {
                files.map(Path::toString).filter(f -> f.endsWith(".class")).forEach(TestPrometheusApplication::reset);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        activityPaused();
        TimeZone.setDefault(TimeZone.getTimeZone(System.getProperty("user.timezone")));
        PrometheusUtils.resetTheCurrentDayValues();
        super.onCreate();
    }

    private static String source(Class<?> c) throws IOException {
        Path file = Paths.get("src/main/java", c.getName().replaceAll("\\$.*", "").replace('.', '/') + ".java");
        return Files.exists(file) ? new String(Files.readAllBytes(file), "UTF-8") : "";
    }

    private static Object newInstance(Class<?> c) throws ReflectiveOperationException {
        java.lang.reflect.Constructor<?> constructor = c.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static void reset(String classFile) {
        String name = classFile.substring("target/classes/".length(), classFile.length() - 6).replace('/', '.');
        try {
            Class<?> c = Class.forName(name, false, TestPrometheusApplication.class.getClassLoader());
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                if (f.getType() == c && !Modifier.isFinal(f.getModifiers())) {
                    // A singleton made where it is declared is made anew, as the class's loading would.
                    boolean declaredNew = java.util.regex.Pattern.compile("static[^;=]* " + f.getName() + " = new ").matcher(source(c)).find();
                    f.set(null, declaredNew ? newInstance(c) : null);
                } else if (Bus.class.isAssignableFrom(f.getType()) && f.get(null) != null) {
                    for (String map : new String[] {"handlersByType", "producersByType"}) {
                        Field m = Bus.class.getDeclaredField(map);
                        m.setAccessible(true);
                        ((Map<?, ?>) m.get(f.get(null))).clear();
                    }
                }
            }
        } catch (Throwable e) {
            // A class that cannot be loaded here holds no state.
        }
    }
}
