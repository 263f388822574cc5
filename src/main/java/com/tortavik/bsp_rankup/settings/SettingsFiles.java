package com.tortavik.bsp_rankup.settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Settings as named JSON files in the config folder, converted from and to
 * the NBT form of {@link Settings}.
 */
public final class SettingsFiles {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	private SettingsFiles() {}

	/** The folder in the config directory where import and export look. */
	public static Path directory() {
		return FMLPaths.CONFIGDIR.get().resolve("bsp_rankup");
	}

	/** The file for {@code name} (without extension): letters, digits, {@code -} and {@code _} only. */
	public static Path file(String name) {
		// Only letters, digits, - and _ pass, from 1 to 64 of them. A name therefore holds no
		// separator or dot and resolves to a file directly inside directory().
		if (!name.matches("[A-Za-z0-9_-]{1,64}")) {
			throw new IllegalArgumentException("a file name is letters, digits, - and _");
		}
		// Lower-cased, so "Spring" and "spring" name the same file.
		return directory().resolve(name.toLowerCase(Locale.ROOT) + ".json");
	}

	/** The settings as pretty-printed JSON. */
	public static String toJson(Settings settings) {
		// The JSON goes through the NBT form, so it carries exactly the keys that Settings.save
		// writes.
		return GSON.toJson(NbtOps.f_128958_.convertTo(JsonOps.INSTANCE, settings.save()));
	}

	/**
	 * The settings behind {@code json}, loaded through {@link Settings#load}.
	 *
	 * @throws IOException if the JSON is not an object
	 */
	public static Settings fromJson(String json) throws IOException {
		JsonElement element = JsonParser.parseString(json);
		Tag tag = JsonOps.INSTANCE.convertTo(NbtOps.f_128958_, element);
		// A top-level array or plain value is rejected. Only an object becomes a CompoundTag.
		if (tag instanceof CompoundTag compound) return Settings.load(compound);
		throw new IOException("not a settings document");
	}

	/**
	 * Writes {@code settings} under {@code name}, creating the folder.
	 *
	 * @return the file written
	 * @throws IOException if the file cannot be written
	 */
	public static Path export(Settings settings, String name) throws IOException {
		Path file = file(name);
		Files.createDirectories(file.getParent());
		// Writes a trailing newline after the JSON.
		Files.writeString(file, toJson(settings) + "\n");
		return file;
	}

	/**
	 * Reads and parses the file {@code name}.
	 *
	 * @throws IOException if the file is missing, unreadable, or not settings JSON
	 */
	public static Settings read(String name) throws IOException {
		try {
			return fromJson(Files.readString(file(name)));
		} catch (RuntimeException e) {
			throw new IOException(file(name).getFileName() + " does not hold settings: " + e.getMessage());
		}
	}
}
