/*
 * Repackages aapt's output so that every resource id matches a committed R.java. main reads
 * R.java's ids and copies the manifest and res/ into a fresh work directory, with copyForAapt
 * stripping attributes aapt cannot compile. It then runs aapt and hands the archive to rewrite.
 * rewrite derives R.java's type id for each type name, has Table map aapt's type ids onto those,
 * and writes a new resources.arsc with a rebuilt type string pool. It re-reads that table and
 * compares every type/name id against R.java; only if they match does it copy the archive,
 * remapping each compiled XML with the same int[] map, so arsc and XML share one numbering.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step: packages the app's resources with Debian's aapt (v1) and gives them the ids that the
 * committed R.java holds.
 *
 * aapt numbers resource types by its own rule (attr first, then in order of appearance), while R.java
 * keeps the ids the app was built with. This step runs aapt on a copy of the manifest and res/ without
 * the attributes that its API 29 framework does not know, then rewrites the type ids in resources.arsc
 * and in every compiled XML of the package, drops the empty attr type, and fails unless every
 * (type, name) pair has exactly R.java's id.
 *
 * Usage: java build/ResourcePackager.java MANIFEST RES_DIR ASSETS_DIR FRAMEWORK_APK R_JAVA OUT_AP_ WORK_DIR
 */
public class ResourcePackager {
    /** Flags of android:foregroundServiceType that API 29 knows. */
    private static final Set<String> API29_SERVICE_TYPES = Set.of(
            "dataSync", "mediaPlayback", "phoneCall", "location", "connectedDevice", "mediaProjection");
    /** Attributes newer than API 29: the device build keeps them, aapt v1 cannot compile them. */
    private static final Pattern NEWER_ATTRIBUTES = Pattern.compile("\\s+android:canTakeScreenshot=\"[^\"]*\"");
    /**
     * Group 1 keeps the leading whitespace so a rewritten attribute stays in place; group 2 is the
     * pipe-separated flag list.
     */
    private static final Pattern SERVICE_TYPE = Pattern.compile("(\\s+)android:foregroundServiceType=\"([^\"]*)\"");

    public static void main(String[] args) throws Exception {
        Path manifest = Path.of(args[0]), res = Path.of(args[1]), assets = Path.of(args[2]);
        Path out = Path.of(args[5]), work = Path.of(args[6]);
        Map<String, Integer> expected = readR(Path.of(args[4]));

        // Clearing the work directory keeps stale files from a previous run away from aapt, and
        // lets Files.copy below succeed without overwriting.
        deleteTree(work);
        Files.createDirectories(work);
        copyForAapt(manifest, work.resolve("AndroidManifest.xml"));
        try (Stream<Path> files = Files.walk(res)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The first path the walk yields is res itself, which relativizes to an empty
                // path, so its target is work/res and it is created as a directory before any file
                // inside it is copied.
                Path target = work.resolve("res").resolve(res.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else if (file.toString().endsWith(".xml")) copyForAapt(file, target);
                else Files.copy(file, target);
            }
        }
        Path raw = work.resolve("aapt.ap_");
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f",
                "-M", work.resolve("AndroidManifest.xml").toString(), "-S", work.resolve("res").toString(),
                "-I", args[3], "-F", raw.toString()));
        if (Files.isDirectory(assets)) command.addAll(List.of("-A", assets.toString()));
        // Merging stderr into stdout means one stream carries all of aapt's output into the
        // failure message.
        Process aapt = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is drained before waitFor, so aapt cannot block on a full pipe while this
        // thread waits for it to exit.
        String output = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + output);

        rewrite(raw, out, expected);
        System.out.println("Packaged " + expected.size() + " resources with R.java's ids into " + out);
    }

    /**
     * Example: foregroundServiceType="location|microphone" becomes "location"; if no flag is
     * known, the whole attribute and its leading whitespace are removed.
     */
    private static void copyForAapt(Path from, Path to) throws IOException {
        String text = Files.readString(from);
        text = NEWER_ATTRIBUTES.matcher(text).replaceAll("");
        Matcher types = SERVICE_TYPE.matcher(text);
        StringBuilder kept = new StringBuilder();
        while (types.find()) {
            String known = String.join("|", Arrays.stream(types.group(2).split("\\|"))
                    .filter(API29_SERVICE_TYPES::contains).toArray(String[]::new));
            // quoteReplacement keeps any $ or \ in the rebuilt attribute literal instead of
            // reading it as a group reference.
            types.appendReplacement(kept, known.isEmpty() ? ""
                    : Matcher.quoteReplacement(types.group(1) + "android:foregroundServiceType=\"" + known + "\""));
        }
        types.appendTail(kept);
        Files.createDirectories(to.getParent());
        Files.writeString(to, kept.toString());
    }

    /** "type/name" -> id, as R.java declares them. */
    private static Map<String, Integer> readR(Path r) throws IOException {
        // A class line sets the current type, and each later 8-digit int literal is filed under
        // it. Example: "int app_name = 0x7f0b0001;" inside class string gives "string/app_name" ->
        // 0x7f0b0001. Array fields do not match the field pattern.
        Map<String, Integer> ids = new TreeMap<>();
        String type = null;
        for (String line : Files.readAllLines(r)) {
            Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
            Matcher f = Pattern.compile("int (\\w+) = 0x([0-9a-fA-F]{8});").matcher(line);
            if (c.find()) type = c.group(1);
            else if (f.find()) ids.put(type + "/" + f.group(1), (int) Long.parseLong(f.group(2), 16));
        }
        return ids;
    }

    private static void rewrite(Path in, Path out, Map<String, Integer> expected) throws IOException {
        Map<String, Integer> wanted = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> e : expected.entrySet()) {
            // A type's id is bits 16 to 23 of any of its ids, e.g. (0x7f0b0001 >> 16) & 0xff =
            // 0x0b, so only the first entry per type is needed.
            wanted.putIfAbsent(e.getKey().substring(0, e.getKey().indexOf('/')), (e.getValue() >> 16) & 0xff);
        }
        try (ZipFile zip = new ZipFile(in.toFile())) {
            byte[] arsc = zip.getInputStream(zip.getEntry("resources.arsc")).readAllBytes();
            Table table = new Table(arsc);
            // map is indexed by aapt's type id and gives R.java's type id, or 0 for the dropped
            // attr type.
            int[] map = table.typeMap(wanted);
            byte[] rewritten = table.write(map, wanted);
            // Parsing the rewritten bytes again checks both the new type pool and the moved
            // chunks, not just the map.
            Map<String, Integer> actual = new Table(rewritten).ids();
            if (!actual.equals(expected)) {
                StringBuilder diff = new StringBuilder("Packaged resource ids differ from R.java:");
                // The union of both key sets lets a name missing on either side show up as "-".
                Set<String> names = new java.util.TreeSet<>(actual.keySet());
                names.addAll(expected.keySet());
                for (String name : names) {
                    Integer got = actual.get(name), want = expected.get(name);
                    if (!java.util.Objects.equals(got, want)) {
                        diff.append("\n  ").append(name).append(" packaged ").append(got == null ? "-" : Integer.toHexString(got))
                                .append(", R.java ").append(want == null ? "-" : Integer.toHexString(want));
                    }
                }
                throw new IllegalStateException(diff.toString());
            }
            try (ZipOutputStream zipOut = new ZipOutputStream(Files.newOutputStream(out))) {
                for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                    ZipEntry entry = entries.nextElement();
                    byte[] data = zip.getInputStream(entry).readAllBytes();
                    if (entry.getName().equals("resources.arsc")) data = rewritten;
                    else if (isBinaryXml(data)) remapXml(data, map);
                    ZipEntry copy = new ZipEntry(entry.getName());
                    copy.setMethod(entry.getMethod());
                    // A STORED entry must carry its size, compressed size and CRC before
                    // putNextEntry or ZipOutputStream rejects it; deflated entries get these
                    // computed.
                    if (entry.getMethod() == ZipEntry.STORED) {
                        CRC32 crc = new CRC32();
                        crc.update(data);
                        copy.setSize(data.length);
                        copy.setCompressedSize(data.length);
                        copy.setCrc(crc.getValue());
                    }
                    zipOut.putNextEntry(copy);
                    zipOut.write(data);
                    zipOut.closeEntry();
                }
            }
        }
    }

    private static boolean isBinaryXml(byte[] data) {
        // Checks for a first chunk of type 0x0003 with an 8-byte header, little-endian, which is
        // how compiled XML begins.
        return data.length > 8 && data[0] == 0x03 && data[1] == 0x00 && data[2] == 0x08 && data[3] == 0x00;
    }

    /** Remaps 0x7f references in every attribute and text value of a compiled XML file, in place. */
    private static void remapXml(byte[] data, int[] map) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The first chunk starts after the file header, whose size sits at offset 2; each chunk
        // header then holds type, header size and total size.
        int at = b.getShort(2);
        while (at < data.length) {
            int type = b.getShort(at) & 0xffff, headerSize = b.getShort(at + 2), size = b.getInt(at + 4);
            // The resource map chunk is an array of 4-byte attribute ids after its header, each
            // remapped in turn.
            if (type == 0x0180) {
                for (int i = at + headerSize; i < at + size; i += 4) b.putInt(i, remap(b.getInt(i), map));
            } else if (type == 0x0102) {
                // In the attribute extension, attributeStart is at +8, attributeSize at +10 and
                // attributeCount at +12; each attribute's typed value begins 12 bytes into it,
                // after namespace, name and raw value.
                int ext = at + headerSize;
                int start = b.getShort(ext + 8), attrSize = b.getShort(ext + 10), count = b.getShort(ext + 12);
                for (int i = 0; i < count; i++) remapValue(b, ext + start + i * attrSize + 12, map);
            } else if (type == 0x0104) {
                // A CDATA chunk holds a 4-byte string reference and then its typed value.
                remapValue(b, at + headerSize + 4, map);
            }
            at += size;
        }
    }

    /**
     * A typed value is size (2 bytes), a zero byte and the data type at +3, with the 4-byte data
     * at +4; only reference, attribute and dynamic-reference types carry an id there.
     */
    private static void remapValue(ByteBuffer b, int value, int[] map) {
        int dataType = b.get(value + 3) & 0xff;
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07) b.putInt(value + 4, remap(b.getInt(value + 4), map));
    }

    private static int remap(int id, int[] map) {
        // Ids outside package 0x7f, such as framework attributes, pass through unchanged.
        if ((id >>> 24) != 0x7f) return id;
        int type = (id >> 16) & 0xff;
        if (type >= map.length || map[type] == 0) throw new IllegalStateException("Unmapped reference " + Integer.toHexString(id));
        // Example: 0x7f020003 with map[2] = 0x0b becomes 0x7f0b0003; the mask clears only the type
        // byte.
        return (id & 0xff00ffff) | (map[type] << 16);
    }

    /** The parts of resources.arsc that this step reads and rewrites: one package. */
    private static final class Table {
        final ByteBuffer b;
        int packageAt, packageHeader, typeStringsAt, keyStringsAt;
        final List<String> typeNames, keyNames;

        Table(byte[] data) {
            b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            // The table header size is at offset 2, and the global string pool that follows it
            // gives its own size at +4.
            packageAt = b.getShort(2);
            packageAt += b.getInt(packageAt + 4); // skip the global string pool
            if (b.getShort(packageAt) != 0x0200 || b.getInt(8) != 1) throw new IllegalStateException("Expected one package");
            packageHeader = b.getShort(packageAt + 2);
            // The type and key string pool offsets in the package header are relative to the
            // package chunk.
            typeStringsAt = packageAt + b.getInt(packageAt + 268);
            keyStringsAt = packageAt + b.getInt(packageAt + 276);
            typeNames = strings(b, typeStringsAt);
            keyNames = strings(b, keyStringsAt);
        }

        /** aapt's type id -> R.java's type id; 0 for a type that is dropped (the empty attr). */
        int[] typeMap(Map<String, Integer> wanted) {
            // aapt numbers types from 1 as their index in the type pool plus one, so slot 0 is
            // unused.
            int[] map = new int[typeNames.size() + 1];
            for (int i = 0; i < typeNames.size(); i++) {
                Integer id = wanted.get(typeNames.get(i));
                if (id == null && !typeNames.get(i).equals("attr")) throw new IllegalStateException("R.java has no type " + typeNames.get(i));
                map[i + 1] = id == null ? 0 : id;
            }
            return map;
        }

        byte[] write(int[] map, Map<String, Integer> wanted) {
            String[] names = new String[wanted.size()];
            // Slot id - 1 holds each type name, so the new pool lists types in R.java's id order;
            // R.java's type ids must run from 1 to the number of types for every index to be in
            // bounds.
            wanted.forEach((name, id) -> names[id - 1] = name);
            ByteArrayOutputStream pkg = new ByteArrayOutputStream();
            byte[] header = slice(packageAt, packageHeader);
            pkg.writeBytes(header);
            pkg.writeBytes(stringPool(Arrays.asList(names)));
            // The offset is taken from the package start, because pkg begins with the package
            // header.
            int keysOffset = pkg.size();
            int keysSize = b.getInt(keyStringsAt + 4);
            pkg.writeBytes(slice(keyStringsAt, keysSize));
            int packageEnd = packageAt + b.getInt(packageAt + 4);
            for (int at = keyStringsAt + keysSize; at < packageEnd; ) {
                int type = b.getShort(at) & 0xffff, size = b.getInt(at + 4);
                byte[] chunk = slice(at, size);
                ByteBuffer c = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
                // Byte 8 of both typeSpec and type chunks is the type id.
                int id = chunk[8] & 0xff;
                if (map[id] == 0) {
                    // The attr type may be dropped only as a typeSpec with zero entries; a type
                    // chunk for it means attr resources exist.
                    if (type == 0x0201 || c.getInt(12) != 0) throw new IllegalStateException("The attr type is not empty");
                } else {
                    chunk[8] = (byte) map[id];
                    if (type == 0x0201) remapEntries(c, map);
                    pkg.writeBytes(chunk);
                }
                at += size;
            }
            byte[] p = pkg.toByteArray();
            ByteBuffer pb = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
            pb.putInt(4, p.length);
            // lastPublicType and keyStrings are patched in the copied header; the package chunk
            // size at offset 4 covers the new length.
            pb.putInt(272, names.length); // lastPublicType
            pb.putInt(276, keysOffset);
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            all.writeBytes(slice(0, packageAt));
            all.writeBytes(p);
            byte[] result = all.toByteArray();
            // The table chunk size is patched last, once the unchanged prefix and the new package
            // are joined.
            ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN).putInt(4, result.length);
            return result;
        }

        private static void remapEntries(ByteBuffer c, int[] map) {
            // In a type chunk, entryCount is at 12 and entriesStart at 16, with one 4-byte offset
            // per entry right after the header; -1 marks an absent entry.
            int headerSize = c.getShort(2), count = c.getInt(12), entriesStart = c.getInt(16);
            for (int i = 0; i < count; i++) {
                int offset = c.getInt(headerSize + i * 4);
                if (offset == -1) continue;
                int entry = entriesStart + offset, flags = c.getShort(entry + 2);
                // Flag bit 1 marks a map entry: a parent reference at +8, an item count at +12,
                // and 12-byte items from +16, each a name id followed by a typed value.
                if ((flags & 1) == 0) {
                    remapValue(c, entry + 8, map);
                } else {
                    c.putInt(entry + 8, remap(c.getInt(entry + 8), map));
                    int maps = c.getInt(entry + 12);
                    for (int m = 0; m < maps; m++) {
                        int item = entry + 16 + m * 12;
                        c.putInt(item, remap(c.getInt(item), map));
                        remapValue(c, item + 4, map);
                    }
                }
            }
        }

        /** "type/name" -> id for every entry of every type chunk. */
        Map<String, Integer> ids() {
            Map<String, Integer> ids = new TreeMap<>();
            int packageEnd = packageAt + b.getInt(packageAt + 4);
            // Only type chunks add ids; typeSpec chunks are skipped by their size.
            for (int at = keyStringsAt + b.getInt(keyStringsAt + 4); at < packageEnd; at += b.getInt(at + 4)) {
                if (b.getShort(at) != 0x0201) continue;
                int id = b.get(at + 8) & 0xff, headerSize = b.getShort(at + 2), count = b.getInt(at + 12);
                int entriesStart = at + b.getInt(at + 16);
                for (int i = 0; i < count; i++) {
                    int offset = b.getInt(at + headerSize + i * 4);
                    if (offset == -1) continue;
                    // The key pool index is the 4-byte key reference at offset 4 of the entry.
                    String name = typeNames.get(id - 1) + "/" + keyNames.get(b.getInt(entriesStart + offset + 4));
                    // Example: type id 0x0b, entry index 3 gives 0x7f0b0003.
                    ids.put(name, 0x7f000000 | (id << 16) | i);
                }
            }
            return ids;
        }

        private byte[] slice(int at, int length) {
            return Arrays.copyOfRange(b.array(), at, at + length);
        }
    }

    private static List<String> strings(ByteBuffer b, int at) {
        // Pool header: stringCount at +8, flags at +16, stringsStart at +20; the offset array
        // follows the header, whose size is at +2, and flag 0x100 means UTF-8.
        int count = b.getInt(at + 8), flags = b.getInt(at + 16), start = at + b.getInt(at + 20);
        boolean utf8 = (flags & 0x100) != 0;
        List<String> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int s = start + b.getInt(at + b.getShort(at + 2) + i * 4);
            if (utf8) {
                // A UTF-8 entry starts with its character length (1 byte, or 2 if the high bit is
                // set), which is skipped, then its byte length in the same form. Example: 0x81
                // 0x23 gives (0x01 << 8) | 0x23 = 291 bytes.
                s += (b.get(s) & 0x80) != 0 ? 2 : 1;
                int length = b.get(s) & 0xff;
                if ((length & 0x80) != 0) length = ((length & 0x7f) << 8) | (b.get(++s) & 0xff);
                out.add(new String(b.array(), s + 1, length, StandardCharsets.UTF_8));
            } else {
                int length = b.getShort(s) & 0xffff;
                out.add(new String(b.array(), s + 2, length * 2, StandardCharsets.UTF_16LE));
            }
        }
        return out;
    }

    /** A UTF-8 string pool of short names. */
    private static byte[] stringPool(List<String> names) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[names.size()];
        for (int i = 0; i < names.size(); i++) {
            byte[] utf8 = names.get(i).getBytes(StandardCharsets.UTF_8);
            offsets[i] = data.size();
            // Character and byte counts are written as single bytes, which the reader above
            // decodes correctly only while both stay under 128.
            data.write(names.get(i).length());
            data.write(utf8.length);
            data.writeBytes(utf8);
            data.write(0);
        }
        while (data.size() % 4 != 0) data.write(0);
        // The header is 28 bytes plus 4 bytes per offset, so three names start their strings at
        // 40.
        int start = 28 + 4 * names.size();
        ByteBuffer pool = ByteBuffer.allocate(start + data.size()).order(ByteOrder.LITTLE_ENDIAN);
        // The fields are chunk type, header size, total size, string count, style count 0, the
        // UTF-8 flag, stringsStart and stylesStart 0.
        pool.putShort((short) 0x0001).putShort((short) 28).putInt(pool.capacity()).putInt(names.size()).putInt(0)
                .putInt(0x100).putInt(start).putInt(0);
        for (int offset : offsets) pool.putInt(offset);
        pool.put(data.toByteArray());
        return pool.array();
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts every child before its parent, so each directory is empty when it
            // is deleted.
            for (Path p : files.sorted((x, y) -> y.compareTo(x)).toList()) Files.delete(p);
        }
    }
}
