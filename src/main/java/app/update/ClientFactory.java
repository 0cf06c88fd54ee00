/*
 * Builds ApiClient instances; DEFAULT forwards to ClientFactories.create, which returns null.
 */
package app.update;

import android.content.Context;

import client.ClientConfig;

public interface ClientFactory {
  ApiClient create(ClientConfig config, Context context);

  ClientFactory DEFAULT = ClientFactories::create;
}
