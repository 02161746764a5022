/*
 * Stores queued entries and a small key-value account record in a local SQLite database, exposes
 * them to the web layer as Capacitor plugin methods, and checks whether the server answers. load()
 * creates the Basis helper that every method then uses, so it must run before any call. New
 * entries start as 'menunggu' through simpan. While waiting they can be deleted (hapus) or marked
 * rejected (tolak), and rejected ones are removed with tutup. Ids and user ids are checked as
 * UUIDs and stored lowercase, so lookups match whatever case the caller sends.
 */
package com.drarinex.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Jembatan antrean luring: menyimpan catatan dan akun di basis data lokal
 * perangkat, serta memeriksa apakah server dapat dijangkau.
 */
@CapacitorPlugin(name = "AntreanLuring")
public class AntreanLuringPlugin extends Plugin {

  /**
   * Accepts only the 8-4-4-4-12 hex form in either case; callers lowercase the value afterwards,
   * so upper- and lowercase forms of one UUID reach the same row.
   */
  private static final Pattern UUID_POLA = Pattern.compile(
      "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
  );

  // Nama zona waktu bergaya "Benua/Kota", paling banyak tiga bagian.
  private static final Pattern ZONA_POLA = Pattern.compile("^[A-Za-z_]+(/[A-Za-z0-9_+-]+){0,2}$");

  /**
   * Mirrors the CHECK on antrean.suasana, so a bad value gets a TIDAK_VALID rejection instead of a
   * failed insert.
   */
  private static final Set<String> SUASANA = new HashSet<>(Arrays.asList("tenang", "biasa", "berat"));

  /**
   * Mirrors the CHECK on antrean.alasan, so tolak refuses unknown reasons before touching the
   * database.
   */
  private static final Set<String> ALASAN = new HashSet<>(
      Arrays.asList("kedaluwarsa", "tanpa-rencana", "tidak-valid")
  );

  /**
   * Set in load() and shared by every plugin method.
   */
  private Basis basis;

  @Override
  public void load() {
    basis = new Basis(getContext());
  }

  /**
   * Null fails the test, so a missing required field is rejected by the same check as a malformed
   * one.
   */
  private static boolean uuid(String nilai) {
    return nilai != null && UUID_POLA.matcher(nilai).matches();
  }

  @PluginMethod
  public void simpan(PluginCall call) {
    String id = call.getString("id");
    String pengguna = call.getString("userId");
    Integer batang = call.getInt("batang");
    String suasana = call.getString("suasana");

    // batang must be present and within 0 to 200, the range the table CHECK also enforces; for
    // example, 201 or a missing value is rejected here.
    if (!uuid(id) || !uuid(pengguna) || batang == null || batang < 0 || batang > 200) {
      call.reject("Catatan tidak valid.", "TIDAK_VALID");
      return;
    }
    if (suasana != null && !SUASANA.contains(suasana)) {
      call.reject("Catatan tidak valid.", "TIDAK_VALID");
      return;
    }

    // Written into a new row and returned as dicatatPada; if the id already exists the insert is
    // ignored, so the stored time stays the earlier one while this time is still returned.
    long sekarang = System.currentTimeMillis();

    // status is not set, so new rows get the table default 'menunggu'.
    ContentValues nilai = new ContentValues();
    nilai.put("id", id.toLowerCase());
    nilai.put("user_id", pengguna.toLowerCase());
    nilai.put("dicatat_pada", sekarang);
    nilai.put("batang", batang);
    // A missing mood is stored as SQL NULL, which the suasana CHECK allows.
    if (suasana == null) nilai.putNull("suasana");
    else nilai.put("suasana", suasana);

    // IGNORE, bukan REPLACE: catatan yang sudah ada dengan id yang sama
    // tidak ditimpa.
    basis.getWritableDatabase().insertWithOnConflict(
        "antrean", null, nilai, SQLiteDatabase.CONFLICT_IGNORE
    );

    JSObject hasil = new JSObject();
    hasil.put("id", id.toLowerCase());
    hasil.put("dicatatPada", sekarang);
    call.resolve(hasil);
  }

  @PluginMethod
  public void daftar(PluginCall call) {
    String pengguna = call.getString("userId");
    // userId is optional: null lists the entries of every user, while a present but malformed
    // value is rejected.
    if (pengguna != null && !uuid(pengguna)) {
      call.reject("Akun tidak valid.", "TIDAK_VALID");
      return;
    }

    // This order fixes the cursor indexes 0 to 7 read in the loop below.
    String[] kolom = {"id", "user_id", "dicatat_pada", "batang", "suasana", "status", "alasan", "ditolak_pada"};
    JSArray semua = new JSArray();

    // Oldest first by dicatat_pada; try-with-resources closes the cursor even if building the JSON
    // fails.
    try (Cursor c = basis.getReadableDatabase().query(
        "antrean", kolom,
        pengguna == null ? null : "user_id = ?",
        pengguna == null ? null : new String[] { pengguna.toLowerCase() },
        null, null,
        "dicatat_pada asc"
    )) {
      while (c.moveToNext()) {
        JSObject item = new JSObject();
        item.put("id", c.getString(0));
        item.put("userId", c.getString(1));
        item.put("dicatatPada", c.getLong(2));
        item.put("batang", c.getInt(3));
        item.put("suasana", c.isNull(4) ? JSObject.NULL : c.getString(4));
        // Only rejected rows get a ditolak object; waiting entries have no ditolak key at all.
        if ("ditolak".equals(c.getString(5))) {
          JSObject ditolak = new JSObject();
          ditolak.put("alasan", c.getString(6));
          ditolak.put("pada", c.isNull(7) ? JSObject.NULL : c.getLong(7));
          item.put("ditolak", ditolak);
        }
        semua.put(item);
      }
    }

    JSObject hasil = new JSObject();
    hasil.put("items", semua);
    call.resolve(hasil);
  }

  @PluginMethod
  public void hapus(PluginCall call) {
    String id = call.getString("id");
    if (!uuid(id)) {
      call.reject("Id tidak valid.", "TIDAK_VALID");
      return;
    }

    // Hanya yang masih menunggu yang boleh dihapus.
    int dihapus = basis.getWritableDatabase().delete(
        "antrean",
        "id = ? and status = 'menunggu'",
        new String[] { id.toLowerCase() }
    );

    // id is the primary key, so this is 1 when a waiting entry was removed and 0 when the id is
    // unknown or already rejected.
    JSObject hasil = new JSObject();
    hasil.put("dihapus", dihapus);
    call.resolve(hasil);
  }

  @PluginMethod
  public void tolak(PluginCall call) {
    String id = call.getString("id");
    String alasan = call.getString("alasan");
    // alasan is required and must be one of the three reasons the schema accepts.
    if (!uuid(id) || alasan == null || !ALASAN.contains(alasan)) {
      call.reject("Penolakan tidak valid.", "TIDAK_VALID");
      return;
    }

    ContentValues nilai = new ContentValues();
    nilai.put("status", "ditolak");
    nilai.put("alasan", alasan);
    nilai.put("ditolak_pada", System.currentTimeMillis());

    // Only a waiting entry matches, so a second rejection keeps the first reason and time and
    // returns ditandai 0.
    int ditandai = basis.getWritableDatabase().update(
        "antrean", nilai,
        "id = ? and status = 'menunggu'",
        new String[] { id.toLowerCase() }
    );

    JSObject hasil = new JSObject();
    hasil.put("ditandai", ditandai);
    call.resolve(hasil);
  }

  /** Menghapus catatan yang sudah ditolak. */
  @PluginMethod
  public void tutup(PluginCall call) {
    String id = call.getString("id");
    if (!uuid(id)) {
      call.reject("Id tidak valid.", "TIDAK_VALID");
      return;
    }
    // Matches rejected entries only, so tutup never removes a waiting one; hapus covers the
    // opposite case.
    int dihapus = basis.getWritableDatabase().delete(
        "antrean",
        "id = ? and status = 'ditolak'",
        new String[] { id.toLowerCase() }
    );
    JSObject hasil = new JSObject();
    hasil.put("dihapus", dihapus);
    call.resolve(hasil);
  }

  /**
   * Mengingat pemilik catatan di perangkat sampai dilupakan lewat
   * {@code lupakanAkun}.
   */
  @PluginMethod
  public void ingatAkun(PluginCall call) {
    // nama defaults to an empty string and may be at most 100 characters; zona must fit ZONA_POLA,
    // so 'Asia/Jakarta' passes and 'Asia Jakarta' fails.
    String pengguna = call.getString("userId");
    String nama = call.getString("nama", "");
    String zona = call.getString("zona");
    if (!uuid(pengguna) || nama == null || nama.length() > 100
        || zona == null || !ZONA_POLA.matcher(zona).matches()) {
      call.reject("Akun tidak valid.", "TIDAK_VALID");
      return;
    }

    // All three keys are written in one transaction, so a new user_id is never paired with an old
    // nama or zona.
    SQLiteDatabase db = basis.getWritableDatabase();
    db.beginTransaction();
    try {
      simpanKunci(db, "user_id", pengguna.toLowerCase());
      simpanKunci(db, "nama", nama);
      simpanKunci(db, "zona", zona);
      db.setTransactionSuccessful();
    } finally {
      // Commits only if setTransactionSuccessful ran; an exception in any simpanKunci rolls back
      // all three writes.
      db.endTransaction();
    }
    call.resolve();
  }

  private static void simpanKunci(SQLiteDatabase db, String kunci, String nilai) {
    ContentValues baris = new ContentValues();
    baris.put("kunci", kunci);
    baris.put("nilai", nilai);
    // REPLACE on the kunci primary key overwrites the earlier value, so each key keeps one row.
    db.insertWithOnConflict("akun", null, baris, SQLiteDatabase.CONFLICT_REPLACE);
  }

  @PluginMethod
  public void akun(PluginCall call) {
    // Rows are folded into one JSON object keyed by kunci.
    JSObject berpasangan = new JSObject();
    try (Cursor c = basis.getReadableDatabase().query(
        "akun", new String[] { "kunci", "nilai" }, null, null, null, null, null
    )) {
      while (c.moveToNext()) berpasangan.put(c.getString(0), c.getString(1));
    }

    JSObject hasil = new JSObject();
    // An account counts as remembered only when user_id exists; a missing nama or zona falls back
    // to '' or 'Asia/Makassar'.
    if (berpasangan.has("user_id")) {
      JSObject akun = new JSObject();
      akun.put("userId", berpasangan.getString("user_id"));
      akun.put("nama", berpasangan.getString("nama", ""));
      akun.put("zona", berpasangan.getString("zona", "Asia/Makassar"));
      hasil.put("akun", akun);
    } else {
      hasil.put("akun", JSObject.NULL);
    }
    call.resolve(hasil);
  }

  @PluginMethod
  public void lupakanAkun(PluginCall call) {
    // Clears every account key, so akun then returns null; entries in antrean are kept.
    basis.getWritableDatabase().delete("akun", null, null);
    call.resolve();
  }

  /**
   * Memeriksa sambungan ke server dengan permintaan HEAD langsung dari sisi
   * aplikasi asli.
   */
  @PluginMethod
  public void cekServer(PluginCall call) {
    // With no server URL the method returns false without any network request.
    String alamat = getBridge().getServerUrl();
    boolean tersambung = false;

    if (alamat != null) {
      HttpURLConnection hubung = null;
      try {
        hubung = (HttpURLConnection) new URL(alamat).openConnection();
        hubung.setRequestMethod("HEAD");
        // Connecting and reading may each take up to 4 seconds, so a silent server can hold the
        // call for about 8 seconds.
        hubung.setConnectTimeout(4000);
        hubung.setReadTimeout(4000);
        // Redirects are not followed, so a 3xx answer counts as reached after a single request.
        hubung.setInstanceFollowRedirects(false);
        // Berapa pun kodenya, server sudah menjawab.
        tersambung = hubung.getResponseCode() > 0;
      } catch (IOException gagal) {
        // An unreachable host, a timeout or a malformed URL (MalformedURLException is an
        // IOException) all give false.
        tersambung = false;
      } finally {
        if (hubung != null) hubung.disconnect();
      }
    }

    JSObject hasil = new JSObject();
    hasil.put("tersambung", tersambung);
    call.resolve(hasil);
  }

  /** Alamat server yang dipakai WebView, atau null bila tidak ada. */
  @PluginMethod
  public void alamatServer(PluginCall call) {
    JSObject hasil = new JSObject();
    String alamat = getBridge().getServerUrl();
    // A missing URL is sent as JSON null, not as an absent key.
    hasil.put("alamat", alamat == null ? JSObject.NULL : alamat);
    call.resolve(hasil);
  }

  /**
   * Opens drarinex-luring.db at version 1, and onCreate builds both tables on first use.
   */
  static final class Basis extends SQLiteOpenHelper {

    Basis(Context context) {
      super(context, "drarinex-luring.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // Status antrean hanya dua: menunggu atau ditolak.
      db.execSQL(
          "create table antrean ("
              + "  id text primary key,"
              + "  user_id text not null,"
              + "  dicatat_pada integer not null,"
              + "  batang integer not null check (batang between 0 and 200),"
              + "  suasana text check (suasana in ('tenang', 'biasa', 'berat')),"
              + "  status text not null default 'menunggu' check (status in ('menunggu', 'ditolak')),"
              + "  alasan text check (alasan in ('kedaluwarsa', 'tanpa-rencana', 'tidak-valid')),"
              + "  ditolak_pada integer"
              + ")"
      );
      // Serves the user_id filter in daftar.
      db.execSQL("create index antrean_pengguna on antrean (user_id, status)");
      // Pasangan kunci-nilai untuk data akun.
      db.execSQL("create table akun (kunci text primary key, nilai text not null)");
    }

    /**
     * The version is still 1, so raising it would reach this method with the tables left
     * unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int lama, int baru) {
      // Belum ada pemutakhiran skema.
    }
  }
}
