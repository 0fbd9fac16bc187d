/*
 * Builds a set of text and JSON data files from tables read at fixed addresses through a SteamPe
 * reader, plus a bytecode array and a resource map supplied by the caller. generate runs five
 * passes in a fixed order: layouts, effects, extra, maps, archive. Each pass reads its tables and
 * checks them against exact counts, ranges and name patterns, throwing an IOException on the first
 * mismatch. Each finished text goes into the shared files map under its output name, so the
 * returned map lists outputs in the order the passes added them.
 */
package org.jalvedex.port;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class SteamMetadata {
  /**
   * Written unchanged into the header line of the exact-layout, gallery, music, checkpoint and
   * archive outputs and into the recipe JSON target field.
   */
  static final String NATIVE_SHA =
      "1a9bdcf53a9e6ff181c9312d1c9186cf97bee2db873e39f29ad6b81c1b8b540b";
  private final SteamPe pe;
  private final SteamAccessors accessors;
  /**
   * Insertion order is kept so output order follows pass order; values are UTF-8 bytes.
   */
  private final Map<String, byte[]> files = new LinkedHashMap<>();

  SteamMetadata(SteamPe pe) {
    this.pe = pe;
    this.accessors = new SteamAccessors(pe);
  }

  private static IOException invalid() {
    return new IOException("Invalid original Steam metadata");
  }

  private long readUnsigned(int address, int width) throws IOException {
    return pe.integer(address, width);
  }

  /**
   * Sign-extends the low width*8 bits by shifting them to the top of the long and back
   * arithmetically; with width 2, a raw 0xFFFE gives shift 48 and yields -2.
   */
  private int readSigned(int address, int width) throws IOException {
    long value = readUnsigned(address, width);
    int shift = 64 - width * 8;
    return (int) (value << shift >> shift);
  }

  /**
   * keepCase is only forwarded to pe.string; the returned text is lower-cased here with
   * Locale.ROOT either way.
   */
  private String name(long address, boolean keepCase) throws IOException {
    return pe.string(address, keepCase).toLowerCase(Locale.ROOT);
  }

  /**
   * Accepts only lower-case letters, digits and underscores followed by .mzp, so later code may
   * strip the last four characters as the suffix.
   */
  private String image(long address) throws IOException {
    String value = name(address, false);
    if (!value.matches("[a-z0-9_]+\\.mzp")) {
      throw invalid();
    }
    return value;
  }

  /**
   * A repeated name replaces the earlier entry in place, keeping its first position.
   */
  private void file(String name, StringBuilder text) {
    files.put(name, text.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Rejects control characters below 0x20. Backslashes are escaped before quotes so the added
   * escapes are not doubled: a"b\ becomes "a\"b\\".
   */
  private static String quote(String value) throws IOException {
    for (int index = 0; index < value.length(); ++index) {
      if (value.charAt(index) < 0x20) {
        throw invalid();
      }
    }
    return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  /**
   * Fields are written via their string form, tab-separated and newline-terminated; with no fields
   * only a newline is written.
   */
  private static void row(StringBuilder text, Object... fields) {
    for (int index = 0; index < fields.length; ++index) {
      if (index > 0) {
        text.append('\t');
      }
      text.append(fields[index]);
    }
    text.append('\n');
  }

  /**
   * Passes run in this order and the first failing check aborts the rest, leaving files holding
   * only the outputs of the passes already finished.
   */
  Map<String, byte[]> generate(byte[] bytecode, Map<String, List<String>> resources) throws Exception {
    layouts();
    effects();
    extra();
    maps();
    archive(bytecode, resources);
    return files;
  }

  /**
   * Reads 10856 records of 72 bytes: two name pointers at +0 and +8, 16-bit width and height at
   * +36/+38 and two signed 32-bit values at +44/+48. The alias name is the key when present,
   * otherwise the primary; the TreeMaps sort every output by key.
   */
  private void layouts() throws Exception {
    TreeMap<String, int[]> layouts = new TreeMap<>();
    TreeMap<String, String[]> recipes = new TreeMap<>();
    HashSet<String> usePlayer = new HashSet<>();
    int blank = 0;
    int split = 0;
    for (int slot = 0; slot < 10856; ++slot) {
      // Slot 2, for example, starts at 3101448 + 144 = 3101592.
      int address = 3101448 + slot * 72;
      long encrypted = readUnsigned(address, 8);
      long plaintext = readUnsigned(address + 8, 8);
      // Both pointers zero marks an empty slot, which is only counted.
      if (encrypted == 0 && plaintext == 0) {
        ++blank;
        continue;
      }
      // A record with only the second pointer set is rejected.
      if (encrypted == 0) {
        throw invalid();
      }
      String primary = image(encrypted);
      String alias = plaintext == 0 ? null : image(plaintext);
      String key = alias == null ? primary : alias;
      int width = (int) readUnsigned(address + 36, 2);
      int height = (int) readUnsigned(address + 38, 2);
      // put returning a previous value means two slots share a key, which is rejected along with
      // zero sizes.
      if (width == 0
          || height == 0
          || layouts.put(
                  key,
                  new int[] {width, height, readSigned(address + 44, 4), readSigned(address + 48, 4)})
              != null) {
        throw invalid();
      }
      recipes.put(key, new String[] {primary, alias});
      if (alias != null) {
        ++split;
      }
      // Only these slot ranges go into the player layout files.
      if (slot <= 2490 || (slot >= 6819 && slot <= 10820)) {
        usePlayer.add(key);
      }
    }
    // 10856 slots minus 35 blanks leaves 10821 keys; the player ranges span 2491 + 4002 = 6493
    // slots, so usePlayer reaches 6493 only if none of them is blank or shares a key.
    if (layouts.size() != 10821
        || blank != 35
        || split != 3818
        || usePlayer.size() != 6493) {
      throw invalid();
    }
    StringBuilder exact =
        new StringBuilder(
            "WOHEXACTLAYOUTS1 " + NATIVE_SHA + " 10821\n");
    StringBuilder all = new StringBuilder();
    StringBuilder origins = new StringBuilder();
    StringBuilder names = new StringBuilder();
    StringBuilder recipe =
        new StringBuilder("{\"schema\":1,\"target\":\"" + NATIVE_SHA + "\",\"records\":[");
    // Marks the first JSON record so commas go only between records.
    boolean first = true;
    for (Map.Entry<String, int[]> entry : layouts.entrySet()) {
      String key = entry.getKey();
      // Drops the four-character .mzp suffix that image() guarantees on both name forms.
      String stem = key.substring(0, key.length() - 4);
      int[] value = entry.getValue();
      exact.append(stem);
      for (int field : value) {
        exact.append(' ').append(field);
      }
      exact.append('\n');
      names.append(key).append('\n');
      if (usePlayer.contains(key)) {
        row(all, stem, value[0], value[1]);
        row(origins, stem, value[2], value[3]);
      }
      String[] paths = recipes.get(key);
      if (!first) {
        recipe.append(',');
      }
      first = false;
      recipe.append("{\"key\":").append(quote(key)).append(",\"primary\":").append(quote(paths[0]));
      // A missing alias is written as JSON null rather than a quoted string.
      recipe.append(",\"alias\":").append(paths[1] == null ? "null" : quote(paths[1])).append('}');
    }
    recipe.append("]}");
    // US-ASCII is enough because image() allows only ASCII names.
    byte[] namesBytes = names.toString().getBytes(StandardCharsets.US_ASCII);
    long hash = 0xcbf29ce484222325L;
    // FNV-1a 64-bit over the newline-joined name list; masking with 0xff keeps bytes above 0x7f
    // from sign-extending.
    for (byte value : namesBytes) {
      hash = (hash ^ (value & 0xffL)) * 0x100000001b3L;
    }
    file("native-exact-layouts.tsv", exact);
    file("image-layout.tsv", all);
    file("image-origins.tsv", origins);
    file("bitmap-recipes.json", recipe);
    // Header gives the count and the hash as 16 zero-padded hex digits, followed by the same name
    // list.
    file(
        "native-image-resources.tsv",
        new StringBuilder(
                    String.format(
                    Locale.ROOT,
                    "WOH_NATIVE_IMAGES1 10821 %016x\n",
                    hash))
                .append(names));
  }

  /**
   * Each of 8372 four-byte descriptor addresses points at 8 bytes with fixed values at positions
   * 0, 5, 6 and 7; bytes 1–4 hold the exclusive end frame index. Ends must rise strictly and
   * finish at 28141, so the effects split frames 0–28140 into consecutive runs of 64-byte frame
   * records.
   */
  private void effects() throws Exception {
    StringBuilder sequence =
        new StringBuilder("# effect\ttime\tx\ty\talpha\tscaleX\tscaleY\trotation\tcurve\tmode\tloopStart\tduration\n");
    StringBuilder window =
        new StringBuilder("# effect\tlocalFrame\tglobalFrame\tdescriptorBits\twindowX\twindowY\twindowWidth\twindowHeight\twindowColorMode\tsoftEdgeWidth\n");
    StringBuilder properties =
        new StringBuilder("# effect\tlocalFrame\tglobalFrame\tdescriptorBits\toriginX\toriginY\tblendMode\tcolorMode\tcolorR\tcolorG\tcolorB\tvariantX\tvariantY\tbrightness\tcontrast\tauxResourceAndScale\tpriority\n");
    int previous = 0;
    for (int effect = 1; effect <= 8372; ++effect) {
      int descriptor = (int) readUnsigned(757192 + (effect - 1) * 4, 4);
      byte[] header = pe.rva(descriptor, 8);
      if (header[0] != (byte) 0xba
          || header[5] != (byte) 0x8b
          || header[6] != (byte) 0xc2
          || header[7] != (byte) 0xc3) {
        throw invalid();
      }
      int end = (int) readUnsigned(descriptor + 1, 4);
      // If effect 1 ends at 5 it owns frames 0–4 and effect 2 starts at 5.
      if (end <= previous || end > 28141) {
        throw invalid();
      }
      int start = previous;
      previous = end;
      // previous already advanced, so this effect's frames are consumed without output and later
      // effects keep their frame ranges.
      if (effect == 5714) {
        continue;
      }
      // Duration is the time field of the effect's last frame; end - 1 is a valid frame because
      // end exceeds previous.
      int duration = (int) readUnsigned(3958944 + (end - 1) * 64, 4);
      int loop = accessors.loop(effect);
      // Taken from an 8-byte entry indexed by effect number and written as unpadded hex.
      String flags = "0x" + Long.toHexString(readUnsigned(2542304 + effect * 8, 8));
      int previousTime = -1;
      for (int frame = start; frame < end; ++frame) {
        int base = 3958944 + frame * 64;
        int time = (int) readUnsigned(base, 4);
        // Times may repeat within an effect but never go back.
        if (time < previousTime) {
          throw invalid();
        }
        previousTime = time;
        // Columns follow the header, not memory order: rotation is the 4-byte value at +20, and
        // curve and mode come from +4 and +6.
        row(
            sequence,
            effect,
            time,
            readSigned(base + 8, 2),
            readSigned(base + 10, 2),
            readSigned(base + 12, 2),
            readSigned(base + 24, 2),
            readSigned(base + 26, 2),
            readSigned(base + 20, 4),
            readSigned(base + 4, 2),
            readSigned(base + 6, 2),
            loop,
            duration);
        window
            .append(effect)
            .append('\t')
            .append(frame - start)
            .append('\t')
            .append(frame)
            .append('\t')
            .append(flags);
        // Six 16-bit values from +28 to +38 fill the six window columns after descriptorBits.
        for (int offset = 28; offset <= 38; offset += 2) {
          window.append('\t').append(readSigned(base + offset, 2));
        }
        window.append('\n');
        properties
            .append(effect)
            .append('\t')
            .append(frame - start)
            .append('\t')
            .append(frame)
            .append('\t')
            .append(flags)
            .append('\t')
            .append(readSigned(base + 14, 2))
            .append('\t')
            .append(readSigned(base + 16, 2));
        // Eleven 16-bit values from +40 to +60 fill blendMode through priority.
        for (int offset = 40; offset <= 60; offset += 2) {
          properties.append('\t').append(readSigned(base + offset, 2));
        }
        properties.append('\n');
      }
    }
    // The last end must reach 28141 exactly, so no frame is left unowned.
    if (previous != 28141) {
      throw invalid();
    }
    file("effects.tsv", sequence);
    file("effects-window.tsv", window);
    file("effects-properties.tsv", properties);
  }

  /**
   * Music names come from 66 pointers where null entries are skipped, so indices may have gaps.
   * Mask table entry 0 must be null and entries 1–14 must be rule_NN.cbg. The choice layout reads
   * 14 records of five signed 32-bit values.
   */
  private void maps() throws Exception {
    StringBuilder music = new StringBuilder();
    for (int index = 0; index < 66; ++index) {
      long address = readUnsigned(5768912 + index * 8, 8);
      if (address == 0) {
        continue;
      }
      String value = name(address, true);
      if (!value.matches("[a-z0-9_]+\\.hw")) {
        throw invalid();
      }
      row(music, index, value);
    }
    StringBuilder masks = new StringBuilder();
    for (int index = 0; index < 15; ++index) {
      long address = readUnsigned(5768672 + index * 8, 8);
      if (index == 0) {
        if (address != 0) {
          throw invalid();
        }
        continue;
      }
      String value = name(address, true);
      if (!value.matches("rule_[0-9]{2}\\.cbg")) {
        throw invalid();
      }
      row(masks, index, value);
    }
    StringBuilder wik =
        new StringBuilder(
            "# WIKCHOICELAYOUT1 canvas=1920x1080 "
                + "units=parent-canvas-pixels sourceUnits=source-pixels initialFocus=-1 "
                + "monoState=0 colorState=1\n");
    // Every slot 0–13 must appear once across the 14 records, so the slots form a permutation.
    HashSet<Integer> slots = new HashSet<>();
    for (int index = 0; index < 14; ++index) {
      int base = 2639520 + index * 20;
      int x = readSigned(base, 4);
      int y = readSigned(base + 4, 4);
      int width = readSigned(base + 8, 4);
      int height = readSigned(base + 12, 4);
      int slot = readSigned(base + 16, 4);
      if (x < -1920
          || x >= 1920
          || y < -1080
          || y >= 1080
          || width < 1
          || width > 4096
          || height < 1
          || height > 4096
          || slot < 0
          || slot > 13
          || !slots.add(slot)) {
        throw invalid();
      }
      // Image names come from the index with two-digit padding, index 3 giving wik_sel03_mono.mzp
      // and wik_sel03.mzp; width and height are written twice.
      row(
          wik,
          index,
          String.format(Locale.ROOT, "wik_sel%02d_mono.mzp", index),
          String.format(Locale.ROOT, "wik_sel%02d.mzp", index),
          x,
          y,
          width,
          height,
          slot,
          1,
          1,
          0,
          0,
          width,
          height);
    }
    file("music-map.tsv", music);
    file("mask-map.tsv", masks);
    file("wik-choice-layout.tsv", wik);
  }

  /**
   * One decoded instruction: pc is its byte offset past the 48-byte prefix, and source is the
   * second argument of the latest op 127 at or before it, or 0 before any.
   */
  private static final class Command {
    int pc;
    int op;
    int[] args;
    int source;
  }

  /**
   * Themes are 21 sections of six 32-bit values where -1 ends the list: 5, 7, -1, -1, -1, -1 gives
   * "5,7". A value after a -1, a value outside 0–2047 or an empty section is rejected. Gallery,
   * music and checkpoint catalogs follow.
   */
  private void extra() throws Exception {
    ArrayList<String> themes = new ArrayList<>();
    for (int section = 0; section < 21; ++section) {
      StringBuilder value = new StringBuilder();
      boolean end = false;
      for (int index = 0; index < 6; ++index) {
        int theme = readSigned(3956544 + section * 24 + index * 4, 4);
        if (theme == -1) {
          end = true;
        } else if (end || theme < 0 || theme >= 2048) {
          throw invalid();
        } else {
          if (value.length() > 0) {
            value.append(',');
          }
          value.append(theme);
        }
      }
      if (value.length() == 0) {
        throw invalid();
      }
      themes.add(value.toString());
    }
    StringBuilder gallery =
        new StringBuilder("WOHGALLERY1 " + NATIVE_SHA + " 401 1314\n");
    HashSet<String> images = new HashSet<>();
    int groups = 0;
    // 420 group pointers must lie between BASE and BASE + 0x600000; each group holds up to 37
    // entries of 56 bytes and ends at the first null name.
    for (int group = 0; group < 420; ++group) {
      long address = readUnsigned(3953184 + group * 8, 8);
      if (address < SteamAccessors.BASE || address > SteamAccessors.BASE + 0x600000) {
        throw invalid();
      }
      // Subtracting the image base gives the address passed to readUnsigned.
      int rva = (int) (address - SteamAccessors.BASE);
      StringBuilder rows = new StringBuilder();
      int count = 0;
      for (int index = 0; index < 37; ++index) {
        long imageAddress = readUnsigned(rva + index * 56, 8);
        if (imageAddress == 0) {
          break;
        }
        String image = image(imageAddress);
        // Names must be img plus four digits and unique across all groups.
        if (!image.matches("img[0-9]{4}\\.mzp") || !images.add(image)) {
          throw invalid();
        }
        // img0200.mzp yields 200.
        int imageNumber = Integer.parseInt(image.substring(3, 7));
        int opcode = -1;
        // Images 184–3643 index a 4-byte address table; img0200.mzp uses slot 16 at 112404 + 64 =
        // 112468. The bytes at that address select the theme: one two-byte pattern gives 0, a
        // leading 0xbb gives the following 32-bit value, and address 112184 gives 3.
        if (imageNumber >= 184 && imageNumber < 3644) {
          int slot = imageNumber - 184;
          int bytecode = (int) readUnsigned(112404 + slot * 4, 4);
          byte[] stream = pe.rva(bytecode, 8);
          if ((stream[0] == (byte) 0x31 || stream[0] == (byte) 0x33) && stream[1] == (byte) 0xdb) {
            opcode = 0;
          } else if (stream[0] == (byte) 0xbb) {
            opcode = readSigned(bytecode + 1, 4);
          } else if (bytecode == 112184) {
            opcode = 3;
          } else {
            throw invalid();
          }
        }
        // The index must name one of the 21 theme sections; -1 marks no themes and prints as "-".
        if (!((opcode >= 0 && opcode <= 20) || opcode == -1)) {
          throw invalid();
        }
        rows.append("V ").append(group).append(' ').append(index).append(' ');
        rows.append(quote(image)).append(' ').append(opcode == -1 ? "-" : themes.get(opcode)).append('\n');
        ++count;
      }
      // Empty groups are omitted, and each G line precedes its V rows.
      if (count > 0) {
        ++groups;
        gallery.append("G ").append(group).append(' ').append(count).append('\n').append(rows);
      }
    }
    if (groups != 401 || images.size() != 1314) {
      throw invalid();
    }
    file("gallery-catalog.tsv", gallery);

    StringBuilder music =
        new StringBuilder("WOHMUSIC1 " + NATIVE_SHA + " 56\n");
    HashSet<Integer> tracks = new HashSet<>();
    // 56 records of 56 bytes; track 1–65 unique, title 9–11, flag 0 or 0x210, lyric a multiple of
    // 72 from 0 to 936.
    for (int index = 0; index < 56; ++index) {
      int base = 5764640 + index * 56;
      int track = readSigned(base, 4);
      int title = readSigned(base + 4, 4);
      int flag = readSigned(base + 20, 4);
      int lyric = readSigned(base + 24, 4);
      if (track < 1
          || track > 65
          || !tracks.add(track)
          || title < 9
          || title > 11
          || (flag != 0 && flag != 0x210)
          || lyric < 0
          || lyric > 936
          || lyric % 72 != 0) {
        throw invalid();
      }
      // Uses the same pointer table as music-map.tsv, indexed by track.
      String resource = name(readUnsigned(5768912 + track * 8, 8), true);
      if (!resource.matches("[a-z0-9_]+\\.hw")) {
        throw invalid();
      }
      // Title 10 gives mu_text2_select_ja.cbg.
      music
          .append("M ")
          .append(index)
          .append(' ')
          .append(track)
          .append(' ')
          .append(track + 256)
          .append(' ')
          .append(quote(resource))
          .append(' ')
          .append(quote("mu_text" + (title - 8) + "_select_ja.cbg"))
          .append(' ')
          .append(flag)
          .append(' ')
          .append(lyric)
          .append(" 528 72\n");
    }
    file("music-catalog.tsv", music);

    StringBuilder checkpoints =
        new StringBuilder("WOHCHECKPOINT1 " + NATIVE_SHA + " 13\n");
    // Entry 0 must be null; entries 1–13 must be distinct teatime...chs names.
    if (readUnsigned(5768800, 8) != 0) {
      throw invalid();
    }
    HashSet<String> checkpointNames = new HashSet<>();
    for (int index = 1; index < 14; ++index) {
      String value = name(readUnsigned(5768800 + index * 8, 8), true);
      if (!value.matches("teatime[a-z0-9]+\\.chs") || !checkpointNames.add(value)) {
        throw invalid();
      }
      checkpoints.append("C ").append(index).append(' ').append(quote(value)).append('\n');
    }
    file("checkpoint-map.tsv", checkpoints);
  }

  /**
   * Little-endian 32-bit read; the top byte is left unmasked so its sign carries into the int.
   */
  private static int word(byte[] bytecode, int offset) throws IOException {
    if (offset < 0 || offset > bytecode.length - 4) {
      throw invalid();
    }
    return (bytecode[offset] & 0xff)
        | (bytecode[offset + 1] & 0xff) << 8
        | (bytecode[offset + 2] & 0xff) << 16
        | bytecode[offset + 3] << 24;
  }

  /**
   * offset is relative to the data after the 48-byte prefix; start < 48 catches negative offsets.
   * The string must end with a zero byte within 1024 bytes and before the array ends.
   */
  private static String literal(byte[] bytecode, int offset) throws IOException {
    int start = offset + 48;
    if (start < 48 || start >= bytecode.length) {
      throw invalid();
    }
    int end = start;
    while (end < bytecode.length && end - start < 1024 && bytecode[end] != 0) {
      ++end;
    }
    if (end >= bytecode.length || bytecode[end] != 0) {
      throw invalid();
    }
    return new String(bytecode, start, end - start, StandardCharsets.UTF_8)
        .toLowerCase(Locale.ROOT);
  }

  /**
   * First decodes 20124 bytes of instructions, then finds 73 script blocks that each name a file
   * and set registers 24–26, then checks 73 archive entries against both and writes the catalog.
   */
  private void archive(byte[] bytecode, Map<String, List<String>> resources)
      throws Exception {
    ArrayList<Command> commands = new ArrayList<>();
    int pc = 0;
    int currentSource = 0;
    while (pc < 20124) {
      int element = word(bytecode, 48 + pc);
      // Ops 0–3, 8–10 and 25 take one argument, 123 three and 127 two; op 123 at pc 100 reads
      // arguments at 152, 156 and 160 and moves pc to 116.
      int count = element >= 0 && element <= 3 || element >= 8 && element <= 10 || element == 25
              ? 1
              : element == 123 ? 3 : element == 127 ? 2 : 0;
      Command command = new Command();
      command.pc = pc;
      command.op = element;
      command.args = new int[count];
      for (int index = 0; index < count; ++index) {
        command.args[index] = word(bytecode, 52 + pc + index * 4);
      }
      if (element == 127) {
        currentSource = command.args[1];
      }
      command.source = currentSource;
      commands.add(command);
      pc += 4 + count * 4;
    }
    // Instructions must end exactly at 20124, not run past it.
    if (pc != 20124) {
      throw invalid();
    }
    HashMap<Integer, String[]> scripts = new HashMap<>();
    // The bound keeps index + 6 within the list for the seven-op pattern.
    for (int index = 0; index < commands.size() - 7; ++index) {
      int[] expected = {0, 0, 0xea, 0, 0x30, 1, 0x19};
      boolean match = true;
      for (int offset = 0; offset < expected.length; ++offset) {
        match &= commands.get(index + offset).op == expected[offset];
      }
      // Beyond the ops, arguments 8, 1 and 0 must appear in the first, second and seventh
      // commands.
      if (!match
          || commands.get(index).args[0] != 8
          || commands.get(index + 1).args[0] != 1
          || commands.get(index + 6).args[0] != 0) {
        continue;
      }
      // The fourth command's argument keys the block; the sixth's argument is the pc where its
      // body stops.
      int group = commands.get(index + 3).args[0];
      int end = commands.get(index + 5).args[0];
      HashMap<Integer, Integer> categories = new HashMap<>();
      String file = null;
      for (int source = index + 7; source < commands.size(); ++source) {
        Command command = commands.get(source);
        if (command.pc >= end) {
          break;
        }
        if (command.op == 0xf3) {
          // Only one file name is allowed per block.
          if (file != null) {
            throw invalid();
          }
          Command path = commands.get(source - 1);
          if (path.op != 3) {
            throw invalid();
          }
          // The preceding op 3 holds the string offset; .chs is appended when missing.
          file = literal(bytecode, path.args[0]);
          if (!file.endsWith(".chs")) {
            file += ".chs";
          }
        }
        if (command.op == 0xe9) {
          Command arrayBase = commands.get(source - 4);
          Command offset = commands.get(source - 3);
          Command register = commands.get(source - 2);
          Command immediate = commands.get(source - 1);
          // Needs op 0 array base, op 3 offset, op 0 register and op 0 with argument 0 immediately
          // before op 0xe9.
          if (arrayBase.op != 0
              || offset.op != 3
              || register.op != 0
              || immediate.op != 0
              || immediate.args[0] != 0) {
            throw invalid();
          }
          // Maps register number to array base, and a repeated register keeps the later value.
          categories.put(register.args[0], arrayBase.args[0]);
        }
      }
      // put returning a value means the group number was already used, which is rejected.
      if (file == null
          || categories.size() != 3
          || !categories.keySet().equals(new HashSet<>(Arrays.asList(24, 25, 26)))
          || scripts.put(
                  group,
                  new String[] {
                    file,
                    "" + categories.get(24),
                    "" + categories.get(25),
                    "" + categories.get(26)
                  })
              != null) {
        throw invalid();
      }
    }
    if (scripts.size() != 73) {
      throw invalid();
    }
    SteamAccessors.Archive data = accessors.archive();
    StringBuilder catalog =
        new StringBuilder("WOHARCHIVE1 " + NATIVE_SHA + " 73 20\n");
    // Twenty catalog groups indexed by category; some names repeat.
    String[] groups = {"010", "015", "020", "030", "040", "050", "055", "060", "070", "080", "085", "090", "extra", "100", "110", "120", "130", "extra", "extra", "130"};
    for (int index = 0; index < 20; ++index) {
      catalog.append("G ").append(index).append(' ');
      catalog.append(quote("archive_" + groups[index] + "_ja.cbg")).append('\n');
    }
    for (int entry = 0; entry < 73; ++entry) {
      int category = (int) data.value(entry, 0, 4);
      int group = (int) data.value(entry, 40, 4);
      int archiveIndex = (int) data.value(entry, 44, 4);
      String key = pe.string(data.value(entry, 8, 8), true);
      String list = name(data.value(entry, 24, 8), true);
      List<String> chunks = resources.get(key);
      String[] metadata = scripts.get(group);
      // Entry 7 must be keyed SYSMES_ARCHIVE_007 with archive index 8, and its script block's
      // register-26 value must equal that index.
      if (!key.equals(String.format(Locale.ROOT, "SYSMES_ARCHIVE_%03d", entry))
          || archiveIndex != entry + 1
          || category < 0
          || category >= 20
          || chunks == null
          || metadata == null
          || !metadata[3].equals("" + archiveIndex)) {
        throw invalid();
      }
      catalog.append("E ").append(archiveIndex).append(' ').append(category).append(' ');
      catalog.append(group).append(' ');
      catalog.append(data.value(entry, 0x30, 4)).append(' ');
      // Each flag must fall in 0–2047 and the list is written comma-separated.
      int[] flags = data.flags.get(entry);
      for (int index = 0; index < flags.length; ++index) {
        if (flags[index] < 0 || flags[index] >= 2048) {
          throw invalid();
        }
        if (index > 0) {
          catalog.append(',');
        }
        catalog.append(flags[index]);
      }
      // Writes the second element of the resource list for this key.
      catalog.append(' ').append(quote(chunks.get(1))).append(' ');
      catalog.append(quote(list)).append(' ').append(quote(metadata[0]));
      catalog.append(' ').append(metadata[1]).append(' ');
      catalog.append(metadata[2]).append(' ').append(metadata[3]).append('\n');
    }
    file("archive-catalog.tsv", catalog);
  }
}
