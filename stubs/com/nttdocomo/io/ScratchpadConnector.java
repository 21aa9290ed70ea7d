/*
 * Stand-in for the phone's platform, written from the game's calls: the delegate that opens the
 * phone's scratchpad for Connector. URLs are scratchpad:///0;pos=N[,length=M]: scratchpad 0 is
 * one file whose path is the system property scratchpad.file; its size is the system property
 * scratchpad.size (bytes, default 1048576). A stream starts at pos and ends at pos + length, or
 * at the end of the scratchpad. Bytes never written read as 0, as on a fresh scratchpad.
 */
package com.nttdocomo.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.StreamConnection;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Checks and parses the URL once in open, giving a file path and a byte range. Each stream from
 * the returned Scratchpad keeps its own position inside that range. Every read or write opens and
 * closes the file itself while holding the one static lock that all scratchpad streams share, so a
 * Scratchpad holds no open file between calls.
 */
class ScratchpadConnector extends ConnectorAdapter {
    static final Object lock = new Object();

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        String prefix = "scratchpad:///";
        if (!name.startsWith(prefix)) {
            throw new IllegalArgumentException(name);
        }
        String rest = name.substring(prefix.length());
        int semicolon = rest.indexOf(';');
        String index = semicolon < 0 ? rest : rest.substring(0, semicolon);
        if (!index.equals("0")) {
            throw new ConnectionNotFoundException("no scratchpad " + index);
        }
        String path = System.getProperty("scratchpad.file");
        if (path == null) {
            throw new ConnectionNotFoundException("scratchpad.file is not set");
        }
        long size = Long.parseLong(System.getProperty("scratchpad.size", "1048576"));
        long pos = 0;
        long length = -1;
        if (semicolon >= 0) {
            for (String param : rest.substring(semicolon + 1).split(",")) {
                int eq = param.indexOf('=');
                String key = param.substring(0, eq);
                long value = Long.parseLong(param.substring(eq + 1));
                if (key.equals("pos")) {
                    pos = value;
                } else if (key.equals("length")) {
                    length = value;
                } else {
                    throw new IllegalArgumentException(name);
                }
            }
        }
        long end = length < 0 ? size : pos + length;
        if (pos < 0 || pos > size || end > size) {
            throw new IOException("outside the scratchpad (" + size + " bytes): " + name);
        }
        return new Scratchpad(path, pos, end);
    }

    private static class Scratchpad implements StreamConnection {
        private final String path;
        private final long pos;
        private final long end;

        Scratchpad(String path, long pos, long end) {
            this.path = path;
            this.pos = pos;
            this.end = end;
        }

        public InputStream openInputStream() {
            return new InputStream() {
                private long at = pos;

                public int read() throws IOException {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
                }

                public int read(byte[] b, int off, int len) throws IOException {
                    if (at >= end) {
                        return -1;
                    }
                    int n = (int) java.lang.Math.min(len, end - at);
                    java.util.Arrays.fill(b, off, off + n, (byte) 0);
                    synchronized (lock) {
                        java.io.File file = new java.io.File(path);
                        if (file.exists()) {
                            RandomAccessFile f = new RandomAccessFile(file, "r");
                            try {
                                f.seek(at);
                                int got = 0;
                                while (got < n) {
                                    int r = f.read(b, off + got, n - got);
                                    if (r < 0) {
                                        break;
                                    }
                                    got += r;
                                }
                            } finally {
                                f.close();
                            }
                        }
                    }
                    at += n;
                    return n;
                }
            };
        }

        public DataInputStream openDataInputStream() {
            return new DataInputStream(openInputStream());
        }

        public OutputStream openOutputStream() {
            return new OutputStream() {
                private long at = pos;

                public void write(int b) throws IOException {
                    write(new byte[] { (byte) b }, 0, 1);
                }

                public void write(byte[] b, int off, int len) throws IOException {
                    if (at + len > end) {
                        throw new EOFException("scratchpad ends at " + end);
                    }
                    synchronized (lock) {
                        RandomAccessFile f = new RandomAccessFile(path, "rw");
                        try {
                            f.seek(at);
                            f.write(b, off, len);
                        } finally {
                            f.close();
                        }
                    }
                    at += len;
                }
            };
        }

        public DataOutputStream openDataOutputStream() {
            return new DataOutputStream(openOutputStream());
        }

        public void close() {
        }
    }
}
