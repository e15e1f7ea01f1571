// Stand-in for Minecraft's static sound buffer (not the real thing): PCM samples and their format.
package net.minecraft;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public record class_4231(ByteBuffer samples, AudioFormat format) {
}
