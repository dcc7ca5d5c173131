package com.evrivio.resproxy;

import android.content.res.AssetManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;

/**
 * The body of one resource handed to the WebView, filled by the native engine: from a cached
 * file, from an APK asset, or chunk by chunk as a download arrives. read blocks until there is
 * data or the end.
 */
public class URLResponseStream extends InputStream
{
    private final AssetManager m_assets;
    private InputStream m_source;
    /**
     * Download chunks in arrival order; m_chunkPos is how far into the head chunk reading has got.
     */
    private final ArrayDeque<byte[]> m_chunks = new ArrayDeque<byte[]>();
    private int m_chunkPos;
    private boolean m_ended;
    private boolean m_failed;

    /**
     * @param ended true gives a body that is empty and already at its end; false leaves it open
     *              for the engine to fill.
     */
    public URLResponseStream(AssetManager assets, boolean ended)
    {
        m_assets = assets;
        m_ended = ended;
    }

    /** Called by the engine: the body is this cached file. False when it cannot be opened. */
    synchronized boolean openFile(String path)
    {
        try
        {
            m_source = new FileInputStream(path);
        } catch (FileNotFoundException e)
        {
            return false;
        }
        // Wakes a read waiting in wait(); from here on reads come from the file only.
        notifyAll();
        return true;
    }

    /** Called by the engine: the body is this APK asset. False when the APK has no such asset. */
    synchronized boolean openAsset(String name)
    {
        try
        {
            m_source = m_assets.open(name);
        } catch (IOException e)
        {
            return false;
        }
        notifyAll();
        return true;
    }

    /** Called by the engine: the next bytes of a download. */
    synchronized void append(byte[] chunk)
    {
        m_chunks.add(chunk);
        notifyAll();
    }

    /** Called by the engine: the download ended, whole (ok) or failed. */
    synchronized void finish(boolean ok)
    {
        // A failed download still lets the queued chunks be read; the IOException comes only once
        // they are drained.
        m_ended = true;
        m_failed = !ok;
        notifyAll();
    }

    @Override
    public int read() throws IOException
    {
        byte[] one = new byte[1];
        // Masked to 0..255 so that a byte 0xFF is not taken for -1, the end.
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException
    {
        // A zero-length read returns 0 at once and never waits, as InputStream requires.
        if (len == 0)
            return 0;
        while (true)
        {
            // Once a file or asset is set, any chunks are never read.
            if (m_source != null)
                return m_source.read(b, off, len);
            byte[] chunk = m_chunks.peek();
            if (chunk != null)
            {
                // A read takes at most what is left of the head chunk and never spans two chunks,
                // e.g. len 100 with 30 left returns 30.
                int n = Math.min(len, chunk.length - m_chunkPos);
                System.arraycopy(chunk, m_chunkPos, b, off, n);
                m_chunkPos += n;
                if (m_chunkPos == chunk.length)
                {
                    m_chunks.poll();
                    m_chunkPos = 0;
                }
                return n;
            }
            if (m_ended)
            {
                if (m_failed)
                    throw new IOException("download failed");
                return -1;
            }
            try
            {
                // Woken by openFile, openAsset, append and finish, which all call notifyAll.
                wait();
            } catch (InterruptedException e)
            {
                // The interrupt ends the read as InterruptedIOException; the thread's interrupted
                // flag is not set again.
                throw new InterruptedIOException();
            }
        }
    }

    @Override
    public synchronized void close() throws IOException
    {
        // Only the file or asset is closed; chunks already queued are left as they are.
        if (m_source != null)
            m_source.close();
    }
}
