/*
 * Supplies the launch and call helpers used by the other tests, plus Robolectric shadows that
 * stand in for WebView pieces. One shadow reports document-start scripts as supported behind a
 * switch, one records each installed script with its allowed origins, and one replaces the service
 * worker controller with an inert stub. mulai clears the recordings and launches MainActivity, and
 * panggil posts a call and polls the WebView for the matching reply. Run as a test, jalankan
 * reports on the launch and replays a call file.
 */
package com.drarinex.app;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Peluncur: bagian host (Android) di bawah Robolectric. Meluncurkan MainActivity, lalu memainkan
 * halaman server: setiap baris berkas -Dpanggilan=BERKAS adalah satu panggilan JSON
 * {"pluginId","methodName","options"} yang dikirim ke antarmuka "androidBridge" seperti
 * native-bridge.js; jawaban yang dikirim bridge ke halaman dicetak satu baris per panggilan.
 */
@RunWith(RobolectricTestRunner.class)
public class Peluncur {

  /** Pengganti WebView ponsel: mendukung DOCUMENT_START_SCRIPT (bisa dimatikan). */
  @Implements(value = WebViewFeature.class, isInAndroidSdk = false)
  public static class FiturWebView {
    /**
     * Static, so any test that clears it must set it back.
     */
    static boolean skripAwal = true;

    @Implementation
    protected static boolean isFeatureSupported(String fitur) {
      return skripAwal && WebViewFeature.DOCUMENT_START_SCRIPT.equals(fitur);
    }
  }

  /** Pengganti WebView ponsel: mencatat skrip awal dokumen beserta aturan asalnya. */
  @Implements(value = WebViewCompat.class, isInAndroidSdk = false)
  public static class SkripAwal {
    /**
     * Parallel lists: aturan at index i holds the origin set that came with skrip at index i.
     */
    static final List<String> skrip = new ArrayList<>();
    static final List<Set<String>> aturan = new ArrayList<>();

    @Implementation
    protected static ScriptHandler addDocumentStartJavaScript(WebView webView, String js, Set<String> asal) {
      skrip.add(js);
      aturan.add(asal);
      return null;
    }
  }

  /** Pengganti ServiceWorkerController: di sini tidak ada penyedia WebView. */
  @Implements(ServiceWorkerController.class)
  public static class PengendaliServiceWorker {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // A stub whose settings are null and whose client setter does nothing.
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient klien) {}
      };
    }
  }

  /**
   * Counter behind callbackId; it is static, so ids keep rising across launches within one run.
   */
  private static int nomor;

  /** Meluncurkan MainActivity seperti Android, dengan paket WebView yang berversi. */
  static MainActivity mulai() {
    // Cleared on each launch so the lists hold only this launch's scripts.
    SkripAwal.skrip.clear();
    SkripAwal.aturan.clear();
    PackageInfo paket = new PackageInfo();
    paket.packageName = "com.google.android.webview";
    paket.versionName = "120.0.6099.0";
    // Gives the shadow a WebView package with a version name, so launch code that queries the
    // current WebView package finds one.
    ShadowWebView.setCurrentWebViewPackage(paket);
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Mengirim satu panggilan seperti native-bridge.js dan menunggu jawabannya untuk halaman. */
  static JSONObject panggil(MainActivity aktivitas, String panggilan) throws Exception {
    String id = String.valueOf(++nomor);
    ShadowWebView layar = shadowOf(aktivitas.getBridge().getWebView());
    MessageHandler bridge = (MessageHandler) layar.getJavascriptInterface("androidBridge");
    // The reply echoes this callbackId, and the loop below matches on it.
    bridge.postMessage(new JSONObject(panggilan).put("callbackId", id).toString());
    String awalan = "window.Capacitor.fromNative(";
    // Up to 1000 rounds, each running pending main-looper tasks and then sleeping 10 ms, so
    // roughly ten seconds of waiting; each round checks only the last evaluated script.
    for (int i = 0; i < 1000; i++) {
      ShadowLooper.idleMainLooper();
      String js = layar.getLastEvaluatedJavascript();
      if (js != null && js.startsWith(awalan)) {
        // Drops the prefix and the last character, so window.Capacitor.fromNative({...}) yields
        // {...}; a reply for another callbackId is skipped.
        JSONObject jawaban = new JSONObject(js.substring(awalan.length(), js.length() - 1));
        if (id.equals(jawaban.getString("callbackId"))) return jawaban;
      }
      Thread.sleep(10);
    }
    throw new AssertionError("Tidak ada jawaban untuk " + panggilan);
  }

  @Test
  public void jalankan() throws Exception {
    MainActivity aktivitas = mulai();
    System.out.println("server: " + aktivitas.getBridge().getServerUrl());
    List<String> skrip = SkripAwal.skrip;
    for (int i = 0; i < skrip.size(); i++) {
      System.out.println("skrip awal untuk " + SkripAwal.aturan.get(i) + ": " + skrip.get(i).length() + " karakter");
    }
    // Yang terakhir dipasang MainActivity sesudah super.onCreate.
    if (!skrip.isEmpty()) Files.writeString(Paths.get("target/skrip-awal.js"), skrip.get(skrip.size() - 1));
    // Without -Dpanggilan the run ends after the launch report.
    String berkas = System.getProperty("panggilan", "");
    if (berkas.isEmpty()) return;
    for (String baris : Files.readAllLines(Paths.get(berkas))) {
      if (!baris.isBlank()) System.out.println(panggil(aktivitas, baris));
    }
  }
}
