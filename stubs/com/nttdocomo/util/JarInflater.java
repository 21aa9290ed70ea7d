/*
 * Stand-in for the phone's platform (DoJa com.nttdocomo.util), written from the game's calls:
 * reads a JAR (zip) archive from a stream and hands out its entries, over java.util.zip.
 */
package com.nttdocomo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JarInflater {
    private byte[] jar;

    /** Reads the whole stream (to its end) as the archive. */
    public JarInflater(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
        jar = out.toByteArray();
    }

    /** The inflated entry of that name, null if the archive has none. */
    public InputStream getInputStream(String name) throws IOException {
        if (jar == null) {
            throw new IllegalStateException("closed");
        }
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar));
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            if (entry.getName().equals(name)) {
                return zip;
            }
        }
        zip.close();
        return null;
    }

    public void close() {
        jar = null;
    }
}
