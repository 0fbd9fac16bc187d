/*
 * Builds and checks game installations under an Installation directory. verifySteam compares a
 * source folder with a bundled JSON profile by archive names, sizes and SHA-256 digests, plus a
 * fixed digest of the executable; steam() then prepares a new uniquely named root and probes it
 * with checkRuntime. patch() unpacks a chosen ZIP into a new patch directory and builds a second
 * root from the installed source and that patch. On failure the generated directories are removed,
 * and removeGenerated deletes only directories whose name fits the generated pattern and that
 * resolve to the installation's own child. Cancelling works by interrupting the thread, which is
 * checked between chunks and phases.
 */
package org.jalvedex.port;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

final class GameInstaller {
  /**
   * Pairs the new root directory with its edition, "vanilla" or "korean".
   */
  static final class Result {
    final File root;
    final String edition;
    Result(File root, String edition) { this.root=root; this.edition=edition; }
  }

  interface Progress { void update(String phase, long done, long total); }

  /**
   * isInterrupted() leaves the flag set, so later checks also see the cancel.
   */
  private static void canceled() throws InterruptedIOException {
    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Installation canceled");
  }

  static String digest(File file, Progress progress, long done, long total) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[1048576];
      long reported = 0;
      for (long current = 0;;) {
        int count = input.read(buffer);
        if (count == -1) break;
        canceled();
        digest.update(buffer, 0, count);
        current += count;
        // 16 << 20 is 16 MiB, so progress is reported at most once per 16 MiB; adding done makes
        // the figure cover every file, not just this one.
        if (current - reported >= (16 << 20)) {
          reported = current;
          progress.update("verifying", done + current, total);
        }
      }
    }
    StringBuilder output = new StringBuilder();
    // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64 characters.
    for (byte value : digest.digest()) output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return output.toString();
  }

  static void verifySteam(Context context, File source, Progress progress) throws Exception {
    JSONObject profile = SteamResources.assetJson(context, "steam-profile/source-profile.json", 1 << 20);
    JSONArray archives = profile.getJSONArray("archives");
    Set<String> names = new HashSet<>();
    long total = 0;
    for (int i = 0; i < archives.length(); ++i) {
      JSONObject archive = archives.getJSONObject(i);
      names.add(archive.getString("name"));
      total += archive.getLong("bytes");
    }
    // The suffix match ignores case, but the names are then compared exactly; if listFiles returns
    // null, the empty set fails the comparison unless the profile lists no archives.
    File[] archivesOnDisk = source.listFiles(child -> child.isFile() && child.getName().toLowerCase(Locale.ROOT).endsWith(".hfa"));
    Set<String> disk = new HashSet<>();
    if (archivesOnDisk != null) for (File archive : archivesOnDisk) disk.add(archive.getName());
    // Any extra or missing archive fails, not only a wrong count.
    if (!disk.equals(names)) throw new IOException("Unsupported or incomplete Steam game archives");
    File executable = new File(source, "WoH.exe");
    // The executable is hashed with a no-op progress callback, so it adds nothing to the reported
    // totals.
    if (!executable.isFile() || !digest(executable, (phase,done,all) -> {}, 0, executable.length()).equals("7a718cfca3fccafd9d7984e41206473a6152098d6e0f7374c52abf1581b6ad9a"))
      throw new IOException("Unsupported Steam game version");
    long done = 0;
    for (int i = 0; i < archives.length(); ++i) {
      JSONObject expected = archives.getJSONObject(i);
      File file = new File(source, expected.getString("name"));
      // The cheap length check runs first, so wrong-size files are rejected without hashing.
      if (file.length() != expected.getLong("bytes") || !digest(file, progress, done, total).equals(expected.getString("sha256")))
        throw new IOException("Unsupported or corrupt Steam file: " + file.getName());
      done += file.length();
      progress.update("verifying", done, total);
    }
  }

  static Result steam(Context context, File parent, Progress progress) throws Exception {
    verifySteam(context, parent, progress);
    Installation installation = new Installation(context);
    // The random UUID keeps roots apart and produces a name that removeGenerated accepts.
    File root = installation.child("game-steam-" + UUID.randomUUID());
    try {
      // The preparing phase reports 0 of 0, as it has no byte counts.
      SteamResources.prepare(context, parent, root, phase -> progress.update("preparing", 0, 0));
      checkRuntime(root, "vanilla");
      return new Result(root, "vanilla");
    } catch (Exception error) {
      removeGenerated(installation, root);
      throw error;
    }
  }

  static Result patch(Context context, Uri archive, Progress progress) throws Exception {
    Installation installation = new Installation(context);
    JSONObject metadata = installation.read();
    // Needs a ready installation whose backend is "steam", whose source is used as the base.
    if (!installation.ready() || !"steam".equals(metadata.getString("backend"))) throw new IOException("Install the original Steam files before applying the Korean ZIP");
    File source = new SteamResources(context, installation.dataRoot(metadata)).source();
    // One id names both the patch and the root, so the two can be matched later.
    String id = UUID.randomUUID().toString();
    File patch = installation.child("patch-" + id);
    File root = installation.child("game-steam-" + id);
    JSONObject profile = SteamResources.assetJson(context, "steam-profile/source-profile.json", 1 << 20);
    JSONArray files = profile.getJSONObject("koreanPatch").getJSONArray("files");
    long expected = 0;
    for (int i = 0; i < files.length(); ++i) expected += files.getJSONObject(i).getLong("bytes");
    // The check is given the summed sizes of the profile's patch files and 512L << 20 (512 MiB).
    if (!InstallSpace.enough(patch.getParentFile().getUsableSpace(), expected, 0, 512L << 20)) throw new IOException(context.getString(R.string.setup_storage));
    // Cleanup runs in finally while complete is false, so interrupts and errors that are not
    // Exceptions also remove both directories.
    boolean complete = false;
    try {
      InputStream input = context.getContentResolver().openInputStream(archive);
      if (input == null) throw new IOException("Cannot read selected ZIP");
      KoreanPatch.unpack(input, patch, files, (done, total) -> {
        // Checking cancel inside the callback lets an unpack stop partway.
        canceled();
        progress.update("importing", done, total);
      });
      canceled();
      SteamResources.prepare(context, source, root, patch, phase -> progress.update("preparing", 0, 0));
      canceled();
      checkRuntime(root, "korean");
      complete = true;
      return new Result(root, "korean");
    } finally {
      if (!complete) {
        removeGenerated(installation, root);
        removeGenerated(installation, patch);
      }
    }
  }

  static void discard(Context context, Result result) throws Exception {
    Installation installation = new Installation(context);
    // The root currently recorded in the installation metadata is never discarded.
    if (installation.read().optString("root").equals(result.root.getName())) return;
    if (SteamResources.available(result.root)) {
      // The root's ready marker is JSON; its "patch" entry names the patch directory to remove
      // with it.
      JSONObject metadata = new JSONObject(new String(Files.readAllBytes(new File(result.root, ".steam-ready").toPath()), StandardCharsets.UTF_8));
      if (metadata.has("patch")) removeGenerated(installation, new File(metadata.getString("patch")));
    }
    removeGenerated(installation, result.root);
  }

  private static void removeGenerated(Installation installation, File target) throws Exception {
    String name = target.getName();
    // The name must be a prefix plus 36 hex or dash characters, the length of a UUID string, and
    // must also equal the installation's child of that name after canonicalising.
    if (!name.matches("(?:game-steam-|patch-)[a-f0-9-]{36}") || !installation.child(name).equals(target.getCanonicalFile()))
      throw new IOException("Refusing cleanup outside generated installation");
    if (!target.exists()) return;
    try (Stream<Path> tree = Files.walk(target.toPath())) {
      // Reverse order deletes children before their parent directories.
      for (Path path : (Iterable<Path>) tree.sorted(Comparator.reverseOrder())::iterator)
        Files.deleteIfExists(path);
    }
  }

  static void checkRuntime(File root, String edition) throws Exception {
    // The korean edition runs with language "ko" and every other edition with "en".
    long handle = NativeBridge.createConfigured(root.getPath(), edition, edition.equals("korean") ? "ko" : "en");
    try {
      JSONObject state = new JSONObject(NativeBridge.snapshot(handle));
      // A non-empty error field in the first snapshot fails the check; the handle is destroyed
      // either way.
      if (!state.optString("error").isEmpty()) throw new IOException(state.optString("error"));
    } finally { NativeBridge.destroy(handle); }
  }

  private GameInstaller() {}
}
