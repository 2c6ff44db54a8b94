/*
 * Build step: gives the resource apk that aapt made the type ids that R.java was written with.
 * Debian's aapt (v1) always makes attr type 1, so public.xml builds every other type one id up;
 * this moves each of them down by one and attr to the last id, in the package's type string pool,
 * its typeSpec and type chunks, every reference held in the table, and every reference in the
 * compiled XML files (the manifest's icon and theme among them).
 * Run: java build/ResourceIds.java <in.ap_> <out.ap_>
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ResourceIds {
    private static int typeCount;

    public static void main(String[] args) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            // resources.arsc comes after the manifest in aapt's output, but the manifest needs
            // the type count, so every entry is read first.
            java.util.List<ZipEntry> entries = new java.util.ArrayList<>();
            java.util.List<byte[]> contents = new java.util.ArrayList<>();
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.add(entry);
                contents.add(in.readAllBytes());
            }
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).getName().equals("resources.arsc")) table(buffer(contents.get(i)));
            }
            for (int i = 0; i < entries.size(); i++) {
                String name = entries.get(i).getName();
                byte[] data = contents.get(i);
                if (name.endsWith(".xml") && data.length > 8 && data[0] == 3 && data[1] == 0) xml(buffer(data));
                ZipEntry copy = new ZipEntry(name);
                copy.setMethod(entries.get(i).getMethod());
                if (copy.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(data);
                out.closeEntry();
            }
        }
    }

    private static ByteBuffer buffer(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** attr (1) goes last; every other type moves one id down. */
    private static int type(int id) {
        return id == 1 ? typeCount : id - 1;
    }

    private static int reference(int value) {
        return (value >>> 24) == 0x7f ? (value & 0xff00ffff) | type((value >>> 16) & 0xff) << 16 : value;
    }

    /** A Res_value at offset: references (plain, attribute, dynamic) to this package are renumbered. */
    private static void value(ByteBuffer data, int offset) {
        int kind = data.get(offset + 3);
        if (kind == 1 || kind == 2 || kind == 7 || kind == 8)
            data.putInt(offset + 4, reference(data.getInt(offset + 4)));
    }

    private static void table(ByteBuffer data) {
        int packageStart = data.getShort(2);
        while (data.getShort(packageStart) != 0x0200) packageStart += data.getInt(packageStart + 4);
        int packageEnd = packageStart + data.getInt(packageStart + 4);
        int pool = packageStart + data.getInt(packageStart + 268);
        typeCount = data.getInt(pool + 8);
        rotatePool(data, pool);
        for (int chunk = packageStart + data.getShort(packageStart + 2); chunk < packageEnd;
             chunk += data.getInt(chunk + 4)) {
            int kind = data.getShort(chunk);
            if (kind == 0x0202 || kind == 0x0201) data.put(chunk + 8, (byte) type(data.get(chunk + 8)));
            if (kind == 0x0201) entries(data, chunk);
        }
    }

    /** Moves the first string of a string pool (the type name "attr") to the end. */
    private static void rotatePool(ByteBuffer data, int pool) {
        int count = data.getInt(pool + 8);
        int strings = pool + data.getInt(pool + 20);
        int end = pool + data.getInt(pool + 4);
        int[] starts = new int[count + 1];
        for (int i = 0; i < count; i++) starts[i] = data.getInt(pool + data.getShort(pool + 2) + 4 * i);
        // aapt writes the strings in order, so each one runs to the next (the last to the end).
        starts[count] = end - strings;
        byte[] old = new byte[end - strings];
        data.position(strings);
        data.get(old);
        ByteArrayOutputStream rotated = new ByteArrayOutputStream();
        for (int i = 1; i <= count; i++) {
            int from = i == count ? 0 : i;
            int to = i == count ? starts[1] : starts[i + 1];
            data.putInt(pool + data.getShort(pool + 2) + 4 * (i - 1), rotated.size());
            rotated.write(old, starts[from], to - starts[from]);
        }
        data.position(strings);
        data.put(rotated.toByteArray());
    }

    private static void entries(ByteBuffer data, int chunk) {
        int count = data.getInt(chunk + 12);
        int start = chunk + data.getInt(chunk + 16);
        for (int i = 0; i < count; i++) {
            int offset = data.getInt(chunk + data.getShort(chunk + 2) + 4 * i);
            if (offset == -1) continue;
            int entry = start + offset;
            if ((data.getShort(entry + 2) & 1) == 0) {
                value(data, entry + 8);
                continue;
            }
            // A bag: its parent, then each item's attribute name and value.
            data.putInt(entry + 8, reference(data.getInt(entry + 8)));
            int items = data.getInt(entry + 12);
            for (int item = entry + data.getShort(entry), n = 0; n < items; n++, item += 12) {
                data.putInt(item, reference(data.getInt(item)));
                value(data, item + 4);
            }
        }
    }

    private static void xml(ByteBuffer data) {
        for (int chunk = data.getShort(2); chunk < data.capacity(); chunk += data.getInt(chunk + 4)) {
            if (data.getShort(chunk) != 0x0102) continue;
            int ext = chunk + data.getShort(chunk + 2);
            int size = data.getShort(ext + 10);
            for (int i = 0, n = data.getShort(ext + 12); i < n; i++)
                value(data, ext + data.getShort(ext + 8) + i * size + 12);
        }
    }
}
