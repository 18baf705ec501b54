/*
 * Multipart form entity in browser-compatible mode that reports upload progress. addPart adds each
 * body's declared length to a running total, and writeTo wraps the target stream so that every
 * write reports that total and the bytes written so far to an optional listener. Boundaries and
 * part headers pass through the same stream but are not included in the total, so the byte count
 * can end above it.
 */
package br.com.pellevik.content.http;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;

public class MultipartBrowserEntity
	extends MultipartEntity {

	public MultipartBrowserEntity() {
		super(HttpMultipartMode.BROWSER_COMPATIBLE);
	}

	public interface ProgressListener {
		/**
		 * Called on the writing thread after each write, with the summed part lengths and the
		 * bytes counted so far.
		 */
		void registerWrite(long total, long current);
	}

	private ProgressListener listener;
	private class OutputStreamProgress
		extends OutputStream {

		private final OutputStream outstream;
		/**
		 * Each writeTo call makes a new wrapper, so a repeated write starts counting from 0 again.
		 */
		private long bytesWritten = 0;

		public OutputStreamProgress(OutputStream outstream) {
			this.outstream = outstream;
		}

		@Override
		public void close() throws IOException {
			outstream.close();
		}

		@Override
		public void flush() throws IOException {
			outstream.flush();
		}

		@Override
		public void write(byte[] buffer) throws IOException {
			outstream.write(buffer);
			// The whole array is counted, because this overload writes all of it.
			bytesWritten += buffer.length;
			if (listener != null)
				listener.registerWrite(contentLength, bytesWritten);
		}

		@Override
		public void write(byte[] buffer, int offset, int len) throws IOException {
			outstream.write(buffer, offset, len);
			bytesWritten += len;
			if (listener != null)
				listener.registerWrite(contentLength, bytesWritten);
		}

		@Override
		public void write(int oneByte) throws IOException {
			outstream.write(oneByte);
			bytesWritten++;
			if (listener != null)
				listener.registerWrite(contentLength, bytesWritten);
		}
	}

	/**
	 * Starts at 0 and only grows, so every part must be added before writing for the total to be
	 * complete.
	 */
	private long contentLength;
	@Override
	public void addPart(String name, ContentBody contentBody) {
		super.addPart(name, contentBody);
		// A body that reports -1 for an unknown length lowers the total instead of raising it.
		contentLength += contentBody.getContentLength();
	}

	public void setProgressListener(ProgressListener progressListener) {
		// May be null, in which case writes are forwarded without any reports.
		listener = progressListener;
	}

	@Override
	public void writeTo(OutputStream outstream)
		throws IOException {
		super.writeTo(new OutputStreamProgress(outstream));
	}
}
