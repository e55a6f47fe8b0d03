package trans;

import arch.UTF8String;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The "SSH-protoversion-softwareversion" line that each side sends first (RFC 4253 section 4.2).
 */
public class IdentificationString {

	private String idString_ = "SSH-2.0-NortaDor_1.3";

	public IdentificationString(OutputStream out) throws IOException {
		out.write(UTF8String.getBytes(idString_ + "\r\n"));
		out.flush();
	}

	/**
	 * Reads the server's line byte by byte, skipping the lines before it.
	 */
	public IdentificationString(InputStream in) throws IOException {
		do {
			StringBuilder line = new StringBuilder();
			for (int b = in.read(); b != '\n'; b = in.read()) {
				if (b == -1) {
					throw new EOFException("Unexpected EOF on Read.");
				}
				if (b != '\r') {
					line.append((char) b);
				}
			}
			idString_ = line.toString();
		} while (!idString_.startsWith("SSH-"));
	}

	public UTF8String getIdString() {
		return new UTF8String(idString_);
	}

	public String getProtocolVersion() {
		return idString_.split("-")[1];
	}

	public boolean isCompatible() {
		return getProtocolVersion().equals("2.0") || getProtocolVersion().equals("1.99");
	}

	public String toString() {
		return idString_;
	}
}
