/*
 * Makes JUnit run each test class inside MicroEmulator. The emulator is started headless once per
 * JVM. The test class is then loaded again through its MIDlet class loader, and the runner runs
 * that copy. The emulator uses an in-memory record store, so saves last only as long as the JVM
 * run.
 */
package support;

import java.io.File;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class inside the phone: MicroEmulator is started headless once with an idle MIDlet,
 * and the test class is loaded again by its MIDlet class loader, so the game classes are those
 * the phone runs (resources found as on the phone).
 */
public class PhoneRunner extends BlockJUnit4ClassRunner {
    public PhoneRunner(Class<?> testClass) throws InitializationError {
        super(reload(testClass));
    }

    /**
     * Synchronized so that two runners built at the same time cannot both start the emulator.
     */
    private static synchronized Class<?> reload(Class<?> testClass) throws InitializationError {
        try {
            // A null class loader means the emulator has not started yet; once it has, this block
            // is skipped.
            if (MIDletResourceLoader.classLoader == null) {
                System.setProperty("java.awt.headless", "true");
                // Both compiled game classes and test classes go on the MIDlet classpath so the
                // reloaded tests can see Phone and the game.
                String path = new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath();
                Headless.main(new String[]{"--quiet", "--rms", "memory", "--resizableDevice", "240", "320", "--appclasspath", path, PhoneMidlet.class.getName()});
            }
            MIDletClassLoader loader = (MIDletClassLoader) MIDletResourceLoader.classLoader;
            Class[] shared = {Test.class, Before.class, Assert.class, RunWith.class, PhoneRunner.class};
            // The JUnit annotations, Assert and this runner must stay the Class objects JUnit
            // already knows. Otherwise @Test and @RunWith on the reloaded class would not be
            // recognized.
            for (int i = 0; i < shared.length; i++) loader.disableClassPreporcessing(shared[i]);
            return Class.forName(testClass.getName(), true, MIDletResourceLoader.classLoader);
        } catch (Exception ex) {
            throw new InitializationError(ex);
        }
    }
}
