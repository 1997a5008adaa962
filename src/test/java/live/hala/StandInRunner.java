package live.hala;

import backend.Backend;

import java.net.ServerSocket;

import org.junit.runners.model.FrameworkMethod;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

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
   * The stand-in is another machine: it stays out of the sandbox. That also gives these
   * tests a sandbox of their own, whose app reads the server setting, even after plain Robolectric
   * tests booted the app without it in this JVM.
   */
  @Override
  protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
    return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
        .doNotAcquireClass(Backend.class)
        .build();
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
