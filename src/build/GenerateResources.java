import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the MIDlet suite's resource files in the formats GameCanvas reads: the string tables
 * from the plain texts in src/main/text, and placeholder art and music. The Maven build runs it
 * before compiling: java GenerateResources.java <text folder> <output folder>.
 */
public class GenerateResources {

	static final String[] LANGUAGES = { "en", "es", "fr", "de", "it" };
	static final int STRINGS = 122;
	static File out;
	static String[] paths;

	public static void main(String[] args) throws Exception {
		out = new File(args[1]);
		out.mkdirs();
		String[] english = null;
		for (String language : LANGUAGES) {
			String[] texts = readTexts(new File(args[0], language + ".txt"), english);
			write(language.equals("en") ? "/Z" : "/Z." + language, stringTable(texts));
			if (english == null) {
				english = texts;
			}
		}
		paths = english;
		writeLogos();
		writeMenuArt();
		writeFlags();
		writeGameplayArt();
		writeMusic();
	}

	/** Lines "id=text"; an id the file leaves out takes the English text. */
	static String[] readTexts(File file, String[] english) throws IOException {
		String[] texts = new String[STRINGS];
		for (int i = 0; i < STRINGS; i++) {
			texts[i] = english == null ? "" : english[i];
		}
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			int equals = line.indexOf('=');
			if (!line.startsWith("#") && equals > 0) {
				texts[Integer.parseInt(line.substring(0, equals))] = line.substring(equals + 1);
			}
		}
		return texts;
	}

	/** An int of 4 + the length of the rest; then N+1 offsets from the rest's start and the UTF-8 bytes. */
	static byte[] stringTable(String[] texts) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int[] offsets = new int[texts.length + 1];
		offsets[0] = 2 * offsets.length;
		for (int i = 0; i < texts.length; i++) {
			bytes.write(texts[i].getBytes(StandardCharsets.UTF_8));
			offsets[i + 1] = offsets[0] + bytes.size();
		}
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(table);
		data.writeInt(4 + offsets[texts.length]);
		for (int offset : offsets) {
			data.writeShort(offset);
		}
		data.write(bytes.toByteArray());
		return table.toByteArray();
	}

	// Logo stages of LoadingScreen: short width, short height, then 0xARGB shorts.

	static void writeLogos() throws IOException {
		BufferedImage image = canvas(150, 72, 0xFF224488);
		fill(image, 0, 0, 150, 6, 0xFF4466AA);
		fill(image, 0, 66, 150, 6, 0xFF4466AA);
		write("/I0", intImage(image));

		image = canvas(120, 24, 0xFFFFFFFF);
		for (int x = 4; x < 116; x += 16) {
			fill(image, x, 4, 10, 16, 0xFFCC2222);
		}
		write("/I1", intImage(image));

		image = canvas(96, 10, 0x00000000);
		fill(image, 0, 3, 96, 4, 0xFFFFCC00);
		write("/I2", intImage(image));

		image = canvas(80, 80, 0x00000000);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xFF44AA44, true));
		g.fillOval(0, 0, 80, 80);
		g.setColor(new Color(0xFFFFFFFF, true));
		g.fillRect(20, 36, 40, 8);
		write("/I3", intImage(image));

		image = canvas(80, 80, 0x00000000);
		g = image.createGraphics();
		g.setColor(new Color(0xFFAA4444, true));
		g.fillPolygon(new int[] { 40, 80, 40, 0 }, new int[] { 0, 40, 80, 40 }, 4);
		write("/I4", intImage(image));

		image = canvas(176, 120, 0xFF88BBEE);
		mountains(image, 120, 0xFFFFFFFF, 0xFF6688AA);
		write("/I5", intImage(image));
	}

	static byte[] intImage(BufferedImage image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeShort(image.getWidth());
		data.writeShort(image.getHeight());
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				data.writeShort(argb4444(image.getRGB(x, y)));
			}
		}
		return bytes.toByteArray();
	}

	// Packs: int count, int total length, count int offsets from the file's start, the entries.

	static void writeMenuArt() throws IOException {
		List<byte[]> entries = new ArrayList<>();
		// page arrows: up, then down, 7x5 each
		BufferedImage arrows = canvas(14, 5, 0);
		for (int row = 0; row < 4; row++) {
			fill(arrows, 3 - row, row + 1, 2 * row + 1, 1, 0xFF99AAFF);
			fill(arrows, 7 + row, row, 7 - 2 * row, 1, 0xFF99AAFF);
		}
		indexed(entries, arrows);

		// small arrows: left, then right, 5x7 each
		BufferedImage small = canvas(10, 7, 0);
		for (int col = 0; col < 4; col++) {
			fill(small, col + 1, 3 - col, 1, 2 * col + 1, 0xFF99AAFF);
			fill(small, 8 - col, 3 - col, 1, 2 * col + 1, 0xFF99AAFF);
		}
		indexed(entries, small);

		BufferedImage banner = canvas(176, 44, 0xFF113366);
		mountains(banner, 44, 0xFFFFFFFF, 0xFF335588);
		fill(banner, 0, 40, 176, 4, 0xFF99AAFF);
		indexed(entries, banner);

		BufferedImage band = canvas(176, 20, 0xFF113366);
		fill(band, 0, 0, 176, 2, 0xFF99AAFF);
		fill(band, 0, 5, 176, 2, 0xFF335588);
		indexed(entries, band);

		band = canvas(176, 20, 0xFF113366);
		fill(band, 0, 18, 176, 2, 0xFF99AAFF);
		fill(band, 0, 13, 176, 2, 0xFF335588);
		indexed(entries, band);
		writePack(110, entries);
	}

	/** One plain colour a country, in the order of the string ids 68 to 78. */
	static final int[] FLAG_COLORS = { 0xFFFF8800, 0xFFEE0000, 0xFFFFFFFF, 0xFF0033CC, 0xFFFFCC00, 0xFF990000,
			0xFF66AAFF, 0xFF00AA44, 0xFFFF88CC, 0xFF00FFFF, 0xFF884400 };

	static void writeFlags() throws IOException {
		List<byte[]> entries = new ArrayList<>();
		for (int i = 0; i < 13; i++) {
			entries.add(new byte[0]);
		}
		indexed(entries, flags(14, 9));
		indexed(entries, flags(54, 36));
		writePack(111, entries);
	}

	static BufferedImage flags(int width, int height) {
		BufferedImage image = canvas(width, height * FLAG_COLORS.length, 0xFF000000);
		for (int i = 0; i < FLAG_COLORS.length; i++) {
			fill(image, 1, i * height + 1, width - 2, height - 2, FLAG_COLORS[i]);
		}
		return image;
	}

	/**
	 * Pack 112: the athletes, five frames of 16x24 stacked top to bottom (skater, jumper on the in-run,
	 * jumper in flight, bobsleigh and skier from above), their palette and their layout: width,
	 * height and frame count, then x, y, top and width a frame, x and y placing the feet at the
	 * sprite's position. Packs 114 to 117: each event's backdrop, a PNG. 118 and 119 hold nothing.
	 */
	static void writeGameplayArt() throws IOException {
		BufferedImage frames = canvas(16, 120, 0);
		Graphics2D g = frames.createGraphics();
		int suit = 0xFFDD2222, skin = 0xFFFFCC99, dark = 0xFF222222;
		// skater, bent forward
		fill(frames, 5, 2, 5, 5, skin);
		fill(frames, 3, 7, 10, 6, suit);
		fill(frames, 4, 13, 3, 9, suit);
		fill(frames, 9, 13, 3, 9, suit);
		fill(frames, 2, 22, 12, 2, dark);
		// jumper crouched on the in-run
		fill(frames, 8, 33, 5, 5, skin);
		fill(frames, 4, 38, 8, 6, suit);
		fill(frames, 4, 44, 8, 2, suit);
		fill(frames, 0, 46, 16, 2, dark);
		// jumper in flight, leaning over the skis
		g.setColor(new Color(suit, true));
		g.fillPolygon(new int[] { 2, 13, 15, 4 }, new int[] { 64, 52, 54, 66 }, 4);
		fill(frames, 11, 49, 4, 4, skin);
		g.setColor(new Color(dark, true));
		g.drawLine(0, 70, 15, 60);
		// bobsleigh from above
		fill(frames, 3, 72, 10, 24, 0xFF2244CC);
		fill(frames, 5, 76, 6, 16, suit);
		fill(frames, 6, 73, 4, 2, dark);
		// skier from above
		fill(frames, 4, 98, 2, 22, dark);
		fill(frames, 10, 98, 2, 22, dark);
		fill(frames, 5, 104, 6, 8, suit);
		fill(frames, 6, 106, 4, 4, skin);

		List<byte[]> entries = new ArrayList<>();
		indexed(entries, frames);
		ByteArrayOutputStream layout = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(layout);
		data.writeShort(16);
		data.writeShort(24);
		data.writeShort(5);
		for (int i = 0; i < 5; i++) {
			data.writeShort(-8);
			data.writeShort(-24);
			data.writeShort(24 * i);
			data.writeShort(16);
		}
		entries.add(layout.toByteArray());
		writePack(112, entries);

		int[][] backdrops = { { 0xFF334455, 0xFF556677 }, { 0xFF88BBEE, 0xFF6688AA }, { 0xFF5588BB, 0xFF226633 },
				{ 0xFF77AADD, 0xFF557799 } };
		for (int event = 0; event < 4; event++) {
			BufferedImage image = canvas(176, 64, backdrops[event][0]);
			if (event == 0) {
				for (int row = 0; row < 6; row++) {
					for (int x = row % 2 * 4; x < 176; x += 8) {
						fill(image, x, 20 + row * 7, 4, 4, FLAG_COLORS[(x / 8 + row) % FLAG_COLORS.length]);
					}
				}
			} else {
				mountains(image, 64, 0xFFFFFFFF, backdrops[event][1]);
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			List<byte[]> backdrop = new ArrayList<>();
			backdrop.add(png.toByteArray());
			writePack(114 + event, backdrop);
		}
		writePack(118, new ArrayList<>());
		writePack(119, new ArrayList<>());
	}

	/**
	 * Pack 121: six MIDI files. 0 the menus' loop, 1 the results' loop, 2 the run's loop in
	 * skating and jumping, 3 the run's loop in the downhill events, 4 the record fanfare, 5 the
	 * finish. Each note is a MIDI key and a length in eighths; 0 rests.
	 */
	static final String[] TUNES = {
			"60:2 64:2 67:2 72:2 71:2 67:2 64:4 62:2 65:2 69:2 74:2 72:2 69:2 65:4",
			"67:2 65:2 64:2 62:2 60:4 64:4 65:2 67:2 69:2 67:2 64:8",
			"72:1 72:1 76:1 72:1 79:2 76:2 74:1 74:1 77:1 74:1 81:2 79:2",
			"64:1 67:1 71:1 67:1 64:1 67:1 71:1 74:1 62:1 65:1 69:1 65:1 62:1 65:1 69:1 72:1",
			"67:1 72:1 76:1 79:3 76:1 79:6",
			"72:1 71:1 72:1 79:5" };

	static void writeMusic() throws Exception {
		List<byte[]> entries = new ArrayList<>();
		for (String tune : TUNES) {
			Sequence sequence = new Sequence(Sequence.PPQ, 4);
			Track track = sequence.createTrack();
			track.add(new MidiEvent(new MetaMessage(0x51, new byte[] { 0x07, (byte) 0xA1, 0x20 }, 3), 0));
			track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, 80, 0), 0));
			long tick = 0;
			for (String note : tune.split(" ")) {
				int key = Integer.parseInt(note.split(":")[0]);
				int length = 2 * Integer.parseInt(note.split(":")[1]);
				if (key != 0) {
					track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, key, 96), tick));
					track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, key, 0), tick + length));
				}
				tick += length;
			}
			ByteArrayOutputStream midi = new ByteArrayOutputStream();
			MidiSystem.write(sequence, 0, midi);
			entries.add(midi.toByteArray());
		}
		writePack(121, entries);
	}

	// Helpers.

	static BufferedImage canvas(int width, int height, int argb) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		fill(image, 0, 0, width, height, argb);
		return image;
	}

	static void fill(BufferedImage image, int x, int y, int width, int height, int argb) {
		for (int row = y; row < y + height; row++) {
			for (int col = x; col < x + width; col++) {
				image.setRGB(col, row, argb);
			}
		}
	}

	/** Two peaks with snow caps along the bottom edge. */
	static void mountains(BufferedImage image, int bottom, int snow, int rock) {
		Graphics2D g = image.createGraphics();
		int w = image.getWidth();
		g.setColor(new Color(rock, true));
		g.fillPolygon(new int[] { 0, w / 3, 2 * w / 3, w, w, 0 }, new int[] { bottom - 10, bottom - 40, bottom - 16,
				bottom - 34, bottom, bottom }, 6);
		g.setColor(new Color(snow, true));
		g.fillPolygon(new int[] { w / 3 - 9, w / 3, w / 3 + 10 }, new int[] { bottom - 33, bottom - 40, bottom - 32 }, 3);
		g.fillPolygon(new int[] { w - 9, w, w }, new int[] { bottom - 30, bottom - 34, bottom - 29 }, 3);
	}

	static int argb4444(int argb) {
		return (argb >>> 16 & 0xF000) | (argb >>> 12 & 0xF00) | (argb >>> 8 & 0xF0) | (argb >>> 4 & 0xF);
	}

	/** Adds an indexed-image entry and its palette entry: width, height, index bytes; count, 0xARGB. */
	static void indexed(List<byte[]> entries, BufferedImage image) throws IOException {
		List<Integer> palette = new ArrayList<>();
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(pixels);
		data.writeShort(image.getWidth());
		data.writeShort(image.getHeight());
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int color = argb4444(image.getRGB(x, y));
				if (!palette.contains(color)) {
					palette.add(color);
				}
				data.writeByte(palette.indexOf(color));
			}
		}
		entries.add(pixels.toByteArray());
		ByteArrayOutputStream colors = new ByteArrayOutputStream();
		data = new DataOutputStream(colors);
		data.writeShort(palette.size());
		for (int color : palette) {
			data.writeShort(color);
		}
		entries.add(colors.toByteArray());
	}

	/** Writes a pack under the path that string id holds. */
	static void writePack(int id, List<byte[]> entries) throws IOException {
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(pack);
		int offset = 8 + 4 * entries.size();
		int total = offset;
		for (byte[] entry : entries) {
			total += entry.length;
		}
		data.writeInt(entries.size());
		data.writeInt(total);
		for (byte[] entry : entries) {
			data.writeInt(offset);
			offset += entry.length;
		}
		for (byte[] entry : entries) {
			data.write(entry);
		}
		write(paths[id], pack.toByteArray());
	}

	static void write(String path, byte[] bytes) throws IOException {
		if (bytes.length == 0 || bytes.length > 90000) {
			throw new IOException(path + " holds " + bytes.length + " bytes, not 1 to 90000");
		}
		Files.write(new File(out, path.substring(1)).toPath(), bytes);
	}
}
