/*
 * Reads a resource laid out as a section count, a table of four-byte big-endian end offsets, and
 * then the section bytes. open binds a stream to a path. loadTables parses nested int tables from
 * a given stream, and readStrings reopens the path to read the string list of the first section.
 * close releases the stream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class FrameDataReader
{
    public DataInputStream stream;
    private String path;
    private byte[] offsetTable = null;
    private int recordCount = 0;
    public int[][][] tables;
    
    /**
     * Builds a big-endian int from four bytes at n; bytes 00 00 01 02 give 258.
     */
    private static int readIntAt(final byte[] array, final int n) {
        return ((array[n] & 0xFF) << 24) + ((array[n + 1] & 0xFF) << 16) + ((array[n + 2] & 0xFF) << 8) + (array[n + 3] & 0xFF);
    }
    
    /**
     * Opens the stream at once and keeps the path so readStrings can reopen it from the start.
     */
    public static FrameDataReader open(final String s) {
        final FrameDataReader frameDataReader = new FrameDataReader();
        frameDataReader.stream = new DataInputStream(frameDataReader.getClass().getResourceAsStream(s));
        frameDataReader.path = s;
        return frameDataReader;
    }
    
    /**
     * Reads seven tables from the first section; a zero-length entry stays null. An I/O
     * error stops reading and leaves later tables null; n is not used.
     */
    public final void loadTables(final DataInputStream dataInputStream, final int n) {
        this.tables = new int[7][][];
        try {
            this.recordCount = dataInputStream.readUnsignedShort();
            // Each table entry is four bytes, so 3 sections mean 12 bytes here.
            dataInputStream.readFully(this.offsetTable = new byte[this.recordCount << 2], 0, this.recordCount << 2);
            // Skips to the offset stored in the first entry of the table before reading the tables.
            dataInputStream.skip(readIntAt(this.offsetTable, 0));
            // The first entry is the end of section 0, so the tables come from the section after
            // it. Each table is a short row count; each row is a short length followed by that
            // many ints.
            for (int i = 0; i < this.tables.length; ++i) {
                final int[][] array = new int[dataInputStream.readShort()][];
                for (int j = 0; j < array.length; ++j) {
                    final short short1;
                    if ((short1 = dataInputStream.readShort()) != 0) {
                        final int[] array2 = new int[short1];
                        for (int k = 0; k < array2.length; ++k) {
                            array2[k] = dataInputStream.readInt();
                        }
                        array[j] = array2;
                    }
                }
                this.tables[i] = array;
            }
        }
        catch (IOException ex) {}
    }
    
    /**
     * Closes and reopens the stream so reading starts at the head of the file, whatever was read
     * before. n is not used.
     */
    public final String[] readStrings(final int n) throws IOException {
        try {
            this.stream.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        this.stream = null;
        try {
            this.stream = new DataInputStream(this.getClass().getResourceAsStream(this.path));
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
        final DataInputStream dataInputStream = this.stream;
        // the first section is always read, whatever n is
        final int section = 0;
        this.recordCount = dataInputStream.readUnsignedShort();
        dataInputStream.readFully(this.offsetTable = new byte[this.recordCount << 2], 0, this.recordCount << 2);
        int start = 0;
        if (section > 0) {
            start = readIntAt(this.offsetTable, section - 1 << 2);
        }
        dataInputStream.skip(start);
        // For section 0 the start is 0, so the length is just the first table entry; an entry of
        // 40 reads 40 bytes.
        final int length = readIntAt(this.offsetTable, section << 2) - start;
        final byte[] data = new byte[length];
        dataInputStream.readFully(data, 0, length);
        final DataInputStream sectionStream = new DataInputStream(new ByteArrayInputStream(data));
        // The section holds a short count followed by that many strings in readUTF format.
        final String[] array = new String[sectionStream.readShort()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = sectionStream.readUTF();
        }
        return array;
    }
    
    /**
     * Clears the section table and count before closing and dropping the stream.
     */
    public final void close() throws IOException {
        this.offsetTable = null;
        this.recordCount = 0;
        this.stream.close();
        this.stream = null;
    }
}
