package live.hala;

import backend.Backend;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.runners.model.FrameworkMethod;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's runner with the backend stand-in: unless -Dhala.server names a running one, it
 * starts the stand-in once for the whole test JVM (HTTP on a free port, its websocket on the next)
 * and points the app at it through the server setting, before Robolectric boots the app.
 */
public class StandInRunner extends RobolectricTestRunner {
  private static Backend backend;

  public StandInRunner(Class<?> test) throws Exception {
    super(test);
    start();
  }

  /**
   * The stand-in stays outside the sandbox; this also gives these tests a sandbox of their
   * own, so the app's classes (ServerUrls reads the setting once) load after the setting is made,
   * even when tests with the plain runner ran first in this JVM.
   */
  @Override
  protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
    return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
        .doNotAcquireClass(Backend.class).build();
  }

  /**
   * Each test has a data folder of its own, but androidx's FileProvider keeps the roots of the
   * first one in a static cache: it is emptied before each test.
   */
  @Override
  protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
    ReflectionHelpers.<Map<?, ?>>getStaticField(
        sandbox.bootstrappedClass(androidx.core.content.FileProvider.class), "sCache").clear();
    super.beforeTest(sandbox, method, bootstrappedMethod);
  }

  private static synchronized void start() throws Exception {
    if (backend != null || !System.getProperty("hala.server", "").isEmpty()) return;
    for (int tries = 0; backend == null; tries++) {
      int port;
      try (ServerSocket a = new ServerSocket(0)) {
        port = a.getLocalPort();
      }
      try (ServerSocket b = new ServerSocket(port + 1)) {
        b.setReuseAddress(true);
      } catch (Exception busy) {
        continue; // the websocket takes the next port
      }
      try {
        backend = Backend.start(port);
      } catch (Exception e) {
        if (tries > 10) throw e;
      }
    }
    System.setProperty("hala.server", "http://127.0.0.1:" + backend.port());
  }
}
