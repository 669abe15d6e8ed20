/*
 * Stand-in media for the stand-in server (StandInServer): the files the app loads from URLs, made
 * in code: solid-colour PNG placeholders, a short video (H.264 in MP4: uncompressed I_PCM frames of
 * one colour each, a second per frame), WebVTT subtitles and seek thumbnails, and an update file.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class StandInMedia {
    private static final int VIDEO_W = 64, VIDEO_H = 32;

    private StandInMedia() {
    }

    /** A colour from a name: the same name always gives the same, fairly bright colour. */
    static int colour(String name) {
        float hue = (name.hashCode() & 0xffff) / 65536f;
        return java.awt.Color.HSBtoRGB(hue, 0.55f, 0.8f) & 0xffffff;
    }

    /** A PNG of one colour; posters are portrait, avatars square, the rest landscape. */
    static byte[] png(String name) {
        // Whatever the name, each image here is only a few pixels: 20 by 30 for posters, 16 by 16
        // for avatars and actors, and 32 by 18 otherwise. The app's media host serves real
        // pictures at their own sizes, so here only the shape follows the name.
        int w = name.contains("poster") ? 20 : name.startsWith("avatar") || name.startsWith("actor") ? 16 : 32;
        int h = name.contains("poster") ? 30 : w == 16 ? 16 : 18;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = colour(name);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** WebVTT cues every 4 seconds over the video's length. */
    static String subtitles(String label, String title, int seconds) {
        StringBuilder sb = new StringBuilder("WEBVTT\n\n");
        // Each cue's text is the track label, the title and a cue number rather than dialogue,
        // unlike real subtitle files. With 20 seconds there are five cues, at 0, 4, 8, 12 and 16
        // seconds, each three seconds long.
        for (int t = 0, n = 1; t + 3 <= seconds; t += 4, n++) {
            sb.append(time(t)).append(" --> ").append(time(t + 3)).append('\n')
                    .append('[').append(label).append("] ").append(title).append(" - câu ").append(n).append("\n\n");
        }
        return sb.toString();
    }

    /** WebVTT seek thumbnails: one image URL per 5 seconds. */
    static String thumbnails(String base, int episodeId, int seconds) {
        StringBuilder sb = new StringBuilder("WEBVTT\n\n");
        for (int t = 0; t < seconds; t += 5) {
            sb.append(time(t)).append(" --> ").append(time(Math.min(t + 5, seconds))).append('\n')
                    .append(base).append("/media/img/thumb-").append(episodeId).append('-').append(t).append(".png\n\n");
        }
        return sb.toString();
    }

    private static String time(int s) {
        return String.format("%02d:%02d:%02d.000", s / 3600, s / 60 % 60, s % 60);
    }

    /** The update file: a small zip that says what it is. */
    static byte[] updateFile() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write("Stand-in update file served by standin.StandInServer; not an installable app.\n"
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // ---- video: H.264 (baseline, I_PCM macroblocks) in an MP4 with its index first --------------

    /** An MP4 of the given length, one IDR frame a second, its colour moving from the name's. */
    static byte[] video(String name, int seconds) {
        byte[] sps = nal(0x67, sps());
        byte[] pps = nal(0x68, pps());
        byte[][] frames = new byte[seconds][];
        int mdatSize = 0;
        for (int i = 0; i < seconds; i++) {
            frames[i] = nal(0x65, frame(i, Integer.rotateLeft(colour(name), i * 3) & 0xffffff));
            mdatSize += 4 + frames[i].length;
        }
        byte[] ftyp = box("ftyp", str("isom"), u32(512), str("isom"), str("iso2"), str("avc1"), str("mp41"));
        byte[] moov = moov(sps, pps, frames, 0);
        moov = moov(sps, pps, frames, ftyp.length + moov.length + 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ftyp);
        out.writeBytes(moov);
        out.writeBytes(u32(8 + mdatSize));
        out.writeBytes(str("mdat"));
        for (byte[] f : frames) {
            out.writeBytes(u32(f.length));
            out.writeBytes(f);
        }
        return out.toByteArray();
    }

    private static byte[] sps() {
        Bits b = new Bits();
        b.u(8, 66).u(8, 0xC0).u(8, 30);           // baseline, constraint_set0/1, level 3.0
        b.ue(0).ue(0).ue(2).ue(1).u(1, 0);        // sps id, log2_max_frame_num-4, poc type 2, refs, gaps
        b.ue(VIDEO_W / 16 - 1).ue(VIDEO_H / 16 - 1);
        b.u(1, 1).u(1, 1).u(1, 0).u(1, 0);        // frame_mbs_only, direct_8x8, no cropping, no VUI
        return b.trailing();
    }

    private static byte[] pps() {
        Bits b = new Bits();
        b.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0); // ids, CAVLC, one group, refs
        b.se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0); // qp, qs, chroma offset, deblocking control
        return b.trailing();
    }

    private static byte[] frame(int index, int rgb) {
        int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, bl = rgb & 0xff;
        int y = 16 + (66 * r + 129 * g + 25 * bl + 128 >> 8);
        int cb = 128 + (-38 * r - 74 * g + 112 * bl + 128 >> 8);
        int cr = 128 + (112 * r - 94 * g - 18 * bl + 128 >> 8);
        Bits b = new Bits();
        b.ue(0).ue(7).ue(0).u(4, 0).ue(index % 2); // first mb, I slice, pps, frame_num, idr_pic_id
        b.u(1, 0).u(1, 0).se(0).ue(1);             // ref pic marking, qp delta, deblocking off
        for (int mb = 0; mb < (VIDEO_W / 16) * (VIDEO_H / 16); mb++) {
            b.ue(25).align();                      // I_PCM
            for (int i = 0; i < 256; i++) b.u(8, y);
            for (int i = 0; i < 64; i++) b.u(8, cb);
            for (int i = 0; i < 64; i++) b.u(8, cr);
        }
        return b.trailing();
    }

    /** A NAL unit: header byte, then the payload with emulation prevention bytes. */
    private static byte[] nal(int header, byte[] rbsp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header);
        int zeros = 0;
        for (byte x : rbsp) {
            int v = x & 0xff;
            if (zeros >= 2 && v <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(v);
            zeros = v == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    private static byte[] moov(byte[] sps, byte[] pps, byte[][] frames, int dataOffset) {
        int n = frames.length, duration = n * 1000;
        byte[] matrix = cat(u32(0x10000), u32(0), u32(0), u32(0), u32(0x10000), u32(0), u32(0), u32(0), u32(0x40000000));
        byte[] mvhd = full("mvhd", 0, u32(0), u32(0), u32(1000), u32(duration), u32(0x10000), u16(0x100),
                new byte[10], matrix, new byte[24], u32(2));
        byte[] tkhd = full("tkhd", 3, u32(0), u32(0), u32(1), u32(0), u32(duration), new byte[8], u16(0), u16(0),
                u16(0), u16(0), matrix, u32(VIDEO_W << 16), u32(VIDEO_H << 16));
        byte[] mdhd = full("mdhd", 0, u32(0), u32(0), u32(1000), u32(duration), u16(0x55C4), u16(0));
        byte[] hdlr = full("hdlr", 0, u32(0), str("vide"), new byte[12], str("VideoHandler\0"));
        byte[] avcC = box("avcC", new byte[]{1, sps[1], sps[2], sps[3], (byte) 0xFF, (byte) 0xE1},
                u16(sps.length), sps, new byte[]{1}, u16(pps.length), pps);
        byte[] avc1 = box("avc1", new byte[6], u16(1), new byte[16], u16(VIDEO_W), u16(VIDEO_H), u32(0x480000),
                u32(0x480000), u32(0), u16(1), new byte[32], u16(0x18), u16(0xFFFF), avcC);
        ByteArrayOutputStream sizes = new ByteArrayOutputStream();
        for (byte[] f : frames) sizes.writeBytes(u32(4 + f.length));
        byte[] stbl = box("stbl",
                full("stsd", 0, u32(1), avc1),
                full("stts", 0, u32(1), u32(n), u32(1000)),
                full("stsc", 0, u32(1), u32(1), u32(n), u32(1)),
                full("stsz", 0, u32(0), u32(n), sizes.toByteArray()),
                full("stco", 0, u32(1), u32(dataOffset)));
        byte[] minf = box("minf", full("vmhd", 1, new byte[8]),
                box("dinf", full("dref", 0, u32(1), full("url ", 1))), stbl);
        return box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, minf)));
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = cat(parts);
        return cat(u32(8 + body.length), str(type), body);
    }

    private static byte[] full(String type, int flags, byte[]... parts) {
        return box(type, cat(u32(flags)), cat(parts)); // version 0
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    private static byte[] u32(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static byte[] u16(int v) {
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    private static byte[] str(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** An RBSP bit writer with Exp-Golomb codes. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current, count;

        Bits u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = current << 1 | (value >> i & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int len = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(len - 1, 0).u(len, value + 1);
        }

        Bits se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        Bits align() {
            while (count != 0) u(1, 0);
            return this;
        }

        byte[] trailing() {
            u(1, 1).align();
            return out.toByteArray();
        }
    }
}
