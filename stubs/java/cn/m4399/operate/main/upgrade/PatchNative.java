package cn.m4399.operate.main.upgrade;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.zip.Adler32;

/**
 * Stand-in for the SDK's native patch merger (TaskMerge.applyPatch in the native library
 * "m4399OperateSDKNative", which cannot be had): applies an xdelta3 patch, that is a VCDIFF delta
 * (RFC 3284) as xdelta3 writes it, with its application header and per-window Adler-32 checksum.
 * Secondary compression and custom code tables are not supported and fail the merge.
 *
 * <p>Returns 0 on success, non-zero on any failure, as the native call does.
 */
final class PatchNative {
    private static final int VCD_DECOMPRESS = 0x01;
    private static final int VCD_CODETABLE = 0x02;
    private static final int VCD_APPHEADER = 0x04;

    private static final int VCD_SOURCE = 0x01;
    private static final int VCD_TARGET = 0x02;
    private static final int VCD_ADLER32 = 0x04;

    private static final int NOOP = 0;
    private static final int ADD = 1;
    private static final int RUN = 2;
    private static final int COPY = 3;

    private static final int NEAR = 4;
    private static final int SAME = 3;

    /**
     * The default code table: per index inst1, size1, mode1, inst2, size2, mode2.
     */
    private static final int[][] TABLE = buildDefaultTable();

    private PatchNative() {
    }

    static int applyPatch(String patchPath, String sourcePath, String outputPath) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(patchPath));
             RandomAccessFile source = new RandomAccessFile(sourcePath, "r");
             RandomAccessFile out = new RandomAccessFile(outputPath, "rw")) {
            out.setLength(0);
            decode(new DataInputStream(in), source, out);
            return 0;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return 1;
        }
    }

    private static void decode(DataInputStream in, RandomAccessFile source, RandomAccessFile out)
            throws IOException {
        if (in.readUnsignedByte() != 0xD6 || in.readUnsignedByte() != 0xC3
                || in.readUnsignedByte() != 0xC4 || in.readUnsignedByte() != 0) {
            throw new IOException("not a VCDIFF patch");
        }
        int hdr = in.readUnsignedByte();
        if ((hdr & (VCD_DECOMPRESS | VCD_CODETABLE)) != 0) {
            throw new IOException("unsupported header indicator " + hdr);
        }
        if ((hdr & VCD_APPHEADER) != 0) {
            skipFully(in, readSize(in));
        }

        int win;
        while ((win = in.read()) != -1) {
            decodeWindow(in, win, source, out);
        }
    }

    private static void decodeWindow(DataInputStream in, int win, RandomAccessFile source,
                                     RandomAccessFile out) throws IOException {
        byte[] segment = new byte[0];
        if ((win & (VCD_SOURCE | VCD_TARGET)) != 0) {
            int length = readSize(in);
            long position = readLong(in);
            segment = new byte[length];
            RandomAccessFile from = (win & VCD_SOURCE) != 0 ? source : out;
            long back = out.getFilePointer();
            from.seek(position);
            from.readFully(segment);
            out.seek(back);
        }

        readSize(in); // length of the delta encoding
        int targetLength = readSize(in);
        if (in.readUnsignedByte() != 0) {
            throw new IOException("secondary compression is not supported");
        }
        byte[] data = new byte[readSize(in)];
        byte[] inst = new byte[readSize(in)];
        byte[] addr = new byte[readSize(in)];
        long checksum = (win & VCD_ADLER32) != 0 ? in.readInt() & 0xFFFFFFFFL : -1;
        in.readFully(data);
        in.readFully(inst);
        in.readFully(addr);

        byte[] target = new byte[targetLength];
        int[] dataPos = {0};
        int[] instPos = {0};
        int[] addrPos = {0};
        long[] near = new long[NEAR];
        long[] same = new long[SAME * 256];
        int nextNear = 0;
        int t = 0;
        while (instPos[0] < inst.length) {
            int[] code = TABLE[inst[instPos[0]++] & 0xFF];
            for (int half = 0; half < 2; half++) {
                int type = code[half * 3];
                if (type == NOOP) {
                    continue;
                }
                int size = code[half * 3 + 1];
                if (size == 0) {
                    size = (int) readVarint(inst, instPos);
                }
                if (t + size > targetLength) {
                    throw new IOException("instruction overruns the target window");
                }
                if (type == ADD) {
                    System.arraycopy(data, dataPos[0], target, t, size);
                    dataPos[0] += size;
                } else if (type == RUN) {
                    byte b = data[dataPos[0]++];
                    for (int i = 0; i < size; i++) {
                        target[t + i] = b;
                    }
                } else {
                    int mode = code[half * 3 + 2];
                    long here = segment.length + t;
                    long a;
                    if (mode == 0) {
                        a = readVarint(addr, addrPos);
                    } else if (mode == 1) {
                        a = here - readVarint(addr, addrPos);
                    } else if (mode < 2 + NEAR) {
                        a = near[mode - 2] + readVarint(addr, addrPos);
                    } else {
                        a = same[(mode - 2 - NEAR) * 256 + (addr[addrPos[0]++] & 0xFF)];
                    }
                    near[nextNear] = a;
                    nextNear = (nextNear + 1) % NEAR;
                    same[(int) (a % (SAME * 256))] = a;
                    if (a < 0 || a >= here) {
                        throw new IOException("bad copy address " + a);
                    }
                    // Byte by byte: a copy from the target window may overlap its own output.
                    for (int i = 0; i < size; i++, a++) {
                        target[t + i] = a < segment.length ? segment[(int) a]
                                : target[(int) (a - segment.length)];
                    }
                }
                t += size;
            }
        }
        if (t != targetLength) {
            throw new IOException("target window is short: " + t + " of " + targetLength);
        }
        if (checksum >= 0) {
            Adler32 adler = new Adler32();
            adler.update(target, 0, targetLength);
            if (adler.getValue() != checksum) {
                throw new IOException("target window checksum mismatch");
            }
        }
        out.write(target);
    }

    private static int readSize(DataInputStream in) throws IOException {
        long v = readLong(in);
        if (v > Integer.MAX_VALUE) {
            throw new IOException("size too large");
        }
        return (int) v;
    }

    private static long readLong(DataInputStream in) throws IOException {
        long v = 0;
        int b;
        do {
            b = in.read();
            if (b == -1) {
                throw new EOFException();
            }
            v = (v << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return v;
    }

    private static long readVarint(byte[] buf, int[] pos) {
        long v = 0;
        int b;
        do {
            b = buf[pos[0]++] & 0xFF;
            v = (v << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return v;
    }

    private static void skipFully(InputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                if (in.read() == -1) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }

    private static int[][] buildDefaultTable() {
        int[][] table = new int[256][];
        int i = 0;
        table[i++] = new int[]{RUN, 0, 0, NOOP, 0, 0};
        for (int size = 0; size <= 17; size++) {
            table[i++] = new int[]{ADD, size, 0, NOOP, 0, 0};
        }
        for (int mode = 0; mode <= 8; mode++) {
            table[i++] = new int[]{COPY, 0, mode, NOOP, 0, 0};
            for (int size = 4; size <= 18; size++) {
                table[i++] = new int[]{COPY, size, mode, NOOP, 0, 0};
            }
        }
        for (int mode = 0; mode <= 5; mode++) {
            for (int add = 1; add <= 4; add++) {
                for (int copy = 4; copy <= 6; copy++) {
                    table[i++] = new int[]{ADD, add, 0, COPY, copy, mode};
                }
            }
        }
        for (int mode = 6; mode <= 8; mode++) {
            for (int add = 1; add <= 4; add++) {
                table[i++] = new int[]{ADD, add, 0, COPY, 4, mode};
            }
        }
        for (int mode = 0; mode <= 8; mode++) {
            table[i++] = new int[]{COPY, 4, mode, ADD, 1, 0};
        }
        return table;
    }
}
