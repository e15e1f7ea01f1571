// Stand-in for Minecraft's registry-aware packet buffer (class_9129): not the real game class. A byte buffer with
// the reads and writes the payload codecs use.
package net.minecraft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class class_9129 {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bytes);
	private DataInputStream in;

	private DataInputStream in() {
		// Bytes are snapshotted at the first read, so later writes stay unreadable, unlike a Netty
		// buffer.
		if (in == null) in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		return in;
	}

	private interface Write {
		void run() throws IOException;
	}

	private interface Read<T> {
		T run() throws IOException;
	}

	private class_9129 write(Write write) {
		try {
			write.run();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return this;
	}

	private static <T> T read(Read<T> read) {
		try {
			return read.run();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public class_9129 method_52941(float value) {
		return write(() -> out.writeFloat(value));
	}

	public float readFloat() {
		return read(() -> in().readFloat());
	}

	public class_9129 method_52964(boolean value) {
		return write(() -> out.writeBoolean(value));
	}

	public boolean readBoolean() {
		return read(() -> in().readBoolean());
	}

	public class_9129 method_10804(int value) {
		// Writes four fixed bytes, where the game writes a VarInt of one to five bytes.
		return write(() -> out.writeInt(value));
	}

	public int method_10816() {
		return read(() -> in().readInt());
	}

	/** Writes a string of at most maxLength characters. */
	public class_9129 method_10788(String value, int maxLength) {
		if (value.length() > maxLength)
			throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
		byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
		return write(() -> {
			// The length is an int here, but a VarInt in the game.
			out.writeInt(utf8.length);
			out.write(utf8);
		});
	}

	/** Reads a string of at most maxLength characters. */
	public String method_10800(int maxLength) {
		String value = read(() -> new String(in().readNBytes(in().readInt()), StandardCharsets.UTF_8));
		if (value.length() > maxLength)
			throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
		return value;
	}
}
