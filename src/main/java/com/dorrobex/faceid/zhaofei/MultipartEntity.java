/*
 * Builds a multipart/form-data request body in memory: each added part is appended to a byte
 * buffer with its own headers, in the order added. getBody closes the body with the final
 * delimiter, and getContentType gives the header carrying the same boundary.
 */
package com.dorrobex.faceid.zhaofei;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** A multipart/form-data body; binary parts go as file parts. */
public class MultipartEntity {
    /**
     * A random UUID as the boundary makes it unlikely that part data contains it.
     */
    private final String boundary = UUID.randomUUID().toString();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void addStringPart(String name, String value) {
        addPart("form-data; name=\"" + name + "\"", "text/plain; charset=UTF-8",
                value.getBytes(StandardCharsets.UTF_8));
    }

    public void addBinaryPart(String name, byte[] data) {
        // The field name doubles as the filename, which marks the part as a file upload.
        addPart("form-data; name=\"" + name + "\"; filename=\"" + name + "\"", "application/octet-stream", data);
    }

    private void addPart(String disposition, String type, byte[] data) {
        out.writeBytes(("--" + boundary + "\r\nContent-Disposition: " + disposition + "\r\nContent-Type: " + type
                + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.writeBytes(data);
        // The trailing CRLF puts the next delimiter on its own line; a reader strips these two
        // bytes from the part's data.
        out.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public byte[] getBody() {
        // The closing delimiter adds two dashes after the boundary; getBody builds a new array on
        // each call and leaves the buffer open for more parts.
        byte[] end = ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(out.size() + end.length).put(out.toByteArray()).put(end).array();
    }
}
