// Stand-in of the app's backend: the files its CDN hosts serve. Uploads are kept as sent; art the
// app downloads (gift and smiley animations, stickers, icons, game pages, voice clips) is a plain
// placeholder made here: a solid PNG (or GIF) square coloured by name, an empty animation config, a
// short silent WAV or a small HTML page.
package backend;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Files {
    private Files() {
    }

    static String type(String path) {
        final String e = ext(path);
        return e.startsWith("htm") || path.endsWith("/") || path.isEmpty() ? "text/html; charset=utf-8"
                : e.equals("json") ? "application/json" : "application/octet-stream";
    }

    private static String ext(String path) {
        final String name = path.substring(path.lastIndexOf('/') + 1);
        final int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    /** The placeholder for a path nothing was uploaded to. */
    static byte[] placeholder(String path) throws Exception {
        final String e = ext(path);
        if (e.equals("zip")) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("config.json"));
                zip.write("{\"AnimationSets\":{\"Animation\":[]}}".getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return out.toByteArray();
        }
        if (e.equals("json")) {
            return "{}".getBytes(StandardCharsets.UTF_8);
        }
        if (e.startsWith("htm") || path.endsWith("/") || path.isEmpty()) {
            return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + path
                    + "</title></head><body><h1>" + path.replaceAll("[<>&]", "") + "</h1></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
        }
        if (e.matches("mp3|wav|aac|m4a|amr|ogg|3gp|opus")) {
            return silentWav();
        }
        return e.equals("gif") ? gif(path) : png(path);
    }

    private static byte[] rgb(String name) {
        final int h = name.hashCode();
        return new byte[]{(byte) (48 + (h & 0xbf)), (byte) (48 + (h >> 8 & 0xbf)), (byte) (48 + (h >> 16 & 0xbf))};
    }

    /** A 32x32 GIF of one colour taken from the name. */
    static byte[] gif(String name) {
        final int size = 32;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("GIF89a".getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(new byte[]{size, 0, size, 0, (byte) 0x80, 0, 0});
        out.writeBytes(rgb(name));
        out.writeBytes(new byte[]{0, 0, 0, 0x2c, 0, 0, 0, 0, size, 0, size, 0, 0, 2});
        // 3-bit LZW codes: a clear code (4) before every two pixels keeps the code size at 3 bits.
        final ByteArrayOutputStream lzw = new ByteArrayOutputStream();
        int bits = 0, n = 0;
        for (int i = 0; i <= size * size / 2; i++) {
            for (int code : i < size * size / 2 ? new int[]{4, 0, 0} : new int[]{5}) {
                bits |= code << n;
                n += 3;
                for (; n >= 8; n -= 8, bits >>= 8) {
                    lzw.write(bits & 0xff);
                }
            }
        }
        lzw.write(bits);
        final byte[] data = lzw.toByteArray();
        for (int at = 0; at < data.length; at += 255) {
            final int len = Math.min(255, data.length - at);
            out.write(len);
            out.write(data, at, len);
        }
        out.writeBytes(new byte[]{0, 0x3b});
        return out.toByteArray();
    }

    /** A 0.2 s silent 8 kHz mono WAV. */
    private static byte[] silentWav() {
        final int samples = 1600;
        final ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        return b.array();
    }

    /** A 64x64 PNG of one colour taken from the name, so different items look different. */
    static byte[] png(String name) throws Exception {
        final int size = 64;
        final byte[] rgb = rgb(name);
        final byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                final int i = y * (1 + size * 3) + 1 + x * 3;
                System.arraycopy(rgb, 0, raw, i, 3);
            }
        }
        final Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        final ByteArrayOutputStream z = new ByteArrayOutputStream();
        final byte[] buf = new byte[4096];
        while (!d.finished()) {
            z.write(buf, 0, d.deflate(buf));
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        final byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        final CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
