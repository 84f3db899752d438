/*
 * Checks the compression classes against the JDK. Output of CompressingWriter and StreamCompressor
 * must inflate back through java.util.zip, and BranchFilterAdapter must undo its own encoding.
 * ChecksumInputStream must pass data through and check a CRC-32 when closed, and
 * LineEndingInputStream must turn line ends into CRLF. sample() builds repeatable test data,
 * sink() adapts a ByteArrayOutputStream to OutputSink, and inflate() reads a zlib stream.
 */
package ValvoTo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.Test;

class CompressionTest {

    /** Text with repeats far apart plus random bytes: several blocks, window slides, both codings. */
    private static byte[] sample(int size, long seed) {
        // A fixed seed gives the same bytes for the same size and seed, so a failing case can be
        // rerun.
        Random random = new Random(seed);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (out.size() < size) {
            // About one chunk in four is 0 to 299 random bytes; the rest are short ASCII lines
            // whose text repeats.
            if (random.nextInt(4) == 0) {
                byte[] noise = new byte[random.nextInt(300)];
                random.nextBytes(noise);
                out.writeBytes(noise);
            } else {
                out.writeBytes(("row " + random.nextInt(5000) + ";name=value" + random.nextInt(40) + "\n")
                        .getBytes(StandardCharsets.US_ASCII));
            }
        }
        // The last chunk can overshoot, so the result is cut to exactly size; size 0 skips the
        // loop and gives an empty array.
        return java.util.Arrays.copyOf(out.toByteArray(), size);
    }

    private static OutputSink sink(ByteArrayOutputStream target) {
        return new OutputSink() {
            @Override
            public void write(int b) {
                target.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                target.write(b, off, len);
            }
        };
    }

    private static byte[] inflate(byte[] zlib) throws IOException {
        // InflaterInputStream with its default Inflater expects a zlib header and Adler-32
        // trailer, so this also checks the writer's framing, not just the deflate data.
        return new InflaterInputStream(new ByteArrayInputStream(zlib)).readAllBytes();
    }

    @Test
    void deflatedDataReadsBackThroughJdkInflater() throws IOException {
        // Sizes 0, 1, 700 and 300000 at levels 1 and 6; the seed size + level gives each case its
        // own data.
        for (int level : new int[] {1, 6}) {
            for (int size : new int[] {0, 1, 700, 300_000}) {
                byte[] data = sample(size, size + level);
                ByteArrayOutputStream target = new ByteArrayOutputStream();
                CompressingWriter writer = new CompressingWriter(sink(target));
                writer.setLevel(level);
                writer.writeDeflated(data, 0, data.length);
                writer.flushFinal();
                assertArrayEquals(data, inflate(target.toByteArray()), "level " + level + " size " + size);
                if (size == 300_000) {
                    // about as small as the JDK's own default level
                    java.util.zip.Deflater jdk = new java.util.zip.Deflater();
                    jdk.setInput(data);
                    jdk.finish();
                    // A buffer twice the input size lets one deflate call take the whole finished
                    // stream, so the return value is its full size. The writer must then stay
                    // under 110% of it, for example below 11000 bytes if the JDK gives 10000.
                    int jdkSize = jdk.deflate(new byte[size * 2]);
                    assertTrue(target.size() < jdkSize * 1.1, target.size() + " vs " + jdkSize);
                }
            }
        }
    }

    @Test
    void syncFlushMakesEverythingSoFarDecodable() throws Exception {
        byte[] data = sample(50_000, 7);
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        CompressingWriter writer = new CompressingWriter(sink(target));
        writer.writeDeflated(data, 0, 30_000);
        // finishDeflater is called mid-stream. The Inflater then returns exactly the 30000 bytes
        // written so far, though its buffer holds 40000, and writing goes on afterwards.
        writer.finishDeflater();
        Inflater inflater = new Inflater();
        inflater.setInput(target.toByteArray());
        byte[] part = new byte[40_000];
        assertEquals(30_000, inflater.inflate(part));
        writer.writeDeflated(data, 30_000, 20_000);
        writer.flushFinal();
        assertArrayEquals(data, inflate(target.toByteArray()));
    }

    @Test
    void streamCompressorOutputReadsBackThroughJdk() throws IOException {
        byte[] data = sample(120_000, 3);
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        StreamCompressor compressor = new StreamCompressor();
        // Input and output are bound at slot 0 through suppliers, and compress() runs the whole
        // copy.
        compressor.setCompressionLevel(2);
        compressor.bindInput(0, () -> new ByteArrayInputStream(data));
        compressor.bindOutput(0, () -> target);
        compressor.compress();
        assertArrayEquals(data, inflate(target.toByteArray()));
        assertEquals(1, compressor.getResult().length);
        // getResult() is expected to be a single byte derived from CompressExtend.bitLength of
        // 0x100000 - 1.
        assertEquals((byte) (CompressExtend.bitLength(0x100000 - 1) - 23), compressor.getResult()[0]);
    }

    @Test
    void x86BranchFilterAppliedAndReversed() {
        Random random = new Random(11);
        byte[] code = new byte[10_000];
        random.nextBytes(code);
        // Puts an E8 byte every 37 bytes; the test i + 5 < length keeps the four following bytes
        // inside the array.
        for (int i = 0; i + 5 < code.length; i += 37) {
            // CALL rel32 with a small forward or backward displacement
            code[i] = (byte) 0xE8;
            code[i + 3] = 0;
            code[i + 4] = (byte) (random.nextBoolean() ? 0 : 0xFF);
        }
        byte[] encoded = runFilter(code, true);
        // The filter keeps the length, changes the bytes, and decoding restores the input exactly.
        assertEquals(code.length, encoded.length);
        assertFalse(java.util.Arrays.equals(code, encoded));
        assertArrayEquals(code, runFilter(encoded, false));
    }

    private static byte[] runFilter(byte[] data, boolean encoding) {
        BranchFilterAdapter adapter = new BranchFilterAdapter();
        adapter.setEncoding(encoding);
        // Small reads, so that instructions cross the filter's buffer refills.
        InputStream source = new ByteArrayInputStream(data) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // With reads capped at 333 bytes, the 10000 bytes come in 31 pieces, and 333 is
                // not a multiple of 37.
                return super.read(b, off, Math.min(len, 333));
            }
        };
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        adapter.bindInput(0, () -> source);
        adapter.bindOutput(0, () -> target);
        adapter.compress();
        return target.toByteArray();
    }

    private static byte[] jdkGzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (OutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }

    @Test
    void checksumOfJdkGzipDataIsChecked() throws IOException {
        byte[] data = sample(40_000, 5);
        CRC32 crc = new CRC32();
        crc.update(data);
        ChecksumInputStream in = new ChecksumInputStream(
                new GZIPInputStream(new ByteArrayInputStream(jdkGzip(data))), (int) crc.getValue(), true);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buf = new byte[1000];
        // Reading stops on 0 or -1; the checksum is judged on close, below.
        for (int n; (n = in.read(buf, 0, buf.length)) > 0; ) {
            read.write(buf, 0, n);
        }
        in.close();
        assertArrayEquals(data, read.toByteArray());
    }

    @Test
    void wrongChecksumFailsOnClose() throws IOException {
        byte[] data = "checksummed payload".getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(data);
        // XOR with 1 flips the lowest bit, so the expected checksum can never match.
        ChecksumInputStream in = new ChecksumInputStream(new ByteArrayInputStream(data), (int) crc.getValue() ^ 1, true);
        assertEquals(data.length, in.read(new byte[64], 0, 64));
        assertEquals(-1, in.read(new byte[64], 0, 64));
        // Reading succeeds up to the end of the data; the mismatch shows only on close, as an
        // SftpException with code 127.
        SftpException e = assertThrows(SftpException.class, in::close);
        assertEquals(127, e.getCode());
    }

    @Test
    void lineEndingsBecomeCrLf() throws IOException {
        InputStream in = new LineEndingInputStream(
                new ByteArrayInputStream("a\rb\nc\r\nd".getBytes(StandardCharsets.US_ASCII)));
        // A lone CR and a lone LF each become CRLF, an existing CRLF is not doubled, and the last
        // line, which has no ending, gets none.
        assertEquals("a\r\nb\r\nc\r\nd", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
    }
}
