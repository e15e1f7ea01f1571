// The host launcher: the program's start in this code base, standing in for the game's own launcher (not the real
// game). It loads the mods' entrypoints, starts one integrated server with one host player, ticks it 20 times a
// second and runs each line of standard input as that player's command (a line without "/" is chat). Every line
// the player is shown is printed. A run from standard input uses the loopback AI stand-in as its AI provider.
// Tests start the same host through start(...) and drive it by hand.
package host;

import host.ai.LoopbackAI;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * Unlike the game's launcher, which takes the game directory as its --gameDir argument, this one
 * ignores its arguments and reads fabric.gameDir and fabric.configDir, defaulting both under run/
 * in the working directory.
 */
public final class HostLauncher {
	private HostLauncher() {
	}

	/** Runs the host on standard input until it ends. */
	public static void main(String[] args) throws IOException {
		Path runDir = Path.of(System.getProperty("user.dir"), "run");
		setDefault("fabric.gameDir", runDir.toString());
		setDefault("fabric.configDir", runDir.resolve("config").toString());
		// The AI provider setting points at the loopback AI stand-in (host.ai).
		LoopbackAI.install(Path.of(System.getProperty("fabric.configDir")));
		Host host = Host.start(Path.of(System.getProperty("fabric.gameDir")), System.out::println);
		host.runClock();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; )
			if (!line.isBlank()) {
				try {
					host.command(line.strip());
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		// A second more of ticks lets the work that the last lines started (queued tasks, replies) finish.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		host.stop();
		System.exit(0);
	}

	/** Starts a host in a new temporary game directory, ticked only by the caller. */
	public static Host start() {
		try {
			return start(Files.createTempDirectory("host-run"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Starts a host in runDir (its game directory, with config/ inside), ticked only by the caller. */
	public static Host start(Path runDir) {
		return start(runDir, line -> { });
	}

	/** As start(runDir), handing each line the player is shown to printer. */
	public static Host start(Path runDir, Consumer<String> printer) {
		System.setProperty("fabric.gameDir", runDir.toString());
		System.setProperty("fabric.configDir", runDir.resolve("config").toString());
		return Host.start(runDir, printer);
	}

	private static void setDefault(String key, String value) {
		if (System.getProperty(key) == null) System.setProperty(key, value);
	}
}
