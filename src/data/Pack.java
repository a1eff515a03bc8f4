import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;

/**
 * Packs the game's data files from the plain sources beside it, as the build's first step:
 *   java Pack.java SOURCE_DIR OUTPUT_DIR
 * writes r0 (images.txt as blank placeholder PNGs, music, levels.txt as the level table,
 * creatures.txt as frame sets and palettes) and l0 (strings-en.txt).
 */
public class Pack
{
	/**
	 * Entries 0 to 109 are images and 110 to 145 data, so r0 holds 146 entries and 147 offsets.
	 */
	static final int IMAGES = 110, DATA = 36, STRINGS = 201;

	public static void main(String[] args) throws IOException
	{
		File src = new File(args[0]), out = new File(args[1]);
		out.mkdirs();
		// A slot that no source line fills stays null and is written as one zero byte.
		byte[][] entries = new byte[IMAGES + DATA][];
		for (String line : lines(new File(src, "images.txt")))
		{
			String[] f = line.split("\\s+");
			int w = Integer.parseInt(f[1]), h = Integer.parseInt(f[2]);
			int outlineFrames = f.length > 5 ? Integer.parseInt(f[5]) : 0;
			// Fields are id, width, height, hex colour, then an optional frame count as the sixth;
			// the fifth is not read here.
			entries[Integer.parseInt(f[0])] = png(w, h, Integer.parseInt(f[3], 16), outlineFrames);
		}
		// The data entries start at index IMAGES: ids 110 to 115 are six tunes, tracks 0 to 5.
		for (int id = 110; id <= 115; ++id)
			entries[id] = midi(id - 110);
		entries[116] = new byte[1];
		entries[117] = levels(lines(new File(src, "levels.txt")));
		for (String line : lines(new File(src, "creatures.txt")))
		{
			String[] f = line.split("\\s+");
			int set = Integer.parseInt(f[0]);
			// The frame set goes at set and its palettes at set + 1, so creature sets in
			// creatures.txt must be at least two apart.
			entries[set] = frameSet(Integer.parseInt(f[1]), Integer.parseInt(f[2]));
			int[] colours = new int[f.length - 3];
			for (int i = 0; i < colours.length; ++i)
				colours[i] = Integer.parseInt(f[3 + i], 16);
			entries[set + 1] = palettes(colours);
		}
		writeR0(entries, new File(out, "r0"));
		writeLocale(lines(new File(src, "strings-en.txt")), new File(out, "l0"));
	}

	/** Lines that are not empty and not comments. */
	static List<String> lines(File file) throws IOException
	{
		List<String> result = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
			if (!line.trim().isEmpty() && !line.startsWith("#"))
				result.add(line.trim());
		return result;
	}

	/** 147 big-endian offsets (the last one the end of the file), then the entries. */
	static void writeR0(byte[][] entries, File file) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream header = new DataOutputStream(new FileOutputStream(file));
		// The offset table comes first: (146 + 1) * 4 = 588, so entry 0 starts at byte 588.
		int base = (entries.length + 1) * 4;
		for (byte[] entry : entries)
		{
			header.writeInt(base + body.size());
			// An empty entry still takes one byte, so two neighbouring offsets are never equal.
			body.write(entry == null || entry.length == 0 ? new byte[1] : entry);
		}
		header.writeInt(base + body.size());
		body.writeTo(header);
		header.close();
	}

	/** A plain rectangle of one colour: filled, or outlined (transparent inside) once per frame of a strip. */
	static byte[] png(int w, int h, int rgb, int outlineFrames) throws IOException
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		// Each frame is w / outlineFrames wide; with w = 96 and 3 frames, boxes start at 0, 32 and
		// 64. Any remainder of w stays transparent.
		for (int i = 0, fw = outlineFrames > 0 ? w / outlineFrames : 0; i < outlineFrames; ++i)
		{
			// Two nested rectangles give a border two pixels thick.
			g.drawRect(i * fw, 0, fw - 1, h - 1);
			g.drawRect(i * fw + 1, 1, fw - 3, h - 3);
		}
		if (outlineFrames == 0)
			g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/** A short MIDI tune (format 0): a few notes on an instrument picked by the track. */
	static byte[] midi(int track) throws IOException
	{
		ByteArrayOutputStream events = new ByteArrayOutputStream();
		// Delta 0, program change on channel 0: the instrument is track * 8.
		events.write(new byte[] { 0, (byte) 0xC0, (byte) (track * 8) });
		int[] steps = { 0, 4, 7, 12, 7, 4 };
		for (int step : steps)
		{
			// Track 2 plays 62, 66, 69, 74, 69, 66.
			int note = 60 + track + step;
			events.write(new byte[] { 0, (byte) 0x90, (byte) note, 80 });
			// Each note lasts 0x60 = 96 ticks, one quarter note at the 96 ticks per quarter set in
			// the header.
			events.write(new byte[] { 0x60, (byte) 0x80, (byte) note, 0 });
		}
		// End-of-track meta event, which every MIDI track must end with.
		events.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("MThd");
		out.writeInt(6);
		// Format 0, one track, 96 ticks per quarter note.
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(96);
		out.writeBytes("MTrk");
		out.writeInt(events.size());
		events.writeTo(out);
		return bytes.toByteArray();
	}

	/**
	 * The level table: a byte, one short per level (the distance from the end of that short to
	 * the level's record), then the records, as GameScreen.loadPhase step 2 reads them.
	 */
	static byte[] levels(List<String> lines) throws IOException
	{
		List<ByteArrayOutputStream> records = new ArrayList<>();
		DataOutputStream level = null;
		List<int[]> tiles = null, scenery = null, spawns = null;
		int[] head = null, bushes = null;
		for (String line : lines)
		{
			String[] f = line.split("\\s+");
			int[] v = new int[f.length - 1];
			for (int i = 1; i < f.length; ++i)
				v[i - 1] = Integer.parseInt(f[i]);
			switch (f[0])
			{
				case "level":
					// levels.txt must open with a level line, because tile, scenery and spawn
					// lines add to that level's lists.
					if (head != null)
						records.add(record(head, tiles, scenery, bushes, spawns));
					head = v;
					tiles = new ArrayList<>();
					scenery = new ArrayList<>();
					spawns = new ArrayList<>();
					bushes = new int[0];
					break;
				case "tile": tiles.add(v); break;
				case "scenery": scenery.add(v); break;
				case "bushes": bushes = v; break;
				case "spawn": spawns.add(v); break;
				default: throw new IOException("levels.txt: " + line);
			}
		}
		records.add(record(head, tiles, scenery, bushes, spawns));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The level count is one byte, so at most 255 levels.
		out.writeByte(records.size());
		int at = 1 + 2 * records.size();
		for (int i = 0; i < records.size(); ++i)
		{
			// Short i ends at byte 3 + 2i. With two levels, at starts at 5, so the first short is
			// 2 and the second is the first record's length.
			out.writeShort(at - (3 + 2 * i));
			at += records.get(i).size();
		}
		for (ByteArrayOutputStream record : records)
			record.writeTo(out);
		return bytes.toByteArray();
	}

	/** head: world width (ground tiles), cloud layer width (cloud tiles), background set, special, world height (16 px). */
	static ByteArrayOutputStream record(int[] head, List<int[]> tiles, List<int[]> scenery, int[] bushes,
	                                    List<int[]> spawns) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(head[0]);
		writePlaced(out, tiles);
		out.writeByte(head[1]);
		writePlaced(out, scenery);
		out.writeByte(bushes.length);
		for (int b : bushes)
			out.writeByte(b);
		out.writeByte(head[2]);
		out.writeByte(head[3]);
		out.writeByte(head[4]);
		if (spawns.size() > 24)
			throw new IOException("more than 24 spawns in a level");
		// Always 24 slots of 7 bytes, 168 bytes, however many spawns there are.
		for (int i = 0; i < 24; ++i)
		{
			// type + 1 (0: no entry), two unused bytes, then x, y (up from the bottom), w, h in 16 px.
			int[] s = i < spawns.size() ? spawns.get(i) : null;
			if (s == null)
				out.write(new byte[7]);
			else
				out.write(new byte[] { (byte) (s[0] + 1), 0, 0, (byte) s[1], (byte) s[2], (byte) s[3], (byte) s[4] });
		}
		return bytes;
	}

	/** A count, then each tile or piece of scenery: type, x (a short) and height, in 16 px. */
	static void writePlaced(DataOutputStream out, List<int[]> placed) throws IOException
	{
		out.writeByte(placed.size());
		for (int[] p : placed)
		{
			out.writeByte(p[0]);
			out.writeShort(p[1]);
			out.writeByte(p[2]);
		}
	}

	/**
	 * Seven frames of a creature, each a w x h rectangle of palette colour 0, stored as the
	 * MIDlet's loadImage rebuilds them: offsets, IHDR fields and CRC, then the IDAT data and CRC.
	 */
	static byte[] frameSet(int w, int h) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		byte[] ihdr = new DataOutputBytes().writeBytes("IHDR").writeInt(w).writeInt(h)
			.write(8, 3, 0, 0, 0).toByteArray();
		// Each row is a filter byte then w palette indices, all zero. For 20 x 10 that is 210
		// bytes.
		byte[] rows = new byte[h * (w + 1)];
		Deflater deflater = new Deflater();
		deflater.setInput(rows);
		deflater.finish();
		byte[] buffer = new byte[rows.length + 64];
		int length = deflater.deflate(buffer);
		byte[] idat = new byte[4 + length];
		// The CRC covers the chunk type as well as the data, as PNG requires, but only the data is
		// written.
		System.arraycopy("IDAT".getBytes(StandardCharsets.US_ASCII), 0, idat, 0, 4);
		System.arraycopy(buffer, 0, idat, 4, length);
		for (int frame = 0; frame < 7; ++frame)
		{
			// Offsets of minus half the size centre the frame on the creature's position, which
			// drawFrame adds them to.
			out.writeShort(-(w / 2));
			out.writeShort(-(h / 2));
			// 13 is the length of the IHDR data: width, height and five single bytes.
			out.writeByte(13);
			out.writeShort(w);
			out.writeShort(h);
			out.writeInt(crc(ihdr));
			out.writeShort(length);
			out.write(idat, 4, length);
			out.writeInt(crc(idat));
		}
		return bytes.toByteArray();
	}

	/** One palette a side: no alpha, one RGB565 colour, and the CRC of the PLTE chunk it becomes. */
	static byte[] palettes(int[] colours) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int rgb : colours)
		{
			// 0xFF8040 becomes 0xFC08.
			int rgb565 = (rgb >> 8 & 0xf800) | (rgb >> 5 & 0x07e0) | (rgb >> 3 & 0x001f);
			out.writeByte(0);
			out.writeByte(1);
			out.writeShort(rgb565);
			byte[] plte = new DataOutputBytes().writeBytes("PLTE")
				.write((rgb565 >> 11 & 0x1f) << 3, (rgb565 >> 5 & 0x3f) << 2, (rgb565 & 0x1f) << 3).toByteArray();
			out.writeInt(crc(plte));
		}
		return bytes.toByteArray();
	}

	static int crc(byte[] bytes)
	{
		CRC32 crc = new CRC32();
		crc.update(bytes);
		// The cast keeps the low 32 bits, which writeInt stores the same as the unsigned CRC.
		return (int) crc.getValue();
	}

	/** l0: the code, the name, the absolute offset of each string, then the strings. */
	static void writeLocale(List<String> lines, File file) throws IOException
	{
		String[] strings = new String[STRINGS];
		java.util.Arrays.fill(strings, "");
		// The first two lines are the locale code and name. Each later line is an id, a space and
		// the text. Ids not listed stay empty.
		for (String line : lines.subList(2, lines.size()))
		{
			int tab = line.indexOf(' ');
			strings[Integer.parseInt(line.substring(0, tab))] = line.substring(tab + 1);
		}
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(head);
		out.writeUTF(lines.get(0));
		out.writeUTF(lines.get(1));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream text = new DataOutputStream(body);
		// base was measured before the table was added to head, so it covers code, name and 201
		// four-byte offsets.
		int base = head.size() + STRINGS * 4;
		for (String s : strings)
		{
			// The offsets land in head after the code and name, ahead of the strings.
			out.writeInt(base + body.size());
			text.writeUTF(s);
		}
		FileOutputStream file_ = new FileOutputStream(file);
		head.writeTo(file_);
		body.writeTo(file_);
		file_.close();
	}

	/** A byte buffer written in big-endian order. */
	static final class DataOutputBytes
	{
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		DataOutputBytes writeBytes(String s)
		{
			// Every character is one ASCII byte, so s.length() bytes are written.
			bytes.write(s.getBytes(StandardCharsets.US_ASCII), 0, s.length());
			return this;
		}

		DataOutputBytes writeInt(int v)
		{
			return write(v >>> 24, v >>> 16, v >>> 8, v);
		}

		DataOutputBytes write(int... values)
		{
			for (int v : values)
				bytes.write(v);
			return this;
		}

		byte[] toByteArray()
		{
			return bytes.toByteArray();
		}
	}
}
