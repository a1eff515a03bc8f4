/*
 * Loads game images, binary data entries and localized strings from packaged resources and serves
 * them by integer id. An id packs an entry index in its low 15 bits, a data-file number from bit
 * 16 and an external flag in bit 31. The offset table read from "r0" maps each entry to a byte
 * position in its data file, or marks with a negative value an entry kept in its own file. load()
 * must run first: it creates the lookup instance and preloads the entries. One shared data stream
 * and one string stream remember their positions, so ascending reads skip forward instead of
 * reopening files.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameResources
{
	private GameResources() {}

	
	/**
	 * Entries are fetched in ascending index order, so each readResource call finds the shared
	 * stream still before its offset and only skips ahead. Any exception ends loading silently and
	 * leaves later arrays unset.
	 */
	public static final void load()
	{
		if (instance == null)
			instance = new GameResources();
		
		try
		{
			currentResource = "r0";
			dataStream = new DataInputStream(instance.getClass().getResourceAsStream(currentResource));
	
			// Resource offsets, followed by the end offset of the data file.
			offsets = new int[IMAGE_COUNT + DATA_COUNT + 1];
			for (int i = 0; i < offsets.length; ++i)
				offsets[i] = dataStream.readInt();
			// The table just read holds 147 ints, so 588 bytes are consumed; recording this lets
			// the first readResource call continue on the same stream.
			streamPosition = offsets.length*4;
	
			// Data-file number for the ids built below, starting at file 0, which is already open.
			int resourceId = 0;

			// Create fixed size images (stored in data file).
			images = new Image[FIXED_SIZE_IMAGE_COUNT];
			for (int i = 0; i < FIXED_SIZE_IMAGE_COUNT; ++i)
			{
				if (offsets[i] >= 0)
				{
					// An offset of exactly 0 marks the first entry of the next data file, so the
					// file number advances and later entries keep it until the next 0.
					if (offsets[i] == 0) ++resourceId;
					images[i] = getImage((resourceId << FILE_SHIFT) | i);
				}
			}
			
			// Read data (stored in data file).
			rawData = new byte[FIXED_SIZE_DATA_COUNT][];
			for (int i = IMAGE_COUNT; i < IMAGE_COUNT + FIXED_SIZE_DATA_COUNT; ++i)
			{
				if (offsets[i] >= 0)
				{
					// The file count continues from the image loop, since data entries follow the
					// images through the same sequence of data files.
					if (offsets[i] == 0) ++resourceId;
					rawData[i - IMAGE_COUNT] = readResource(((resourceId << FILE_SHIFT) | i));
				}
			}
			
			// Create custom images (stored in external files).
			for (int i = 0; i < FIXED_SIZE_IMAGE_COUNT; ++i)
			{
				// External entries get separate passes after all packed ones, because reading one
				// closes the shared stream and marks its position unknown.
				if (offsets[i] < 0)
					images[i] = getImage(MODE_EXTERNAL | i);
			}
	
			// Read custom data (stored in external files).
			for (int i = IMAGE_COUNT; i < IMAGE_COUNT + FIXED_SIZE_DATA_COUNT;
			     ++i)
			{
				if (offsets[i] < 0)
					rawData[i - IMAGE_COUNT] = readResource((MODE_EXTERNAL | i));
			}
			
			// -2 marks the string stream position as unknown, so the first uncached lookup reopens
			// the locale file.
			stringPosition = -2;
			strings = new String[STRING_COUNT];
			stringOffsets = new int[STRING_COUNT];
			// The saved locale flag chooses which "l" file fills the string table; flag 4 is then
			// cleared, and HighScoreScreen reads it to choose its mirrored score layout.
			loadLocale(SaveDataStore.getFlag(FLAG_LOCALE));
			SaveDataStore.setFlag(4, 0);
		}
		catch (Exception e) {}
	}

	
	/**
	 * A preloaded data entry comes from rawData; anything else, images included, is read from its
	 * file. Returns null for id -1 or when reading fails.
	 */
	public static final byte[] readResource(int resourceId)
	{
		byte[] data = null;
		if (resourceId != -1)
		{
			if ((resourceId & MODE_FILE_MASK) >= IMAGE_COUNT)
				data = rawData[(resourceId & MODE_FILE_MASK) - IMAGE_COUNT];
			
			if (data == null)
			{
				try
				{
					DataInputStream in;
					int file = (resourceId & FILE_MODE_MASK) >> FILE_SHIFT;

					// The shared stream is reused only when its position is known, it is in the
					// right data file and the target is not behind it, since it can only skip
					// forward; at position 588 a target offset of 1000 skips 412 bytes.
					if (streamPosition != -2 &&
					    offsets[resourceId & MODE_FILE_MASK] >= streamPosition &&
					    currentResource.equals("r" + file) &&
					    (resourceId & MODE_EXTERNAL) == 0)
					{
						dataStream.skipBytes(offsets[resourceId & MODE_FILE_MASK] - streamPosition);
						in = dataStream;
					}
					else
					{
						// Open new stream.
						if (dataStream != null)
						{
							dataStream.close();
							dataStream = null;
						}

						currentResource = "r" + file;
						in = openStream(resourceId);
					}

					data = new byte[getDataSize(resourceId)];
					for (int i = 0; i < data.length; ++i)
						data[i] = in.readByte();
	
					// After a packed read the stream stays open just past this entry so the next
					// ascending read can continue; external files are closed and the position
					// marked unknown.
					if ((resourceId & MODE_EXTERNAL) == 0)
					{
						// Remember position of this stream.
						streamPosition = offsets[resourceId & MODE_FILE_MASK] + data.length;
						dataStream = in;
					}
					else
					{
						streamPosition = -2;
						in.close();
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		return data;
	}

	
	/**
	 * Gives a stream at an entry's first byte: a preloaded data entry from memory, an external
	 * entry from the file named by its decimal index, a packed entry from "r" plus its file number
	 * after skipping to its offset. Returns null for id -1 or on failure, and always marks the
	 * shared position unknown, so the next readResource reopens its file.
	 */
	public static final DataInputStream openStream(int resourceId)
	{
		DataInputStream in = null;
		if (resourceId != -1)
		{
			try
			{
				if ((resourceId & MODE_FILE_MASK) >= IMAGE_COUNT)
				{
					byte[] b = rawData[(resourceId & MODE_FILE_MASK) - IMAGE_COUNT];
					if (b != null) in = new DataInputStream(new ByteArrayInputStream(b));
				}

				if (in == null)
				{
					String resource;
					if ((resourceId & MODE_EXTERNAL) != 0)
					{
						resource = "" + (resourceId & MODE_FILE_MASK);
					}
					else
					{
						resource = "r" + ((resourceId & FILE_MODE_MASK) >> FILE_SHIFT);
					}
					in = new DataInputStream(instance.getClass().getResourceAsStream(resource));
					if ((resourceId & MODE_EXTERNAL) == 0)
						in.skipBytes(offsets[resourceId & MODE_FILE_MASK]);
				}
			}
			catch (Exception e) { }
		}
		streamPosition = -2;
		return in;
	}

	
	/**
	 * Returns the preloaded image if present; otherwise decodes the entry's bytes with
	 * Image.createImage, giving null when bytes are missing or undecodable. This method does not
	 * store what it builds.
	 */
	public static final Image getImage(int resourceId)
	{
		Image image = null;
		if (resourceId != -1)
		{
			if ((image = images[resourceId & MODE_FILE_MASK]) == null)
			{
				byte[] data = readResource(resourceId);
				try
				{
					image = Image.createImage(data, 0, data.length);
				}
				catch (Exception e) { }
			}
		}
		return image;
	}


	/**
	 * For a packed entry the size is the distance to the next entry with a non-negative offset;
	 * for an external entry it is the negated offset, so -1200 gives 1200 bytes.
	 */
	public static final int getDataSize(int resourceId)
	{
		int size = 0;
		if (resourceId != -1)
		{
			int id = (resourceId & MODE_FILE_MASK);
			if ((resourceId & MODE_EXTERNAL) == 0)
			{
				// Negative offsets belong to external entries and are passed over.
				for (++id; offsets[id] < 0; ++id) ;
				// When no greater offset follows, as for the last entry, the size comes from the
				// data file's end offset stored after all entry offsets, whatever the file number;
				// for example, offset 500 with end 800 gives 300 bytes.
				if (id < DATA_COUNT + IMAGE_COUNT && offsets[id] > offsets[resourceId & MODE_FILE_MASK])
					size = offsets[id] - offsets[resourceId & MODE_FILE_MASK];
				else
					size = offsets[IMAGE_COUNT + DATA_COUNT] -
					    offsets[resourceId & MODE_FILE_MASK];
			}
			else
				size = -offsets[id];
		}
		return size;
	}

	
	public static final void close()
	{
		try
		{
			if (dataStream != null)
			{
				streamPosition = -2;
				dataStream.close();
				dataStream = null;
			}
			if (stringStream != null)
			{
				stringPosition = -2;
				stringStream.close();
				stringStream = null;
			}
		}
		catch (Exception e) { }
	}

	
	/**
	 * Reads "l0", "l1", … until one is missing; each begins with a file name, whose first two
	 * characters become the locale code, then a display name. Results are cached, so later calls
	 * read nothing.
	 */
	public static final String[] loadLocales()
	{
		if (localeNames == null)
		{
			Vector names = new Vector();
			Vector fileNames = new Vector();

			try
			{
				// The string stream serves as scratch here, so an open one is closed first and its
				// position reset below.
				if (stringStream != null) stringStream.close();
				for (int locale = 0 ;; ++locale)
				{
					InputStream stream = instance.getClass().getResourceAsStream("l" + locale);
					if (stream == null) break;
					stringStream = new DataInputStream(stream);
					fileNames.addElement(stringStream.readUTF());
					names.addElement(stringStream.readUTF());
					stringStream.close();
					stringStream = null;
				}
			}
			catch (IOException e) { }
			
			localeNames = new String[names.size()];
			for (int i = 0; i < localeNames.length; ++i)
				localeNames[i] = (String) names.elementAt(i);
			localeCodes = new String[fileNames.size()];
			for (int i = 0; i < localeCodes.length; ++i)
			{
				String s = (String) fileNames.elementAt(i);
				localeCodes[i] = s.substring(0, 2);
			}
			stringPosition = -2;
		}
		return localeNames;
	}

	
	/**
	 * Compares the first two characters of the "microedition.locale" property with each locale
	 * file's first string, e.g. "en-US" matches a name starting "en"; returns the first match, or
	 * -1 when none matches or the property is absent.
	 */
	public static final int findLocaleIndex()
	{
		int index = -1;
		try
		{
			String locale = System.getProperty("microedition.locale");
			if (locale != null)
			{
				if (stringStream != null) stringStream.close();
				for (int i = 0 ;; ++i)
				{
					InputStream stream = instance.getClass().getResourceAsStream("l" + i);
					if (stream == null) break;
					stringStream = new DataInputStream(stream);
					String name = stringStream.readUTF();
					stringStream.close();
					stringStream = null;
					if (name.substring(0, 2).equals(locale.substring(0, 2)))
					{
						index = i;
						break;
					}
				}
			}
			stringPosition = -2;
		}
		catch (Exception e) {}
		return index;
	}

	
	/**
	 * After a fixed 7-byte skip and the name come STRING_COUNT offsets and then every string, all
	 * cached. localeIndex changes only if every read succeeds; a missing file keeps the current
	 * locale.
	 */
	public static final void loadLocale(int locale)
	{
		try
		{
			InputStream stream = instance.getClass().getResourceAsStream("l" + locale);
			if (stream == null) return;
			stringStream = new DataInputStream(stream);
			stringStream.skipBytes(4 + 2 + 1);
			stringStream.readUTF(); // Skip locale's name.
			for (int i = 0; i < stringOffsets.length; ++i)
				stringOffsets[i] = stringStream.readInt();
			for (int i = 0; i < strings.length; ++i)
				strings[i] = stringStream.readUTF();
			stringPosition = -2;
			localeIndex = locale;
		}
		catch (Exception e) {}
	}

	
	/**
	 * Only the first occurrence changes: "a%Ub%U" with "x" gives "axb%U"; text without the pattern
	 * is returned unchanged.
	 */
	private static String replaceFirst(String str, String pattern, String replace)
	{
		int pos;
		if ((pos = str.indexOf(pattern)) >= 0)
			str = str.substring(0, pos) + replace +
				str.substring(pos + pattern.length());
		return str;
	}
	
	
	public static final synchronized String getString(int stringId)
	{
		return getFormattedString(stringId, null);
	}

	
	/**
	 * A lone parameter replaces "%U"; with several, parameter i replaces "%iU". Returns null for
	 * id -1 or when reading fails.
	 */
	public static final synchronized String getFormattedString(int stringId, String[] params)
	{
		String string = null;
		if (stringId != -1)
		{
			try
			{
				if ((string = strings[stringId]) == null)
				{
					// The stream sits at string stringPosition, so a later id skips only the
					// difference of offsets; an earlier id reopens the file and skips from its
					// start.
					if (stringPosition != -2 && stringId >= stringPosition)
					{
						// Skip to offset of string.
						stringStream.skipBytes(stringOffsets[stringId] -
						                       stringOffsets[stringPosition]);
					}
					else
					{
						// Close old stream.
						if (stringStream != null)
						{
							stringStream.close();
							stringStream = null;
						}

						// Open new stream.
						stringStream = new DataInputStream(
							instance.getClass().getResourceAsStream("l" + localeIndex));
						stringStream.skipBytes(stringOffsets[stringId]);
					}
					
					string = stringStream.readUTF();
					// After the last string there is no next id, so the position becomes unknown.
					if (stringId < STRING_COUNT - 1)
						stringPosition = stringId + 1;
					else
						stringPosition = -2;
					strings[stringId] = string;
				}

				// Replace parameters.
				if (params != null)
				{
					if (params.length == 1)
					{
						string = replaceFirst(string, "%U",
						                      params[0]);
					}
					else
					{
						for (int i = 0; i < params.length; ++i)
							string = replaceFirst(string, "%" + i + "U", params[i]);
					}
				}
			}
			catch (Exception e) { }
		}
		return string;
	}

	public static final String[] getLocaleCodes()
	{
		if (localeCodes == null)
			loadLocales();
		return localeCodes;
	}

	
	private static GameResources instance;

	/**
	 * Id layout: entry index in bits 0–14, data-file number in bits 16–30 after masking with
	 * FILE_MODE_MASK, bit 31 for entries stored in their own file.
	 */
	private static final int FILE_SHIFT = 16;
	private static final int MODE_FILE_MASK = 0x00007fff;
	private static final int FILE_MODE_MASK = 0x7fffffff;
	private static final int MODE_EXTERNAL = 1 << 31;

	// Resource and string counts.
	private static final int IMAGE_COUNT = 110;
	private static final int FIXED_SIZE_IMAGE_COUNT = IMAGE_COUNT & MODE_FILE_MASK;
	private static final int DATA_COUNT = 36;
	private static final int FIXED_SIZE_DATA_COUNT = DATA_COUNT & MODE_FILE_MASK;
	private static final int STRING_COUNT = 201;
	
	private static final int FLAG_LOCALE = 2;
	
	private static String currentResource;
	private static DataInputStream dataStream;
	/**
	 * Byte offset of dataStream in its data file, or -2 when unknown or closed.
	 */
	private static int streamPosition = -2;
	/**
	 * Start offset per entry, negated size for external entries, and the data file's end offset as
	 * last element.
	 */
	private static int[] offsets;
	private static byte[][] rawData;
	private static Image[] images;
	private static String[] strings;
	private static DataInputStream stringStream;
	private static int[] stringOffsets;
	/**
	 * Id of the string the string stream is positioned at, or -2 when unknown.
	 */
	private static int stringPosition = -2;
	
	private static String localeNames[];
	private static String localeCodes[];
	private static int localeIndex = 0;
}
