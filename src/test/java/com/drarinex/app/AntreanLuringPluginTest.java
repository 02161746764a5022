/*
 * Exercises the AntreanLuring plugin end to end by sending calls through Peluncur.panggil into the
 * bridge of a freshly launched MainActivity. Options are relaxed JSON with single-quoted strings,
 * and p returns either the reply data or the error object. The assertions cover several
 * behaviours: ids are lowercased, a repeat save keeps the first entry, and batang must lie between
 * 0 and 200. They also cover the split of tolak, hapus and tutup between rejected and unrejected
 * entries, account memory kept apart from queue entries, and the server check.
 */
package com.drarinex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Setiap panggilan lewat "androidBridge" MainActivity, seperti dari halaman server. */
@RunWith(RobolectricTestRunner.class)
public class AntreanLuringPluginTest {

  /**
   * Already wrapped in single quotes so they drop straight into option strings; the upper-case hex
   * in A and U1 lets tests check that the plugin hands ids back lowercased.
   */
  private static final String A = "'AAAAAAAA-0000-4000-8000-000000000001'";
  private static final String B = "'bbbbbbbb-0000-4000-8000-000000000002'";
  private static final String U1 = "'11111111-0000-4000-8000-00000000000A'";
  private static final String U2 = "'22222222-0000-4000-8000-00000000000b'";

  private MainActivity aktivitas;

  @Before
  public void mulai() {
    aktivitas = Peluncur.mulai();
  }

  /** Data jawaban, atau objek galat bila ditolak. */
  private JSONObject p(String metode, String opsi) throws Exception {
    // On failure the error object is returned so tests can read its code, such as TIDAK_VALID; on
    // success the data may be null if the reply carries none.
    JSONObject j = Peluncur.panggil(aktivitas, "{pluginId:'AntreanLuring',methodName:'" + metode + "',options:" + opsi + "}");
    return j.getBoolean("success") ? j.optJSONObject("data") : j.getJSONObject("error");
  }

  private JSONArray daftar(String opsi) throws Exception {
    return p("daftar", opsi).getJSONArray("items");
  }

  private void simpan(String id, String pengguna) throws Exception {
    p("simpan", "{id:" + id + ",userId:" + pengguna + ",batang:5}");
  }

  @Test
  public void simpanDanDaftar() throws Exception {
    JSONObject b = p("simpan", "{id:" + B + ",userId:" + U2 + ",batang:0}");
    assertEquals("bbbbbbbb-0000-4000-8000-000000000002", b.getString("id"));
    // The pause makes A's dicatatPada strictly later than B's, which the next assertion and the
    // list order depend on.
    Thread.sleep(5);
    JSONObject a = p("simpan", "{id:" + A + ",userId:" + U1 + ",batang:200,suasana:'berat'}");
    assertEquals("aaaaaaaa-0000-4000-8000-000000000001", a.getString("id"));
    assertTrue(a.getLong("dicatatPada") > b.getLong("dicatatPada"));
    // The same id in lower case with other fields; the listing below still shows batang 200 and
    // suasana berat, so a repeat save leaves the first entry as it was.
    p("simpan", "{id:" + A.toLowerCase() + ",userId:" + U1 + ",batang:7}");

    JSONArray semua = daftar("{}");
    assertEquals(2, semua.length());
    // B was saved first, so it is listed first, and its missing suasana reads back as JSON null.
    assertEquals(b.getString("id"), semua.getJSONObject(0).getString("id"));
    assertTrue(semua.getJSONObject(0).isNull("suasana"));
    JSONArray daftarU1 = daftar("{userId:" + U1 + "}");
    assertEquals(1, daftarU1.length());
    JSONObject milikU1 = daftarU1.getJSONObject(0);
    assertEquals("11111111-0000-4000-8000-00000000000a", milikU1.getString("userId"));
    assertEquals(200, milikU1.getInt("batang"));
    assertEquals("berat", milikU1.getString("suasana"));
    assertEquals("TIDAK_VALID", p("daftar", "{userId:'bukan-uuid'}").getString("code"));
  }

  @Test
  public void simpanMenolakMasukanBuruk() throws Exception {
    assertEquals("TIDAK_VALID", p("simpan", "{id:'bukan-uuid',userId:" + U1 + ",batang:1}").getString("code"));
    // 201 is one past the accepted top of 200; 0 was accepted in the previous test.
    assertEquals("TIDAK_VALID", p("simpan", "{id:" + A + ",userId:" + U1 + ",batang:201}").getString("code"));
    assertEquals("TIDAK_VALID", p("simpan", "{id:" + A + ",userId:" + U1 + ",batang:1,suasana:'marah'}").getString("code"));
    assertEquals(0, daftar("{}").length());
  }

  @Test
  public void tolakHapusTutup() throws Exception {
    simpan(A, U1);
    simpan(B, U2);
    assertEquals(1, p("tolak", "{id:" + A + ",alasan:'kedaluwarsa'}").getInt("ditandai"));
    // A second tolak on an already rejected id marks nothing and keeps the first reason, as the
    // check of alasan below shows.
    assertEquals(0, p("tolak", "{id:" + A + ",alasan:'tanpa-rencana'}").getInt("ditandai"));
    assertEquals("TIDAK_VALID", p("tolak", "{id:" + B + ",alasan:'lain'}").getString("code"));
    JSONObject ditolak = daftar("{userId:" + U1 + "}").getJSONObject(0).getJSONObject("ditolak");
    assertEquals("kedaluwarsa", ditolak.getString("alasan"));
    assertTrue(ditolak.getLong("pada") > 0);
    assertFalse(daftar("{userId:" + U2 + "}").getJSONObject(0).has("ditolak"));

    // hapus removes only unrejected entries and tutup only rejected ones, so each pair first
    // misses with 0 and then hits with 1.
    assertEquals(0, p("hapus", "{id:" + A + "}").getInt("dihapus"));
    assertEquals(0, p("tutup", "{id:" + B + "}").getInt("dihapus"));
    assertEquals(1, p("hapus", "{id:" + B + "}").getInt("dihapus"));
    assertEquals(1, p("tutup", "{id:" + A + "}").getInt("dihapus"));
    assertEquals(0, daftar("{}").length());
  }

  @Test
  public void ingatAkunDanLupakan() throws Exception {
    assertTrue(p("akun", "{}").isNull("akun"));
    p("ingatAkun", "{userId:" + U1 + ",nama:'Rina',zona:'Asia/Makassar'}");
    // Neither refused call, with 101 characters or with a space in the zone, replaces the stored
    // Rina account.
    assertEquals("TIDAK_VALID", p("ingatAkun", "{userId:" + U2 + ",nama:'" + "n".repeat(101) + "',zona:'Asia/Jakarta'}").getString("code"));
    assertEquals("TIDAK_VALID", p("ingatAkun", "{userId:" + U2 + ",nama:'Budi',zona:'Asia Jakarta'}").getString("code"));
    JSONObject akun = p("akun", "{}").getJSONObject("akun");
    assertEquals("11111111-0000-4000-8000-00000000000a", akun.getString("userId"));
    assertEquals("Rina", akun.getString("nama"));
    assertEquals("Asia/Makassar", akun.getString("zona"));

    simpan(A, U1);
    p("lupakanAkun", "{}");
    assertTrue(p("akun", "{}").isNull("akun"));
    // Forgetting the account leaves the queue entry saved for U1.
    assertEquals(1, daftar("{}").length());
  }

  @Test
  public void alamatDanCekServer() throws Exception {
    assertEquals("http://localhost", p("alamatServer", "{}").getString("alamat"));
    // Listens where the plugin says the server is; the handler answers 404 with no body, and
    // cekServer still reports connected, so any HTTP reply counts.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 80), 0);
    server.createContext("/", tukar -> {
      tukar.sendResponseHeaders(404, -1);
      tukar.close();
    });
    server.start();
    try {
      assertTrue(p("cekServer", "{}").getBoolean("tersambung"));
    } finally {
      server.stop(0);
    }
    assertFalse(p("cekServer", "{}").getBoolean("tersambung"));
  }
}
