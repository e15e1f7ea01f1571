package dev.drasafen.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drasafen.DrasaFen;
import dev.drasafen.game.NativeApi;
import dev.drasafen.runtime.JavaPrograms;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_410;
import net.minecraft.class_642;
import net.minecraft.class_746;

/** The opt-in to run a server's code on your machine, remembered per
 *  server address. */
public final class ServerTrust {
	private static final Path FILE =
			FabricLoader.getInstance().getConfigDir()
					.resolve("drasafen-trusted-servers.json");

	private static Map<String, Boolean> decisions;
	private static String asking;

	private ServerTrust() {
	}

	private static synchronized Map<String, Boolean> decisions() {
		if (decisions == null) {
			decisions = new LinkedHashMap<>();
			try {
				if (Files.isRegularFile(FILE)) {
					for (Map.Entry<String, JsonElement> entry
							: JsonParser.parseString(Files.readString(FILE))
							.getAsJsonObject().entrySet()) {
						decisions.put(normal(entry.getKey()),
								entry.getValue().getAsBoolean());
					}
				}
			} catch (Exception exception) {
				DrasaFen.LOGGER.warn(
						"Trusted servers file unreadable: {}",
						exception.toString());
			}
		}
		return decisions;
	}

	private static String normal(String address) {
		String lower = address.strip().toLowerCase(Locale.ROOT);
		return lower.endsWith(":25565")
				? lower.substring(0, lower.length() - 6) : lower;
	}

	private static String address() {
		class_642 entry = class_310.method_1551().method_1558();
		return entry == null ? null : normal(entry.field_3761);
	}

	/** Whether remote code may run on this connection. Someone who hosts
	 *  the integrated server sends the code to themselves: no question. */
	public static boolean allowed() {
		class_310 client = class_310.method_1551();
		if (client.method_1496()) {
			return true;
		}
		String address = address();
		if (address == null) {
			return false; // No server entry: nothing to ask about.
		}
		Boolean decided = decisions().get(address);
		if (decided == null) {
			// The question comes on a later tick, once no screen or
			// overlay is open and the prompt can be shown.
			asking = address;
			return false;
		}
		JavaPrograms.trustRemote(decided);
		return decided;
	}

	/** Once per client tick: ask about a newly seen server. */
	@SuppressWarnings("DataFlowIssue")
	public static void tick() {
		class_310 client = class_310.method_1551();
		String address = asking;
		if (address == null || client.field_1724 == null
				|| client.field_1755 != null
				|| client.method_18506() != null) {
			return;
		}
		asking = null;
		if (!address.equals(address()) || decisions().containsKey(address)) {
			return; // Left that server, or already answered.
		}
		client.method_1507(new class_410(yes -> {
			decide(address, yes);
			client.method_1507(null);
		}, class_2561.method_43470("Run this server's AI-written code?"),
				class_2561.method_43470(address + " sends Java code written by its AI: "
						+ "effects, windows and animations of generated "
						+ "items and world mods. It runs on your computer "
						+ "with the same rights as Minecraft. Trust only a "
						+ "server whose owner you know."),
				class_2561.method_43470("Trust this server"),
				class_2561.method_43470("Don't run it")));
	}

	private static void decide(String address, boolean trusted) {
		decisions().put(address, trusted);
		try {
			JsonObject json = new JsonObject();
			decisions().forEach(json::addProperty);
			Files.createDirectories(FILE.getParent());
			Files.writeString(FILE,
					new GsonBuilder().setPrettyPrinting().create()
							.toJson(json));
		} catch (Exception exception) {
			DrasaFen.LOGGER.warn("Trusted servers not saved: {}",
					exception.toString());
		}
		JavaPrograms.trustRemote(trusted);
		class_746 player = class_310.method_1551().field_1724;
		if (trusted) {
			RemoteRules.retry();
		} else if (player != null) {
			NativeApi.message(player, class_2561.method_43470("Client code from "
					+ address + " stays off. Remove its line from "
					+ "config/drasafen-trusted-servers.json to be "
					+ "asked again."), false);
		}
	}

	/** Leaving a server drops any pending question and turns remote code
	 *  off. */
	public static void disconnected() {
		asking = null;
		JavaPrograms.trustRemote(false);
	}
}
