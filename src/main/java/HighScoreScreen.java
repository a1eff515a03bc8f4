/*
 * Keeps a five-entry hall of fame per level, persisted in the "HoF" save record, and shows it
 * through Renderer and ScreenManager. init must run first: it sizes the tables from the midlet's
 * level data and loads or creates the record. submitScore ranks and stores a finished game's
 * result. A nonzero state is rendered on the next key press, and OK, fire or Back then move
 * between the level list and score text. Leaving is requested through pendingAction and carried
 * out by flushPendingAction.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class HighScoreScreen implements Screen
{

	private String[][] names = null;
	private int[][][] scores = null;
	private String basicname;

	/**
	 * Latest submitted result, one value per column, kept for insertion after name entry.
	 */
	private int[] record;
	
	private int curlevel;
	
	/**
	 * Place of the latest result, 1–5, or 6 when it did not place.
	 */
	private int rank;
		
	private static CommandDispatcher dispatcher;
	
	private GameMIDlet midlet;
	private int screenId = 1;
	
	
	private int state;
	private int lastState;
	/**
	 * Where Back leads from the screen showing: a state, or -2 to leave.
	 */
	private int nextState;
	
	
	private static boolean justentered;
	
	public void init(GameMIDlet g, ScreenManager sm, CommandDispatcher c)
	{
		dispatcher = c;
		
		midlet = g;
		
		screenManager = sm;
		Display.getDisplay(midlet);
		
		levelData = midlet.getFixedPairs();
		
		/*
		 * Create high score data structure.
		 */
		names = new String[levelData.length][6];
		// Each levelData row holds a level's title string id followed by one id per score column,
		// so columns is the row length minus one, at least one.
		int columns = (levelData[0].length - 1);
		if (columns == 0) columns = 1;
		
		record = new int[columns];
		
		// Six slots per level: five are saved and shown, the sixth receives the entry pushed out
		// by an insertion.
		scores = new int[levelData.length][6][columns];
	
		try
		{
			// Opening only tests that the record exists; it is closed before loadScores reopens
			// it.
			DataInputStream in = SaveDataStore.openInput("HoF");
			if (in != null)
			{
				// High score available.
				in.close();
				SaveDataStore.closeStream();
				loadScores();
			}
			else
			{
				// No high score present. Create empty score list.
				SaveDataStore.closeStream();
				// A new table fills every slot with "PLAYER" and zeros and is saved at once, so
				// the record exists next time.
				basicname = BASIC_NAME;
				
				for (int i = 0; i < scores.length; ++i)
				{
					for (int j = 0; j < scores[i].length; ++j)
					{
						names[i][j] = basicname;
						for (int k = 0; k < scores[i][j].length; ++k)
							scores[i][j][k] = 0;
					}
				}
				saveScores();
			}
		}
		catch (Exception e){}
		
		
	}
	
	
	
	/**
	 * Layout: the default name, then per level five entries, each a name and one int per column;
	 * loadScores must read the same order, which matches only while level and column counts stay
	 * the same.
	 */
	private void saveScores()
	{
		try
		{
			DataOutputStream out = SaveDataStore.openOutput("HoF");
			out.writeUTF(basicname);
			for (int i = 0; i < levelData.length; ++i)
			{
				for (int j = 0; j < 5; ++j)
				{
					out.writeUTF(names[i][j]);
					for (int k = 0; k < scores[i][j].length; ++k)
						out.writeInt(scores[i][j][k]);
				}
			}
			out.close();
			SaveDataStore.closeStream();
		}
		catch (Exception e) { }
	}
	
	
	
	/**
	 * @param score this is the score to be inserted.
	 */
	public int submitScore(int lev, int[] score, String name)
	{
		// Ranking uses the first column only: rank starts at 6 and insertScore lowers it to 1–5
		// when the result beats fifth place. score must not be longer than record.
		justentered = true;
		rank = 6;	

		for (int i = 0; i < score.length; i++)
		{
			record[i] = score[i];
		}
		curlevel = lev;
			
		if (record[0] > scores[lev][4][0])
		{
			insertScore(record, name != null ? name : BASIC_NAME);	    
			state = STATE_TRYAGAIN;
		}
		else 
		{
			state = STATE_TRYAGAIN;
		}
				
		return rank;
	}
	
	
	
	
	
	
	
	/**
	 * Commands from the previous screen go to the dispatcher first. lastState records the screen
	 * shown, because onKeyPress resets state to 0 right after.
	 */
	private void refreshCommands()
	{
		if (commands != null)
		{
			for (int i = 0; i < commands.length; ++i)
				dispatcher.dispatch(commands[i]);
			commands = null;
		}
		
		if (state == STATE_LIST)
		{
			int items = levelData.length;
			// With a single level the list is skipped and that level's scores are shown through a
			// recursive call.
			if (items != 1)
			{
				
				Renderer.drawTitle (items, null, GameResources.getString(HIGH_SCORES),0, 0, 
				                    0, -1, -1 , null);
				
				for (int i = 0; i < items; ++i)
					Renderer.drawMenuItem(i, null,
					                          GameResources.getString(levelData[i][0]), 0);
				
				
				nextState = -2;
				okCommand = new Command(GameResources.getString(OK), COMMAND_TYPE_OK, 1);
				backCommand = new Command(GameResources.getString(BACK), COMMAND_TYPE_BACK, 1);
				commands = new Command[] { okCommand, backCommand };
				screenManager.showMenu(Renderer.KIND_LIST, items, commands);
			} else
			{
				curlevel = 0;
				state = STATE_SCORES;
				refreshCommands();
			}
		} else if (state == STATE_URHOFNAME)
		{
			
			Renderer.drawTitle(null, GameResources.getString(NEW_HALL_OF_FAME_ENTRY), 0, 0,
			                   0, -1, -1, null);
			
			SaveDataStore.setText(0, basicname);
			
			okCommand = new Command(GameResources.getString(NEXT), COMMAND_TYPE_OK, 1);
			
			commands = new Command[] { okCommand };
			screenManager.showMenu(Renderer.KIND_NAME, 0, commands);	
		} else if (state == STATE_SCORES)
		{
			nextState = -2;
			Renderer.drawTitle(null, GameResources.getString(levelData[curlevel][0]), 0, 0,
			                       0, -1, -1, "");
			
			Renderer.drawText(buildScoreText());
			
			new Command(GameResources.getString(SEND_TO_FRIENDS), COMMAND_TYPE_OK, 1);
			backCommand = new Command(GameResources.getString(BACK), COMMAND_TYPE_BACK, 1);
			commands = new Command[] { backCommand };
			screenManager.showMenu(Renderer.KIND_TEXT, 1, commands);
			
		
		} else if (state == STATE_TRYAGAIN)
		{
			nextState = -2;
			Renderer.drawTitle(null, GameResources.getString(levelData[curlevel][0]), 0, 0,
			                       0, -1, -1, "");

			Renderer.drawText(buildScoreText());
			
			new Command(GameResources.getString(SEND_TO_FRIENDS), COMMAND_TYPE_BACK, 1);
			okCommand = new Command(GameResources.getString(BACK), COMMAND_TYPE_BACK, 1);
			commands = new Command[] { okCommand };
			screenManager.showMenu(Renderer.KIND_TEXT, 1, commands);

		}
		
		// Back from the scores returns to the list when there are several levels; otherwise -2
		// leaves.
		if (state == STATE_SCORES)
		{
			if (levelData.length != 1)
				nextState = STATE_LIST;
			else
				nextState = -2;
		}
		
		// States -2 and -1, reached through nextState, request the previous phase or the main
		// menu.
		if (state == -2)
		{
			pendingAction = ScreenManager.PHASE_BACK;
			
		}
		
		if (state == -1)
		{
			pendingAction = ScreenManager.PHASE_MAIN_MENU;
		}
		
		
		lastState = state;
	}
	
	/**
	 * Phase for the next flushPendingAction; 0 means none.
	 */
	private int pendingAction = 0;
	
	/**
	 * The request runs once: notice, phase switch, then clearing.
	 */
	public void flushPendingAction()
	{
		if (pendingAction != 0)
		{
			screenManager.showNotice(ScreenManager.NOTICE_CLOSED, screenId);
			screenManager.setPhase(pendingAction);
			pendingAction = 0;
		}
	}
	
	/**
	 * On the list, SaveDataStore.savedState is the chosen row and becomes curlevel; after name
	 * entry the typed text becomes the default name and the pending score is inserted under it.
	 * Nothing happens while GameScreen.checkLicenseA() returns true.
	 */
	private void applyPendingState()
	{
		Command c = null;

		if (GameScreen.checkLicenseA()) return;
		
		int value = SaveDataStore.savedState;
		
		switch (lastState)
		{
		case STATE_LIST:
			curlevel = value;
			state = STATE_SCORES;
		break;
		
		case STATE_URHOFNAME:
			state = STATE_TRYAGAIN;
			
			basicname = SaveDataStore.getText(0);
			insertScore(record, (basicname));
		break;
		}
	}
	
	private boolean keyLocked;
	
	public void onKeyPress(int keycode, int game)
	{
		if (state != 0)
		{
			refreshCommands();
			state = 0;
					
		}
		// keyLocked, set by OK or by fire on the list, sends this press into applyPendingState
		// instead of the screen manager.
		if (keyLocked)
		{
			applyPendingState();
			keyLocked = false;
			
		} else
		{
			screenManager.forwardKeyPress(keycode, game);
		}
	}
	
	public void paint(Graphics graphics, boolean redraw)
	{
		Renderer.drawFrame(graphics);
	}
	
	/**
	 * Fire or 5 confirms only on the level list; on score text it is swallowed, and on name entry
	 * every key goes to the screen manager.
	 */
	public void onKeyAction(int keycode, int game)
	{
		if ((keycode == Canvas.KEY_NUM5 || game == Canvas.FIRE)
			&& lastState != STATE_URHOFNAME)
		{
			if (lastState == STATE_LIST)
			{
 				keyLocked = true;
			}
		} else
		{
			screenManager.forwardKeyAction(keycode, game);
		}
	}
	
	public void onKeyRelease(int keycode, int game)
	{
	}
	
	/**
	 * OK merely sets keyLocked, so the choice is applied on the next key press.
	 */
	public void onCommand(Command command)
	{
		switch (command.getCommandType())
		{
		case Command.BACK:
		case Command.CANCEL:
			if (lastState == STATE_URHOFNAME)
			{
				screenManager.forwardCommand(command);
				return;
			}
			state = nextState;
		break;
		
		case Command.OK:
			keyLocked = true;
		break;
		}
	}
	
	
	
	
	
	/**
	 * The sixth slot is not read; a failure leaves the remaining entries as they were.
	 */
	private void loadScores()
	{
		try
		{
			DataInputStream in = SaveDataStore.openInput("HoF");
			basicname = in.readUTF();
			for (int i = 0; i < levelData.length; ++i)
			{
				for (int j = 0; j < 5; ++j)
				{
					names[i][j] = in.readUTF();
					for (int k = 0; k < scores[i][j].length; ++k)
						scores[i][j][k] = in.readInt();
				}
			}
			in.close();
			SaveDataStore.closeStream();
		}
		catch (Exception e) { }
	}
	
	/**
	 * Lines are separated by the two characters backslash and n, not a newline character. The rank
	 * or top-5 header appears only right after a submission, since justentered is cleared at the
	 * end.
	 */
	private String buildScoreText () 
	{
		StringBuffer score = new StringBuffer();
				
		if (rank <=5 && justentered)
		{
			score.append(GameResources.getFormattedString(HIGHSCORE_YOU_RANKED,
		    		new String[] {rank + ""}) +"\\n");
						
		}else
		{
			if(justentered) score.append(GameResources.getFormattedString(
					HIGHSCORE_TOP_5, 
		    		new String[] {5 + ""}) +"\\n");

		}
				
		// A row of column names appears only when the level has more than one score column.
		if (levelData[curlevel].length > 2)
		{
			score.append ("  ");
			for (int i = 1; i < levelData[curlevel].length; ++i)
				score.append (GameResources.getString(levelData[curlevel][i]) +
						      "  ");
			score.append ("\\n");
		}
		
		// Columns A and B give "1.  A  B" normally and the mirrored "B  A  .1" with flag 4 set.
		for (int i = 0; i < 5; ++i)
		{
			// With flag 4 set, the scores come first in reversed order.
			if (SaveDataStore.getFlag(4) == 1)
			{
				for (int j = scores[curlevel][i].length - 1; j >= 0; --j)
				{
					score.append (midlet.formatNumber(curlevel, j,
					scores[curlevel][i][j]) + "  ");	
				}
			}
			
			// Now add in rank in the correct order.
			if (SaveDataStore.getFlag(4) == 1)
				score.append (("." + (i + 1)));
			else
				score.append (((i + 1) + "."));
			
			// Otherwise the scores follow the rank in normal order.
			if (SaveDataStore.getFlag(4) == 0)
			{
				for (int j = 0; j < scores[curlevel][i].length; ++j)
				{
					score.append ("  " + midlet.formatNumber(curlevel, j,
					scores[curlevel][i][j]));
				}
			}
			
			if (i < 4) score.append ("\\n");
		}
		
		justentered = false;
		
		return score.toString ();
	}
	
	/**
	 * Walks up from fifth place, moving each beaten entry one slot down and lowering rank, and
	 * places the copy below the first entry whose first column is at least the new one, or at the
	 * top; ties rank after existing entries. First columns 900, 700, 500, 300, 100 and a new 600
	 * shift three entries and give rank 3. The copy keeps later changes to record out of the
	 * table.
	 */
	private void insertScore(int[] score, String name)
	{
		int[] copy = new int[score.length];
				
		for (int i = 0; i < score.length; i++)
		{
			copy[i] = score[i];
		}
		
		boolean flag = false;
		
		for (int i = 4; i >= 0; --i)
		{
			if (score[0] > scores[curlevel][i][0] && flag == false)
			{
				scores[curlevel][i + 1] = scores[curlevel][i];
				names[curlevel][i + 1] = names[curlevel][i];
				rank -= 1;
								
				if (i == 0)
				{
					scores[curlevel][i] = copy;
					names[curlevel][i] = name;
					flag = true;
				}
			}
			if (score[0] <= scores[curlevel][i][0] && flag == false)
			{
				scores[curlevel][i + 1] = copy;
				names[curlevel][i + 1] = name;
				flag = true;
			}
		}
						
		saveScores();
	}
	
	/**
	 * With save flag 12 set, the screen switches to the level list without a result header, and
	 * the flag is cleared so it acts once.
	 */
	public void checkPendingAction()
	{
		if (SaveDataStore.getFlag(FLAG_GOTO_HOF) == 1)
		{
			justentered = false;
			
			state = STATE_LIST;
			
			SaveDataStore.setFlag(FLAG_GOTO_HOF, 0);
			
		}
		
	}
	
	private static final String BASIC_NAME = "PLAYER";
	
	private ScreenManager screenManager;
	
	private static int[][] levelData;
	
	private static int FLAG_GOTO_HOF = 12;

	private static final int BACK = 11;
	private static final int OK = 8;

	
	private static Command okCommand;
	private static Command backCommand;
	private Command[] commands;
	private static final int COMMAND_TYPE_OK = Command.OK;
	private static final int COMMAND_TYPE_BACK = Command.BACK;

	/**
	 * String ids passed to GameResources.getString.
	 */
	private static final int HIGH_SCORES = 193;
	private static final int SEND_TO_FRIENDS = 192;
	private static final int NEW_HALL_OF_FAME_ENTRY = 195;
	private static final int NEXT = 9;
	private static final int HIGHSCORE_YOU_RANKED = 188;
	private static final int HIGHSCORE_TOP_5 = 189;

	/**
	 * State codes; 0 means the current screen is already shown.
	 */
	private static final int STATE_LIST = 5;
	private static final int STATE_SCORES = 2;
	private static final int STATE_URHOFNAME= 6;
	private static final int STATE_TRYAGAIN= 4;
}
