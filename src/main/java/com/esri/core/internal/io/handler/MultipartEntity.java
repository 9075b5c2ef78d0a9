/*
 * Builds a complete multipart/form-data body in a byte array at construction, from either an input
 * stream or a file. Optional text fields come first, then the file part, then a fixed field "f"
 * with value json, then the closing boundary. The boundary is a fixed dash prefix followed by the
 * creation time in milliseconds, and getContentType builds its header from the same two arrays so
 * header and body agree. Because the body is already in memory the entity reports itself as
 * repeatable and not streaming, and writeTo writes it out and closes the target stream. Errors
 * while writing are rethrown unchecked through sneakyThrow.
 */
package com.esri.core.internal.io.handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * HTTP entity that holds a complete multipart/form-data body in memory.
 */
public class MultipartEntity implements HttpEntity {

	static final byte[] boundary = "---------------------------".getBytes();
	final byte[] body;
	/**
	 * Creation time in milliseconds as decimal text; appended to the boundary prefix so entities
	 * built in different milliseconds get different boundaries.
	 */
	final byte[] timestamp;
	File file;
	String fieldName;
	String contentType;

	public MultipartEntity(InputStream is, String filename, String fieldName, String contentType) throws IOException {
		this(is, filename, fieldName, contentType, null);
	}

	public MultipartEntity(InputStream is, String filename, String fieldName, String contentType,
			Map<String, Object> fields) throws IOException {
		this.contentType = contentType;
		timestamp = Long.toString(System.currentTimeMillis()).getBytes();
		this.fieldName = fieldName;

		// Read file contents
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Reads the caller's stream to its end but does not close it.
		int read = 0;
		byte[] bytes = new byte[1024];
		while ((read = is.read(bytes)) != -1) {
			bos.write(bytes, 0, read);
		}
		bos.close();
		bytes = bos.toByteArray();
		// A fresh buffer collects the body, since the first one now holds only the file bytes.
		bos = new ByteArrayOutputStream();

		// Fields are written in the iteration order of the map's key set.
		if (fields != null)
			for (String key : fields.keySet())
				writeField(bos, fields.get(key), key);
		// The file part must come last because writeFile also writes the trailing field and the
		// closing boundary.
		writeFile(bos, filename, bytes);
		bos.close();

		body = bos.toByteArray();
	}

	/**
	 * Creates a multipart entity from a file.
	 */
	public MultipartEntity(File f, String fieldname, String contentType) throws IOException {
		this(f, fieldname, contentType, null);
	}

	public MultipartEntity(File f, String fieldname, String contentType, Map<String, Object> fields) throws IOException {
		file = f;
		this.contentType = contentType;
		timestamp = Long.toString(System.currentTimeMillis()).getBytes();
		this.fieldName = fieldname;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (fields != null)
			for (String key : fields.keySet())
				writeField(bos, fields.get(key), key);
		// The whole file is loaded into memory before the body is assembled.
		writeFile(bos, f.getName(), readFileBytes(f));
		bos.close();

		body = bos.toByteArray();
	}

	/**
	 * Writes a field to the multipart form-data.
	 */
	void writeField(ByteArrayOutputStream os, Object data, String key) {
		try {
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
			// A null field value fails here with NullPointerException, which is rethrown through
			// sneakyThrow.
			os.write(data.toString().getBytes());
			os.write('\r');
			os.write('\n');
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Writes the file part, the f=json field and the closing boundary.
	 */
	void writeFile(ByteArrayOutputStream os, String filename, byte[] fileContents) {

		try {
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
			// Without a content type the part is labelled application/octet-stream.
			os.write(contentType == null ? "application/octet-stream".getBytes() : contentType.getBytes());
			os.write('\r');
			os.write('\n');
			os.write('\r');
			os.write('\n');
			os.write(fileContents);
			os.write('\r');
			os.write('\n');
			os.write('-');
			os.write('-');
			os.write(boundary);
			os.write(timestamp);
			os.write('\r');
			os.write('\n');
			// Every body carries this "f" field with value json after the file part.
			os.write(("Content-Disposition: " + "form-data; " + "name=\"" + "f" + "\"\r\n").getBytes());
			os.write("\r\njson\r\n".getBytes());
			os.write('-');
			os.write('-');
			os.write(boundary);
			os.write(timestamp);
			// The boundary followed by "--" ends the body.
			os.write('-');
			os.write('-');
			os.flush();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}

	}

	private static final byte[] readFileBytes(File file) throws IOException {
		InputStream is = null;
		byte[] result = null;
		try {
			is = new FileInputStream(file);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int read = 0;
			byte[] bytes = new byte[1024];
			while ((read = is.read(bytes)) != -1) {
				bos.write(bytes, 0, read);
			}
			bos.close();
			result = bos.toByteArray();
		} finally {
			// The file stream is closed even when reading fails.
			if (is != null)
				is.close();
		}
		return result;
	}

	@Override
	public boolean isRepeatable() {
		// Returning true makes isChunked and isStreaming both return false.
		return true;
	}

	@Override
	public boolean isChunked() {
		return !isRepeatable();
	}

	@Override
	public long getContentLength() {
		return body == null ? 0 : body.length;
	}

	@Override
	public Header getContentType() {
		// The boundary in this header must equal the one written into the body; both come from the
		// same boundary and timestamp arrays.
		return new BasicHeader("Content-Type", ("multipart/form-data; boundary=" + new String(boundary)
				+ new String(timestamp)));
	}

	@Override
	public Header getContentEncoding() {
		return null;
	}

	@Override
	public void consumeContent() {
		// isStreaming is always false, so this never throws and does nothing.
		if (isStreaming()) {
			throw new UnsupportedOperationException("Streaming entity does not implement #consumeContent()");
		}
	}

	@Override
	public InputStream getContent() {
		throw new UnsupportedOperationException("Multipart form entity does not implement #getContent()");
	}

	@Override
	public void writeTo(OutputStream os) {
		try {
			os.write(body);
			os.flush();
			// Closes the stream it was given once the body is written.
			os.close();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public boolean isStreaming() {
		return !isRepeatable();
	}

	/**
	 * Rethrows the given throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The cast is erased at runtime, so the original exception, checked or not, is thrown
		// without being declared.
		throw (T) t;
	}
}
