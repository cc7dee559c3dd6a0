/*
 * Writes the multipart/form-data body of an upload to a DataOutputStream and reads the text of the
 * answer. writeFileParams writes one part per map entry and must be followed by paramsEnd, which
 * adds the closing delimiter and flushes. Both go through the shared copy loop, which closes
 * neither stream it is given.
 */
package com.wz.wzpay;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Map;

/**
 * The multipart/form-data body of an upload, and the text of its answer.
 */
public class NetUtil {
    /** The boundary that PicCutActivity declares in its Content-Type header. */
    static final String BOUNDARY = "--my_boundary--";
    private static final String PREFIX = "--";
    private static final String LINE_END = "\r\n";

    /** One part a file: the key as field name, then the file's name, type and bytes. */
    public static void writeFileParams(Map<String, File> fileParams, DataOutputStream ds) throws IOException {
        for (Map.Entry<String, File> entry : fileParams.entrySet()) {
            File file = entry.getValue();
            // Null for a name whose extension is unknown, which falls back to
            // application/octet-stream in the head.
            String type = URLConnection.guessContentTypeFromName(file.getName());
            String head = PREFIX + BOUNDARY + LINE_END
                    + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + file.getName() + "\"" + LINE_END
                    + "Content-Type: " + (type == null ? "application/octet-stream" : type) + LINE_END + LINE_END;
            ds.write(head.getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            try {
                copy(in, ds);
            } finally {
                in.close();
            }
            // This CRLF ends the file's bytes before the next delimiter and is not part of the
            // file.
            ds.writeBytes(LINE_END);
        }
    }

    public static void paramsEnd(DataOutputStream ds) throws IOException {
        // The closing delimiter is "--", BOUNDARY, "--" and CRLF; no part may follow it.
        ds.writeBytes(PREFIX + BOUNDARY + PREFIX + LINE_END);
        ds.flush();
    }

    public static String readString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(is, out);
        // Everything is read before decoding, so a multi-byte character is never split across two
        // buffers.
        return out.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
