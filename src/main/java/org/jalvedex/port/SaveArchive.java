/*
 * Backs up, restores and deletes up to twelve slot saves, their thumbnails and the shared save
 * files named in SaveCommon.NAMES, copying every file into a temporary staging directory first.
 * snapshot or read fills an Archive; write turns it into a zip led by a JSON manifest of names,
 * sizes, SHA-256 hashes and dates, and read checks a zip against size limits and that manifest.
 * plan maps imported slots onto free or overwritable slots and merges shared files, while deletion
 * builds a plan that removes one slot. apply swaps files under an on-disk journal that recover
 * uses to finish or undo an interrupted run. Callers must close each Archive so its staging
 * directory is deleted.
 */
package org.jalvedex.port;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SaveArchive {
  static final int COUNT = 12;
  static final String MANIFEST = "jalvedex-saves.json";
  /**
   * Per-file cap of 64 MiB, used for slot saves and for every copy in write and apply.
   */
  static final long MAX_SAVE = 67108864L;
  /**
   * Cap of 800 MiB on the bytes of all entries that read extracts, counted together.
   */
  static final long MAX_TOTAL = 838860800L;

  /**
   * Owns a staging directory; files maps each archive entry name to its staged copy, and times
   * holds the date that entry should carry. The TreeMap keeps names sorted, so write emits the
   * manifest list and the zip entries in the same order.
   */
  static final class Archive implements AutoCloseable {
    final File root;
    final TreeMap<String, File> files = new TreeMap<>();
    final Map<String, Long> times = new HashMap<>();
    Archive(File cacheDir) throws IOException { cacheDir.mkdirs(); root = Files.createTempDirectory(cacheDir.toPath(), "save-zip-").toFile(); }
    @Override public void close() throws IOException { erase(root); }
    /**
     * Collects slot numbers from slot save entry names only, so thumbnails and shared files are
     * ignored; "saves/slot7.whs" yields 7.
     */
    SortedSet<Integer> slots() { TreeSet<Integer> out=new TreeSet<>(); for(String n:files.keySet()) if(n.startsWith("saves/slot")) out.add(number(n)); return out; }
  }

  /**
   * replacements maps each live target file to its new content, where null means the target is
   * deleted; insertion order becomes the journal's operation order. expected records each target's
   * hash when planned, or an empty string if it was absent, so apply can refuse to act on changed
   * data.
   */
  static final class Plan {
    final LinkedHashMap<File,File> replacements=new LinkedHashMap<>();
    final Map<File,String> expected=new LinkedHashMap<>();
    final Archive archive; final File saves,thumbs; final TreeMap<Integer,Integer> slots; final List<Integer> overwrites;
    Plan(Archive a,File s,File t,TreeMap<Integer,Integer> m,List<Integer> o){archive=a;saves=s;thumbs=t;slots=m;overwrites=Collections.unmodifiableList(o);}
  }

  /**
   * Copies slots 1 to 12 as they exist, then the shared files. On any failure the half-built
   * Archive is closed, removing its staging directory, before the exception is rethrown.
   */
  static Archive snapshot(File saves, File thumbs, File cacheDir) throws Exception {
    Archive a = new Archive(cacheDir);
    try {
      for(int i=1;i<=COUNT;i++) {
        File s=new File(saves,"slot"+i+".whs"); if(!s.isFile()) continue;
        // The parsed metadata is discarded here; any exception from this read aborts the whole
        // snapshot, unlike a thumbnail failure.
        SlotSaveMetadata.read(s);
        add(a,"saves/"+s.getName(),s);
        // Thumbnails that fail validation are left out instead of failing the whole snapshot
        File t=new File(thumbs,"slot"+i+".thumb"); if(t.isFile()) try { checkThumbnail(t,SlotSaveMetadata.read(s)); add(a,"thumbnails/"+t.getName(),t);} catch(IOException|JSONException ignored) {}
      }
      // Shared files pass through small, so one larger than 1048624 bytes aborts the snapshot.
      for(String n:SaveCommon.NAMES) { File f=new File(saves,n); if(f.isFile()) { SaveCommon.validate(n,small(f)); add(a,"saves/"+n,f);} }
      if(a.files.isEmpty()) throw new IOException("No save data"); return a;
    } catch(Exception failure) { a.close(); throw failure; }
  }

  private static void add(Archive a,String name,File source) throws IOException {
    if (Files.isSymbolicLink(source.toPath())) throw new IOException("Symbolic save files are not supported");
    // Staged copies are named by the current entry count (0, 1, 2...), which keeps names unique
    // inside root.
    File d=new File(a.root,Integer.toString(a.files.size())); Files.copy(source.toPath(),d.toPath());
    // The copy keeps the source's date so that apply can later carry it on to the restored file.
    if(!d.setLastModified(source.lastModified())) throw new IOException("Cannot preserve save date");
    a.files.put(name,d); a.times.put(name,source.lastModified());
  }

  /**
   * Writes the manifest as the first zip entry, then each staged file under its entry name and
   * saved date. Closing the zip stream also closes output.
   */
  static void write(Archive a,OutputStream output,String version) throws Exception {
    JSONObject mf=new JSONObject().put("schema",1).put("application","org.jalvedex.port.unofficial").put("version",version); JSONArray arr=new JSONArray();
    for(Map.Entry<String,File>e:a.files.entrySet()) arr.put(new JSONObject().put("name",e.getKey()).put("size",e.getValue().length()).put("sha256",hash(e.getValue())).put("modified",a.times.get(e.getKey()))); mf.put("files",arr);
    try(ZipOutputStream z=new ZipOutputStream(new BufferedOutputStream(output))){ z.putNextEntry(new ZipEntry(MANIFEST)); z.write(mf.toString().getBytes(StandardCharsets.UTF_8)); z.closeEntry();
      byte[] b=new byte[65536]; for(Map.Entry<String,File>e:a.files.entrySet()){ ZipEntry entry=new ZipEntry(e.getKey()); entry.setTime(a.times.get(e.getKey())); z.putNextEntry(entry); try(InputStream in=new BufferedInputStream(new FileInputStream(e.getValue()))){copy(in,z,MAX_SAVE,b);} z.closeEntry(); }}
  }

  /**
   * Extracts entries into numbered files under a new Archive while enforcing entry count, name,
   * size and total limits, then checks the manifest and each file's content. Any failure closes
   * the Archive and rethrows.
   */
  static Archive read(InputStream input,File cacheDir) throws Exception {
    Archive a=new Archive(cacheDir); HashSet<String> seen=new HashSet<>(); long total=0; byte[] mf=null;
    try(ZipInputStream z=new ZipInputStream(new BufferedInputStream(input))){ ZipEntry entry; byte[] b=new byte[65536]; int count=0;
      // Entry names are restricted to known save and thumbnail paths to prevent path traversal
      while((entry=z.getNextEntry())!=null){ if(++count>64) throw new IOException("Too many archive entries"); String n=entry.getName(); if(n.indexOf('\\')>=0||n.startsWith("/")||n.contains("..")||!seen.add(n)) throw new IOException("Unsafe or duplicate backup entry"); if(entry.isDirectory()){ if(!n.equals("saves/") && !n.equals("thumbnails/")) throw new IOException("Unknown backup directory"); z.closeEntry(); continue;} long limit=n.equals(MANIFEST)?32768:limit(n); if(limit<0||entry.getSize()>limit) throw new IOException("Unknown or oversized backup entry"); File out=new File(a.root,Integer.toString(count)); try(OutputStream o=new FileOutputStream(out)){total+=copy(z,o,Math.min(limit,MAX_TOTAL-total),b);} z.closeEntry(); if(n.equals(MANIFEST)) mf=small(out); else { a.files.put(n,out); a.times.put(n,Math.max(0,entry.getTime()));} }
      // The manifest may appear anywhere in the zip, but it must be present and at least one data
      // entry must exist.
      if(mf==null||a.files.isEmpty()) throw new IOException("Not a save backup"); JSONObject m=new JSONObject(new String(mf,StandardCharsets.UTF_8));
      if(m.optInt("schema")!=1||!m.optString("application").equals("org.jalvedex.port.unofficial")) throw new IOException("Unsupported save backup"); JSONArray arr=m.getJSONArray("files");
      // Matching counts, plus the duplicate check and lookup below, make the manifest list and the
      // extracted entries correspond one to one.
      if(arr.length()!=a.files.size()) throw new IOException("Backup manifest mismatch"); HashSet<String> listed=new HashSet<>();
      // A manifest date replaces the zip entry time; a missing date reads as 0, which is kept but
      // never applied to the staged file.
      for(int i=0;i<arr.length();i++){JSONObject e=arr.getJSONObject(i);String n=e.getString("name");File f=a.files.get(n);if(f==null||!listed.add(n)||f.length()!=e.getLong("size")||!hash(f).equals(e.getString("sha256")))throw new IOException("Backup checksum mismatch"); long modified=e.optLong("modified",0); if(modified<0) throw new IOException("Invalid save date"); a.times.put(n,modified); if(modified>0&&!f.setLastModified(modified)) throw new IOException("Cannot preserve save date");}
      // Runs only after every entry is extracted, so a thumbnail can precede its save in the zip.
      // Here a bad thumbnail fails the whole read, and each thumbnail must have the save of the
      // same slot number in the archive.
      for(Map.Entry<String,File>e:a.files.entrySet()){String n=e.getKey(); if(n.startsWith("saves/slot")) SlotSaveMetadata.read(e.getValue()); else if(n.startsWith("saves/")) SaveCommon.validate(n.substring(6),small(e.getValue())); else { File s=a.files.get("saves/slot"+number(n)+".whs"); if(s==null) throw new IOException("Thumbnail has no matching save"); checkThumbnail(e.getValue(),SlotSaveMetadata.read(s)); }}
      return a;
    } catch(Exception failure) { a.close(); throw failure; }
  }

  // Maps each imported slot to a target slot: free slots keep their number, occupied ones move to the next free slot
  static TreeMap<Integer,Integer> allocate(Set<Integer> sources,Set<Integer> occupied){
    // Sources and occupied slots stay untouched; used grows as targets are taken.
    if(sources.size()>COUNT) throw new IllegalArgumentException("Too many saves"); TreeMap<Integer,Integer>out=new TreeMap<>(); HashSet<Integer>used=new HashSet<>(occupied);
    for(int s:new TreeSet<>(sources)){validSlot(s); if(!occupied.contains(s)){out.put(s,s);used.add(s);}}
    // Searches onward from the next slot and wraps past 12. With sources {1,2,3} and occupied
    // {2,3,4}, the first pass gives 1 to 1, then 2 goes to 5 and 3 goes to 6.
    for(int s:new TreeSet<>(sources)){if(out.containsKey(s))continue; for(int i=1;i<=COUNT;i++){int t=(s+i-1)%COUNT+1; if(!used.contains(t)){out.put(s,t);used.add(t);break;}}}
    HashSet<Integer>target=new HashSet<>(out.values());
    // Runs only for sources the earlier passes could not place because every slot was taken. Such
    // a source keeps its own number unless another source already targets it, otherwise it takes
    // the lowest untargeted slot, so here occupied slots are overwritten.
    for(int s:new TreeSet<>(sources)){if(out.containsKey(s))continue; int t=target.contains(s)?0:s; if(t==0)for(int i=1;i<=COUNT;i++)if(!target.contains(i)){t=i;break;} if(t==0)throw new IllegalStateException("No slot assignment"); out.put(s,t); target.add(t);}
    return out;
  }

  static Plan plan(Archive a,File saves,File thumbs) throws Exception {
    // A slot counts as occupied if anything exists at its path, not only a regular file.
    HashSet<Integer>old=new HashSet<>(); for(int i=1;i<=COUNT;i++) if(new File(saves,"slot"+i+".whs").exists()) old.add(i);
    // Overwrites lists the occupied targets in ascending order; apply requires confirmation only
    // when it is non-empty.
    TreeMap<Integer,Integer>map=allocate(a.slots(),old); ArrayList<Integer>overwrites=new ArrayList<>(); for(int t:map.values()) if(old.contains(t)) overwrites.add(t); Collections.sort(overwrites);
    // Directories are stored in canonical form because apply compares canonical parents to tell
    // thumbnail targets from save targets.
    Plan p=new Plan(a,saves.getCanonicalFile(),thumbs.getCanonicalFile(),map,overwrites);
    // All twelve slot files are recorded, so a change to any slot, not just a target, makes apply
    // refuse.
    for(int i=1;i<=COUNT;i++) remember(p,new File(saves,"slot"+i+".whs"));
    // When an imported slot has no thumbnail, the replacement is null, so apply deletes any
    // existing thumbnail of the target slot.
    for(Map.Entry<Integer,Integer>e:map.entrySet()){int s=e.getKey(),t=e.getValue();File sf=new File(saves,"slot"+t+".whs"),tf=new File(thumbs,"slot"+t+".thumb");remember(p,tf);p.replacements.put(sf,a.files.get("saves/slot"+s+".whs"));p.replacements.put(tf,a.files.get("thumbnails/slot"+s+".thumb"));}
    // Each shared file is merged with the current copy, or with null if none exists. The result is
    // written and synced to a temporary file inside the Archive root, so it lives only as long as
    // the Archive.
    for(String n:SaveCommon.NAMES){File f=a.files.get("saves/"+n);if(f==null)continue;File cf=new File(saves,n);remember(p,cf);byte[] merged=SaveCommon.merge(n,cf.isFile()?small(cf):null,small(f));File m=File.createTempFile("merged-",".whp",a.root);try(FileOutputStream out=new FileOutputStream(m)){out.write(merged);out.getFD().sync();}p.replacements.put(cf,m);} return p; }

  /**
   * Rejects a symbolic link or an existing non-regular file at a target path.
   */
  private static void remember(Plan p,File f) throws IOException { if(Files.isSymbolicLink(f.toPath()) || (f.exists() && !f.isFile())) throw new IOException("Unsafe save target"); p.expected.put(f,f.isFile()?hash(f):""); }
  static Plan deletion(File saves,File thumbs,int slot,long modified,long size,String sha256) throws Exception {
    // The caller's date and size must still match, which guards against deleting a save that
    // changed after it was shown.
    validSlot(slot); File s=new File(saves,"slot"+slot+".whs"),t=new File(thumbs,"slot"+slot+".thumb"); if(!s.isFile()||s.lastModified()!=modified||s.length()!=size) throw new IOException("Selected save changed");
    // An empty sha256 skips the checksum comparison. Both files map to null, so apply removes
    // them, and the empty overwrite list means no confirmation is needed.
    Plan p=new Plan(null,saves.getCanonicalFile(),thumbs.getCanonicalFile(),new TreeMap<>(),Collections.emptyList()); remember(p,s);remember(p,t); if(!sha256.isEmpty()&&!sha256.equals(p.expected.get(s))) throw new IOException("Selected save checksum changed"); p.replacements.put(s,null);p.replacements.put(t,null); return p; }

  /**
   * Runs inside apply after the files are swapped but before the journal is marked committed, so
   * an exception from it rolls the swap back.
   */
  interface CheckedAction { void run() throws Exception; }
  // Replaces files through a journal so an interrupted import can be rolled back by recover()
  static void apply(Plan p,File journalDir,boolean confirmed,CheckedAction afterCommit) throws Exception {
    // recover first settles any earlier transaction so its backups and staged files cannot mix
    // with this one.
    if(!confirmed&&!p.overwrites.isEmpty()) throw new IOException("Overwrite approval required"); recover(p.saves,p.thumbs,journalDir);
    for(Map.Entry<File,String>e:p.expected.entrySet()) if(!(e.getKey().isFile()?hash(e.getKey()):"").equals(e.getValue())) throw new IOException("Save data changed; import again");
    // A single random id tags every staged and backup file of this transaction.
    p.saves.mkdirs(); p.thumbs.mkdirs(); journalDir.mkdirs(); String id=UUID.randomUUID().toString(); JSONArray ops=new JSONArray();
    // Each operation records whether the target existed and whether new content is coming; recover
    // relies on both flags.
    try{for(Map.Entry<File,File>e:p.replacements.entrySet()){File f=e.getKey();String kind=f.getParentFile().getCanonicalFile().equals(p.thumbs)?"thumb":"save";ops.put(new JSONObject().put("kind",kind).put("name",f.getName()).put("id",id).put("old",f.exists()).put("new",e.getValue()!=null));}
      // The journal is made durable before any live file changes, so a crash from here on can be
      // rolled back.
      JSONObject j=new JSONObject().put("schema",1).put("committed",false).put("operations",ops); writeJournal(journalDir,j);
      // All new content is copied and synced to hidden siblings before any swap, which keeps the
      // swap loop down to renames.
      for(Map.Entry<File,File>e:p.replacements.entrySet()) if(e.getValue()!=null){File f=e.getValue(),staged=sibling(e.getKey(),id,"new");try(InputStream in=new FileInputStream(f);FileOutputStream out=new FileOutputStream(staged)){copy(in,out,MAX_SAVE,new byte[65536]);out.getFD().sync();} if(!staged.setLastModified(f.lastModified())) throw new IOException("Cannot preserve imported save date");}
      // Each existing target is renamed to its backup before the staged file takes its place, so
      // recover always finds either the backup or the untouched original.
      for(int i=0;i<ops.length();i++){JSONObject o=ops.getJSONObject(i);File target=target(p.saves,p.thumbs,o),backup=sibling(target,id,"old"),staged=sibling(target,id,"new");if(o.getBoolean("old"))move(target,backup);if(o.getBoolean("new"))move(staged,target);}
      // Marking the journal committed is the point of no return; the final recover then only
      // deletes backups, staged files and the journal.
      afterCommit.run(); j.put("committed",true); writeJournal(journalDir,j); recover(p.saves,p.thumbs,journalDir);
    } catch(Exception e){ try{if(new File(journalDir,"transaction.json").isFile()) recover(p.saves,p.thumbs,journalDir); else cleanupPrepared(p.saves,p.thumbs,ops);}catch(Exception c){e.addSuppressed(c);} throw e; } }

  /**
   * With no journal present, nothing is done. An uncommitted journal restores backups and deletes
   * files that had no original, and a committed one only cleans up.
   */
  static void recover(File saves,File thumbs,File journalDir) throws Exception {
    File jf=new File(journalDir,"transaction.json"); if(!jf.isFile()) return; JSONObject j=new JSONObject(new String(small(jf),StandardCharsets.UTF_8)); if(j.optInt("schema")!=1) throw new IOException("Invalid save transaction");
    // At most 27 operations are accepted.
    JSONArray ops=j.getJSONArray("operations"); if(ops.length()>COUNT*2+3) throw new IOException("Invalid transaction size");
    // Uncommitted transactions are rolled back in reverse order; staged and backup files are always removed
    for(int i=ops.length()-1;i>=0;i--){JSONObject o=ops.getJSONObject(i);File target=target(saves,thumbs,o),backup=sibling(target,o.getString("id"),"old"),staged=sibling(target,o.getString("id"),"new");if(!j.getBoolean("committed")){if(backup.isFile())move(backup,target);else if(!o.getBoolean("old"))Files.deleteIfExists(target.toPath());}Files.deleteIfExists(backup.toPath());Files.deleteIfExists(staged.toPath());}
    // The journal is deleted last, so a crash during recovery leaves it for the next call to
    // repeat.
    Files.delete(jf.toPath()); }

  /**
   * Used when no journal exists, so no live file was moved and only staged copies need deleting.
   */
  private static void cleanupPrepared(File saves,File thumbs,JSONArray ops) throws Exception { for(int i=0;i<ops.length();i++){JSONObject o=ops.getJSONObject(i);Files.deleteIfExists(sibling(target(saves,thumbs,o),o.getString("id"),"new").toPath());} }
  /**
   * Rebuilds a path from journal fields after checking them. The id must fit the UUID text form,
   * the name must pass limit, and the resolved file must sit directly in the canonical base
   * directory without being a symbolic link.
   */
  private static File target(File saves,File thumbs,JSONObject o) throws Exception { String kind=o.getString("kind"),name=o.getString("name"),id=o.getString("id"); if(!id.matches("[a-f0-9-]{36}")||(!kind.equals("save")&&!kind.equals("thumb"))||limit((kind.equals("thumb")?"thumbnails/":"saves/")+name)<0) throw new IOException("Invalid save transaction path"); File base=(kind.equals("thumb")?thumbs:saves).getCanonicalFile(),target=new File(base,name).getCanonicalFile(); if(!base.equals(target.getParentFile())||Files.isSymbolicLink(target.toPath())) throw new IOException("Unsafe transaction path"); return target; }
  /**
   * Keeping backups and staged files in the target's own directory lets move rename within one
   * directory; "slot3.whs" becomes ".slot3.whs-<id>.new".
   */
  private static File sibling(File target,String id,String role){return new File(target.getParentFile(),"."+target.getName()+"-"+id+"."+role);}  
  /**
   * Writes and syncs a temporary file, then renames it over the journal, so a reader sees either
   * the old or the new journal whole.
   */
  private static void writeJournal(File dir,JSONObject j) throws IOException { File tmp=new File(dir,"transaction.tmp"); try(FileOutputStream out=new FileOutputStream(tmp)){out.write(j.toString().getBytes(StandardCharsets.UTF_8));out.getFD().sync();} move(tmp,new File(dir,"transaction.json")); }
  /**
   * Falls back to a plain replacing move when the file system cannot rename atomically.
   */
  private static void move(File from,File to) throws IOException { try{Files.move(from.toPath(),to.toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);}catch(AtomicMoveNotSupportedException ignored){Files.move(from.toPath(),to.toPath(),StandardCopyOption.REPLACE_EXISTING);} }
  /**
   * Returns the byte cap for a known entry name, or -1 for any other name. The thumbnail cap
   * 1052684 equals 12 header bytes plus the largest metadata (4096) and image (1048576) that
   * checkThumbnail accepts.
   */
  static long limit(String n){if(n.matches("saves/slot(?:[1-9]|1[0-2])\\.whs"))return MAX_SAVE;if(n.matches("thumbnails/slot(?:[1-9]|1[0-2])\\.thumb"))return 1052684;if(n.startsWith("saves/")&&SaveCommon.NAMES.contains(n.substring(6)))return 1048624;return -1;}
  /**
   * Parses digits between the last "slot" and the last dot, so "thumbnails/slot10.thumb" gives 10;
   * anything else there throws NumberFormatException.
   */
  static int number(String n){return Integer.parseInt(n.substring(n.lastIndexOf("slot")+4,n.lastIndexOf('.')));}
  private static void validSlot(int s){if(s<1||s>COUNT) throw new IllegalArgumentException("Invalid slot");}
  /**
   * Streams the file through SHA-256 in 64 KiB reads and returns hex text from
   * SlotSaveMetadata.hex.
   */
  static String hash(File f) throws IOException { try{MessageDigest d=MessageDigest.getInstance("SHA-256");try(InputStream in=new DigestInputStream(new BufferedInputStream(new FileInputStream(f)),d)){byte[]b=new byte[65536];while(in.read(b)!=-1);}return SlotSaveMetadata.hex(d.digest());}catch(NoSuchAlgorithmException e){throw new IOException(e);} }
  static byte[] small(File f) throws IOException { if(f.length()>1048624) throw new IOException("Metadata exceeds limit"); return Files.readAllBytes(f.toPath()); }
  /**
   * Checks each chunk before writing it: with max 100 and 90 bytes copied, a 20-byte read throws
   * and writes none of the 20. Returns the byte count, which is 0 for an empty stream.
   */
  private static long copy(InputStream in,OutputStream out,long max,byte[]b) throws IOException { long total=0;int r;while((r=in.read(b))!=-1){if(r>max-total)throw new IOException("Backup data exceeds limit");out.write(b,0,r);total+=r;}return total; }
  // Thumbnail layout: magic, header length, JSON header bound to the save, image length, image data
  private static void checkThumbnail(File f,SlotSaveMetadata save) throws IOException,JSONException { if(f.length()>1052684) throw new IOException("Thumbnail too large"); try(DataInputStream in=new DataInputStream(new FileInputStream(f))){if(in.readInt()!=0x57485431)throw new IOException("Invalid thumbnail");int hl=in.readInt();if(hl<1||hl>4096)throw new IOException("Invalid thumbnail metadata");byte[]h=new byte[hl];in.readFully(h);JSONObject m=new JSONObject(new String(h,StandardCharsets.UTF_8));int dl=in.readInt();if(!m.optString("sha256").equals(save.sha256)||m.optLong("size")!=save.size||dl<1||dl>1048576||f.length()!=12L+hl+dl)throw new IOException("Thumbnail save binding mismatch");}}
  /**
   * Reverse path order deletes children before their parent directories.
   */
  private static void erase(File f) throws IOException { if(f.exists()) try(Stream<Path>s=Files.walk(f.toPath())){for(Path p:(Iterable<Path>)s.sorted(Comparator.reverseOrder())::iterator)Files.deleteIfExists(p);} }
  private SaveArchive(){}
}
