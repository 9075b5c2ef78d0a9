/*
 * Writes the same multipart/form-data layout as the in-memory entity, but streams it straight to
 * an output stream. writeTo sends the optional fields, then the file part followed by the "f"
 * field with value json, then the closing boundary. The source is either a File, opened inside
 * writeFile and closed afterwards, or a caller's InputStream, read to its end and left open.
 * getContentType builds the header from the same boundary prefix and timestamp, so it must be
 * taken from the same instance that writes the body.
 */
package com.esri.core.internal.io.handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class MultipartWriter {

	/**
	 * Chunk size in bytes used to copy the file contents.
	 */
	private static final int bufferSize = 4096;
	private static final byte[] boundary = "---------------------------".getBytes();
	private InputStream stream = null;
	private File file = null;
	private String contentType;
	private final byte[] timestamp;
	private String fieldName;
	private String fileName;
	/**
	 * May be null, in which case only the file part and end boundary are written.
	 */
	private final Map<String, Object> fields;

	public MultipartWriter(File f, String fieldname, String contentType, Map<String, Object> fields) {
		file = f;
		this.contentType = contentType;
		timestamp = Long.toString(System.currentTimeMillis()).getBytes();
		this.fieldName = fieldname;
		this.fields = fields;
		this.fileName = f.getName();
	}

	public MultipartWriter(InputStream is, String filename, String fieldname, String contentType,
			Map<String, Object> fields) {
		stream = is;
		this.contentType = contentType;
		timestamp = Long.toString(System.currentTimeMillis()).getBytes();
		this.fieldName = fieldname;
		this.fields = fields;
		this.fileName = filename;
	}

	public MultipartWriter(InputStream is, String filename, String fieldname, String contentType) {
		this(is, filename, fieldname, contentType, null);
	}

	/**
	 * Creates a multipart writer for a file.
	 */
	public MultipartWriter(File f, String fieldname, String contentType) {
		this(f, fieldname, contentType, null);
	}

	/**
	 * Writes a field to the multipart form-data.
	 */
	void writeField(OutputStream os, Object data, String key) throws IOException {
		os.write('-');
		os.write('-');
		os.write(boundary);
		os.write(timestamp);
		os.write('\r');
		os.write('\n');
		os.write(("Content-Disposition: " + "form-data; name=\"" + key + "\"\n").getBytes());
		os.write('\r');
		os.write('\n');
		os.write('\r');
		os.write('\n');
		os.write(data.toString().getBytes());
		os.write('\r');
		os.write('\n');
	}

	/**
	 * Streams the file part followed by the f=json field. A stream opened from
	 * the file is closed afterwards.
	 */
	void writeFile(OutputStream os, String filename) throws IOException {

		// A File source is opened only at write time and kept in the stream field.
		if (stream == null && file != null)
			stream = new FileInputStream(file);

		// With neither a stream nor a file no part is written here, though writeEnd still adds the
		// closing boundary.
		if (stream != null) {
			os.write('-');
			os.write('-');
			os.write(boundary);
			os.write(timestamp);
			os.write('\r');
			os.write('\n');
			os.write(("Content-Disposition: " + "form-data; " + "name=\"" + fieldName + "\"; " + "filename=\"")
					.getBytes());
			os.write(filename.getBytes());
			os.write("\"\r\n".getBytes());
			os.write("Content-Type: ".getBytes());
			os.write(contentType == null ? "application/octet-stream".getBytes() : contentType.getBytes());
			os.write('\r');
			os.write('\n');
			os.write('\r');
			os.write('\n');

			// Read file contents
			byte[] bytes = new byte[bufferSize];
			int read = 0;
			// Copies in 4096-byte chunks, so the file is never held whole in memory.
			while ((read = stream.read(bytes)) != -1) {
				os.write(bytes, 0, read);
			}
			os.write('\r');
			os.write('\n');
			os.write('-');
			os.write('-');
			os.write(boundary);
			os.write(timestamp);
			os.write('\r');
			os.write('\n');
			os.write(("Content-Disposition: " + "form-data; " + "name=\"" + "f" + "\"\r\n").getBytes());
			os.write("\r\njson\r\n".getBytes());
			// Closes only a stream this method opened from the file; a caller's stream stays open.
			if (file != null)
				stream.close();
		}
	}

	public String getContentType() {
		return ("multipart/form-data; boundary=" + new String(boundary) + new String(timestamp));
	}

	void writeEnd(OutputStream os) throws IOException {
		os.write('-');
		os.write('-');
		os.write(boundary);
		os.write(timestamp);
		os.write('-');
		os.write('-');
		// Flushes but does not close the output stream.
		os.flush();
	}

	public void writeTo(OutputStream os) throws IOException {
		if (fields != null)
			for (Map.Entry<String, Object> entry : fields.entrySet())
				writeField(os, entry.getValue(), entry.getKey());
		writeFile(os, fileName);
		writeEnd(os);
	}

}
