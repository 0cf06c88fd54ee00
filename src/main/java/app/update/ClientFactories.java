package app.update;

import android.content.Context;

import client.ClientConfig;

/**
 * Backs ClientFactory.DEFAULT; create always returns null, so callers get no client.
 */
public final class ClientFactories {
  static {
    // Reads the default factory so that ClientFactory gets initialized.
    ClientFactory defaultFactory = ClientFactory.DEFAULT;
  }

  // No client is provided by default.
  public static ApiClient create(ClientConfig config, Context context) {
    return null;
  }
}
