/*
 * Exposes a repository object read through a ReadFormat as a sequential InputStream of known total
 * size. Bytes are fetched in chunks into one internal buffer, and every read method drains that
 * buffer before calling fillsome for more. Buffered unread bytes always sit in buf[pos..end).
 * dbpos is the offset in the object of the next byte not yet fetched, so the logical stream
 * position is dbpos-(end-pos). mark and reset rely on that position and refetch from the
 * ReadFormat rather than keeping buffered data.
 */
package com.evmefen.eom;

import EOM.ReadFormat;

import com.evmefen.wa.util.EomDb;

import java.io.IOException;
import java.io.InputStream;

public class EomInputStream extends InputStream
{
    static final int BUFSIZE = 256 * 1024;
    ReadFormat rf;
    /**
     * dbsize is the object's total length, dbpos the next offset to fetch from rf, dbmark the
     * logical position saved by mark.
     */
    long dbsize, dbpos, dbmark;
    int pos, end, bufsize;
    byte[] buf;

    public EomInputStream(ReadFormat rf) throws Exception {
        this(rf, EomDb.getReadFormatSize(rf), BUFSIZE);
    }

    public EomInputStream(ReadFormat rf, long dbsize) {
        this(rf, dbsize, BUFSIZE);
    }

    public EomInputStream(ReadFormat rf, long dbsize, int bufsize) {
        super();
        this.rf = rf;
        this.dbsize = dbsize;
        if (bufsize <= 0)
            bufsize = BUFSIZE;
        // The buffer is never larger than the object, e.g. a 1000-byte object gets a 1000-byte
        // buffer instead of 256 KiB.
        if (bufsize > dbsize)
            bufsize = (int)dbsize;
        this.bufsize = bufsize;
        this.buf = new byte[this.bufsize];
    }

    /**
     * Guarantees nothing beyond at least one fresh fetch: if fewer than minlen bytes are buffered,
     * it moves the unread tail to the front and then tries to fill all remaining free space,
     * capped by the bytes left in the object. Example with bufsize 10, pos 7, end 10, minlen 5:
     * bytes 7..9 move to 0..2, end becomes 3, and up to 7 bytes are requested.
     */
    void fillsome(int minlen) throws IOException {
        if (pos+minlen <= end)
            return;
        try {
            if (pos < end && pos > 0) {
                end -= pos;
                System.arraycopy(buf, pos, buf, 0, end);
            }
            else if (pos >= end)
                end = 0;
            pos = 0;
            minlen = bufsize;
            if (minlen > bufsize-(end-pos))
                minlen = bufsize-(end-pos);
            if (minlen > dbsize-dbpos)
                minlen = (int)(dbsize-dbpos);
            byte[] b = rf.read((int)(dbpos), minlen);
            // An empty read is turned into an IOException, which the catch below rewraps with the
            // original as its cause.
            if (b.length == 0)
                throw new IOException("EOF");
            dbpos += b.length;
            end += b.length;
            System.arraycopy(b, 0, buf, pos, b.length);
        }
        catch (Exception ex) {
            IOException ioex = new IOException(ex.toString());
            ioex.initCause(ex);
            throw ioex;
        }
    }

    @Override
    public int read() throws IOException {
        // End of stream is reported only when both the buffer and the remaining object are
        // exhausted.
        if (pos == end && dbpos == dbsize)
            return -1;
        if (pos == end)
            fillsome(bufsize);
        if (pos < end)
            return buf[pos++] &0xff;
        return -1;
    }

    @Override
    public int read(byte[] obuf) throws IOException {
        return read(obuf, 0, obuf.length);
    }

    @Override
    public int read(byte[] obuf, int off, int len) throws IOException {
        int k;

        if (len == 0)
            return 0;
        // The request is clamped to the bytes left overall, so the refill loop below can end only
        // by satisfying len or by fillsome throwing.
        if (len > (end-pos)+(int)(dbsize-dbpos))
            len = (end-pos)+(int)(dbsize-dbpos);
        if (len <= 0)
            return -1;
        int total = 0;
        if (end > pos) {
            total = end-pos;
            if (total > len)
                total = len;
            System.arraycopy(buf, pos, obuf, off, total);
            pos += total;
            off += total;
            len -= total;
        }
        while (len > 0) {
            fillsome(len);
            k = end-pos;
            if (k > 0) {
                if (k > len)
                    k = len;
                System.arraycopy(buf, pos, obuf, off, k);
                pos += k;
                off += k;
                len -= k;
                total += k;
            }
        }
        return total;
    }

    @Override
    public long skip(long skiplen) throws IOException {
        if (skiplen <= 0)
            return 0;
        long skipped = 0;
        // Buffered bytes are skipped first; the rest just advances dbpos without fetching, capped
        // at the object's end.
        if (end > pos) {
            int n = end-pos;
            if (n > skiplen)
                n = (int)skiplen;
            pos += n;
            skiplen -= n;
            skipped = n;
        }
        if (skiplen > dbsize-dbpos)
            skiplen = dbsize-dbpos;
        dbpos += skiplen;
        return skipped+skiplen;
    }

    @Override
    public int available() throws IOException {
        return (end-pos)+(int)(dbsize-dbpos);
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public void mark(int readlimit) {
        // Records the logical position: e.g. dbpos 100, end 40, pos 30 gives 90. readlimit is
        // ignored because reset refetches instead of keeping data.
        dbmark = dbpos-end+pos;
    }

    @Override
    public void reset() throws IOException {
        // Setting pos to end empties the buffer, so the next read fetches afresh from the marked
        // offset.
        dbpos = dbmark;
        pos = end;
    }

    @Override
    public boolean markSupported() {
        return true;
    }
}
