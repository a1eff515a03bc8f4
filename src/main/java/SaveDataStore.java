import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The game's store. Named records live in RMS, one record store each: openInput reads one (null
 * when it is absent), openOutput starts one and closeStream writes it. Flags, the state of the
 * last menu choice (savedState) and the text fields are shared by the screens; writeFlag also
 * keeps a flag in the "flags" record for the next start, which open() reads back.
 */
public final class SaveDataStore
{
	/** Set when the screen needs drawing again. */
	public static boolean dirty;
	/** The last menu choice: a list index, or the state the game menu asks for. */
	public static int savedState;

	private static final String FLAGS_RECORD = "flags";
	private static final int FLAG_COUNT = 16;
	private static int[] flags = new int[FLAG_COUNT];
	private static int[] keptFlags = new int[FLAG_COUNT];
	private static String[] texts = new String[4];
	private static String outputName;
	private static ByteArrayOutputStream output;

	private SaveDataStore() {}

	/** Reads back the kept flags. Returns false on a first start, when there are none. */
	static boolean open()
	{
		DataInputStream in = openInput(FLAGS_RECORD);
		if (in == null)
			return false;
		try
		{
			// A short record leaves the remaining flags as they were; the error is swallowed and
			// open still returns true.
			for (int i = 0; i < FLAG_COUNT; ++i)
				flags[i] = keptFlags[i] = in.readInt();
		}
		catch (Exception e) {}
		closeStream();
		return true;
	}

	public static DataInputStream openInput(String name)
	{
		// Writes any pending output first, so a read sees the last write.
		closeStream();
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, false);
			try
			{
				// Each store keeps its data as record 1. The bytes are read whole, so the store
				// can be closed before the stream is used.
				return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static DataOutputStream openOutput(String name)
	{
		closeStream();
		outputName = name;
		output = new ByteArrayOutputStream();
		return new DataOutputStream(output);
	}

	/** Writes the record that openOutput started, if any. */
	public static void closeStream()
	{
		if (output == null)
			return;
		byte[] data = output.toByteArray();
		// Cleared before the write, so a failed write is dropped, not retried, and a second call
		// does nothing.
		output = null;
		try
		{
			RecordStore store = RecordStore.openRecordStore(outputName, true);
			// The first write adds record 1; later writes replace it.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e) {}
	}

	public static int getFlag(int flag)
	{
		// flag must be 0..15.
		return flags[flag];
	}

	public static void setFlag(int flag, int value)
	{
		flags[flag] = value;
	}

	public static void writeFlag(int flag, int value)
	{
		// Rewrites all 16 kept flags each time. Values set with setFlag alone are not kept.
		flags[flag] = keptFlags[flag] = value;
		try
		{
			DataOutputStream out = openOutput(FLAGS_RECORD);
			for (int i = 0; i < FLAG_COUNT; ++i)
				out.writeInt(keptFlags[i]);
		}
		catch (Exception e) {}
		closeStream();
	}

	public static int getState()
	{
		return savedState;
	}

	public static void setText(int field, String text)
	{
		texts[field] = text;
	}

	public static String getText(int field)
	{
		return texts[field];
	}
}
