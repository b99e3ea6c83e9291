/*
 * Runs each test of a class in a child JVM of its own, so statics set by one test never reach
 * another. In the parent, run forks one child per test through a thread pool and reports the
 * results in the class's test order. Each child enters main with a class name and a method name.
 * main runs just that method through JUnitCore, where run sees the child property and behaves as a
 * plain Robolectric runner. A child's exit code tells pass or fail, and its log becomes the
 * failure message.
 */
package cn.m4399.operate;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test in a process of its own, as each start of the app is: the SDK keeps its state in
 * statics (its singletons, the native library it loads), which one JVM would carry from test to
 * test. The tests of a class run side by side, each with its own game server stand-in.
 */
public class ProcessPerTest extends RobolectricTestRunner {
    private static final String CHILD = "processpertest.child";
    private static final String HOSTS = "-Djdk.net.hosts.file=";

    public ProcessPerTest(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    public void run(RunNotifier notifier) {
        if (Boolean.getBoolean(CHILD)) {
            super.run(notifier);
            return;
        }
        // The pool size comes from the processPerTest.jobs property, or else the smaller of 4 and
        // the CPU count; on 8 CPUs at most 4 children run at once.
        ExecutorService pool = Executors.newFixedThreadPool(Integer.getInteger("processPerTest.jobs", Math.min(4, Runtime.getRuntime().availableProcessors())));
        List<Description> tests = getDescription().getChildren();
        List<Future<String>> runs = new ArrayList<>();
        for (Description test : tests) {
            runs.add(pool.submit(() -> fork(test)));
        }
        // Each started event fires only when that test's turn comes. A future that throws, as when
        // a fork can't start, fails that test.
        for (int i = 0; i < tests.size(); i++) {
            notifier.fireTestStarted(tests.get(i));
            try {
                String failure = runs.get(i).get();
                if (failure != null) {
                    notifier.fireTestFailure(new Failure(tests.get(i), new AssertionError(failure)));
                }
            } catch (Exception e) {
                notifier.fireTestFailure(new Failure(tests.get(i), e));
            }
            notifier.fireTestFinished(tests.get(i));
        }
        pool.shutdown();
    }

    /**
     * Runs one test in a new JVM with this one's settings; null when it passes, else its output.
     */
    private static String fork(Description test) throws Exception {
        File dir = Files.createTempDirectory("process-per-test").toFile();
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // Only JVM options are copied. Any hosts-file option is dropped because each child gets
        // its own, inside its own temp directory.
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (!arg.startsWith(HOSTS)) {
                command.add(arg);
            }
        }
        command.add(HOSTS + new File(dir, "hosts"));
        command.add("-D" + CHILD + "=true");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(ProcessPerTest.class.getName());
        command.add(test.getClassName());
        command.add(test.getMethodName());
        File log = new File(dir, "output.txt");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        if (process.waitFor() == 0) {
            return null;
        }
        String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Keeps the log's last 8000 characters: a 10000-character log yields characters 2000
        // onward, and a shorter log is kept whole.
        return output.substring(Math.max(0, output.length() - 8000));
    }

    public static void main(String[] args) throws Exception {
        System.setProperty(CHILD, "true");
        Result result = new JUnitCore().run(Request.method(Class.forName(args[0]), args[1]));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.out.flush();
        // A run of zero tests, as when the method name matches nothing, also exits with 1.
        System.exit(result.wasSuccessful() && result.getRunCount() == 1 ? 0 : 1);
    }
}
