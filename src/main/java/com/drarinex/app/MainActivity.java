/*
 * Starts the Capacitor bridge activity with the local queue plugin registered. It then injects the
 * bridge and selected plugin scripts into every document loaded from the server origin. The
 * injection runs after super.onCreate, so the bridge exists, and is skipped when there is no
 * server URL or the WebView lacks document-start scripts.
 */
package com.drarinex.app;

import android.os.Bundle;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSExport;
import com.getcapacitor.Logger;
import com.getcapacitor.PluginHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Memasang bridge Capacitor untuk layar luring sebagai skrip awal dokumen,
 * terbatas pada asal alamat server.
 */
public class MainActivity extends BridgeActivity {

  /**
   * Only these plugins get JS proxies in the injected script; names the bridge does not know are
   * skipped.
   */
  private static final String[] PLUGIN_LAYAR_LURING = {
      "AntreanLuring",
      "LocalNotifications"
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Must come before super.onCreate, which builds the bridge from the registered plugins.
    registerPlugin(AntreanLuringPlugin.class);
    super.onCreate(savedInstanceState);
    pasangBridgeLayarLuring();
  }

  private void pasangBridgeLayarLuring() {
    Bridge bridge = getBridge();
    if (bridge == null || bridge.getServerUrl() == null) return;
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;

    try {
      List<PluginHandle> plugins = new ArrayList<>();
      for (String namaPlugin : PLUGIN_LAYAR_LURING) {
        PluginHandle plugin = bridge.getPlugin(namaPlugin);
        if (plugin != null) plugins.add(plugin);
      }

      // Serves as both WEBVIEW_SERVER_URL and the only allowed origin, so the script runs only on
      // that origin's pages.
      String alamatServer = bridge.getScheme() + "://" + bridge.getHost();
      // Global helpers and the server URL come first, then the bridge, then the plugin proxies
      // that use it.
      String skrip =
          JSExport.getGlobalJS(this, bridge.getConfig().isLoggingEnabled(), bridge.isDevMode()) +
          "\n\nwindow.WEBVIEW_SERVER_URL = '" + alamatServer + "';\n\n" +
          JSExport.getBridgeJS(this) +
          "\n\n" +
          JSExport.getPluginJS(plugins);

      WebViewCompat.addDocumentStartJavaScript(
          bridge.getWebView(),
          skrip,
          Collections.singleton(alamatServer)
      );
    } catch (Exception gagal) {
      // Kegagalan hanya dicatat; aplikasi tetap berjalan.
      Logger.error("Bridge layar luring tidak terpasang", gagal);
    }
  }
}
