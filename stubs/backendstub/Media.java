/*
 * Part of the stand-in for the OTT backend that cannot be had here (see BackendServer).
 * Stream and image answers: HLS media playlists, placeholder MPEG-TS segments and small PNGs.
 */
package backendstub;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;

final class Media {
    private Media() {}

    /**
     * A media playlist of three segments (relative URIs "segments/N.ts"). With an end it covers
     * begin..end and is closed (archive, VOD); without one it is a live window at the current time.
     */
    static String playlist(long begin, long end, int segmentSeconds, long now) {
        boolean closed = end > begin;
        double dur = closed ? (end - begin) / 3.0 : segmentSeconds;
        long seq = closed ? 0 : Math.max(0, (now - begin) / segmentSeconds);
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
        b.append("#EXT-X-TARGETDURATION:").append((long) Math.ceil(dur)).append('\n');
        b.append("#EXT-X-MEDIA-SEQUENCE:").append(seq).append('\n');
        if (closed) b.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int i = 0; i < 3; i++) b.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\nsegments/%d.ts\n", dur, seq + i));
        if (closed) b.append("#EXT-X-ENDLIST\n");
        return b.toString();
    }

    /** Three MPEG-TS null packets: a well-formed but empty segment (it holds no picture). */
    static byte[] segment(long seq) {
        byte[] b = new byte[188 * 3];
        java.util.Arrays.fill(b, (byte) 0xFF);
        for (int i = 0; i < 3; i++) {
            int o = i * 188;
            b[o] = 0x47;
            b[o + 1] = 0x1F;
            b[o + 2] = (byte) 0xFF;
            b[o + 3] = (byte) (0x10 | ((seq * 3 + i) & 0x0F));
        }
        return b;
    }

    /** A 160x90 PNG, its colour taken from the key, with a darker lower band. */
    static byte[] png(String key) {
        int h = key.hashCode();
        int rgb = 0x404040 | ((h & 0x7F) << 16) | (((h >> 8) & 0x7F) << 8) | ((h >> 16) & 0x7F);
        BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 90; y++)
            for (int x = 0; x < 160; x++) img.setRGB(x, y, y < 60 ? rgb : (rgb >> 1) & 0x7F7F7F);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A system update package: a zip holding the version and packageBytes of filler. */
    static byte[] otaPackage(String version, int packageBytes) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
                zip.putNextEntry(fixedTime("version.txt"));
                zip.write(version.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                zip.putNextEntry(fixedTime("payload.bin"));
                byte[] filler = new byte[packageBytes];
                for (int i = 0; i < filler.length; i++) filler[i] = (byte) (i * 31 + version.hashCode());
                zip.write(filler);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An entry with a fixed time, so that the same ota.json always gives the same bytes. */
    private static java.util.zip.ZipEntry fixedTime(String name) {
        java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry(name);
        entry.setTime(0);
        return entry;
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
