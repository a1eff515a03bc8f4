/*
 * Runs a game's top level on MIDP as a screen state machine: onTick advances the current mode,
 * paint draws it, and key and command handlers mostly set held-input flags that the next tick
 * reads and clears. changeMode routes each switch through transition mode 1, where onTick calls
 * enterPendingMode for up to six steps that load text, images and the board while a progress bar
 * fills, then makes the target current. Progress (current level, endgame flag, badge and progress
 * bits, per-level stored results) is read and written as one record by loadGame and saveGame. A
 * static 1024-slot hashed cache holds images, including sprite frames rebuilt into PNG bytes, and
 * their draw offsets. Paged text with inline icons is laid out by layoutText and drawn by
 * paintPage.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpongeBob extends GameMIDlet implements GameCallbacks {
	static final int[][] fixedPairs = { { 4, 5 } };

	/**
	 * Intro state: -1 when idle, 0 while the first image shows, 1 for the single pass that starts
	 * music, 2 while the language logo shows; onKeyPressed treats any value but -1 as a tap.
	 */
	private int dialogState;
	private int dialogDeadline;
	private boolean tapPending;
	private boolean upHeld;
	private boolean downHeld;
	private boolean fireHeld;
	/**
	 * Set by updateIntro and cleared by paintIntro, so each intro screen is drawn once rather than
	 * every frame.
	 */
	private boolean repaintNeeded;
	private Font titleFont;
	/**
	 * Request consumed by applyPendingAction: 1 opens the main menu, 2 the pause menu, 0 does
	 * nothing.
	 */
	private int pendingAction;
	private Command menuCommand;
	private Command backCommand;
	private Command selectCommand;
	private Command yesCommand;
	private Command noCommand;
	private Command okCommand;
	private Image menuIcon;
	private boolean musicOn;
	private boolean altBubble;
	private int lastTextId;

	/**
	 * Row index is the level number 0..17 and each row is {world, variant}. A variant 1 row makes
	 * enterPendingMode set that world's bit in unlockMask, and getWorldOffset maps a world and
	 * unlockMask back to a row, e.g. world 4 gives row 4 with a zero mask and row 7 otherwise.
	 */
	static final int[][] levelTable = {
			{ 1, 0 }, { 1, 1 },
			{ 2, 0 },
			{ 3, 0 },
			{ 4, 0 },
			{ 5, 0 },
			{ 6, 0 },
			{ 4, 1 },
			{ 2, 1 },
			{ 3, 1 },
			{ 7, 0 }, { 5, 1 },
			{ 8, 0 },
			{ 9, 0 }, { 7, 1 },
			{ 6, 1 },
			{ 8, 1 },
			{ 9, 1 }
	};
	/**
	 * Indexed by level; read by onLevelWon and by mode 17, and every entry starts true in
	 * initGame.
	 */
	public boolean[] levelCleared;
	/**
	 * One stored result per level, or null; written by onLevelWon, serialised by saveGame and
	 * replayed in mode 25.
	 */
	private int[][] savedResults;
	private static int currentLevel = 0;
	private boolean endgameUnlocked;

	/**
	 * Current screen; 1 is the transition mode, during which returnMode holds the target and
	 * previousMode the screen left.
	 */
	private int mode;
	private int returnMode;
	/**
	 * Step of the current transition, 0..5 while enterPendingMode runs; setting it to 6 ends the
	 * transition on the next tick.
	 */
	private int subStep;
	private boolean awaitingChoice;
	private int tickCounter;
	private int frameTimer;
	private int frameIndex;
	private int maxFrame;
	private int bounceTimer;
	private boolean firstBounce;
	private int spawnTimer;
	private GameScreen board;
	private static int worldIndex;
	/**
	 * Parallel 1024-entry arrays addressed by slotFor: imageCache holds an Image or an int[]
	 * offset pair, imageKeys the key that owns each slot.
	 */
	static Object[] imageCache;
	static int[] imageKeys;

	/**
	 * Triangle wave 0..1023 derived from the clock in onTick, used to bob arrows and the map
	 * pointer and to pick buoy frames.
	 */
	private int swayAngle;

	static Font bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Doubles as the highlighted list entry and, while text is shown, the first visible line;
	 * layoutText resets it to 0.
	 */
	private int selectedIndex;
	private String[] labels;

	public static int progress;
	static SpongeBob instance;

	private int previousMode;
	int[][] lastResult;
	private String[][] pageLines;

	private int lineCount;
	private int bubbleX;
	private int bubbleY;
	private int cornerRadius;
	private int boxWidth;
	private int boxHeight;
	private int textWidth;
	private int textHeight;
	private int boxCenterX;
	private int boxCenterY;
	private int[] pageIcons;
	private int[] pageIconArgs;
	/**
	 * Bit n set means world n is at its variant 1 row; rebuilt from levelTable in
	 * enterPendingMode.
	 */
	private static int unlockMask;
	/**
	 * Bit field saved with the game: bit 0 is set once a result is acknowledged, bit 1 in play,
	 * bit 2 after a variant challenge is won, bit 3 once the endgame text shows; the map intro
	 * texts test them.
	 */
	private int progressFlags;
	private int scrollOffset;
	private int challengeType;
	private int badgeBits;
	static int imagesLoaded;

	private MovingSprite backdrop;
	private int[] backdropIds;
	int backdropIndex;
	private int rank;
	private Image gaugeImage;
	private boolean resetScroll;
	private int scrollX;
	private int scrollSpeed;
	private boolean replayMusic;
	private boolean soundDelay;

	public static boolean cheatMaxLevel = false;
	public static boolean debugFlag = false;
	public static boolean debugOverlay = false;
	public static boolean showMemory = false;
	/**
	 * Key codes that must arrive one after another in onKeyPressed to set cheatUnlocked.
	 */
	private static final int[] cheatSequence = { 57, 50, 55, 52, 55, 50, 52 };
	private static int cheatIndex = 0;
	public static boolean cheatUnlocked = false;
	private boolean memoryOverlay;
	private boolean skipMenuIcon;
	private boolean suppressPause;
	private int lastSelected;
	static final String[] languageCodes = { "en", "fr", "de", "it", "es", "pt", "el" };
	/**
	 * One row per entry of languageCodes, holding the two image ids getLanguageValue returns for
	 * kind 0 and kind 1.
	 */
	static final int[][] languageSlots = { { 5, 12 }, { 6, 13 }, { 7, 14 }, { 8, 15 }, { 9, 16 }, { 10, 17 },
			{ 11, 18 } };
	private static String language = null;
	private static String[] languageTable = null;
	static boolean needsReset;
	/**
	 * Lower bound for selectedIndex in handleSelection and for the up arrow in drawLevelBox; it is
	 * only ever set to 0 here.
	 */
	static int labelScroll;

	protected final void initBackdrop() {
		// The sprite starts just past the right edge (x = width + width/8 - 1) with a horizontal
		// velocity of minus that x; y is height/2 + height/2, which equals the height when it is
		// even. Image 29 is loaded into the cache as well.
		backdrop = new MovingSprite(backdropIds[backdropIndex], 0, 0, -(GameMIDlet.screenHeight >> 4),
				GameMIDlet.screenWidth + (GameMIDlet.screenWidth >> 3),
				GameMIDlet.screenHeight + (GameMIDlet.screenHeight >> 1), GameMIDlet.screenWidth * 3,
				GameMIDlet.screenHeight);
		backdrop.setPosX(GameMIDlet.screenWidth + (GameMIDlet.screenWidth >> 3) - 1);
		backdrop.setPosY((GameMIDlet.screenHeight >> 1) + (GameMIDlet.screenHeight >> 1));
		backdrop.velocityX = -backdrop.posX;
		backdrop.velocityY = 0;
		loadImage(29);
	}

	protected final void onHide() {
		// suppressPause is one-shot: a hide right after a reset (state 9 sets it) does not queue
		// the pause menu, and the flag is cleared either way.
		if (!suppressPause) {
			pendingAction = 2;
		}
		suppressPause = false;
		musicPlayer.stopAll();
		clearInputs();
	}

	/**
	 * Format is level int, endgame boolean, badgeBits int, progressFlags int, then for each level
	 * 0..level a count (0 for a level with no result) followed by that many ints. Errors are
	 * swallowed and leave whatever was read so far.
	 */
	protected final void loadGame() {
		// currentLevel is read first because it bounds how many per-level records follow; a
		// failure part way keeps the values already assigned and leaves later levels as they were.
		try {
			DataInputStream stream;
			currentLevel = (stream = SaveDataStore.openInput("gamedata")).readInt();
			endgameUnlocked = stream.readBoolean();
			badgeBits = stream.readInt();
			progressFlags = stream.readInt();
			for (int level = 0; level < currentLevel + 1; level++) {
				int readInt = stream.readInt();
				savedResults[level] = readInt == 0 ? null : new int[readInt];
				for (int index = 0; index < readInt; index++) {
					savedResults[level][index] = stream.readInt();
				}
			}
			SaveDataStore.closeStream();
		} catch (Exception ex) {
		}
		// The sum exceeds 1 once any level or badge has been gained, e.g. level 0 with no badges
		// gives 1 and takes the else branch.
		if (currentLevel + 1 + badgeBits > 1) {
			SaveDataStore.setFlag(8, 0);
			SaveDataStore.setFlag(9, 0);
			SaveDataStore.setFlag(10, 1);
		} else {
			SaveDataStore.setFlag(8, 1);
			SaveDataStore.setFlag(9, 1);
			SaveDataStore.setFlag(10, 0);
		}
		// Applied after reading, so the stored level is replaced for this session.
		if (cheatMaxLevel) {
			currentLevel = 17;
		}
	}

	protected final void saveGame() {
		// Nothing is written while cheatUnlocked is set, and write errors are swallowed.
		if (!cheatUnlocked) {
			try {
				DataOutputStream stream;
				(stream = SaveDataStore.openOutput("gamedata")).writeInt(currentLevel);
				stream.writeBoolean(endgameUnlocked);
				stream.writeInt(badgeBits);
				stream.writeInt(progressFlags);
				// A level with no stored result writes a count of 0, read back as none.
				for (int level = 0; level < currentLevel + 1; level++) {
					stream.writeInt(savedResults[level] == null ? 0 : savedResults[level].length);
					if (savedResults[level] != null) {
						for (int index = 0; index < savedResults[level].length; index++) {
							stream.writeInt(savedResults[level][index]);
						}
					}
				}
				SaveDataStore.closeStream();
				return;
			} catch (Exception ex) {
				return;
			}
		}
	}

	/**
	 * The locale table and the chosen code are read once, on first call, using flag 2 as the
	 * index. Example: with code "fr", kind 0 returns 6 and kind 1 returns 13; an unmatched code or
	 * any other kind gives -1.
	 */
	public static final int getLanguageValue(int kind) {
		int result = -1;
		if (languageTable == null) {
			languageTable = GameResources.getLocaleCodes();
			language = languageTable[SaveDataStore.getFlag(2)];
		}
		for (int index = 0; index < languageCodes.length; index++) {
			if (language.equals(languageCodes[index])) {
				switch (kind) {
				case 0:
					result = languageSlots[index][0];
					break;
				case 1:
					result = languageSlots[index][1];
					break;
				default:
					result = -1;
					break;
				}
			}
		}
		return result;
	}

	protected final void loadSplashResources() {
		// Preloads the first intro image and the kind 0 language image before the intro paints
		// them.
		loadImage(4);
		loadImage(getLanguageValue(0));
		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	}

	protected final void freeSplashResources() {
		// Drops the cache references so the images can be collected; slotFor finds the slot
		// already holding each key.
		imageCache[slotFor(getLanguageValue(1))] = null;
		imageCache[slotFor(4)] = null;
	}

	/**
	 * Returns false once the intro ends. The first call sets a 2 s deadline; when it passes or a
	 * tap arrives the banner is shown, and states 1 and 2 then follow in the same call, starting
	 * music when flag 3 is 0 and setting a 5 s deadline. State 2 ends on that deadline or a tap
	 * and goes back to -1.
	 */
	protected final boolean updateIntro(int delta, int now) {
		boolean running = true;
		if (dialogState == -1) {
			dialogDeadline = now + 2000;
			dialogState = 0;
			repaintNeeded = true;
		}
		if (dialogState == 0) {
			if (dialogDeadline < now || tapPending) {
				dialogDeadline = now + 4000;
				int y = GameMIDlet.screenHeight - 30;
				Renderer.showBanner(GameResources.getString(186), y, GameMIDlet.screenWidth - 20, titleFont);
				dialogState = 1;
				tapPending = false;
			}
			repaintNeeded = true;
		}
		if (dialogState == 1) {
			dialogState = 2;
			dialogDeadline = now + 5000;
			if (SaveDataStore.getFlag(3) == 0) {
				playSound(110, -1);
			}
		}
		if (dialogState == 2) {
			scrollOffset += delta;
			if (dialogDeadline < now || tapPending) {
				dialogState = -1;
				running = false;
				tapPending = false;
				scrollOffset = 0;
			}
		}
		return running;
	}

	/**
	 * State 0 draws the first image centred (anchor 3 is horizontal and vertical centre); state 2
	 * draws the kind 0 language image, else the kind 1 one, else string 0 wrapped and centred line
	 * by line with a one-pixel outline.
	 */
	protected final void paintIntro(Graphics graphics) {
		if (repaintNeeded) {
			if (dialogState == 0) {
				graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
				graphics.drawImage((Image) loadImage(4), GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1,
						3);
			} else if (dialogState == 2) {
				graphics.setColor(0x61b2b6);
				graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
				graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
				if (getLanguageValue(0) != -1) {
					graphics.drawImage((Image) loadImage(getLanguageValue(0)), GameMIDlet.screenWidth >> 1,
							GameMIDlet.screenHeight >> 1, 3);
				} else if (getLanguageValue(1) != -1) {
					graphics.drawImage((Image) loadImage(getLanguageValue(1)), GameMIDlet.screenWidth >> 1,
							GameMIDlet.screenHeight >> 1, 3);
				} else {
					graphics.setFont(titleFont);
					String[] lines = Renderer.wrapText(GameResources.getString(0), GameMIDlet.screenWidth, titleFont);
					for (int k = 0; k < lines.length; k++) {
						int x = (GameMIDlet.screenWidth - titleFont.stringWidth(lines[k])) / 2;
						int y = (GameMIDlet.screenHeight - titleFont.getHeight() * lines.length) / 2
								+ k * titleFont.getHeight();
						// outline first, then the text on top
						graphics.setColor(0x336b6d);
						graphics.drawString(lines[k], x + 1, y, 0);
						graphics.drawString(lines[k], x - 1, y, 0);
						graphics.drawString(lines[k], x, y + 1, 0);
						graphics.drawString(lines[k], x, y - 1, 0);
						graphics.setColor(0xfefefe);
						graphics.drawString(lines[k], x, y, 0);
					}
				}
			}
			repaintNeeded = false;
		}
	}

	/**
	 * Stores the bar value and asks the running instance to redraw; instance is set by initGame.
	 */
	public static final void setProgress(int value) {
		SpongeBob.progress = value;
		instance.refresh();
	}

	/**
	 * Runs once per frame with delta, the milliseconds since the last tick, and now, the clock;
	 * save store state 15 diverts to the main menu instead.
	 */
	public final void onTick(int delta, int now) {
		if (SaveDataStore.getState() == 15) {
			pendingAction = 1;
			return;
		}
		// scrollSpeed gathers elapsed ms for drawScrollingLabel, and scrollOffset takes the clock
		// as the sparkle time.
		scrollSpeed += delta;
		scrollOffset = now;
		// Folding the low 11 bits gives a triangle wave, e.g. now = 1500 keeps 1500 and folds to
		// 2047 - 1500 = 547.
		swayAngle = now & 0x7ff;
		if (swayAngle > 1023) {
			swayAngle = 2047 - swayAngle;
		}

		switch (mode) {
		case 0:
			changeMode(10);
			break;
		// Transition: each tick runs one enterPendingMode step and sets the bar to 20% per step
		// (0, 20 ... 100 for steps 0..5); once subStep reaches 6 the target becomes current.
		case 1:
			musicPlayer.stopAll();
			if (subStep < 6) {
				updateCommands();
				enterPendingMode();
				progress = 20 * subStep;
				subStep++;
				break;
			}
			mode = returnMode;
			updateCommands();
			break;
		case 2:
			// handleSelection returns -1 without fire. World 0 can be entered only after level 0;
			// any other world needs a levelTable row up to the current level.
			worldIndex = handleSelection();
			if (!isLevelReached(selectedIndex) && (currentLevel == 0 || worldIndex != 0)) {
				break;
			}
			switch (worldIndex) {
			case -1:
				break;
			case 0:
				if ((progressFlags & 1) != 0) {
					changeMode(14);
				}
				break;
			default:
				changeMode(11);
				break;
			}
			break;
		// The board updates only once more than 40 ms have gathered, and the step it receives is
		// capped at 125 ms, so a stall is fed as 125 ms.
		case 3:
			tickCounter += delta;
			if (tickCounter > 40) {
				if (tickCounter > 125) {
					tickCounter = 125;
				}
				if (!board.isTimeUp) {
					board.updateWorld(tickCounter);
					// While awaitingChoice is set, an unfinished result whose second entry is 1
					// sets bit 1 and goes to mode 17, clearing the flag; one whose entry is 0
					// clears the board's scored flag and goes to mode 24, leaving the flag set.
					if (awaitingChoice) {
						lastResult = board.getSaveState(false);
						if (lastResult[0][1] == 1 && lastResult[0][GameScreen.finishedSlot] == 0) {
							progressFlags |= 2;
							changeMode(17);
							awaitingChoice = false;
						} else if (lastResult[0][1] == 0 && lastResult[0][GameScreen.finishedSlot] == 0) {
							board.clearScoredFlag();
							changeMode(24);
						}
					}
				} else {
					onLevelWon();
				}
				tickCounter = 0;
			}
			break;
		case 5:
			if (fireHeld) {
				changeMode(7);
			}
			break;
		case 7:
			switch (handleSelection()) {
			case 0:
				changeMode(10);
				break;
			case 1:
				changeMode(9);
				break;
			case 3:
				changeMode(14);
				break;
			default:
				break;
			}
			break;
		case 9:
			if (advanceSelection()) {
				changeMode(10);
			}
			break;
		case 10:
			if (advanceSelection()) {
				changeMode(2);
			}
			break;
		case 11:
			frameIndex = 1;
			if (advanceSelection()) {
				changeMode(3);
			}
			break;
		case 12:
			if (advanceSelection()) {
				setProgress(5);
				changeMode(13);
			}
			break;
		case 13:
			if (advanceSelection()) {
				changeMode(7);
			}
			break;
		case 14:
			if (advanceSelection()) {
				changeMode(16);
			}
			break;
		case 16:
			switch (handleSelection()) {
			case -1:
				break;
			default:
				// A saved level opens when the endgame is unlocked or its index is below
				// currentLevel, e.g. with currentLevel 3 entries 0..2.
				if (!endgameUnlocked && (endgameUnlocked || selectedIndex > currentLevel - 1)) {
					break;
				}
				changeMode(25);
				break;
			}
			break;
		case 17:
			// Every 200 ms frameIndex takes maxFrame, which cycles 5, 6, 5, 6, animating the icons
			// drawn by drawLevelIcon while the text shows.
			frameTimer -= delta;
			if (frameTimer < 0) {
				frameIndex = maxFrame;
				maxFrame++;
				if (maxFrame > 6) {
					maxFrame = 5;
				}
				frameTimer = 200;
			}
			if (advanceSelection()) {
				// levelCleared decides whether closing this text finishes the level or resumes
				// play.
				if (levelCleared[currentLevel]) {
					onLevelWon();
					break;
				}
				changeMode(3);
			}
			break;
		case 18:
			advanceSelection();
			break;
		case 24:
		case 26:
			frameIndex = 1;
			if (advanceSelection()) {
				changeMode(3);
			}
			break;
		case 25:
			if (fireHeld) {
			}
			break;
		default:
			break;
		}
		// a pending music change runs once no transition is in progress
		if (needsReset && mode != 1) {
			needsReset = false;
			pickTransition();
		}
	}

	/**
	 * Asks the board for its result; a second entry of 1 advances currentLevel up to 17 or, at 17,
	 * unlocks the endgame. After the increment currentLevel - 1 is the level just played, so a
	 * returned third row is copied there, or at currentLevel once the endgame is open. Mode 12
	 * follows, and entering it saves.
	 */
	private void onLevelWon() {
		lastResult = board.getSaveState(levelCleared[SpongeBob.currentLevel]);
		if (lastResult[0][1] == 1) {
			if (SpongeBob.currentLevel < 17) {
				SpongeBob.currentLevel++;
			} else {
				endgameUnlocked = true;
			}
		}
		if (lastResult[2] != null) {
			int level;
			if (endgameUnlocked) {
				level = SpongeBob.currentLevel;
			} else {
				level = SpongeBob.currentLevel - 1;
			}
			savedResults[level] = new int[lastResult[2].length];
			for (int index = 0; index < lastResult[2].length; index++) {
				savedResults[level][index] = lastResult[2][index];
			}
		}
		changeMode(12);
	}

	/**
	 * Music is on when flag 3 is 0; the title track restarts when music is switched on or after
	 * the menu command set replayMusic.
	 */
	protected final void updateSoundSetting() {
		boolean musicWas = this.musicOn;
		this.musicOn = SaveDataStore.getFlag(3) == 0;
		musicPlayer.setEnabled(this.musicOn);
		if (!musicWas && this.musicOn || replayMusic) {
			replayMusic = false;
			playSound(110, -1);
		}
	}

	/**
	 * State 9 wipes progress, saves the empty record and queues the main menu. Other states
	 * resume: with flag 9 at 1 a game in play is re-entered through mode 26 after 500 ms and the
	 * music restarts; otherwise the map intro starts.
	 */
	public final void onStateChanged() {
		pendingAction = 0;
		switch (SaveDataStore.getState()) {
		case 9:
			suppressPause = true;
			skipMenuIcon = true;
			updateCommands();
			currentLevel = 0;
			endgameUnlocked = false;
			badgeBits = 0;
			progressFlags = 0;
			unlockMask = 0;
			SaveDataStore.setFlag(8, 1);
			SaveDataStore.setFlag(9, 1);
			SaveDataStore.setFlag(10, 0);
			SaveDataStore.writeFlag(9, 0);
			SaveDataStore.writeFlag(9, 0);
			mode = 0;
			saveGame();
			pendingAction = 1;
			return;
		default:
			suppressPause = false;
			if (SaveDataStore.getFlag(9) == 1) {
				try {
					Thread.sleep(500L);
				} catch (Exception ex) {
				}
				if (mode == 3) {
					changeMode(26);
				}
				pickTransition();
				updateCommands();
			} else {
				changeMode(10);
			}
			SaveDataStore.setFlag(8, 0);
			SaveDataStore.setFlag(9, 0);
			SaveDataStore.setFlag(10, 1);
			return;
		}
	}

	/**
	 * Every soft key is removed and held inputs cleared before a menu is shown, so the menu gets
	 * neither the game's commands nor stale keys; the request is consumed in each case.
	 */
	public final void applyPendingAction() {
		switch (pendingAction) {
		case 1:
			softkeys.remove(backCommand);
			softkeys.remove(selectCommand);
			softkeys.remove(noCommand);
			softkeys.remove(okCommand);
			softkeys.remove(yesCommand);
			softkeys.remove(menuCommand);
			clearInputs();
			menu.show(GameMenu.MAIN);
			break;
		case 2:
			softkeys.remove(backCommand);
			softkeys.remove(selectCommand);
			softkeys.remove(noCommand);
			softkeys.remove(okCommand);
			softkeys.remove(yesCommand);
			softkeys.remove(menuCommand);
			clearInputs();
			menu.show(GameMenu.PAUSE);
			break;
		default:
			break;
		}
		pendingAction = 0;
	}

	/**
	 * Counts set bits in badgeBits; fewer than 3 give 0, otherwise (count - 3) / 2, e.g. 7 bits
	 * give 2 and 4 bits give 0.
	 */
	private int countBadges() {
		int count = 0;
		for (int bit = 0; bit < 32; bit++) {
			if ((badgeBits & 1 << bit) != 0) {
				count++;
			}
		}
		if (count > 2) {
			return (count - 3) / 2;
		}
		return 0;
	}

	/**
	 * Adds stageTargets[i] - 1 for each row before the current world's row, then stageIndex - 1,
	 * e.g. targets {3, 2} before row 2 with stageIndex 2 give 2 + 1 + 1 = 4.
	 */
	private int computeScore() {
		int sum = 0;
		int worldOffset = getWorldOffset();
		for (int index = 0; index < worldOffset; index++) {
			sum += board.stageTargets[index] - 1;
		}
		return board.stageIndex - 1 + sum;
	}

	/**
	 * Returns the levelTable row of worldIndex: its variant 0 row when unlockMask is zero, its
	 * variant 1 row otherwise, e.g. world 3 gives 3 or 9. A worldIndex outside 1..9, including -1,
	 * gives -1.
	 */
	public static final int getWorldOffset() {
		int result = 0;
		switch (worldIndex) {
		case 1:
			switch (unlockMask) {
			case 0:
				result = 1;
				break;
			default:
				result = 2;
				break;
			}
			break;
		case 2:
			switch (unlockMask) {
			case 0:
				result = 3;
				break;
			default:
				result = 9;
				break;
			}
			break;
		case 3:
			switch (unlockMask) {
			case 0:
				result = 4;
				break;
			default:
				result = 10;
				break;
			}
			break;
		case 4:
			switch (unlockMask) {
			case 0:
				result = 5;
				break;
			default:
				result = 8;
				break;
			}
			break;
		case 5:
			switch (unlockMask) {
			case 0:
				result = 6;
				break;
			default:
				result = 12;
				break;
			}
			break;
		case 6:
			switch (unlockMask) {
			case 0:
				result = 7;
				break;
			default:
				result = 16;
				break;
			}
			break;
		case 7:
			switch (unlockMask) {
			case 0:
				result = 11;
				break;
			default:
				result = 15;
				break;
			}
			break;
		case 8:
			switch (unlockMask) {
			case 0:
				result = 13;
				break;
			default:
				result = 17;
				break;
			}
			break;
		case 9:
			switch (unlockMask) {
			case 0:
				result = 14;
				break;
			default:
				result = 18;
				break;
			}
			break;
		default:
			break;
		}
		return result - 1;
	}

	/**
	 * Draws the screen for the current mode; mode 1 draws just the progress bar, and only for
	 * values 1..100. Overlays are drawn last, on top.
	 */
	public final void paint(Graphics g, boolean fullRedraw) {
		switch (mode) {
		case 1:
			if (progress > 0 && progress <= 100) {
				paintProgress(g);
			}
			break;
		case 2:
			paintMap(g);
			break;
		case 3:
			board.drawFrame(g);
			break;
		case 9:
			paintText(g);
			break;
		case 10:
			paintMap(g);
			paintText(g);
			break;
		case 11:
		case 17:
		case 24:
		case 26:
			board.drawFrame(g);
			paintText(g);
			break;
		case 12:
			board.drawFrame(g);
			paintPage(g, true);
			break;
		case 14:
			paintMenuBackground(g);
			paintText(g);
			break;
		case 16:
			paintMenuBackground(g);
			break;
		case 18:
			paintText(g);
			break;
		case 25:
			paintMenuBackground(g);
			if (savedResults[selectedIndex] != null) {
				board.renderPreview(savedResults[selectedIndex], GameMIDlet.screenWidth >> 1,
						GameMIDlet.screenHeight >> 1, g, true);
			}
			break;
		default:
			break;
		}
		if (showMemory && memoryOverlay && mode != 1) {
			// The figure is used/total heap after a collection, right-aligned on the bottom edge
			// (anchor 40 is bottom and right).
			System.gc();
			String stats = new StringBuffer().append("u/t: ")
					.append(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()).append("/")
					.append(Runtime.getRuntime().totalMemory()).toString();
			g.setColor(0xffffff);
			g.fillRect(GameMIDlet.screenWidth - g.getFont().stringWidth(stats),
					GameMIDlet.screenHeight - g.getFont().getHeight(), g.getFont().stringWidth(stats),
					g.getFont().getHeight());
			g.setColor(0);
			g.drawString(stats, GameMIDlet.screenWidth, GameMIDlet.screenHeight - 1, 40);
		}
		if (cheatUnlocked) {
			g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			g.setColor(0xff0000);
			g.drawRect(0, 0, GameMIDlet.screenWidth - 1, GameMIDlet.screenHeight - 1);
		}
	}

	/**
	 * While the intro runs (dialogState not -1), or for the tap key, a press only sets tapPending.
	 * During a transition keys are dropped, in play they go to the board, and elsewhere they set
	 * the held flags read by the next tick.
	 */
	public final void onKeyPressed(int key, int keyAction) {
		if (dialogState == -1 && key != GameCanvas.TAP_KEY) {
			int mapped = mapKey(key, keyAction);
			switch (mode) {
			case 1:
				return;
			case 3:
				board.handleKeyDown(mapped);
				break;
			default:
				if (cheatUnlocked) {
					// Once unlocked, action 8 on the map raises currentLevel by one, up to 17.
					if (mode == 2 && mapped == 8) {
						currentLevel = Math.min(currentLevel + 1, 17);
					}
				} else if (key == cheatSequence[cheatIndex]) {
					cheatIndex++;
					if (cheatIndex == cheatSequence.length) {
						cheatUnlocked = true;
					}
				} else {
					cheatIndex = 0;
				}
				if (mapped == 0) {
					upHeld = true;
				}
				if (mapped == 1) {
					downHeld = true;
				}
				if (mapped == 5) {
					fireHeld = true;
				}
				break;
			}
			return;
		}
		tapPending = true;
	}

	/**
	 * Releases go only to the board; the other screens read presses alone.
	 */
	public final void onKeyReleased(int key, int keyAction) {
		int mapped = mapKey(key, keyAction);
		if (board != null) {
			board.handleKeyUp(mapped);
		}
	}

	public final int[][] getFixedPairs() {
		return fixedPairs;
	}

	public final String formatNumber(int level, int column, int value) {
		return "" + value;
	}

	/**
	 * Held flags are one-shot: handlers set them, and the tick that reads them clears them here,
	 * together with the board's direction state.
	 */
	private void clearInputs() {
		upHeld = false;
		downHeld = false;
		fireHeld = false;
		if (board != null) {
			board.clearDirections();
		}
	}

	/**
	 * Returns -1 for unmapped keys. Keypad digits are tested before game actions, so digit 2
	 * yields 0 whatever action the device gives it, and the tap key never counts as a direction.
	 */
	private int mapKey(int key, int keyAction) {
		int action = -1;
		if (key == Canvas.KEY_NUM2 && key != GameCanvas.TAP_KEY) {
			action = 0;
		} else if (key == Canvas.KEY_NUM8 && key != GameCanvas.TAP_KEY) {
			action = 1;
		} else if (key == Canvas.KEY_NUM4 && key != GameCanvas.TAP_KEY) {
			action = 2;
		} else if (key == Canvas.KEY_NUM6 && key != GameCanvas.TAP_KEY) {
			action = 3;
		} else if (key == Canvas.KEY_NUM5) {
			action = 5;
		} else if (key == Canvas.KEY_NUM0) {
			action = 6;
		} else if (key == Canvas.KEY_STAR) {
			action = 7;
		} else if (key == Canvas.KEY_POUND) {
			action = 8;
		} else if (keyAction == Canvas.UP && key != GameCanvas.TAP_KEY) {
			action = 0;
		} else if (keyAction == Canvas.DOWN && key != GameCanvas.TAP_KEY) {
			action = 1;
		} else if (keyAction == Canvas.LEFT && key != GameCanvas.TAP_KEY) {
			action = 2;
		} else if (keyAction == Canvas.RIGHT && key != GameCanvas.TAP_KEY) {
			action = 3;
		} else if (keyAction == Canvas.FIRE) {
			action = 5;
		} else if (key == Canvas.KEY_NUM1) {
			action = 11;
		} else if (key == Canvas.KEY_NUM3) {
			action = 9;
		} else if (key == Canvas.KEY_NUM7) {
			action = 12;
		} else if (key == Canvas.KEY_NUM9) {
			action = 10;
		}
		return action;
	}

	protected final void updateBackdrop(int delta, int now) {
		scrollOffset += delta;
		bounceTimer += delta;
		spawnTimer += delta;
		int threshold;
		// The first bounce comes after 500 ms, later ones every 5000 ms.
		if (firstBounce) {
			threshold = 500;
		} else {
			threshold = 5000;
		}
		if (bounceTimer >= threshold) {
			backdrop.bounce(1);
			bounceTimer = 0;
			firstBounce = false;
		}
		backdrop.update(delta, 0, 0, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1);
		// A new sprite replaces the current one at most every 10 s, and only while the current one
		// is unfinished and still right of width/16; backdropIndex cycles 0..4 over backdropIds.
		if (!backdrop.isFinished() && backdrop.getPosX() > GameMIDlet.screenWidth >> 4 && spawnTimer >= 10000) {
			if (backdropIndex >= 4) {
				backdropIndex = 0;
			} else {
				backdropIndex++;
			}
			backdrop = new MovingSprite(backdropIds[backdropIndex], 0, 0, -(GameMIDlet.screenHeight >> 4),
					GameMIDlet.screenWidth + (GameMIDlet.screenWidth >> 3),
					GameMIDlet.screenHeight + (GameMIDlet.screenHeight >> 1), GameMIDlet.screenWidth * 3,
					GameMIDlet.screenHeight);
			backdrop.setPosX(GameMIDlet.screenWidth + (GameMIDlet.screenWidth >> 3) - 1);
			int spawnY;
			// The y comes from [height/4, height), and exactly 3/4 height is moved to the height,
			// e.g. for 320 the range is 80..319 and 240 becomes 320.
			if ((spawnY = randomBetween(GameMIDlet.screenHeight >> 2,
					(GameMIDlet.screenHeight >> 1) + (GameMIDlet.screenHeight >> 1))) == (GameMIDlet.screenHeight >> 1)
							+ (GameMIDlet.screenHeight >> 2)) {
				spawnY = (GameMIDlet.screenHeight >> 1) + (GameMIDlet.screenHeight >> 1);
			}
			backdrop.setPosY(spawnY);
			backdrop.velocityX = -backdrop.posX;
			backdrop.velocityY = 0;
			spawnTimer = 0;
		}
		SaveDataStore.dirty = true;
	}

	/**
	 * Fills the background, tiles image 21 along the top and image 20 beneath it, both stepped by
	 * image 20's width, then adds sparkles and the sprite. The sparkle count scales with area: 100
	 * * 240 * 320 >> 16 gives 117.
	 */
	protected final void paintBackdrop(Graphics graphics) {
		if (backdrop != null) {
			graphics.setColor(0x55bb);
			graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			Image lower = (Image) loadImage(20);
			Image upper = (Image) loadImage(21);
			int width = lower.getWidth();
			for (int x = 0; x < GameMIDlet.screenWidth; x += width) {
				graphics.drawImage(upper, x, 0, 20);
			}
			for (int x = 0; x < GameMIDlet.screenWidth; x += width) {
				graphics.drawImage(lower, x, upper.getHeight(), 20);
			}
			graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			drawSparkles(GameMIDlet.screenWidth, GameMIDlet.screenHeight, 0, 0, scrollOffset >> 1,
					100 * GameMIDlet.screenWidth * GameMIDlet.screenHeight >> 16, graphics);
			backdrop.draw(graphics, 0, 0, false);
		}
	}

	/**
	 * Starts a transition toward target. previousMode is recorded only when not already
	 * transitioning, so a nested call from enterPendingMode keeps the screen first left; subStep
	 * returns to 0, and the onTick increment that follows starts the new target at step 1.
	 * Entering 12 saves here, onModeLeft saves whenever the recorded previous mode is 12, and
	 * entering 16 restarts the marquee.
	 */
	private void changeMode(int target) {
		if (mode != 1) {
			previousMode = mode;
			mode = 1;
		}
		if (target == 16) {
			resetScroll = true;
		}
		this.returnMode = target;
		subStep = 0;
		progress = 0;
		onModeLeft();
		if (target == 12) {
			saveGame();
		}
	}

	private void onModeLeft() {
		switch (previousMode) {
		case 12:
			saveGame();
			break;
		default:
			break;
		}
	}

	/**
	 * Commands are built once, on the first call, from resource strings; each call removes all six
	 * and adds the set for the mode. skipMenuIcon is one-shot: it holds back the menu command for
	 * one call (in mode 2 the select command too), except in mode 10.
	 */
	final void updateCommands() {
		if (menuCommand == null) {
			menuCommand = new Command("", Command.BACK, 1);
			backCommand = new Command(GameResources.getString(11), Command.BACK, 1);
			selectCommand = new Command(GameResources.getString(8), Command.OK, 1);
			yesCommand = new Command(GameResources.getString(13), Command.OK, 1);
			noCommand = new Command(GameResources.getString(14), Command.BACK, 1);
			okCommand = new Command(GameResources.getString(9), Command.OK, 1);
		}
		softkeys.remove(backCommand);
		softkeys.remove(selectCommand);
		softkeys.remove(noCommand);
		softkeys.remove(okCommand);
		softkeys.remove(yesCommand);
		softkeys.remove(menuCommand);
		switch (mode) {
		case 1:
			return;
		case 2:
			if (!skipMenuIcon) {
				softkeys.add(selectCommand, null);
				softkeys.add(menuCommand, menuIcon);
				return;
			}
			if (!skipMenuIcon) {
				softkeys.add(menuCommand, menuIcon);
			}
			skipMenuIcon = false;
			return;
		case 5:
			softkeys.add(okCommand, null);
			return;
		case 16:
			if (pendingAction != 1 && pendingAction != 2 && pendingAction != 0) {
				break;
			}
			softkeys.add(selectCommand, null);
			softkeys.add(backCommand, null);
			return;
		case 18:
			softkeys.add(yesCommand, null);
			softkeys.add(noCommand, null);
			return;
		case 20:
			softkeys.add(selectCommand, null);
			softkeys.add(backCommand, null);
			return;
		case 21:
			softkeys.add(okCommand, null);
			return;
		case 22:
			softkeys.add(okCommand, null);
			return;
		case 23:
			softkeys.add(okCommand, null);
			return;
		case 25:
			softkeys.add(backCommand, null);
			return;
		default:
			if (!skipMenuIcon || mode == 10) {
				softkeys.add(menuCommand, menuIcon);
			}
			skipMenuIcon = false;
			break;
		}
	}

	/**
	 * Select and OK act as fire; the menu command asks for the pause menu and a music restart;
	 * back, yes and no navigate by mode.
	 */
	public final void onCommand(Command command) {
		if (command == menuCommand) {
			replayMusic = true;
			pendingAction = 2;
			return;
		}
		if (command != selectCommand && command != okCommand) {
			if (command == backCommand) {
				switch (mode) {
				case 16:
					changeMode(10);
					return;
				case 20:
					changeMode(25);
					return;
				case 21:
					changeMode(20);
					return;
				case 22:
					changeMode(25);
					return;
				case 23:
					changeMode(16);
					return;
				case 25:
					changeMode(16);
					return;
				default:
					return;
				}
			}
			if (command == yesCommand) {
				// Confirming in mode 18 writes flag 9 as 1, queues the main menu and moves on to
				// mode 13.
				if (mode == 18) {
					pendingAction = 1;
					SaveDataStore.writeFlag(9, 1);
					SaveDataStore.writeFlag(9, 1);
					changeMode(13);
					return;
				}
				if (mode == 16) {
					return;
				}
			} else if (command == noCommand && mode == 18) {
				changeMode(13);
			}
			return;
		}
		fireHeld = true;
	}

	/**
	 * Picks the music for the current mode, or for the target while a transition runs; play
	 * screens pick by world: below 4, 4..6, or 7 and up. Modes not listed keep the default track.
	 */
	final void pickTransition() {
		musicPlayer.stopAll();
		int track = 110;
		int current;
		if ((current = this.mode) == 1) {
			current = returnMode;
		}
		switch (current) {
		case 2:
		case 10:
			track = 113;
			break;
		case 3:
		case 11:
		case 12:
		case 17:
		case 24:
		case 26:
			if (worldIndex < 4) {
				track = 112;
				break;
			}
			if (worldIndex < 7) {
				track = 115;
				break;
			}
			track = 111;
			break;
		case 5:
		case 7:
		case 9:
		case 14:
		case 16:
		case 25:
			track = 114;
			break;
		default:
			break;
		}
		playSound(track, -1);
	}

	/**
	 * Runs one transition step for returnMode, with subStep as the step number. Targets needing a
	 * single step set subStep to 6, and those loading in stages use steps 2..5. Each step ends by
	 * clearing inputs, so keys pressed during the transition are dropped.
	 */
	private void enterPendingMode() {
		needsReset = true;
		modeSwitch: switch (returnMode) {
		case 2:
			loadLevelLabels();
			subStep = 6;
			awaitingChoice = true;
			break;
		case 3:
			resetScroll = true;
			subStep = 6;
			break;
		case 5:
			subStep = 6;
			break;
		case 7:
			changeMode(10);
			break;
		case 9:
			switch (subStep) {
			case 2:
				if (countBadges() == 12) {
				}
				break;
			default:
				break;
			}
			break;
		case 10:
			switch (subStep) {
			case 2:
				pickTransition();
				loadLevelLabels();
				break;
			case 3:
				unlockMask = 0;
				// unlockMask is rebuilt from the current level's row: a variant 1 row sets the bit
				// of its world, e.g. level 7, row {4, 1}, sets bit 4.
				worldIndex = levelTable[SpongeBob.currentLevel][0];
				if (levelTable[SpongeBob.currentLevel][1] == 1) {
					unlockMask |= 1 << worldIndex;
				}
				// At most one introductory text is shown per visit, tested in this order; with
				// none the transition retargets straight to the map.
				if ((progressFlags & 1) == 0 && SpongeBob.currentLevel < 1) {
					showText(GameResources.getString(91));
					break;
				}
				if (unlockMask != 0 && (progressFlags & 4) == 0) {
					showText(GameResources.getString(92));
					break;
				}
				if ((progressFlags & 8) == 0 && this.endgameUnlocked) {
					showText(GameResources.getString(159));
					progressFlags |= 8;
					break;
				}
				if (SpongeBob.currentLevel == 2) {
					showText(GameResources.getString(93));
					break;
				}
				if (SpongeBob.currentLevel == 3) {
					showText(GameResources.getString(95));
					break;
				}
				changeMode(2);
				break;
			case 4:
				loadImage(86);
				loadImage(87);
				break;
			default:
				break;
			}
			break;
		case 11:
			switch (subStep) {
			case 2: {
				pickTransition();
				board = new GameScreen();
				int textId = 98;
				// challengeType is 0 for the current level's world when no variant bit is set and
				// the endgame is closed, 1 when that world's variant bit is set, 3 when badge bit
				// 17 + world is set, else 2; e.g. world 3 as type 0 shows text 44 and as type 1
				// text 65.
				if (levelTable[SpongeBob.currentLevel][0] == worldIndex && unlockMask == 0 && !this.endgameUnlocked) {
					challengeType = 0;
					textId = 42 + worldIndex - 1;
				} else if ((unlockMask & 1 << worldIndex) != 0 && levelTable[SpongeBob.currentLevel][0] == worldIndex
						&& !this.endgameUnlocked) {
					challengeType = 1;
					textId = 63 + worldIndex - 1;
				} else if ((badgeBits & 1 << 17 + worldIndex) != 0) {
					challengeType = 3;
				} else {
					challengeType = 2;
				}
				board.setLevelAndMode(worldIndex, challengeType);
				showText(GameResources.getString(textId));
				lastTextId = textId;
				break;
			}
			case 3:
			case 4:
			case 5:
				break;
			default:
				// Steps 0 and 1 load nothing; the labelled break also skips loadPhase.
				break modeSwitch;
			}
			// Steps 2 to 5 each pass their number to the board's loadPhase.
			board.loadPhase(subStep);
			break;
		case 12: {
			// rank starts at 6 and only a submitted score can lower it; a rank below 6 adds string
			// 157 to the text.
			rank = 6;
			if (!cheatUnlocked) {
				rank = highScores.submitScore(0, new int[] { lastResult[0][0] }, null);
			}
			StringBuffer buffer = new StringBuffer();
			// A result with a second row gets the win or loss text for challenge types 0 and 1,
			// then the score, the optional rank line and a closing string; one without gets string
			// 61 alone. altBubble picks the portrait image used by layoutText and paintPage.
			if (lastResult[1] != null) {
				boolean hadIntro = false;
				if (challengeType == 0 || challengeType == 1) {
					hadIntro = true;
					int textId;
					if (lastResult[0][1] == 1) {
						textId = 51 + worldIndex - 1;
						if (challengeType == 1) {
							progressFlags |= 4;
						}
						altBubble = true;
					} else {
						textId = 62;
						altBubble = false;
					}
					buffer.append(GameResources.getString(textId));
				}
				buffer.append(GameResources.getFormattedString(60, new String[] { "" + lastResult[0][0] }));
				if (rank < 6) {
					buffer.append(GameResources.getString(157));
				}
				buffer.append(GameResources.getString(99));
				if (!hadIntro) {
					altBubble = true;
				}
			} else {
				buffer.append(GameResources.getString(61));
				altBubble = false;
			}
			layoutText(buffer.toString(), true);
			subStep = 6;
			break;
		}
		case 13:
			// Badge bits from the result accumulate, bit 0 of progressFlags is set, and the map
			// intro follows.
			badgeBits |= lastResult[0][2];
			progressFlags |= 1;
			changeMode(10);
			break;
		case 14:
			// Coming back from mode 16 skips the text. Otherwise step 1 shows the level number:
			// currentLevel, or currentLevel + 1 once the endgame is unlocked.
			if (previousMode != 16) {
				switch (subStep) {
				case 1: {
					int level;
					if (SpongeBob.currentLevel <= 17 && !this.endgameUnlocked) {
						level = SpongeBob.currentLevel;
					} else {
						level = SpongeBob.currentLevel + 1;
					}
					showText(GameResources.getFormattedString(96, new String[] { "" + level }));
					break;
				}
				default:
					break;
				}
				break;
			}
			subStep = 6;
			break;
		case 16:
			System.out.println("6");
			// Eighteen saved-level labels come from consecutive strings starting at 72.
			labels = new String[18];
			labelScroll = 0;
			for (int index = 0; index < 18; index++) {
				labels[index] = GameResources.getString(72 + index);
			}
			subStep = 6;
			break;
		case 17: {
			int textId;
			// One text per world, based at 111 or, with a variant bit set, at 120, e.g. world 2
			// gives 112 or 121.
			if (unlockMask == 0) {
				textId = 111 + (levelTable[SpongeBob.currentLevel][0] - 1);
			} else {
				textId = 120 + (levelTable[SpongeBob.currentLevel][0] - 1);
			}
			showText(GameResources.getString(textId));
			subStep = 6;
			break;
		}
		case 18:
			showText(GameResources.getString(156));
			subStep = 6;
			break;
		case 20:
			subStep = 6;
			break;
		case 24: {
			// computeScore offsets string 132, so each count of stages reached has its own text;
			// lastTextId keeps it for mode 26 to show again.
			int textId = 132 + computeScore();
			lastTextId = textId;
			showText(GameResources.getString(textId));
			subStep = 6;
			break;
		}
		case 25:
			// Returning from mode 20 restores the entry chosen before; a level without a stored
			// result loads nothing.
			if (previousMode == 20) {
				selectedIndex = lastSelected;
			}
			if (savedResults[selectedIndex] != null) {
				lastSelected = selectedIndex;
				switch (subStep) {
				case 2:
					board = new GameScreen();
					// Entries 9 and 11 of a stored result hold the world and the challenge type
					// passed to setLevelAndMode.
					board.setLevelAndMode(savedResults[selectedIndex][9], savedResults[selectedIndex][11]);
					break;
				case 3:
				case 4:
				case 5:
					break;
				default:
					break modeSwitch;
				}
				board.loadPhase(subStep);
			}
			break;
		case 26:
			showText(GameResources.getString(lastTextId));
			subStep = 6;
			break;
		default:
			break;
		}
		clearInputs();
	}

	/**
	 * Draws the bar at 3/4 of the width, centred, filled in proportion to progress. The gauge
	 * image holds three equal pieces side by side: the left piece at the start, the middle piece
	 * repeated under the fill, the right piece as a cap at its end. Example: width 240 gives a 180
	 * px bar at x 30, and progress 40 fills 72 px.
	 */
	private void paintProgress(Graphics graphics) {
		softkeys.remove(backCommand);
		softkeys.remove(selectCommand);
		softkeys.remove(noCommand);
		softkeys.remove(okCommand);
		softkeys.remove(yesCommand);
		softkeys.remove(menuCommand);
		graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		graphics.setColor(0x2573de);
		graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		int barWidth = GameMIDlet.screenWidth * 3 >> 2;
		int barLeft = GameMIDlet.screenWidth - barWidth >> 1;
		int filled = progress * barWidth / 100;
		if (this.gaugeImage == null) {
			this.gaugeImage = (Image) loadImage(0);
		}
		Image gauge = this.gaugeImage;
		int segment = gauge.getWidth() / 3;
		int centerY = GameMIDlet.screenHeight >> 1;
		for (int offset = 0; offset < barWidth; offset += segment) {
			graphics.setClip(barLeft + offset, 0, segment, GameMIDlet.screenHeight);
			graphics.clipRect(barLeft, 0, barWidth, GameMIDlet.screenHeight);
			if (offset == 0) {
				// Anchor 6 puts the image's left edge at x and its vertical centre at centerY.
				graphics.drawImage(gauge, barLeft + offset, centerY, 6);
			} else if (offset < filled - segment) {
				graphics.clipRect(barLeft, 0, filled, GameMIDlet.screenHeight);
				graphics.drawImage(gauge, barLeft + offset - segment, centerY, 6);
			}
		}
		// The cap never goes left of the second piece, so an empty bar still shows both ends;
		// drawing the image two pieces further left puts its third piece inside the clip.
		int capX = Math.max(barLeft + filled - segment, barLeft + segment);
		graphics.setClip(capX, 0, segment, GameMIDlet.screenHeight);
		graphics.drawImage(gauge, capX - (segment << 1), centerY, 6);
		if (showMemory && memoryOverlay) {
			System.gc();
			String stats = new StringBuffer().append("u/t: ")
					.append(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()).append("/")
					.append(Runtime.getRuntime().totalMemory()).toString();
			graphics.setColor(0xffffff);
			graphics.setClip(GameMIDlet.screenWidth - graphics.getFont().stringWidth(stats),
					GameMIDlet.screenHeight - graphics.getFont().getHeight(), graphics.getFont().stringWidth(stats),
					graphics.getFont().getHeight());
			graphics.fillRect(GameMIDlet.screenWidth - graphics.getFont().stringWidth(stats),
					GameMIDlet.screenHeight - graphics.getFont().getHeight(), graphics.getFont().stringWidth(stats),
					graphics.getFont().getHeight());
			graphics.setColor(0);
			graphics.drawString(stats, GameMIDlet.screenWidth - graphics.getFont().stringWidth(stats),
					GameMIDlet.screenHeight - 1, 36);
		}
	}

	/**
	 * Approximates Euclidean length as the larger component plus half the smaller, e.g. (3, -4)
	 * gives 4 + 1 = 5.
	 */
	public static final int approxDistance(int dx, int dy) {
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		return Math.max(absX, absY) + (Math.min(absX, absY) >> 1);
	}

	/**
	 * Returns a value from low up to high - 1, or low when both are equal.
	 */
	public static final int randomBetween(int low, int high) {
		if (low == high) {
			return low;
		}
		return low + Math.abs(GameScreen.random.nextInt()) % (high - low);
	}

	/**
	 * Tiles image 93 over the screen. In mode 16 it adds the kind 1 language image when there is
	 * one, string 106 wrapped and centred around textY, and the level box two lines lower.
	 */
	private final void paintMenuBackground(Graphics g) {
		Image tile = (Image) loadImage(93);
		for (int y = 0; y < GameMIDlet.screenHeight; y += tile.getHeight()) {
			for (int x = 0; x < GameMIDlet.screenWidth; x += tile.getWidth()) {
				g.drawImage(tile, x, y, 20);
			}
		}
		if (mode == 16) {
			int fontHeight = bodyFont.getHeight();
			int textY;
			if (getLanguageValue(1) != -1) {
				Image logo = (Image) loadImage(getLanguageValue(1));
				g.drawImage(logo, GameMIDlet.screenWidth >> 1, 2, 17);
				textY = 2 + logo.getHeight() + fontHeight;
			} else {
				textY = 2 + fontHeight;
			}
			g.setFont(bodyFont);
			g.setColor(0xffff00);
			String[] lines = Renderer.wrapText(GameResources.getString(106), GameMIDlet.screenWidth, bodyFont);
			for (int k = 0; k < lines.length; k++) {
				g.drawString(lines[k], GameMIDlet.screenWidth >> 1,
						textY - bodyFont.getHeight() * (lines.length >> 1) + bodyFont.getHeight() * k, 17);
			}
			drawLevelBox(GameMIDlet.screenWidth >> 1, textY + (fontHeight << 1) + 4, g);
		}
	}

	/**
	 * Draws the map image; in mode 2 it adds the buoys, a bobbing pointer over the selected one
	 * and the level box.
	 */
	private final void paintMap(Graphics g) {
		g.setColor(0x023882);
		g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		Image mapImage;
		int mapWidth = (mapImage = (Image) loadImage(85)).getWidth();
		// buoy positions as x,y percentages of the map width
		int[] buoyPositions = { 16, 22, 17, 31, 37, 24, 32, 34, 30, 58, 45, 50, 36, 73, 66, 66, 87, 51, 94, 25 };
		g.drawImage(mapImage, 0, 0, 20);
		if (mode == 2) {
			for (int j = 0; j < buoyPositions.length; j += 2) {
				// Ten buoys, one per world 0..9 (j / 2); both coordinates scale by the map width,
				// e.g. a 200 px map puts buoy 1 at (34, 62).
				int buoyX = buoyPositions[j] * mapWidth / 100;
				int buoyY = buoyPositions[j + 1] * mapWidth / 100;
				int buoyState;
				// State 1 draws the animated buoy, 0 a still one, and -1 hides a world not yet
				// reached; with the endgame unlocked every buoy but the first is still.
				if (j != 0 && endgameUnlocked) {
					buoyState = 0;
				} else if (j >> 1 == levelTable[currentLevel][0] && levelTable[currentLevel][1] == 0) {
					buoyState = 1;
				} else if ((unlockMask & 1 << (j >> 1)) != 0) {
					buoyState = 1;
				} else if (isLevelCleared(j >> 1)) {
					buoyState = 0;
				} else if (isLevelReached(j >> 1)) {
					buoyState = 0;
				} else {
					buoyState = -1;
				}
				if (buoyState != -1) {
					drawBuoy(buoyX, buoyY, buoyState, g);
					g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
				}
				if (selectedIndex == j >> 1) {
					Image pointer;
					int pointerHeight = (pointer = (Image) loadImage(87)).getHeight();
					// The pointer rises and falls by up to half its height as swayAngle runs over
					// 0..1023.
					g.drawImage(pointer, buoyX - (pointer.getWidth() >> 1),
							buoyY - pointerHeight - (pointerHeight >> 1) - (swayAngle * pointerHeight >> 11), 20);
				}
			}
			drawLevelBox(GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight - bodyFont.getHeight() * 2, g);
		}
	}

	/**
	 * True when any levelTable row from 0 up to currentLevel names this world, e.g. currentLevel 3
	 * reaches worlds 1, 2 and 3.
	 */
	private boolean isLevelReached(int level) {
		int index = 0;
		while (index <= currentLevel) {
			if (levelTable[index++][0] == level) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when a variant 1 row for this world lies within rows 0..currentLevel.
	 */
	private boolean isLevelCleared(int level) {
		for (int i = 0; i <= currentLevel; i++) {
			if (levelTable[i][0] == level && levelTable[i][1] == 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads the ten world names, puts the cursor on the current level's world clamped to 9, and
	 * preloads the arrow and map images.
	 */
	private final void loadLevelLabels() {
		labels = new String[] { GameResources.getString(32), GameResources.getString(33),
				GameResources.getString(34), GameResources.getString(35), GameResources.getString(36),
				GameResources.getString(37), GameResources.getString(38), GameResources.getString(39),
				GameResources.getString(40), GameResources.getString(41) };
		labelScroll = 0;
		if (currentLevel <= 17) {
			selectedIndex = levelTable[currentLevel][0];
		} else {
			selectedIndex = 0;
		}
		if (selectedIndex > 9) {
			selectedIndex = 9;
		}
		loadImage(2);
		loadImage(85);
	}

	/**
	 * Draws the selection box centred at (x, y + 1) with its label and bobbing arrows. Locked
	 * entries get grey fill: on the map a world not reached, or world 0 before any level is done;
	 * in mode 16 a level past currentLevel - 1 while the endgame is closed, labelled with string
	 * 90 and its number.
	 */
	public final void drawLevelBox(int x, int y, Graphics g) {
		y++;
		int fontHeight;
		int boxH = (fontHeight = bodyFont.getHeight()) + 4;
		int boxW = GameMIDlet.screenWidth * 7 >> 3;
		Image arrows;
		// Image 2 stacks three arrow frames; the up arrow shows the first third and the down arrow
		// the second, chosen by the clip and the draw offset.
		int arrowHeight = (arrows = (Image) loadImage(2)).getHeight() / 3;
		int arrowWidth = arrows.getWidth();
		int arrowOffset = arrowHeight + fontHeight / 2 + (swayAngle * arrowHeight >> 12);
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		int textColour = 0xfefefe;
		int fillColour;
		int borderColour;
		String label;
		if (mode == 2 && (!isLevelReached(selectedIndex) && selectedIndex != 0
				|| selectedIndex == 0 && currentLevel == 0)) {
			fillColour = 0x555555;
			borderColour = 0xff0000;
			label = labels[selectedIndex];
		} else if (mode == 16 && !endgameUnlocked && selectedIndex > currentLevel - 1) {
			fillColour = 0x555555;
			borderColour = 0x999999;
			label = new StringBuffer().append(GameResources.getString(90)).append(" ").append(selectedIndex + 1)
					.toString();
		} else {
			fillColour = 0x7c8194;
			borderColour = 0xa8e2e0;
			if (mode == 2) {
				borderColour = 0xff00;
			}
			label = labels[selectedIndex];
		}
		g.setColor(fillColour);
		g.fillRect(x - boxW / 2, y - boxH / 2, boxW, boxH);
		g.setColor(borderColour);
		g.drawRect(x - boxW / 2, y - boxH / 2, boxW, boxH);
		g.setColor(textColour);
		drawScrollingLabel(label, x, y + 1, boxW - 2, g);
		int arrowX = x - (arrowWidth >> 1);
		if (selectedIndex > labelScroll) {
			g.setClip(arrowX, y - arrowOffset, arrowWidth, arrowHeight);
			g.drawImage(arrows, arrowX, y - arrowOffset, 20);
		}
		if (selectedIndex < labels.length - 1) {
			int below = arrowOffset - arrowHeight;
			g.setClip(arrowX, y + below + 2, arrowWidth, arrowHeight);
			g.drawImage(arrows, arrowX, y + below - arrowHeight + 2, 20);
		}
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
	}

	// open-addressed slot in the 1024-entry image cache
	static final int slotFor(int key) {
		// Each probe rehashes the previous value and takes bits 20..29 as the slot, stopping at an
		// empty slot or one already owned by key; the key is recorded in imageKeys even when the
		// slot stays empty.
		int hash = key;
		int slot;
		do {
			slot = (hash = hash * -1644122275 - 1644122275) >> 20 & 0x3ff;
		} while (imageCache[slot] != null && imageKeys[slot] != key);
		imageKeys[slot] = key;
		return slot;
	}

	/**
	 * Every id, listed or not, gives 7 frames.
	 */
	public static final int frameCountFor(int id) {
		switch (id) {
		case 118:
			return 7;
		case 120:
			return 7;
		case 122:
			return 7;
		case 124:
			return 7;
		case 126:
			return 7;
		case 128:
			return 7;
		case 130:
			return 7;
		case 132:
			return 7;
		case 134:
			return 7;
		case 136:
			return 7;
		case 138:
			return 7;
		case 140:
			return 7;
		case 142:
			return 7;
		default:
			return 7;
		}
	}

	/**
	 * Returns the cached object for id, loading it on a miss; -1 gives null. Ids 118..144 are
	 * sprite sheets: resource id holds the frames and id + 1 the palettes, and frame f of side s
	 * is cached as an Image at id + 1111 f + 69096 s and as an int[2] draw offset at that key plus
	 * 3141591. Ids below 136 have two sides. The call returns frame 0 of side 0, which lands in
	 * the slot of id itself.
	 */
	public static final Object loadImage(int id) {
		if (id == -1) {
			return null;
		}
		int frames = frameCountFor(id);
		int key = id;
		int baseId = id & 0xffff;
		if (SpongeBob.imageCache == null) {
			SpongeBob.imageCache = new Object[1024];
			imageKeys = new int[1024];
		}
		Object[] cache = SpongeBob.imageCache;
		int slot = slotFor(key);
		if (cache[slot] == null) {
			if (baseId >= 118 && baseId <= 144) {
				int sides;
				if (baseId < 136) {
					sides = 2;
				} else {
					sides = 1;
				}
				// Each side opens the frame stream again and pairs it with that side's palette
				// chunks from decodePngBytes.
				for (int side = 0; side < sides; side++) {
					byte[] pngTail = decodePngBytes(key + 1, side);
					try {
						DataInputStream stream = GameResources.openStream(key);
						for (int frame = 0; frame < frames; frame++) {
							// each frame is stored as a stripped PNG; the chunks are rebuilt here
							int keyA = key + 1111 * frame + 69096 * side;
							int keyB = keyA + 3141591;
							// Per frame the stream gives two draw offsets, the header data length,
							// 16-bit width and height and the header CRC, then the data length and
							// that many bytes plus the data CRC.
							int[] offsets = { stream.readShort(), stream.readShort() };
							int ihdrLen = stream.readByte();
							short width = stream.readShort();
							short height = stream.readShort();
							int crcValue = stream.readInt();
							byte[] ihdr;
							(ihdr = new byte[ihdrLen + 8])[0] = 0x49;
							ihdr[1] = 0x48;
							ihdr[2] = 0x44;
							ihdr[3] = 0x52;
							// Width and height fill the low two bytes of their four-byte fields;
							// the high bytes stay zero from array creation.
							ihdr[6] = (byte) (width >> 8 & 0xff);
							ihdr[7] = (byte) (width & 0xff);
							ihdr[10] = (byte) (height >> 8 & 0xff);
							ihdr[11] = (byte) (height & 0xff);
							ihdr[12] = 0x8;
							ihdr[13] = 0x3;
							ihdr[ihdrLen + 4] = (byte) (crcValue >> 24 & 0xff);
							ihdr[ihdrLen + 5] = (byte) (crcValue >> 16 & 0xff);
							ihdr[ihdrLen + 6] = (byte) (crcValue >> 8 & 0xff);
							ihdr[ihdrLen + 7] = (byte) (crcValue & 0xff);
							int idatLen = stream.readShort();
							// Sizing: 8 signature bytes, 12 + header data for the header chunk,
							// the palette chunks, 12 + data for the data chunk and 12 for the end
							// chunk sum to header + palette + data + 44.
							byte[] png = new byte[ihdrLen + pngTail.length + idatLen + 44];
							png[0] = (byte) 0x89;
							png[1] = 0x50;
							png[2] = 0x4e;
							png[3] = 0x47;
							png[4] = 0x0d;
							png[5] = 0x0a;
							png[6] = 0x1a;
							png[7] = 0x0a;
							png[8] = (byte) (ihdrLen >> 24 & 0xff);
							png[9] = (byte) (ihdrLen >> 16 & 0xff);
							png[10] = (byte) (ihdrLen >> 8 & 0xff);
							png[11] = (byte) (ihdrLen & 0xff);
							ihdrLen += 8;
							System.arraycopy(ihdr, 0, png, 12, ihdrLen);
							int pos = 12 + ihdrLen;
							System.arraycopy(pngTail, 0, png, pos, pngTail.length);
							pos += pngTail.length;
							png[pos++] = (byte) (idatLen >> 24 & 0xff);
							png[pos++] = (byte) (idatLen >> 16 & 0xff);
							png[pos++] = (byte) (idatLen >> 8 & 0xff);
							png[pos++] = (byte) (idatLen & 0xff);
							idatLen += 4;
							png[pos++] = 0x49;
							png[pos++] = 0x44;
							png[pos++] = 0x41;
							png[pos++] = 0x54;
							for (int index = 0; index < idatLen; index++) {
								png[pos++] = stream.readByte();
							}
							// Skipping four bytes leaves the end chunk's zero length from array
							// creation.
							pos += 4;
							png[pos++] = 0x49;
							png[pos++] = 0x45;
							png[pos++] = 0x4e;
							png[pos++] = 0x44;
							png[pos++] = (byte) 0xae;
							png[pos++] = 0x42;
							png[pos++] = 0x60;
							png[pos] = (byte) 0x82;
							Image image = Image.createImage(png, 0, png.length);
							cache[slotFor(keyA)] = image;
							cache[slotFor(keyB)] = offsets;
							imagesLoaded++;
						}
						stream.close();
					} catch (Exception e) {
					}
				}
				GameResources.close();
				return cache[slot];
			}
			// Any other id is one complete image resource.
			byte[] bytes = GameResources.readResource(key);
			cache[slot] = Image.createImage(bytes, 0, bytes.length);
			GameResources.close();
		}
		return cache[slot];
	}

	/**
	 * A label narrower than width is drawn centred; a wider one scrolls leftward through the clip
	 * as a marquee.
	 */
	public final void drawScrollingLabel(String s, int x, int y, int width, Graphics g) {
		g.setFont(bodyFont);
		bodyFont.stringWidth("www");
		int fontHeight = bodyFont.getHeight();
		int labelWidth = bodyFont.stringWidth(s);
		int top = y - (fontHeight >> 1);
		g.setClip(x - (width >> 1), top, width, fontHeight);
		int left = x - (labelWidth >> 1);
		if (labelWidth - width < 0) {
			g.drawString(s, left, top, 20);
			return;
		}
		// too wide for the box: scroll it from right to left
		if (resetScroll) {
			resetScroll = false;
			scrollX = GameMIDlet.screenWidth - (GameMIDlet.screenWidth >> 2);
			scrollSpeed = 0;
		} else {
			int speed;
			// Elapsed ms in scrollSpeed turn into pixels at 32 per second, keeping the remainder:
			// 100 ms give 3 px and use 93 ms, leaving 7.
			if ((speed = scrollSpeed * 32 / 1000) > 0) {
				scrollX += speed;
				scrollSpeed -= speed * 1000 / 32;
				// Once the text has fully left on the left, scrollX returns to 0, which draws it
				// again from the right edge.
				if (GameMIDlet.screenWidth - scrollX < 0 - bodyFont.stringWidth(s)) {
					scrollX = 0;
					scrollSpeed = 0;
				}
			}
		}
		g.drawString(s, GameMIDlet.screenWidth - scrollX, top, 20);
	}

	/**
	 * Moves one step per held direction within labelScroll..last label, restarting the marquee;
	 * returns the index when fire is held, otherwise -1, and consumes inputs either way.
	 */
	private final int handleSelection() {
		if (upHeld) {
			if (selectedIndex > labelScroll) {
				resetScroll = true;
				selectedIndex--;
			}
		} else if (downHeld && selectedIndex < labels.length - 1) {
			resetScroll = true;
			selectedIndex++;
		}
		if (fireHeld) {
			clearInputs();
			return selectedIndex;
		}
		clearInputs();
		return -1;
	}

	public final void showText(String s) {
		layoutText(s, false);
	}

	/**
	 * Sizes the text box for the screen shape and optional portrait, then splits string into
	 * sections at each marker and wraps each to textWidth. pageIcons holds the marker kind ending
	 * each section: 1..99 a level icon, 100 a page break, 101..105 fixed pictures, above 200 an
	 * icon pair.
	 */
	public final void layoutText(String string, boolean dialog) {
		Image border;
		if (altBubble) {
			border = (Image) loadImage(91);
		} else {
			border = (Image) loadImage(92);
		}
		Image arrows = (Image) loadImage(2);
		// Landscape or square: the box is 7/8 of each dimension, placed past the portrait when
		// dialog is set. Portrait: the box is narrowed by the portrait or margin, and its height
		// is clamped to its width.
		if (GameMIDlet.screenHeight <= GameMIDlet.screenWidth) {
			cornerRadius = GameMIDlet.screenWidth / 15;
			boxWidth = GameMIDlet.screenWidth - (GameMIDlet.screenWidth >> 3);
			boxHeight = GameMIDlet.screenHeight - (GameMIDlet.screenHeight >> 3);
			textWidth = boxWidth - cornerRadius - arrows.getHeight() / 6;
			textHeight = boxHeight - cornerRadius - arrows.getHeight() / 6;
			if (dialog) {
				boxCenterX = border.getWidth() + (boxWidth - cornerRadius >> 1);
				boxCenterY = border.getHeight() / 2 + (boxHeight - cornerRadius >> 1);
			} else {
				boxCenterX = (GameMIDlet.screenWidth >> 3) + (boxWidth - cornerRadius >> 1);
				boxCenterY = (GameMIDlet.screenHeight >> 3) + (boxHeight - cornerRadius >> 1);
			}
		} else {
			cornerRadius = GameMIDlet.screenWidth / 15;
			if (dialog) {
				boxWidth = GameMIDlet.screenWidth - border.getWidth() / 2;
				boxHeight = GameMIDlet.screenHeight - border.getHeight() * 4 / 5;
			} else {
				boxWidth = GameMIDlet.screenWidth - (GameMIDlet.screenWidth >> 3) / 2;
				boxHeight = GameMIDlet.screenHeight - (GameMIDlet.screenHeight >> 3) * 4 / 5;
			}
			if (boxHeight > boxWidth) {
				boxHeight = boxWidth;
			}
			textWidth = boxWidth - cornerRadius - arrows.getHeight() / 6;
			textHeight = boxHeight - cornerRadius - arrows.getHeight() / 6;
			if (dialog) {
				boxCenterX = border.getWidth() / 2 + (boxWidth - cornerRadius >> 1);
				boxCenterY = border.getHeight() + (boxHeight - cornerRadius >> 1);
			} else {
				boxCenterX = (GameMIDlet.screenWidth >> 3) / 2 + (boxWidth - cornerRadius >> 1);
				boxCenterY = (GameMIDlet.screenHeight >> 3) + (boxHeight - cornerRadius >> 1);
			}
		}

		// each "__" marker is a 9-character tag that starts a new section
		int pages = 0;
		int pos = 0;
		// Counts markers plus one, e.g. a string with two markers has three sections.
		while (true) {
			pages++;
			if ((pos = string.indexOf("__", pos)) < 0) {
				break;
			}
			pos += 9;
		}
		pageIcons = new int[pages];
		pageIconArgs = new int[pages];
		pageLines = new String[pages][];
		int page = 0;
		int skip;
		int end;
		// skip is how far past a marker's start the next section begins; longer tags set a larger
		// skip, e.g. ICONMIS consumes 13.
		for (int start = 0; page < pages && start < string.length(); start = end + skip, page++) {
			skip = 9;
			int begin = start;
			if ((end = string.indexOf("__", start)) < 0) {
				end = string.length();
			} else {
				String commandString;
				// Tag names follow the leading underscores, so indexOf must be above 0; BUOYFLA is
				// tested before BUOY, and the single T test comes last, because their letters also
				// appear in earlier tags.
				if ((commandString = string.substring(end, end + 9)).indexOf("NEWPAGE") > 0) {
					pageIcons[page] = 100;
				} else if (commandString.indexOf("BESTPHO") > 0) {
					pageIcons[page] = 101;
					skip = 11;
				} else if (commandString.indexOf("ICONMIS") > 0) {
					pageIcons[page] = 102;
					skip = 13;
					loadImage(77);
				} else if (commandString.indexOf("BUOYFLA") > 0) {
					pageIcons[page] = 104;
					skip = 11;
					loadImage(86);
				} else if (commandString.indexOf("BUOY") > 0) {
					pageIcons[page] = 103;
					skip = 6;
					loadImage(86);
				} else if (commandString.indexOf("CHEESE") > 0) {
					pageIcons[page] = 105;
					skip = 8;
					loadImage(82);
				} else if (commandString.indexOf("FISH") > 0) {
					// FISH carries a two-digit icon number in characters 7..8; drawLevelIcon with
					// no Graphics only loads its images.
					int levelIndex = Integer.parseInt(commandString.substring(7, 9));
					pageIcons[page] = levelIndex;
					drawLevelIcon(levelIndex, 0, 0, null);
				} else if (commandString.indexOf("T") > 0) {
					int firstIcon = Integer.parseInt(commandString.substring(4, 6));
					int secondIcon = Integer.parseInt(commandString.substring(7, 9));
					// The pair is packed as 200 + first + second, with first kept in pageIconArgs,
					// so paintPage recovers second by subtraction, e.g. 03 and 05 give 208 and 3.
					pageIcons[page] = 200 + firstIcon + secondIcon;
					pageIconArgs[page] = firstIcon;
					drawLevelIcon(firstIcon, 0, 0, null);
					drawLevelIcon(secondIcon, 0, 0, null);
				}
			}
			// An empty section, such as between two adjacent markers, leaves its lines null.
			if (begin != end) {
				pageLines[page] = Renderer.wrapText(string.substring(begin, end), textWidth, bodyFont);
			}
		}
		selectedIndex = 0;
	}

	/**
	 * Maps icon number i to a sprite id and side, then draws the current frameIndex at (x, y) plus
	 * its stored offset. Numbers above 17 use side 0 of sprite i - 9, e.g. 20 maps to id 140;
	 * others use side i & 1 of sprite i / 2, e.g. 5 maps to side 1 of id 122. With g null it only
	 * loads and returns the taller of frame 0 and the current frame.
	 */
	public final int drawLevelIcon(int i, int x, int y, Graphics g) {
		int side = 0;
		if (i > 17) {
			i -= 9;
		} else {
			side = i & 1;
			i >>= 1;
		}
		int id;
		Image imIcon;
		int height = (imIcon = (Image) loadImage(id = (i << 1) + 118)).getHeight();
		if (frameCountFor(id) < 4) {
			if (g == null) {
				return height;
			}
			Image frame = (Image) loadImage(id + 69096 * side);
			int[] offsets = (int[]) loadImage(id + 69096 * side + 3141591);
			g.drawImage(frame, x + offsets[0], y + offsets[1], 20);
		} else {
			Image frame;
			if ((frame = (Image) loadImage(id + frameIndex * 1111 + 69096 * side)).getHeight() > height) {
				height = frame.getHeight();
			}
			if (g == null) {
				return height;
			}
			int[] offsets = (int[]) loadImage(id + frameIndex * 1111 + 69096 * side + 3141591);
			g.drawImage(frame, x + offsets[0], y + offsets[1], 20);
		}
		return height;
	}

	public final void paintText(Graphics g) {
		paintPage(g, false);
	}

	/**
	 * Draws the box and the lines of pageLines from selectedIndex on, counting text lines and each
	 * icon's height in lines on one running position, so icons scroll with the text; the total
	 * becomes lineCount for advanceSelection.
	 */
	public final void paintPage(Graphics g, boolean dialog) {
		g.setFont(bodyFont);
		int fontHeight = bodyFont.getHeight();
		int pos = 0;
		int first = this.selectedIndex;
		int linesPerPage = textHeight / fontHeight;
		int last = first + linesPerPage;
		g.setColor(0x7c8194);
		g.fillRoundRect(boxCenterX - (boxWidth >> 1), boxCenterY - (boxHeight >> 1), boxWidth, boxHeight,
				cornerRadius, cornerRadius);
		g.setColor(0xa8e2e0);
		g.drawRoundRect(boxCenterX - (boxWidth >> 1), boxCenterY - (boxHeight >> 1), boxWidth, boxHeight,
				cornerRadius, cornerRadius);
		for (int page = 0; page < pageLines.length; page++) {
			g.setClip(boxCenterX - (textWidth >> 1), boxCenterY - (textHeight >> 1), textWidth, textHeight);
			String[] lines = pageLines[page];
			g.setColor(0xfefefe);
			if (lines != null) {
				for (int c = 0; c < lines.length; c++) {
					if (lines[c] != null) {
						if (pos >= first && pos < last) {
							g.drawString(lines[c], boxCenterX - (textWidth >> 1),
									boxCenterY - (textHeight >> 1) + (pos - first) * fontHeight, 20);
						}
						pos++;
					}
				}
			}
			int kind;
			if ((kind = pageIcons[page]) > 0 && kind < 100) {
				// An icon takes ceil(height / fontHeight) lines, e.g. 30 px with 12 px lines takes
				// 3, and is drawn when any of them is visible.
				int span = (drawLevelIcon(kind, 0, 0, null) + fontHeight - 1) / fontHeight;
				int offset = span * fontHeight >> 1;
				int iconX = boxCenterX;
				int iconY = boxCenterY - (textHeight >> 1) + (pos - first) * fontHeight + offset;
				if (first < pos + span && last > pos) {
					drawLevelIcon(kind, iconX, iconY, g);
				}
				pos += span;
			} else if (kind > 200) {
				int secondIcon = kind - 200 - pageIconArgs[page];
				int firstIcon = pageIconArgs[page];
				int secondHeight = drawLevelIcon(secondIcon, 0, 0, null);
				int firstHeight = drawLevelIcon(firstIcon, 0, 0, null);
				int iconHeight;
				if (secondHeight > firstHeight) {
					iconHeight = secondHeight;
				} else {
					iconHeight = firstHeight;
				}
				int span = (iconHeight + fontHeight - 1) / fontHeight;
				int offset = span * fontHeight >> 1;
				int iconX = boxCenterX;
				int iconY = boxCenterY - (textHeight >> 1) + (pos - first) * fontHeight + offset;
				if (first < pos + span && last > pos) {
					drawLevelIcon(secondIcon, iconX - (boxCenterX >> 2), iconY, g);
					drawLevelIcon(firstIcon, iconX + (boxCenterX >> 2), iconY, g);
				}
				pos += span;
			} else {
				switch (kind) {
				case 100:
					// page break: skip to next page boundary
					if (pos % linesPerPage > 0) {
						pos += linesPerPage - pos % linesPerPage;
					}
					break;
				case 101:
					if (lastResult[1] != null) {
						// Entry 10 of the result's second row serves as the preview height.
						int span = (lastResult[1][10] + fontHeight - 1) / fontHeight;
						int offset = span * fontHeight >> 1;
						if (first < pos + span && last > pos) {
							board.renderPreview(lastResult[1], boxCenterX,
									boxCenterY - (textHeight >> 1) + (pos - first) * fontHeight + offset, g, true);
						}
						pos += span;
					}
					break;
				case 102: {
					Image imIcon;
					int iconHeight = (imIcon = (Image) loadImage(77)).getHeight();
					int span = (iconHeight + fontHeight - 1) / fontHeight;
					int offset = span * fontHeight - iconHeight >> 1;
					if (first < pos + span && last > pos) {
						g.drawImage(imIcon, boxCenterX - (imIcon.getWidth() >> 1),
								boxCenterY - (textHeight >> 1) + (pos - first) * fontHeight + offset, 20);
					}
					pos += span;
					break;
				}
				case 103:
				case 104: {
					Image imIcon;
					int iconHeight = (imIcon = (Image) loadImage(86)).getHeight();
					int span = (iconHeight + fontHeight - 1) / fontHeight;
					int offset = span * fontHeight >> 1;
					if (first < pos + span && last > pos) {
						drawBuoy(boxCenterX,
								boxCenterY - (textHeight >> 1) + (pos - first) * fontHeight + offset + fontHeight / 2,
								kind - 103, g);
					}
					pos += span;
					break;
				}
				case 105: {
					Image imIcon;
					int iconHeight = (imIcon = (Image) loadImage(82)).getHeight();
					int span = (iconHeight + fontHeight - 1) / fontHeight;
					int offset = span * fontHeight - iconHeight >> 1;
					if (first < pos + span && last > pos) {
						g.drawImage(imIcon, boxCenterX - (imIcon.getWidth() >> 1),
								boxCenterY - (textHeight >> 1) + (pos - first) * fontHeight + offset, 20);
					}
					pos += span;
					break;
				}
				default:
					break;
				}
			}
		}
		lineCount = pos;
		Image arrows;
		int arrowHeight = (arrows = (Image) loadImage(2)).getHeight() / 3;
		int arrowWidth = arrows.getWidth();
		int arrow = arrowHeight + (swayAngle * arrowHeight >> 12);
		int arrowX = boxCenterX - (arrowWidth >> 1);
		int topY = boxCenterY - (textHeight >> 1);
		// The up arrow shows once scrolled; on the last page the third frame of image 2 takes the
		// down arrow's place, except in mode 18.
		if (this.selectedIndex != 0) {
			g.setClip(arrowX, topY - arrow, arrowWidth, arrowHeight);
			g.drawImage(arrows, arrowX, topY - arrow, 20);
		}
		int bottomY = topY + (textHeight - arrowHeight);
		if (this.selectedIndex + linesPerPage < lineCount) {
			g.setClip(arrowX, bottomY + arrow, arrowWidth, arrowHeight);
			g.drawImage(arrows, arrowX, bottomY + arrow - arrowHeight, 20);
		} else if (mode != 18) {
			g.setClip(arrowX, bottomY + arrowHeight, arrowWidth, arrowHeight);
			g.drawImage(arrows, arrowX, bottomY - arrowHeight, 20);
		}
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		if (dialog) {
			Image portrait;
			if (altBubble) {
				portrait = (Image) loadImage(91);
			} else {
				portrait = (Image) loadImage(92);
			}
			g.drawImage(portrait, bubbleX + 1, bubbleY + 1, 20);
		}
	}

	/**
	 * Image 86 holds five frames side by side; side 1 picks frame swayAngle * 5 >> 10, e.g. 600
	 * gives 2, and any other side frame 0. The clip is intersected, not replaced, so callers reset
	 * it afterwards, as paintMap does.
	 */
	final void drawBuoy(int x, int y, int side, Graphics g) {
		Image buoyImg;
		int buoyHeight = (buoyImg = (Image) loadImage(86)).getHeight();
		int frameWidth = buoyImg.getWidth() / 5;
		int offset;
		if (side == 1) {
			offset = swayAngle * 5 >> 10;
		} else {
			offset = 0;
		}
		g.clipRect(x - (frameWidth >> 1), y - buoyHeight, frameWidth, buoyHeight);
		g.drawImage(buoyImg, x - (frameWidth >> 1) - offset * frameWidth, y - buoyHeight, 20);
	}

	/**
	 * Pages by linesPerPage; returns true when down or fire is pressed on the last page, which
	 * callers take as closing the text. Inputs are consumed.
	 */
	public final boolean advanceSelection() {
		int linesPerPage = textHeight / bodyFont.getHeight();
		if (upHeld && selectedIndex > 0) {
			selectedIndex -= linesPerPage;
		}
		if (downHeld || fireHeld) {
			if (selectedIndex + linesPerPage >= lineCount) {
				clearInputs();
				return true;
			}
			selectedIndex += linesPerPage;
		}
		clearInputs();
		return false;
	}

	/**
	 * Draws count sparkles placed by a seeded hash sequence restarted on every call, so the same
	 * time gives the same picture. Each has speed 8..15, rises as time grows and wraps over
	 * height, and sways between two hashed x offsets blended over each 128 phase units; one phase
	 * band in four draws a plus sign, the rest a dot.
	 */
	public static final void drawSparkles(int width, int height, int offsetX, int offsetY, int time, int count,
			Graphics g) {
		int seed = -1644122275;
		g.setColor(0xb0b0fe);
		// offsetX and offsetY shift the field in 1/1024 units of its size; 0 leaves it in place.
		int shiftX = 1023 * offsetX / width;
		int shiftY = 1023 * offsetY / height;
		for (int i = 0; i < count; i++) {
			int speed = ((seed = (seed + 1) * -1644122275) >> 24 & 7) + 8;
			int phase = (time * speed >> 8) + (seed >> 8);
			int sparkY = (-phase - shiftY & 0x3ff) * height >> 10;
			int baseX = width * ((seed * (phase >> 10) >> 16) - shiftX & 0x3ff) >> 10;
			int blend = phase << 3 & 0x3ff;
			int step;
			int nextStep = (step = phase >> 7) + 1;
			int stepSeed = step + (-1644122275 + speed);
			int nextSeed = nextStep + (-1644122275 + speed);
			int wobbleA = stepSeed * -1644122275 & 0x3ff;
			int wobbleB = nextSeed * -1644122275 & 0x3ff;
			int sparkX = baseX + ((width >> 5) - ((((wobbleB - wobbleA) * blend >> 10) + wobbleA) * width >> 14));
			switch (phase + seed >> 4 & 3) {
			case 0:
				g.drawLine(sparkX - 1, sparkY, sparkX + 1, sparkY);
				g.drawLine(sparkX, sparkY - 1, sparkX, sparkY + 1);
				break;
			default:
				g.drawLine(sparkX, sparkY, sparkX, sparkY);
				break;
			}
		}
	}

	// builds the PLTE (and optional tRNS) chunks for a stored sprite
	public static final byte[] decodePngBytes(int id, int side) {
		// The palette resource holds one record per side, and earlier ones are skipped by length:
		// a flag byte, a colour count with two bytes per colour and a 4-byte CRC, and when the
		// flag is 1 an alpha count with one byte each plus a CRC.
		try {
			byte[] transparency = null;
			DataInputStream stream = GameResources.openStream(id);
			int alphaCount = 0;
			for (int index = 0; index < side; index++) {
				byte skippedAlpha = stream.readByte();
				stream.skip((stream.read() << 1) + 4);
				if (skippedAlpha == 1) {
					stream.skip(stream.read() + 4);
				}
			}
			byte hasAlpha = stream.readByte();
			int paletteLen;
			// The palette chunk is 3 bytes per colour plus 12 for length, type and CRC, e.g. 16
			// colours give 60 bytes; the upper two length bytes stay zero.
			byte[] palette = new byte[(paletteLen = stream.read() * 3) + 12];
			palette[2] = (byte) (paletteLen >> 8 & 0xff);
			palette[3] = (byte) (paletteLen & 0xff);
			palette[4] = 0x50;
			palette[5] = 0x4c;
			palette[6] = 0x54;
			palette[7] = 0x45;
			int pos = 8;
			for (int index = 0; index < paletteLen; index += 3) {
				// RGB565 to RGB888
				short rgb = stream.readShort();
				// The low bits of each channel stay zero, e.g. 0xFFFF becomes 0xF8, 0xFC, 0xF8.
				byte red = (byte) ((rgb >> 11 & 0x1f) << 3);
				byte green = (byte) ((rgb >> 5 & 0x3f) << 2);
				byte blue = (byte) ((rgb & 0x1f) << 3);
				palette[pos++] = red;
				palette[pos++] = green;
				palette[pos++] = blue;
			}
			int crcValue = stream.readInt();
			palette[pos++] = (byte) (crcValue >> 24 & 0xff);
			palette[pos++] = (byte) (crcValue >> 16 & 0xff);
			palette[pos++] = (byte) (crcValue >> 8 & 0xff);
			palette[pos] = (byte) (crcValue & 0xff);
			if (hasAlpha == 1) {
				(transparency = new byte[(alphaCount = stream.read()) + 12])[3] = (byte) alphaCount;
				transparency[4] = 0x74;
				transparency[5] = 0x52;
				transparency[6] = 0x4e;
				transparency[7] = 0x53;
				for (int index = 0; index < alphaCount + 4; index++) {
					transparency[8 + index] = stream.readByte();
				}
			}
			stream.close();
			paletteLen += 12;
			byte[] result;
			if (hasAlpha == 1) {
				alphaCount += 12;
				result = new byte[paletteLen + alphaCount];
				System.arraycopy(transparency, 0, result, paletteLen, alphaCount);
			} else {
				result = new byte[paletteLen];
			}
			System.arraycopy(palette, 0, result, 0, paletteLen);
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Does nothing during a transition, which is why enterPendingMode leaves the track to
	 * pickTransition through needsReset; when soundDelay is set, it waits 2 s once before playing.
	 */
	private void playSound(int id, int loops) {
		if (mode == 1) {
			return;
		}
		if (soundDelay) {
			try {
				Thread.sleep(2000L);
			} catch (Exception e) {
			}
			soundDelay = false;
		}
		musicPlayer.play(id, loops);
	}

	public final void onEvent(int value) {
		super.onEvent(value);
	}

	/**
	 * True when either debugFlag or cheatUnlocked is set.
	 */
	public static final boolean isUnlocked() {
		if (!debugFlag && !cheatUnlocked) {
			return false;
		}
		return true;
	}

	/**
	 * Sets the starting state before any tick: intro idle, mode 0 (which the first tick turns into
	 * the map intro), every level marked cleared, no stored results, and instance for setProgress.
	 * The Random seeded here feeds randomBetween.
	 */
	public void initGame() {
		setupBase();
		dialogState = -1;
		dialogDeadline = -1;
		pendingAction = 0;
		musicOn = true;
		altBubble = false;
		levelCleared = new boolean[] {
				true, true, true, true,
				true, true, true, true,
				true, true, true, true,
				true, true, true, true,
				true, true
		};
		savedResults = new int[18][];
		endgameUnlocked = false;
		mode = 0;
		awaitingChoice = false;
		frameIndex = 1;
		maxFrame = 5;
		firstBounce = true;
		backdropIds = new int[] { 0, 2, 6, 8, 12 };
		backdropIndex = 0;
		replayMusic = false;
		soundDelay = false;
		getAppProperty("H3GGAMEURL");
		memoryOverlay = false;
		skipMenuIcon = false;
		suppressPause = false;
		lastSelected = 0;
		instance = this;
		GameScreen.random = new Random(System.currentTimeMillis());
		menuIcon = GameResources.getImage(3);
	}

	public void destroyGame() {
		teardownBase();
	}
}
