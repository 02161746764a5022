package com.drarinex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSExport;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void mulaiMendaftarkanPluginDanAlamatServer() {
    Bridge bridge = Peluncur.mulai().getBridge();
    assertNotNull(bridge.getPlugin("AntreanLuring"));
    assertNotNull(bridge.getPlugin("LocalNotifications"));
    assertEquals("http://localhost", bridge.getServerUrl());
  }

  @Test
  public void skripAwalDipasangSekaliUntukAsalServer() throws Exception {
    MainActivity aktivitas = Peluncur.mulai();
    Bridge bridge = aktivitas.getBridge();
    // Global JS, the server URL assignment, bridge JS and the JS of both plugins, joined by blank
    // lines.
    String harapan = JSExport.getGlobalJS(aktivitas, bridge.getConfig().isLoggingEnabled(), bridge.isDevMode())
        + "\n\nwindow.WEBVIEW_SERVER_URL = 'http://localhost';\n\n" + JSExport.getBridgeJS(aktivitas) + "\n\n"
        + JSExport.getPluginJS(List.of(bridge.getPlugin("AntreanLuring"), bridge.getPlugin("LocalNotifications")));
    List<String> skrip = Peluncur.SkripAwal.skrip;
    int i = skrip.indexOf(harapan);
    assertTrue(i >= 0);
    // Equal first and last positions mean the script was installed exactly once.
    assertEquals(i, skrip.lastIndexOf(harapan));
    assertEquals(Set.of("http://localhost"), Peluncur.SkripAwal.aturan.get(i));
  }

  @Test
  public void tanpaFiturTidakAdaSkripDanAplikasiTetapJalan() {
    // This flag is static and shared with every other test, hence the restore in finally.
    Peluncur.FiturWebView.skripAwal = false;
    try {
      assertNotNull(Peluncur.mulai().getBridge().getPlugin("AntreanLuring"));
      assertTrue(Peluncur.SkripAwal.skrip.isEmpty());
    } finally {
      Peluncur.FiturWebView.skripAwal = true;
    }
  }
}
