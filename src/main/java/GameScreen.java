/*
 * Runs a side-scrolling framing game on a full-screen MIDP Canvas, plus a timed splash screen
 * reached through the second constructor. After setLevelAndMode, loadPhase(2) to loadPhase(5) must
 * run once each in that order: they read one level record, load images, turn tile counts into
 * pixels and build the depth-sorted renderList. Each tick updateWorld moves the camera position
 * and the on-screen frame in fixed point (1024 units per pixel). After the end-level key it scores
 * the sprites inside the frame and checks mission goals, and drawFrame paints the scene and a HUD.
 * The splash decrypts an embedded blob with RC4 keyed by a SHA-1 digest, and its licenseState
 * counter gates openResource and the random seed.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Canvas implements Runnable
{
    /**
     * Horizontal loop length of the level. Phase 2 stores it as a count of ground tiles and phase
     * 4 multiplies it by the ground tile width, so it holds pixels only from then on; every x
     * position wraps modulo it.
     */
    private int worldWidth;
    /**
     * Level height in pixels, a byte from the level record times 16; world y grows downward and
     * spawn heights are measured up from this bottom.
     */
    private int worldHeight;
    /**
     * Repeat width of the scenery layer: a count of cloudTile widths after phase 2, pixels after
     * phase 4.
     */
    private int sceneryWidth;
    /**
     * World pixel column of the screen's left edge, copied from playerX each tick after wrapping;
     * scrollY is the matching top row.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Moves with velocityX like playerX but is never wrapped, so the sparkle layer scrolls
     * smoothly across the world seam.
     */
    public int trailX;
    /**
     * Camera position in fixed point with 10 fractional bits, so 5 pixels is 5120. playerY is kept
     * between 0 and (worldHeight - screenHeight) << 10.
     */
    private int playerX, playerY;
    /**
     * Fixed-point units per time unit of updateWorld, each clamped to -80..80.
     */
    private int velocityX, velocityY;
    /**
     * Direction flags set by handleKeyDown; updateWorld tests the four diagonals before the single
     * directions, so a pair wins over its parts.
     */
    private boolean thrustUp;
    private boolean thrustDown;
    private boolean thrustLeft;
    private boolean thrustRight;
    /**
     * Parallax layer offsets, each wrapped into its own repeat width in updateWorld and read by
     * drawBackground.
     */
    private int cloudOffset, bushOffset, mountainOffset, sceneryOffset;
    /**
     * Per-level list of bush image numbers, added to 26 when loading; the images are drawn side by
     * side as one repeating strip.
     */
    private int[] tileIndices;
    /**
     * Play clock that advances only while the level is running; the value / 500 % 2 tests use it
     * for blinking, and particles and the special sprite are timed from it.
     */
    private int frameTick;
    private int elapsedTicks;
    private int topGroundColor;
    private int bottomGroundColor;
    private int backgroundColor;
    /**
     * Frame centre on screen in fixed point; cameraX drifts within cameraRange of cameraCenterX
     * and cameraY within cameraRange of cameraTargetY.
     */
    private int cameraX, cameraY;
    /**
     * True from the end-level key until 1000 units after the tally; it switches updateWorld and
     * drawFrame to their result branches.
     */
    private boolean levelEnded;
    /**
     * False only between the end-level key and the single tally pass that follows it.
     */
    private boolean scoreTallied;
    private int resultTimer;
    private int phaseTimer;
    private boolean flashScreen;
    private boolean bonusPending;
    /**
     * roundScore is the shot being tallied, totalScore the banked sum, displayScore what the HUD
     * shows while the bonus bar counts up, and shotsUsed the shots spent against getShotLimit.
     */
    private int roundScore, totalScore, displayScore, shotsUsed;
    private boolean shotPending;
    /**
     * bonusShots raise the shot limit, rewardCount alternates time and shot rewards, and
     * comboCount counts sprites caught in the current tally and multiplies its score.
     */
    private int bonusShots, rewardCount, comboCount;
    /**
     * Screen centre y in fixed point: screenHeight << 9 equals (screenHeight / 2) << 10. It is
     * static, so every constructor call resets it for all instances.
     */
    private static int cameraCenterY;
    private int cameraCenterX;
    /**
     * Rest point for cameraY. It leaves cameraCenterY only while the world scroll is pinned at the
     * top or bottom, and by at most cameraOffsetY.
     */
    private int cameraTargetY;
    private int cameraRange;
    private int cameraOffsetY;
    private boolean bonusActive;
    private int bonusTimer;
    /**
     * Column of playerImage shown as the frame: 0 idle, 1 when a sprite is framed or a mission
     * stage is open, 2 when the stage goal is met, which drawFrame shows as column 1 plus the
     * alert icon.
     */
    private int threatLevel;
    /**
     * frameBorder is the frame's white edge width and frameGap the extra caption strip below it,
     * both derived from the frame width in phase 5.
     */
    private int frameBorder;
    public static int frameGap;
    /**
     * Zero-based index of the level record read from resource 117.
     */
    private int levelIndex;
    /**
     * Set once time runs out and never cleared in this class; other classes read it.
     */
    public boolean isTimeUp;
    private boolean timeOut;
    private int timeRemaining;
    /**
     * Game mode 0 to 3: even spawn types belong to modes 0 and 2, odd ones to modes 1 and 3, and
     * only modes 0 and 1 check mission goals.
     */
    private int mode;
    /**
     * Non-zero selects a special background sprite image, 74 + state - 1; the sprite crosses the
     * screen starting at specialDeadline.
     */
    private int specialState;
    private int specialDeadline;
    private int summaryTicks;
    /**
     * One bit per sprite typeId caught in any tally, reported by getSaveState.
     */
    private int collectedMask;
    private Image groundTile;
    private Image cloudTile;
    private Image[] bushImages;
    private Image mountainImage;
    private Image playerImage;
    private Image alertIcon;
    private Image shotIcon;
    private Image unusedImage;
    /**
     * Rows of [type, x, bottom height, top height] in pixels; the top equals the bottom until
     * phase 5 lifts kind-2 tiles to a nearby kind-3 tile.
     */
    private int[][] staticTileSpawns;
    /**
     * Rows of [type, x, bottom height, copy of bottom height] for scenery, in pixels.
     */
    private int[][] scenerySpawns;
    private Image[] tileImages;
    /**
     * Width and height of each loaded tile type at index 2 * type and 2 * type + 1.
     */
    private int[] tileSizes;
    private Image[] sceneryImages;
    private Image digitsImage;
    private Image timeBarImage;
    private Image bonusIcon;
    private Image particleImage;
    private Image bonusBanner;
    private Image specialImage;
    /**
     * One row per coin drawn over the tally screen: screen x, screen y and a start delay of 0 to 9
     * draw calls.
     */
    private int[][] coinSparkles;
    /**
     * Rows of [alive, x, y, lifetime, birth tick, x-direction flip, y-direction flip];
     * bigParticles keeps x and y in fixed point, smallParticles keeps them in plain pixels and
     * leaves the last two slots unused.
     */
    private int[][] bigParticles;
    private int[][] smallParticles;
    private boolean scoredThisRound;
    private boolean roundComplete;
    private boolean resultSaved;
    public int stageIndex;
    public int[] stageTargets;
    /**
     * Seven values per sprite record that the mode allows; phase 5 passes the type and columns 3
     * to 6 to MovingSprite and then drops the table.
     */
    private int[][] spawnTable;
    public static MovingSprite[] movingSprites;
    /**
     * Indices into renderList of up to 20 on-screen collidable tiles and scenery, rebuilt each
     * tick and padded with -1.
     */
    public static int[] hitIndices = new int[20];
    public static Random random;
    private int renderOffsetX;
    private int renderOffsetY;
    private int bestScore;
    /**
     * Twelve-value snapshot header for the best shot and for the completing shot; the matching
     * sprite records sit in savedSprites and savedResultSprites.
     */
    private int[] savedStageState;
    private int[] savedResultState;
    private int[][] savedSprites;
    private int[][] savedResultSprites;
    private Font font;
    /**
     * Total score at which the next reward is given; it rises in steps of 1000.
     */
    private int nextBonusThreshold;
    /**
     * Time granted by the next time reward, shown in seconds as bonusReward / 1000 and lowered by
     * 10000 after each grant, down to 0.
     */
    private int bonusReward;
    private int messageTimer;
    private String[] messageLines;
    public static RenderItem[] renderList;
    private boolean[] framedTypes;
    private boolean[] framedUnharmed;
    /**
     * heartCount and gemCount are counted during one checkStageCompleted call and reset at its
     * end.
     */
    private int heartCount;
    private int gemCount;
    private int lastHitType;
    /**
     * Counts down in updateWorld after a shot; while positive the frame and the shot counter
     * blink.
     */
    private static int blinkTimer = 0;
    /**
     * Index of the level-ended flag in the summary array built by getSaveState.
     */
    public static int finishedSlot = 3;
    private int drawX, drawY;
    /**
     * True only inside renderPreview; drawBackground skips particles and sparkles while it is set.
     */
    private boolean previewing;
    /**
     * Filled with decimal strings by loadStringTable, then passed through decodeString one entry
     * per splash paint call; the license checks hash two of the entries.
     */
    private static String[] stringTable = new String[20];
    /**
     * Encrypted payload: a version byte, seven header bytes, then RC4 ciphertext. loadStringTable
     * replaces it with the decrypted bytes and then sets it to null.
     */
    private static byte[] encryptedBlob = {
        2, -66, -91, 12, -5, 107, -73, -1, -116, 119, 81, 23, -9, -86, 89, 13,
        19, -94, -111, 53, 80, -86, -79, -34, -89, -124, -109, 64, 55, -48, 40, -67,
        -36, 82, 43, 96, 25, 6, 10, -58, -110, -92, -74, -18, -127, -23, -93, -88,
        73, 85, -94, 21, 87, -81, -119, -45, 123, 51, 9, -91, 55, -109, 39, -2,
        -96, -103, -27, 114, 37, 100, 105, -80, 28, -1, 46, -31, 116, -8, -9, -85,
        -53, -80, 57, 19, 75, -84, -95, -8, -101, 18, 10, 111, 69, 3, -73, 2,
        -56, 7, -79, -53, -83, 43, 21, 126, 78, 74, 14, -115, -127, -96, 113, 37,
        -1, 52, -98, -107, -17, -116, -101, 102, -87, 115, -54, 18, 113, -57, 94, 8,
        123, 93, 27, 58, 45, 85, 36, 113, -117, -33, -84, 70, 116, -127, 36, -87,
        23, 2, -88, -122, -40, 97, -125, -110, 65, 74, -89, 28, -118, -117, 107, -42,
        -125, 125, 89, 3, 13, -2, -49, -88, -73, 82, 13, 118, 80, -103, 10, -38,
        -61, 105, 93, -31, 81, -61, -109, 116, 48, -4, 106, -17, 97, -44, -101, 53,
        -124, -24, -45, -8, -44, 61, 127, -15, -68, -55, -18, 26, -37, -19, 57, -119,
        -120, -122, 105, 94, -119, -13, 117, -99, -89, -34, -94, -6, 0, -35, -52, 122,
        122, 114, 9, 56, -51, -98, 93, -68, -109, -113, -15, -38, 85, 66, 77, -30,
        -61, -110, -110, -47, 63, 89, -44, 124, 122, 50, -16, 76, 11, -1, -87, 100,
        -108, 67, -81, 83, -19, -12, -73, 64, 80, 44, 45, 68, 86, -15, -55, 9,
        19, -21, -58, -21, 96, -62, -117, 48, -3, 39, 59, 58, -6, -118, -86, -34,
        2, 3, -34, 23, -78, -120, -76, 40, -6, -45, -49, 12, 84, -124, -122, -127,
        -27, 29, 113, -4, -57, 57, 125, 110, -55, -76, -77, 38, 72, 107, -109, -81,
        41, 7, 41, -74, 112, 41, -21, -122, -114, -34, 114, -120, -102, 0, 18, 61,
        21, -82, -47, 96, 120, -59, 14, -42, -81, 116, -105, -70, 101, -49, -79, 123,
        -117, -116, -41, 111, -13, 9, 49, -52, 61, -53, 71, -31, 52, -91, 55, -47,
        -52, 28, 42, -29, -8, 70, 106, 20, -29, -5, 19, -71, 71, 108, 15, -1,
        -91, -70, 111, 25, -94, 3, -87, 65, -31, 114, 36, -121, 118, 7, -125, -109,
        97, 2, 28, 51, -111, -35, 67, 81, -55, -94, -1, -116, -54, -19, 118, 126,
        -52, 26, 33, -73, -125, 115, -28, 10, -104, 96, -53, -68, 95, -55, 122, 53,
        -30, -42, -34, 105, 56, -116, 71, 104, -22, -109, -126, -38, -87, 119, -81, -35,
        -63, -89, -48, -72, 37, 97, 25, -127, -12, 56, 75, 14, -97, -54, 18, 5,
        88, 64, 85, 110, 67, -33, -9, 12, -68, 21, -105, -71, -70, 37, -79, -84,
        -90, 5, 39, -74, 112, 36, -80, 56, -29, 118, 121, -113, -78, -57, -25, -35,
        -97, 17, -48, 118, 78, -84, 31, 2, -68, -31, 28, -68, -110, -124, -52, 26,
        -36, 61, 78, 127, 82, -112, -50
    };
    private int decodeIndex = 0;
    /**
     * The splash loop adds 64 per shown frame and stops at 2048, so it lasts 32 shown frames.
     */
    private int frameDelayMs;
    private long runDurationMs;
    /**
     * Static, so it is shared by all instances and reset by the MIDlet constructor; the license
     * checks subtract it.
     */
    private static long elapsedMs;
    private static MIDlet midlet;
    private Image logoImage;
    /**
     * The first byte of the blob must equal this or decryptPayload rejects it.
     */
    private byte headerVersion = 2;
    /**
     * RC4 permutation, kept with its two indices between rc4Crypt calls so a stream can be
     * processed in pieces.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4IndexI;
    private int rc4IndexJ;
    /**
     * SHA-1 chaining words A to E.
     */
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;
    /**
     * Counts processed bits rather than bytes: each 64-byte block adds 512.
     */
    private long totalBytes;
    /**
     * Bytes waiting in blockBuffer, from 0 to 63.
     */
    private int bufferLength;
    private byte[] blockBuffer;
    private int[] wordBuffer;
    /**
     * 0 until the splash thread finishes; openResource, getSeedTime and paint treat any value of
     * at least 1 as activated.
     */
    private static int licenseState = 0;
    /**
     * Bytes drawn as text in the top-left corner of the splash screen.
     */
    private static byte[] encodedUrl = {115, 105, 116, 101, 46, 101, 120, 97, 109, 112, 108, 101};
    /**
     * checkIntA and checkIntB are the values compared by checkLicenseA and checkLicenseB.
     */
    private static int checkIntC = -1620181059;
    private static long checkLongC = -93731927;
    private static int checkIntA = -72193853;
    private static long checkLongA = -1249893607;
    private static int checkIntD = 183730398;
    private static long checkLongD = 466737406;
    private static int checkIntE = 19526;
    private static long checkLongE = 19526;
    private static int checkIntF = 1610905478;
    private static long checkLongF = -126577053;
    private static int checkIntG = 3170756;
    private static long checkLongG = -1484669029;
    private static int checkIntH = -2125584492;
    private static long checkLongH = 1610905478;
    private static int checkIntB = 2041371898;
    private static long checkLongB = -155481075;
    private static int checkIntI = -1620181059;
    private static long checkLongI = 333655046;
    private static int checkIntJ = -1634563036;
    private static long checkLongJ = 808758534;

    /**
     * Sets starting values for a play session. The random generator is seeded through getSeedTime,
     * so it uses the clock only after activation and seed 0 before it.
     */
    public GameScreen()
    {
        scoreTallied = true;
        flashScreen = false;
        bonusPending = true;
        threatLevel = 0;
        timeRemaining = 100000;
        summaryTicks = 0;
        stageIndex = 0;
        // Number of stages each mission needs, indexed by SpongeBob.getWorldOffset(). A missing
        // entry throws when that mission is checked or drawn.
        stageTargets = new int[]{1, 1, 1, 2, 2, 2, 1, 2, 3, 2, 3, 2, 5, 2, 4, 2, 2, 5};
        savedStageState = new int[12];
        savedResultState = new int[12];
        nextBonusThreshold = 1000;
        bonusReward = 30000;
        messageTimer = 0;
        framedTypes = new boolean[8];
        framedUnharmed = new boolean[8];
        heartCount = 0;
        gemCount = 0;
        previewing = false;
        // Frame rest points start at the screen centre in fixed point: on a 176 x 208 screen
        // cameraCenterX is 88 << 10 = 90112 and cameraCenterY is 104 << 10 = 106496.
        cameraCenterY = GameMIDlet.screenHeight << 9;
        cameraCenterX = GameMIDlet.screenWidth << 9;
        cameraTargetY = GameMIDlet.screenHeight << 9;
        GameScreen.random    = new Random(getSeedTime());
        font                 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    /**
     * Turns the one-based start level into the zero-based record index and stores the mode; it
     * must run before loadPhase(2), which reads both.
     */
    public final void setLevelAndMode(int startAt, int playerCount)
    {
        levelIndex = startAt - 1;
        mode = playerCount;
    }

    /**
     * Loads one stage of level setup. Phase 2 reads the level record and the first images, phase 3
     * loads scenery images, phase 4 loads the remaining images and converts widths to pixels, and
     * phase 5 builds sprites and renderList and runs one zero-length update. Each phase uses what
     * the earlier ones set. Other phase numbers only collect garbage and reset blinkTimer.
     */
    public final void loadPhase(int phase)
    {
        System.gc();
        blinkTimer = 0;
        switch (phase)
        {
            case 2:
            {
                int backgroundSet = 0;
                // The resource starts with one byte, then one short per level; skipping levelIndex
                // * 2 bytes and reading that short gives how far to skip, counted from just after
                // it, to reach the level's data. For levelIndex 2 the third short is read.
                DataInputStream dis = GameResources.openStream(117);
                try
                {
                    dis.readByte();
                    dis.skip((levelIndex) * 2);
                    dis.skip(dis.readShort());
                    this.worldWidth = dis.read();
                    int count = dis.read();
                    staticTileSpawns = new int[count][4];
                    for (int i = 0; i < count; ++i)
                    {
                        staticTileSpawns[i][0] = dis.read();
                        // x is stored as a short in 16-pixel units and the bottom height as a byte
                        // in the same units, so a stored 5 means 80 pixels.
                        staticTileSpawns[i][1] = dis.readShort() * 16;
                        staticTileSpawns[i][2] = dis.read() * 16;
                        staticTileSpawns[i][3] = staticTileSpawns[i][2];
                    }
                    this.sceneryWidth = (dis.read());
                    count = dis.read();
                    scenerySpawns = new int[count][4];
                    for (int i = 0; i < count; ++i)
                    {
                        scenerySpawns[i][0] = dis.read();
                        scenerySpawns[i][1] = dis.readShort() * 16;
                        scenerySpawns[i][2] = dis.read() * 16;
                        scenerySpawns[i][3] = scenerySpawns[i][2];
                    }
                    count = dis.read();
                    tileIndices = new int[count];
                    for (int i = 0; i < count; ++i)
                    {
                        tileIndices[i] = dis.read();
                    }
                    // Selects the pair of ground and cloud images (20 + 2 * set and 21 + 2 * set)
                    // and the fill colours chosen further down.
                    backgroundSet = dis.read();
                    this.specialState = dis.read();
                    if (this.specialState != 0)
                    {
                        int x;
                        // A level with a special sprite shows it only on 30 in 100 random draws;
                        // its start time is up to 99999 play-clock units ahead.
                        if (((x = Math.abs(random.nextInt())) % 100) < 30)
                        {
                            this.specialDeadline = this.frameTick + (x % 100000);
                        }
                        else
                        {
                            this.specialState = 0;
                        }
                    }
                    this.worldHeight = (dis.read() * 16);
                    this.spawnTable = new int[24][7];
                    int t = 0;
                    int z[] = new int[7];
                    // All 24 records of seven bytes are read even when dropped, so the stream
                    // stays aligned for the next field. The type is stored plus one, so a 0 byte
                    // gives -1 and the record is dropped.
                    for (int i = 0; i < 24; ++i)
                    {
                        z[0] = dis.read() - 1;
                        z[1] = dis.read();
                        z[2] = dis.read();
                        z[3] = dis.read() * 16;
                        z[4] = dis.read() * 16;
                        z[5] = dis.read() * 16;
                        z[6] = dis.read() * 16;
                        // Converts the stored bottom height to a top y in world pixels: with
                        // worldHeight 320, bottom height 32 and sprite height 48, y = 320 - (32 +
                        // 48) = 240.
                        z[4] = this.worldHeight - (z[4] + z[6]);
                        if (((z[0] >= 0)) && (isSpawnAllowed(z[0])))
                        {
                            for (int index = 0; index < z.length; ++index)
                            {
                                this.spawnTable[t][index] = z[index];
                            }
                            ++t;
                        }
                    }
                    System.gc();
                    // Only the kept records get a sprite slot; phase 5 fills slots 0 to t - 1 from
                    // spawnTable rows in the same order.
                    movingSprites = new MovingSprite[t];
                }
                catch (IOException ex) { }
                try { dis.close(); } catch (IOException ex) { }

                SpongeBob.setProgress(22);
                // Images load only while their field is null, so later passes on this instance
                // keep the images already loaded.
                if (groundTile == null)
                {
                    groundTile = ((Image) SpongeBob.loadImage(20 + ((backgroundSet) * 2)));
                }
                if (cloudTile == null)
                {
                    cloudTile = ((Image) SpongeBob.loadImage(21 + ((backgroundSet) * 2)));
                }
                if (bushImages == null)
                {
                    bushImages = new Image[tileIndices.length];
                    for (int i = 0; i < bushImages.length; ++i)
                    {
                        bushImages[i] = ((Image) SpongeBob.loadImage(26 + tileIndices[i]));
                    }
                }
                if (mountainImage == null)
                {
                    mountainImage = ((Image) SpongeBob.loadImage(31));
                }
                SpongeBob.setProgress(25);
                if (tileImages == null)
                {
                    // Only tile types used by this level are loaded; tileSizes records each loaded
                    // image's width and height for culling and for the SpawnedObject sizes in
                    // phase 5.
                    tileImages = new Image[24];
                    tileSizes = new int[48];
                    for (int i = 0; i < staticTileSpawns.length; ++i)
                    {
                        if ((tileImages[staticTileSpawns[i][0]] == null))
                        {
                            tileImages[staticTileSpawns[i][0]] = ((Image) SpongeBob.loadImage(getTileImageIndex(staticTileSpawns[i][0])));
                            (tileSizes[(staticTileSpawns[i][0] * 2) + 0]) = (tileImages[staticTileSpawns[i][0]].getWidth());
                            (tileSizes[(staticTileSpawns[i][0] * 2) + 1]) = (tileImages[staticTileSpawns[i][0]].getHeight());
                        }
                    }
                }
                SpongeBob.setProgress(35);
                // Fill colours are 0xRRGGBB values; backgroundSet 1 and 2 change only the top
                // colour.
                this.bottomGroundColor = 26282;
                this.topGroundColor = 14540253;
                this.backgroundColor = 21947;
                if ((backgroundSet == 1))
                {
                    this.topGroundColor = 16772812;
                    this.backgroundColor = 21947;
                }
                else
                {
                    if ((backgroundSet == 2))
                    {
                        this.topGroundColor = 14548940;
                        this.backgroundColor = 21947;
                    }
                }
                break;
            }

            case 3:
                if (sceneryImages == null)
                {
                    // Scenery images are loaded only for the types this level spawns. Other slots
                    // stay null.
                    sceneryImages = new Image[21];
                    for (int i = 0; i < scenerySpawns.length; ++i)
                    {
                        if ((sceneryImages[scenerySpawns[i][0]] == null))
                        {
                            sceneryImages[scenerySpawns[i][0]] = ((Image) SpongeBob.loadImage(getSceneryImageIndex(scenerySpawns[i][0])));
                        }
                    }
                }
                break;

            case 4:
                SpongeBob.setProgress(65);
                if (((this.specialState != 0)) && (this.specialImage == null))
                {
                    // Special image numbers start at 74 for state 1.
                    this.specialImage = ((Image) SpongeBob.loadImage(74 + this.specialState - 1));
                }
                if (this.playerImage == null)
                {
                    this.playerImage = ((Image) SpongeBob.loadImage(76));
                }
                SpongeBob.setProgress(70);
                if (this.shotIcon == null)
                {
                    this.shotIcon = ((Image) SpongeBob.loadImage(82));
                }
                if (this.unusedImage == null)
                {
                    this.unusedImage = ((Image) SpongeBob.loadImage(-1));
                }
                if (this.alertIcon == null)
                {
                    this.alertIcon = ((Image) SpongeBob.loadImage(77));
                }
                if (this.bonusBanner == null)
                {
                    this.bonusBanner = ((Image) SpongeBob.loadImage(78));
                }
                if (this.digitsImage == null)
                {
                    this.digitsImage = ((Image) SpongeBob.loadImage(79));
                }
                SpongeBob.setProgress(75);
                if (this.timeBarImage == null)
                {
                    this.timeBarImage = ((Image) SpongeBob.loadImage(80));
                }
                // Loads resource 81 without keeping the result; the tally screen asks for the same
                // resource again for each coin it draws.
                SpongeBob.loadImage(81);
                if (this.bonusIcon == null)
                {
                    this.bonusIcon = ((Image) SpongeBob.loadImage(83));
                }
                if (this.particleImage == null)
                {
                    this.particleImage = ((Image) SpongeBob.loadImage(84));
                }
                SpongeBob.setProgress(77);
                // Converts tile counts to pixels, so this phase must run once per level: 10 ground
                // tiles of 64 pixels make a 640-pixel world.
                this.worldWidth = (this.worldWidth * this.groundTile.getWidth());
                this.sceneryWidth = this.sceneryWidth * this.cloudTile.getWidth();
                break;

            case 5:
            {
                SpongeBob.setProgress(94);
                // Builds each sprite from its kept spawn record together with the ground tile
                // height and the world size.
                int sprLen = GameScreen.movingSprites.length;
                for (int i = 0; i < sprLen; ++i)
                {
                    int[] spawn = this.spawnTable[i];
                    int h = this.groundTile.getHeight();
                    GameScreen.movingSprites[i] = new MovingSprite(spawn[0], h, spawn[3], spawn[4], spawn[5], spawn[6], this.worldWidth, this.worldHeight);
                }
                // The table is released here, so phase 5 cannot be repeated without running phase
                // 2 again.
                this.spawnTable = null;
                System.gc();
                SpongeBob.setProgress(95);
                // The frame starts centred on the screen.
                this.cameraX = this.cameraCenterX;
                this.cameraY = GameScreen.cameraCenterY;
                // Ten particles of each size; all start dead because slot 0 is 0, so the first
                // update spawns them.
                this.bigParticles = new int[10][7];
                this.smallParticles = new int[10][7];
                // playerImage holds two frames side by side, so the frame width is half the image.
                // For a 120-pixel frame, frameBorder is 120 / 30 = 4 and frameGap is 28.
                this.frameBorder = (this.playerImage.getWidth() / 2 / 30);
                GameScreen.frameGap = 7 * this.frameBorder;
                // How far the frame may drift from its rest point: a fifth of the frame width, 24
                // pixels for a 120-pixel frame, in fixed point.
                this.cameraRange = ((this.playerImage.getWidth() / 2 / 5) << 10);
                // Furthest cameraTargetY may move from the screen centre: half the screen height
                // less half the frame height, less cameraRange and border plus gap. With a 320
                // screen, a 100-pixel frame, range 24, border 4 and gap 28 that is 160 - 50 - 24 -
                // 32 = 54 pixels.
                this.cameraOffsetY = (GameMIDlet.screenHeight / 2 - this.playerImage.getHeight() / 2 << 10) - this.cameraRange - ((this.frameBorder + GameScreen.frameGap) << 10);
                this.isTimeUp = false;
                // The camera starts at the bottom of the world.
                this.playerY = this.worldHeight - GameMIDlet.screenHeight << 10;
                // Holds every sprite, tile and scenery item once; sprites are placed first and the
                // sort below sets the real order.
                GameScreen.renderList = new RenderItem[this.staticTileSpawns.length + this.scenerySpawns.length + GameScreen.movingSprites.length];
                int outIndex = 0;
                for (int i = 0; i < GameScreen.movingSprites.length; ++i)
                {
                    GameScreen.renderList[outIndex] = GameScreen.movingSprites[i];
                    ++outIndex;
                }
                // Tiles of kind 2 take the height of the nearest kind-3 tile as their top.
                for (int i = 0; i < this.staticTileSpawns.length; ++i)
                {
                    if ((getTileKind(this.staticTileSpawns[i][0]) == 2))
                    {
                        int closestDistance = -1;
                        int p = -1;
                        for (int j = 0; j < this.staticTileSpawns.length; ++j)
                        {
                            if ((getTileKind(this.staticTileSpawns[j][0]) == 3))
                            {
                                int distance = Math.abs(this.staticTileSpawns[j][1] - this.staticTileSpawns[i][1]);
                                if (((closestDistance == -1) || (distance < closestDistance)))
                                {
                                    closestDistance = distance;
                                    this.staticTileSpawns[i][3] = this.staticTileSpawns[j][2];
                                    p = this.staticTileSpawns[j][2];
                                }
                                else
                                {
                                    if (((distance == closestDistance) && ((this.staticTileSpawns[j][2] > p)) && ((this.staticTileSpawns[j][2] < this.staticTileSpawns[i][2]))))
                                    {
                                        this.staticTileSpawns[i][3] = this.staticTileSpawns[j][2];
                                        p = this.staticTileSpawns[j][2];
                                    }
                                }
                            }
                        }
                    }
                }
                for (int i = 0; i < this.staticTileSpawns.length; ++i)
                {
                    // x is the item's centre; tileY comes from the top height and tileYEnd from
                    // the bottom height, equal unless a kind-2 tile was lifted. A 16-wide tile at
                    // x 32 with height 48 in a 320-pixel world gets x 40 and both y values 272.
                    int tileW = this.tileSizes[(this.staticTileSpawns[i][0] * 2) + 0];
                    int tileH = this.tileSizes[(this.staticTileSpawns[i][0] * 2) + 1];
                    int tileX = (this.staticTileSpawns[i][1] + (tileW >> 1));
                    int tileY = (this.worldHeight - (this.staticTileSpawns[i][3]));
                    int tileYEnd = (this.worldHeight - (this.staticTileSpawns[i][2]));
                    GameScreen.renderList[outIndex] = new SpawnedObject(i, tileX, tileY, tileW, tileH, 1, getTileKind(this.staticTileSpawns[i][0]), isGroundTile(this.staticTileSpawns[i][0]), tileYEnd);
                    ++outIndex;
                }
                for (int i = 0; i < this.scenerySpawns.length; ++i)
                {
                    int sceneryW = this.sceneryImages[this.scenerySpawns[i][0]].getWidth();
                    int sceneryH = this.sceneryImages[this.scenerySpawns[i][0]].getHeight();
                    int sceneryX = this.scenerySpawns[i][1] + (sceneryW >> 1);
                    int sceneryY = this.worldHeight - this.scenerySpawns[i][3];
                    int sceneryYBottom = this.worldHeight - this.scenerySpawns[i][2];
                    GameScreen.renderList[outIndex] = new SpawnedObject(i, sceneryX, sceneryY, sceneryW, sceneryH, 2, 1, isCollidableScenery(this.scenerySpawns[i][0]), sceneryYBottom);
                    ++outIndex;
                }
                // Sorting hands each item its index through setSortIndex; updateWorld(0) then sets
                // scroll, particles, hitIndices and sprite positions without advancing time, so
                // the first draw has data.
                sortDrawables(GameScreen.renderList);
                updateWorld(0);
                break;
            }
        }
    }

    /**
     * Even spawn types are kept in modes 0 and 2, odd types up to 17 in modes 1 and 3, and any
     * other type in every mode; type 4 in mode 1 is dropped.
     */
    private boolean isSpawnAllowed(int i)
    {
        switch (i)
        {
            case 0:
            case 2:
            case 4:
            case 6:
            case 8:
            case 10:
            case 12:
            case 14:
            case 16:
                if (((this.mode != 0)) && ((this.mode != 2)))
                {
                    return false;
                }
                return true;
            case 1:
            case 3:
            case 5:
            case 7:
            case 9:
            case 11:
            case 13:
            case 15:
            case 17:
                if (((this.mode != 1)) && ((this.mode != 3)))
                {
                    return false;
                }
                return true;
        }
        return true;
    }

    /**
     * Kind-3 tiles are the ones that kind-2 tiles take their top height from in phase 5; every
     * unlisted type is kind 1.
     */
    private static int getTileKind(int n)
    {
        switch (n)
        {
            case 4:
            case 17:
            case 20:
                return 3;

            case 5:
            case 6:
            case 18:
            case 19:
            case 21:
            case 22:
                return 2;
        }
        return 1;
    }

    /**
     * Collision flag for tiles; among types 0 to 23 only 11, 12, 14, 16 and 23 return false.
     */
    private boolean isGroundTile(int i)
    {
        switch (i)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
            case 15:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                return true;

        }
        return false;
    }

    /**
     * Collision flag for scenery, used when building renderList and so for hitIndices.
     */
    private boolean isCollidableScenery(int index)
    {
        switch (index)
        {
            case 1:
            case 3:
            case 4:
            case 6:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 16:
                return true;

        }
        return false;
    }

    /**
     * Tile types 0 to 23 map to resources 32 to 55 in order; any other type gives 0.
     */
    private int getTileImageIndex(int n)
    {
        switch (n)
        {
            case 0:
                return 32;

            case 1:
                return 33;

            case 2:
                return 34;

            case 3:
                return 35;

            case 4:
                return 36;

            case 5:
                return 37;

            case 6:
                return 38;

            case 7:
                return 39;

            case 8:
                return 40;

            case 9:
                return 41;

            case 10:
                return 42;

            case 11:
                return 43;

            case 12:
                return 44;

            case 13:
                return 45;

            case 14:
                return 46;

            case 15:
                return 47;

            case 16:
                return 48;

            case 17:
                return 49;

            case 18:
                return 50;

            case 19:
                return 51;

            case 20:
                return 52;

            case 21:
                return 53;

            case 22:
                return 54;

            case 23:
                return 55;

        }
        return 0;
    }

    /**
     * Scenery types map to resources from 56 upward in type order, skipping the types without an
     * image; unknown types give 0.
     */
    private int getSceneryImageIndex(int n)
    {
        switch (n)
        {
            case 0:
                return 56;

            case 1:
                return 57;

            case 2:
                // These scenery types have no resource and get -1.
                return -1;

            case 3:
                return 58;

            case 4:
                return 59;

            case 5:
                return 60;

            case 6:
                return 61;

            case 7:
                return -1;

            case 8:
                return -1;

            case 9:
                return 62;

            case 10:
                return 63;

            case 11:
                return 64;

            case 12:
                return 65;

            case 13:
                return 66;

            case 14:
                return 67;

            case 15:
                return 68;

            case 16:
                return 69;

            case 17:
                return 70;

            case 18:
                return 71;

            case 19:
                return 72;

            case 20:
                return 73;

        }
        return 0;
    }

    /**
     * Advances the game by n time units. While the level runs it updates the clock, thrust,
     * velocity, camera position with wrap, parallax layers, particles, the frame's drift,
     * hitIndices and every sprite, then re-sorts renderList and sets threatLevel. After the
     * end-level key it instead makes one tally pass, then waits 1000 units and returns to play
     * with the bonus animation and any threshold reward.
     */
    public final void updateWorld(int n)
    {
        if (GameScreen.blinkTimer > 0)
        {
            GameScreen.blinkTimer -= n;
        }
        this.elapsedTicks += n;
        if (this.levelEnded == false)
        {
            this.frameTick += n;
            // Time only runs down while isUnlocked() is false.
            if (((!SpongeBob.isUnlocked()) && (this.timeRemaining > 0)))
            {
                this.timeRemaining -= n;
            }
            // Once time runs out all thrust is cleared and handleKeyDown ignores further keys.
            if (((this.timeRemaining <= 0) && (!this.timeOut)))
            {
                this.timeRemaining = 0;
                this.timeOut = true;
                this.thrustUp = false;
                this.thrustDown = false;
                this.thrustLeft = false;
                this.thrustRight = false;
            }
            if (this.timeOut)
            {
                this.isTimeUp = true;
            }
            if (this.messageTimer > 0)
            {
                this.messageTimer -= n;
            }
            // After a tally the bonus runs for 2000 units, or until time-out, then the shot's
            // score is banked and the HUD score snaps to the total.
            if (this.bonusActive)
            {
                this.bonusTimer += n;
                if (((this.bonusTimer > 2000) || (this.timeOut)))
                {
                    this.totalScore += this.roundScore;
                    this.roundScore = 0;
                    this.displayScore = this.totalScore;
                    this.bonusActive = false;
                }
            }
            // Thrust per step is f = n / 8 (2 * n * 16 >> 8); diagonals add about 0.69 of it on
            // each axis (1/2 + 1/8 + 1/16). With n 64, f is 8 and each axis gets 4 + 1 + 0 = 5.
            if (this.thrustUp && this.thrustLeft)
            {
                int f = (2 * n * 16) >> 8;
                this.velocityX = this.velocityX - ((f >> 1) + (f >> 3) + (f >> 4));
                this.velocityY = this.velocityY - ((f >> 1) + (f >> 3) + (f >> 4));
            }
            else if (this.thrustDown && this.thrustLeft)
            {
                int f = (2 * n * 16) >> 8;
                this.velocityX = this.velocityX - ((f >> 1) + (f >> 3) + (f >> 4));
                this.velocityY = this.velocityY + ((f >> 1) + (f >> 3) + (f >> 4));
            }
            else if (this.thrustUp && this.thrustRight)
            {
                int f = (2 * n * 16) >> 8;
                this.velocityX = this.velocityX + ((f >> 1) + (f >> 3) + (f >> 4));
                this.velocityY = this.velocityY - ((f >> 1) + (f >> 3) + (f >> 4));
            }
            else if (this.thrustDown && this.thrustRight)
            {
                int f = (2 * n * 16) >> 8;
                this.velocityX = this.velocityX + ((f >> 1) + (f >> 3) + (f >> 4));
                this.velocityY = this.velocityY + ((f >> 1) + (f >> 3) + (f >> 4));
            }
            else if (this.thrustUp)
            {
                // A single direction adds the full n / 8, which is 8 for n 64.
                this.velocityY = (this.velocityY - ((2 * n * 16) >> 8));
            }
            else if (this.thrustDown)
            {
                this.velocityY = (this.velocityY + ((2 * n * 16) >> 8));
            }
            else if (this.thrustLeft)
            {
                this.velocityX = (this.velocityX - ((2 * n * 16) >> 8));
            }
            else if (this.thrustRight)
            {
                this.velocityX = (this.velocityX + ((2 * n * 16) >> 8));
            }
            // The per-axis speed limit of 80 moves 80 * n fixed units, 5 pixels for n 64.
            if ((this.velocityY > 80))
            {
                this.velocityY = 80;
            }
            if ((this.velocityY < -80))
            {
                this.velocityY = -80;
            }
            if ((this.velocityX > 80))
            {
                this.velocityX = 80;
            }
            if ((this.velocityX < -80))
            {
                this.velocityX = -80;
            }
            // An axis with no thrust toward its current direction loses n / 4 of speed per step
            // and stops at 0 rather than reversing; for n 64 that is 16.
            if (((!this.thrustDown) && (this.velocityY > 0)))
            {
                this.velocityY = (this.velocityY - ((n * 16) >> 6));
                if ((this.velocityY < 0))
                {
                    this.velocityY = 0;
                }
            }
            if (((!this.thrustUp) && (this.velocityY < 0)))
            {
                this.velocityY = (this.velocityY + ((n * 16) >> 6));
                if ((this.velocityY > 0))
                {
                    this.velocityY = 0;
                }
            }
            if (((!this.thrustRight) && (this.velocityX > 0)))
            {
                this.velocityX = (this.velocityX - ((n * 16) >> 6));
                if ((this.velocityX < 0))
                {
                    this.velocityX = 0;
                }
            }
            if (((!this.thrustLeft) && (this.velocityX < 0)))
            {
                this.velocityX = (this.velocityX + ((n * 16) >> 6));
                if ((this.velocityX > 0))
                {
                    this.velocityX = 0;
                }
            }
            this.playerY = (this.playerY + (this.velocityY * n));
            this.playerX = (this.playerX + (this.velocityX * n));
            this.trailX = (this.trailX + (this.velocityX * n));
            // Each layer offset moves by this step's pixel change, new playerX >> 10 minus last
            // tick's scrollX; the wrap of playerX comes later, so crossing the seam does not jump
            // the layers.
            this.cloudOffset += ((this.playerX >> 10) - this.scrollX);
            int bgWidth = this.cloudTile.getWidth();
            if ((this.cloudOffset > bgWidth))
            {
                this.cloudOffset = (this.cloudOffset - bgWidth);
            }
            if ((this.cloudOffset < 0))
            {
                this.cloudOffset = (bgWidth + this.cloudOffset);
            }
            this.bushOffset += ((this.playerX >> 10) - this.scrollX);
            // The bush strip repeats every sum of its image widths.
            bgWidth = 0;
            for (int i = 0; i < this.bushImages.length; i++)
            {
                bgWidth += this.bushImages[i].getWidth();
            }
            if ((this.bushOffset > bgWidth))
            {
                this.bushOffset = (this.bushOffset - bgWidth);
            }
            if ((this.bushOffset < 0))
            {
                this.bushOffset = (bgWidth + this.bushOffset);
            }
            this.mountainOffset += ((this.playerX >> 10) - this.scrollX);
            // The mountain image holds two frames, so one repeat is half its width.
            bgWidth = this.mountainImage.getWidth() / 2;
            if ((this.mountainOffset > bgWidth))
            {
                this.mountainOffset = (this.mountainOffset - bgWidth);
            }
            if ((this.mountainOffset < 0))
            {
                this.mountainOffset = (bgWidth + this.mountainOffset);
            }
            this.sceneryOffset += ((this.playerX >> 10) - this.scrollX);
            bgWidth = (this.sceneryWidth);
            if ((this.sceneryOffset >= bgWidth))
            {
                this.sceneryOffset = (this.sceneryOffset - bgWidth);
            }
            if ((this.sceneryOffset < 0))
            {
                this.sceneryOffset = (bgWidth + this.sceneryOffset);
            }
            // At the top of the world playerY is pinned at 0 and further upward motion moves
            // cameraTargetY instead, no further than cameraOffsetY above centre, where vertical
            // speed is zeroed. The else branch keeps the scroll pinned while the target is still
            // off centre and moves the target back first.
            if ((this.playerY < 0))
            {
                this.playerY = 0;
                if ((this.cameraTargetY > (cameraCenterY - this.cameraOffsetY)))
                {
                    this.cameraTargetY = this.cameraTargetY + (this.velocityY * n);
                    if ((this.cameraTargetY < (cameraCenterY - this.cameraOffsetY)))
                    {
                        this.cameraTargetY = (cameraCenterY - this.cameraOffsetY);
                        this.velocityY = 0;
                    }
                }
            }
            else if ((this.cameraTargetY < cameraCenterY))
            {
                this.playerY = 0;
                this.cameraTargetY = this.cameraTargetY + (this.velocityY * n);
                if ((this.cameraTargetY > cameraCenterY))
                {
                    this.cameraTargetY = cameraCenterY;
                }
            }
            // The bottom edge mirrors the top: the scroll is pinned at worldHeight - screenHeight
            // and the target may move cameraOffsetY below centre.
            if ((this.playerY > ((this.worldHeight - GameMIDlet.screenHeight) << 10)))
            {
                this.playerY = ((this.worldHeight - GameMIDlet.screenHeight) << 10);
                if ((this.cameraTargetY < (cameraCenterY + this.cameraOffsetY)))
                {
                    this.cameraTargetY = this.cameraTargetY + (this.velocityY * n);
                    if ((this.cameraTargetY > (cameraCenterY + this.cameraOffsetY)))
                    {
                        this.cameraTargetY = (cameraCenterY + this.cameraOffsetY);
                        this.velocityY = 0;
                    }
                }
            }
            else if ((this.cameraTargetY > cameraCenterY))
            {
                this.playerY = ((this.worldHeight - GameMIDlet.screenHeight) << 10);
                this.cameraTargetY = this.cameraTargetY + (this.velocityY * n);
                if ((this.cameraTargetY < cameraCenterY))
                {
                    this.cameraTargetY = cameraCenterY;
                }
            }
            // The world loops horizontally. In a 640-pixel world, playerX -2048 (minus 2 pixels)
            // becomes 655360 - 2048 = 653312, which is pixel 638.
            if ((this.playerX < 0))
            {
                this.playerX = ((this.worldWidth << 10) + this.playerX);
            }
            if ((this.playerX > (this.worldWidth << 10)))
            {
                this.playerX -= (this.worldWidth << 10);
            }
            // Big particles respawn at a random screen point with a lifetime of 1000 to 1999,
            // reusing the y random value. Live ones shift against the scroll change, jitter by up
            // to 319 fixed units per axis, flip direction on 5 in 100 draws and die after lifetime
            // * 7 play-clock units.
            for (int off = 0; off < this.bigParticles.length; ++off)
            {
                int rt;
                if ((this.bigParticles[off][0] == 0))
                {
                    rt = Math.abs(random.nextInt());
                    this.bigParticles[off][1] = ((rt % GameMIDlet.screenWidth) << 10);
                    rt = Math.abs(random.nextInt());
                    this.bigParticles[off][2] = ((rt % GameMIDlet.screenHeight) << 10);
                    this.bigParticles[off][3] = 1000 + (rt % 1000);
                    this.bigParticles[off][4] = this.frameTick;
                    this.bigParticles[off][5] = 0;
                    this.bigParticles[off][6] = 0;
                    this.bigParticles[off][0] = 1;
                }
                if ((this.bigParticles[off][0] == 1))
                {
                    // x is the new scroll position, moved one world width when it and the last
                    // scrollX lie on opposite sides of the seam, so the shift stays small: world
                    // 640, screen 176, scrollX 630 and x 2 give x 642 and a shift of -12 pixels.
                    int x = this.playerX >> 10;
                    if (((this.scrollX > (this.worldWidth - GameMIDlet.screenWidth)) && (x < GameMIDlet.screenWidth)))
                    {
                        x += this.worldWidth;
                    }
                    if (((this.scrollX < GameMIDlet.screenWidth) && (x > (this.worldWidth - GameMIDlet.screenWidth))))
                    {
                        x -= this.worldWidth;
                    }
                    this.bigParticles[off][1] += ((this.scrollX - x) << 10);
                    this.bigParticles[off][2] += ((this.scrollY - (this.playerY >> 10)) << 10);
                    rt = Math.abs(random.nextInt());
                    if ((this.bigParticles[off][5] == 1))
                    {
                        rt = -rt;
                    }
                    this.bigParticles[off][1] += rt % 320;
                    rt = Math.abs(random.nextInt());
                    if ((this.bigParticles[off][6] == 1))
                    {
                        rt = -rt;
                    }
                    this.bigParticles[off][2] += rt % 320;
                    if (((Math.abs(random.nextInt()) % 100) < 5))
                    {
                        this.bigParticles[off][5] = (this.bigParticles[off][5] + 1) % 2;
                    }
                    if (((Math.abs(random.nextInt()) % 100) < 5))
                    {
                        this.bigParticles[off][6] = (this.bigParticles[off][6] + 1) % 2;
                    }
                    if (((this.frameTick - this.bigParticles[off][4]) > (this.bigParticles[off][3] * 7)))
                    {
                        this.bigParticles[off][0] = 0;
                    }
                }
            }
            // Small particles do the same in whole pixels without jitter; drawBackground draws
            // them at half their coordinates.
            for (int idx = 0; idx < this.smallParticles.length; ++idx)
            {
                int value;
                if ((this.smallParticles[idx][0] == 0))
                {
                    value = Math.abs(random.nextInt());
                    this.smallParticles[idx][1] = value % GameMIDlet.screenWidth;
                    value = Math.abs(random.nextInt());
                    this.smallParticles[idx][2] = value % GameMIDlet.screenHeight;
                    this.smallParticles[idx][3] = 1000 + (value % 1000);
                    this.smallParticles[idx][4] = this.frameTick;
                    this.smallParticles[idx][0] = 1;
                }
                if ((this.smallParticles[idx][0] == 1))
                {
                    value = this.playerX >> 10;
                    if (((this.scrollX > (this.worldWidth - GameMIDlet.screenWidth)) && (value < GameMIDlet.screenWidth)))
                    {
                        value += this.worldWidth;
                    }
                    if (((this.scrollX < GameMIDlet.screenWidth) && (value > (this.worldWidth - GameMIDlet.screenWidth))))
                    {
                        value -= this.worldWidth;
                    }
                    this.smallParticles[idx][1] += (this.scrollX - value);
                    this.smallParticles[idx][2] += (this.scrollY - (this.playerY >> 10));
                    if (((this.frameTick - this.smallParticles[idx][4]) > (this.smallParticles[idx][3] * 7)))
                    {
                        this.smallParticles[idx][0] = 0;
                    }
                }
            }
            this.scrollX = (this.playerX >> 10);
            this.scrollY = (this.playerY >> 10);
            // The frame drifts horizontally only when no vertical key is held and it is still
            // inside its range; velocity against the held key counts as 0, so the frame does not
            // drift back while the camera is still braking. Vertical drift works the same way
            // against cameraTargetY.
            if (((!this.thrustUp) && (!this.thrustDown)))
            {
                if (((((this.thrustRight) || (this.thrustLeft))) && ((this.cameraX < (this.cameraCenterX + this.cameraRange)) && (this.cameraX > (this.cameraCenterX - this.cameraRange)))))
                {
                    int d = this.velocityX;
                    if (((this.thrustRight && (d < 0)) || (this.thrustLeft && (d > 0))))
                    {
                        d = 0;
                    }
                    this.cameraX = (this.cameraX + (d * n));
                }
            }
            else
            {
                if (((this.cameraY > (this.cameraTargetY - this.cameraRange)) && (this.cameraY < (this.cameraTargetY + this.cameraRange))))
                {
                    int d = this.velocityY;
                    if (((this.thrustUp && (d > 0)) || (this.thrustDown && (d < 0))))
                    {
                        d = 0;
                    }
                    this.cameraY = (this.cameraY + (d * n));
                }
            }
            // These clamps form one else-if chain, so at most one applies per tick; a vertical
            // clamp skips the horizontal ones.
            if ((this.cameraY < (this.cameraTargetY - this.cameraRange)))
            {
                this.cameraY = (this.cameraTargetY - this.cameraRange);
            }
            else if ((this.cameraY > (this.cameraTargetY + this.cameraRange)))
            {
                this.cameraY = (this.cameraTargetY + this.cameraRange);
            }
            else if ((this.cameraX > (this.cameraCenterX + this.cameraRange)))
            {
                this.cameraX = (this.cameraCenterX + this.cameraRange);
            }
            else if ((this.cameraX < (this.cameraCenterX - this.cameraRange)))
            {
                this.cameraX = (this.cameraCenterX - this.cameraRange);
            }
            // Without thrust toward it, the frame eases back by 16/512 = 1/32 of its distance per
            // call, not per time unit: 32 pixels away moves it 1 pixel.
            if (((!this.thrustUp) && (this.cameraY < this.cameraTargetY)))
            {
                this.cameraY -= (((this.cameraY - this.cameraTargetY) * 16) >> 9);
            }
            if (((!this.thrustDown) && (this.cameraY > this.cameraTargetY)))
            {
                this.cameraY -= (((this.cameraY - this.cameraTargetY) * 16) >> 9);
            }
            // Horizontal easing runs on every call, even while a horizontal key is held.
            this.cameraX -= (((this.cameraX - this.cameraCenterX) * 16) >> 9);
            // hitIndices is rebuilt from scratch: reset to -1, then filled with renderList indices
            // of on-screen collidable items that are not sprites, stopping at 20. Items near x 0
            // are shifted one world width when the screen is past the seam.
            for (int i = 0; i < GameScreen.hitIndices.length; ++i)
            {
                GameScreen.hitIndices[i] = -1;
            }
            int j = 0;
            for (int i = 0; i < GameScreen.renderList.length; ++i)
            {
                if ((((!(GameScreen.renderList[i] instanceof MovingSprite))) && (GameScreen.renderList[i].isCollidable())))
                {
                    int itemX = GameScreen.renderList[i].getX();
                    if (((this.scrollX > (this.worldWidth - GameMIDlet.screenWidth)) && (itemX < GameMIDlet.screenWidth)))
                    {
                        itemX += this.worldWidth;
                    }
                    if (isOnScreen(itemX - this.scrollX, GameScreen.renderList[i].getY() - this.scrollY, GameScreen.renderList[i].getWidth(), GameScreen.renderList[i].getHeight(), true))
                    {
                        if (((j) >= GameScreen.hitIndices.length))
                        {
                            break;
                        }
                        GameScreen.hitIndices[j] = i;
                        ++j;
                    }
                }
            }
            for (int sprIdx = 0; sprIdx < GameScreen.movingSprites.length; ++sprIdx)
            {
                if (this.shotPending)
                {
                    // range is 90 percent of half the frame width: 54 pixels for a 120-pixel
                    // frame.
                    int range = (((this.playerImage.getWidth() / 2) >> 1)) - (((((this.playerImage.getWidth() / 2) >> 1)) / 10));
                    // A pending shot starts the 3000-unit blink and calls onShot(0) on every live,
                    // uncollected sprite within range of the frame centre; with no sprites the
                    // shot is cleared without a blink.
                    GameScreen.blinkTimer = 3000;
                    if (((GameScreen.movingSprites[sprIdx].active) && (!GameScreen.movingSprites[sprIdx].collected) && (isSpriteNear(GameScreen.movingSprites[sprIdx], range))))
                    {
                        GameScreen.movingSprites[sprIdx].onShot(0);
                    }
                }
                // Each sprite gets the scroll and the frame centre in world pixels.
                GameScreen.movingSprites[sprIdx].update(n, this.scrollX, this.scrollY, this.scrollX + (this.cameraX >> 10), this.scrollY + (this.cameraY >> 10));
            }
            this.shotPending = false;
            // Sprites may have moved, so depth order is rebuilt.
            sortDrawables(GameScreen.renderList);
            this.threatLevel = 0;
            // checkStageCompleted also sets threatLevel to 1 when a sprite is framed, and in modes
            // 0 and 1 while a round is open; 2 means the goal is met at this moment.
            if (((checkStageCompleted()) && (this.roundComplete == false) && ((this.mode != 2)) && ((this.mode != 3))))
            {
                this.threatLevel = 2;
            }
        }
        else
        {
            this.resultTimer += n;
            this.phaseTimer += n;
            // Single tally pass: every live sprite in the frame is recorded and scored, then
            // roundScore is multiplied by the number caught, so 3 sprites worth 40 each give 120 *
            // 3 = 360 and no catch gives 0.
            if (this.scoreTallied == false)
            {
                int[][] hits = new int[0][7];
                int range = (((this.playerImage.getWidth() / 2) >> 1)) - (((((this.playerImage.getWidth() / 2) >> 1)) / 10));
                for (int j = 0; j < GameScreen.movingSprites.length; ++j)
                {
                    if (((GameScreen.movingSprites[j].active) && (!GameScreen.movingSprites[j].isDead())))
                    {
                        hits = recordSpriteHit(GameScreen.movingSprites[j], j, 0, range, hits, false, false);
                    }
                }
                this.roundScore *= this.comboCount;
                if ((((this.mode != 2)) && ((this.mode != 3)) && (this.roundComplete == false) && (checkStageCompleted())))
                {
                    ++this.stageIndex;
                    this.scoredThisRound = true;
                    // A stage counts once per tally; when stageIndex reaches the mission's target
                    // the round is complete and roundScore is added to the total here.
                    if ((this.stageTargets[SpongeBob.getWorldOffset()] == this.stageIndex))
                    {
                        this.totalScore += this.roundScore;
                        this.roundComplete = true;
                    }
                    this.bonusPending = false;
                }
                // Some missions are also passed by reaching a score.
                if ((((this.mode == 0)) || ((this.mode == 1))) && (this.roundComplete == false))
                {
                    // Missions 1, 6, 10 and 16 (getWorldOffset() + 1) have a score goal on one
                    // stage: 500, 1500, 2500 and 5000 of total plus this shot. checkStageCompleted
                    // has no case for mission 1, so its only stage passes this way.
                    if (((SpongeBob.getWorldOffset() + 1 == 1) && (this.stageIndex + 1 == 1)))
                    {
                        if (((this.totalScore + this.roundScore) >= 500))
                        {
                            this.bonusPending = false;
                            this.scoredThisRound = true;
                            ++this.stageIndex;
                            this.totalScore += this.roundScore;
                            if ((this.stageTargets[SpongeBob.getWorldOffset()] == this.stageIndex))
                            {
                                this.roundComplete = true;
                            }
                        }
                    }
                    else
                    {
                        if (((SpongeBob.getWorldOffset() + 1 == 6) && (this.stageIndex + 1 == 1)))
                        {
                            if (((this.totalScore + this.roundScore) >= 1500))
                            {
                                this.bonusPending = false;
                                this.scoredThisRound = true;
                                ++this.stageIndex;
                                this.totalScore += this.roundScore;
                                if ((this.stageTargets[SpongeBob.getWorldOffset()] == this.stageIndex))
                                {
                                    this.roundComplete = true;
                                }
                            }
                        }
                        else
                        {
                            if (((SpongeBob.getWorldOffset() + 1 == 10) && (this.stageIndex + 1 == 2)))
                            {
                                if (((this.totalScore + this.roundScore) >= 2500))
                                {
                                    this.bonusPending = false;
                                    this.scoredThisRound = true;
                                    ++this.stageIndex;
                                    this.totalScore += this.roundScore;
                                    if ((this.stageTargets[SpongeBob.getWorldOffset()] == this.stageIndex))
                                    {
                                        this.roundComplete = true;
                                    }
                                }
                            }
                            else
                            {
                                if (((SpongeBob.getWorldOffset() + 1 == 16) && (this.stageIndex + 1 == 1)))
                                {
                                    if (((this.totalScore + this.roundScore) >= 5000))
                                    {
                                        this.bonusPending = false;
                                        this.scoredThisRound = true;
                                        ++this.stageIndex;
                                        this.totalScore += this.roundScore;
                                        if ((this.stageTargets[SpongeBob.getWorldOffset()] == this.stageIndex))
                                        {
                                            this.roundComplete = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // One coin per 10 points, none below 40 points and at most 20: 135 points give 13
                // coins.
                int coinCount;
                if (((coinCount = this.roundScore / 10) < 4))
                {
                    coinCount = 0;
                }
                else if ((coinCount > 20))
                {
                    coinCount = 20;
                }
                this.coinSparkles = new int[coinCount][3];
                for (int coinIndex = 0; coinIndex < this.coinSparkles.length; ++coinIndex)
                {
                    this.coinSparkles[coinIndex][0] = (Math.abs(random.nextInt()) % GameMIDlet.screenWidth);
                    this.coinSparkles[coinIndex][1] = (Math.abs(random.nextInt()) % GameMIDlet.screenHeight);
                    this.coinSparkles[coinIndex][2] = (Math.abs(random.nextInt()) % 10);
                }
                this.scoreTallied = true;
                this.resultTimer = 0;
                // Keeps a snapshot of the highest-scoring shot: 12 values of scroll, offsets,
                // frame position, score, level, mode and frame height, plus its caught sprites.
                // getSaveState and renderPreview read this layout.
                if ((this.roundScore > this.bestScore))
                {
                    this.bestScore = this.roundScore;
                    int playerH = (this.playerImage.getHeight());
                    int frameHeight = playerH + (this.frameBorder << 1) + GameScreen.frameGap;
                    this.savedStageState[0] = this.scrollX;
                    this.savedStageState[1] = this.scrollY;
                    this.savedStageState[2] = this.cloudOffset;
                    this.savedStageState[3] = this.bushOffset;
                    this.savedStageState[4] = this.mountainOffset;
                    this.savedStageState[5] = this.sceneryOffset;
                    this.savedStageState[6] = (this.cameraX >> 10) - (this.playerImage.getWidth() >> 2);
                    this.savedStageState[7] = (this.cameraY >> 10) - (this.playerImage.getHeight() >> 1);
                    this.savedStageState[8] = this.bestScore;
                    this.savedStageState[9] = (this.levelIndex + 1);
                    this.savedStageState[11] = this.mode;
                    this.savedStageState[10] = frameHeight;
                    this.savedSprites = hits;
                }
                // The completing shot is saved only once per instance.
                if ((this.resultSaved == false) && (this.roundComplete))
                {
                    this.resultSaved = true;
                    int playerH = (this.playerImage.getHeight());
                    int frameHeight = playerH + (this.frameBorder << 1) + GameScreen.frameGap;
                    this.savedResultState[0] = this.scrollX;
                    this.savedResultState[1] = this.scrollY;
                    this.savedResultState[2] = this.cloudOffset;
                    this.savedResultState[3] = this.bushOffset;
                    this.savedResultState[4] = this.mountainOffset;
                    this.savedResultState[5] = this.sceneryOffset;
                    this.savedResultState[6] = (this.cameraX >> 10) - (this.playerImage.getWidth() >> 2);
                    this.savedResultState[7] = (this.cameraY >> 10) - (this.playerImage.getHeight() >> 1);
                    this.savedResultState[8] = this.roundScore;
                    this.savedResultState[9] = (this.levelIndex + 1);
                    this.savedResultState[11] = this.mode;
                    this.savedResultState[10] = frameHeight;
                    this.savedResultSprites = hits;
                }
            }
            else
            {
                // After 1000 units the level resumes and the bonus bar starts.
                if (this.resultTimer > 1000)
                {
                    this.levelEnded = false;
                    this.bonusActive = true;
                    this.bonusTimer = 0;
                    // One reward per tally when the new total passes the threshold, however many
                    // thousands are crossed; the threshold then jumps to the next multiple of 1000
                    // at or above the total. A total of 2300 with threshold 1000 moves it to 3000,
                    // while a total of exactly 1000 gives nothing.
                    if (((this.totalScore + this.roundScore) > this.nextBonusThreshold))
                    {
                        while (this.nextBonusThreshold < (this.totalScore + this.roundScore))
                        {
                            this.nextBonusThreshold += 1000;
                        }
                        // Even-numbered rewards add time while bonusReward lasts (30, 20, then 10
                        // seconds, capped at 100000) and show a message for 4000 units; odd ones,
                        // and every reward once bonusReward is 0, add a shot.
                        if (((this.rewardCount % 2 == 0) && (this.bonusReward > 0)))
                        {
                            this.messageLines = Renderer.wrapText(GameResources.getFormattedString(107, new String[]{"" + (this.bonusReward / 1000)}), GameMIDlet.screenWidth, this.font);
                            this.timeRemaining += this.bonusReward;
                            if ((this.timeRemaining > 100000))
                            {
                                this.timeRemaining = 100000;
                            }
                            this.bonusReward -= 10000;
                            if ((this.bonusReward < 0))
                            {
                                this.bonusReward = 0;
                            }
                            this.messageTimer = 4000;
                        }
                        else
                        {
                            ++this.bonusShots;
                        }
                        ++this.rewardCount;
                    }
                }
            }
        }
    }

    /**
     * Tells whether a sprite is within range pixels of the frame centre on both axes, in screen
     * terms. Sprites just past the wrap seam are moved one world width.
     */
    private boolean isSpriteNear(MovingSprite spr, int range)
    {
        int relX = spr.worldX - this.playerX;
        int relY = spr.getWorldY() - this.playerY;
        if (((this.scrollX > (this.worldWidth - GameMIDlet.screenWidth)) && (relX < (this.worldWidth - GameMIDlet.screenWidth))))
        {
            relX += (this.worldWidth << 10);
        }
        int offX = this.cameraX - relX;
        int offY = this.cameraY - relY;
        // The limits are strict, so a sprite exactly range pixels off on either axis is outside.
        return ((offX >> 10) < range && ((offX >> 10) > -range && ((offY >> 10) < range && (offY >> 10) > -range)));
    }

    /**
     * If the sprite is inside the frame, appends its 7-value record (type, sprite index, spare, x,
     * frame, animation frame, flags) to a new, longer array and returns it. The array passed in is
     * never changed. It also bumps the combo, adds points and marks the sprite hit.
     */
    private int[][] recordSpriteHit(MovingSprite spr, int index, int spare, int range, int[][] hits, boolean b2, boolean b3)
    {
        int relX = spr.worldX - this.playerX;
        int relY = spr.getWorldY() - this.playerY;
        if (((this.scrollX > (this.worldWidth - GameMIDlet.screenWidth)) && (relX < (this.worldWidth - GameMIDlet.screenWidth))))
        {
            relX += (this.worldWidth << 10);
        }
        int offX = this.cameraX - relX;
        int offY = this.cameraY - relY;
        if (((offX >> 10) < range && ((offX >> 10) > -range && ((offY >> 10) < range && (offY >> 10) > -range))))
        {
            int count = hits.length;
            int[][] grown = new int[count + 1][7];
            for (int i = 0; i < count; i++)
            {
                grown[i] = hits[i];
            }
            hits = new int[grown.length][7];
            for (int j = 0; j < grown.length; j++)
            {
                hits[j] = grown[j];
            }
            hits[count][0] = spr.typeId;
            hits[count][1] = index;
            hits[count][2] = spare;
            hits[count][3] = spr.worldX;
            hits[count][4] = spr.frameIndex;
            hits[count][5] = spr.animFrame;
            hits[count][6] = spr.flags;
            ++this.comboCount;
            // Points fall off with the distance from the frame centre.
            int distance = SpongeBob.approxDistance(offX, offY) >> 10;
            // distance is shifted down from fixed point and maxDistance uses range, so both are
            // pixels. A sprite at the centre earns its full pointValue, one halfway earns about
            // half, and one at maxDistance or further earns 0; integer division rounds down.
            int maxDistance = SpongeBob.approxDistance(range, range);
            int points;
            if ((points = maxDistance - distance) < 0)
            {
                points = 0;
            }
            this.roundScore += points * spr.pointValue / maxDistance;
            // Java uses only the low five bits of the shift count, so a typeId of 32 would set bit
            // 0.
            this.collectedMask |= 1 << spr.typeId;
            spr.onHit();
        }
        return hits;
    }

    /**
     * Looks at the sprites inside the frame, records their categories for the goal table, and
     * returns whether the goal for the current mission (getWorldOffset()) and stageIndex is met.
     * Only modes 0 and 1 with an open round can return true. The per-category flags and counts are
     * cleared before returning, so a goal must be met by sprites framed together in one call.
     */
    private boolean checkStageCompleted()
    {
        boolean passed = false;
        int range = (((this.playerImage.getWidth() / 2) >> 1)) - (((((this.playerImage.getWidth() / 2) >> 1)) / 10));
        for (int i = 0; i < GameScreen.movingSprites.length; ++i)
        {
            if (GameScreen.movingSprites[i].active)
            {
                int relX = GameScreen.movingSprites[i].worldX - this.playerX;
                int relY = GameScreen.movingSprites[i].getWorldY() - this.playerY;
                if (((this.scrollX > (this.worldWidth - GameMIDlet.screenWidth)) && (relX < (this.worldWidth - GameMIDlet.screenWidth))))
                {
                    relX += (this.worldWidth << 10);
                }
                int offX = this.cameraX - relX;
                int offY = this.cameraY - relY;
                if ((((offX >> 10) < range)) && (((offX >> 10) > -range)) && (((offY >> 10) < range)) && (((offY >> 10) > -range)) && (!GameScreen.movingSprites[i].isDead()))
                {
                    this.threatLevel = 1;
                    this.lastHitType = getSpriteCategory(GameScreen.movingSprites[i].typeId);
                    // framedUnharmed is set only when the framed sprite's damage is 0; dead
                    // sprites are skipped by the test above.
                    if ((this.lastHitType == 8))
                    {
                        ++this.heartCount;
                    }
                    else
                    {
                        if ((this.lastHitType == 9))
                        {
                            ++this.gemCount;
                        }
                        else
                        {
                            if ((this.lastHitType != -1))
                            {
                                this.framedTypes[this.lastHitType] = true;
                                if ((GameScreen.movingSprites[i].damage == 0))
                                {
                                    this.framedUnharmed[this.lastHitType] = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // threatLevel 1 is set for any open round in modes 0 and 1, even with nothing framed.
        if (((((this.mode == 0)) || ((this.mode == 1)))) && (this.roundComplete == false))
        {
            this.threatLevel = 1;
            if (((((this.mode == 0)) || ((this.mode == 1)))) && ((this.roundComplete == false)))
            {
                // Mission and stage pairs missing from this switch never pass here; mission 6 has
                // an entry only for stage 1, and mission 7 passes at any stage index.
                switch (SpongeBob.getWorldOffset())
                {
                    case 1:
                        switch (this.stageIndex)
                        {
                            case 0:
                                if (this.framedTypes[1] && this.framedUnharmed[1])
                                {
                                    passed = true;
                                }
                                break;
                        }
                        break;
                    case 2:
                        switch (this.stageIndex)
                        {
                            case 0:
                                if (this.framedTypes[5] && this.framedTypes[3])
                                {
                                    passed = true;
                                }
                                break;
                        }
                        break;
                    case 3:
                        switch (this.stageIndex)
                        {
                            case 0:
                                if ((this.gemCount >= 2))
                                {
                                    passed = true;
                                }
                                break;
                            case 1:
                                if (this.framedTypes[1] && this.framedTypes[5] && this.framedUnharmed[1] && this.framedUnharmed[5])
                                {
                                    passed = true;
                                }
                                break;
                        }
                        break;
                    case 4:
                        switch (this.stageIndex)
                        {
                            case 0:
                                if (this.framedTypes[2] && this.framedUnharmed[2])
                                {
                                    passed = true;
                                }
                                break;
                            case 1:
                                if (this.framedTypes[1] && this.framedTypes[4])
                                {
                                    passed = true;
                                }
                                break;
                        }
                        break;
                    case 5:
                        switch (this.stageIndex)
                        {
                            case 1:
                                if (this.framedTypes[3] && this.framedTypes[0])
                                {
                                    passed = true;
                                }
                                break;
                        }
                        break;
                    case 6:
                        if (this.framedTypes[0] && this.framedTypes[2] && this.framedTypes[1])
                        {
                            passed = true;
                        }
                        break;
                    case 7:
                        switch (this.stageIndex)
                        {
                            case 0:
                                if ((this.framedTypes[3]))
                                {
                                    passed = true;
                                }
                                break;
                            case 1:
                                if (this.framedTypes[0] && this.framedUnharmed[0] && this.framedTypes[2] && this.framedUnharmed[2])
                                {
                                    passed = true;
                                }
                                break;
                        }
                        break;
                    case 8:
                        switch (this.stageIndex)
                        {
                            case 0:
                                if (this.framedTypes[5] && this.framedUnharmed[5])
                                {
                                    passed = true;
                                }
                                break;
                            case 1:
                                if (this.framedTypes[3] && this.framedUnharmed[3] && this.framedTypes[2] && this.framedUnharmed[2])
                                {
                                    passed = true;
                                }
                                break;
                            case 2:
                                if ((this.framedTypes[6]))
                                {
                                    passed = true;
                                }
                                break;
                        }
                        break;
                    case 9:
                        switch (this.stageIndex)
                        {
                            case 0:
                            {
                                // Mission 10 stage 0 counts distinct framed categories plus hearts
                                // plus gems; any mix adding up to three passes.
                                int framed = 0;
                                for (int j = 0; j < this.framedTypes.length; j++)
                                {
                                    if (this.framedTypes[j])
                                    {
                                        ++framed;
                                    }
                                }
                                if (((framed + this.heartCount + this.gemCount) >= 3))
                                {
                                    passed = true;
                                }
                                break;
                            }
                        }
                        break;
                    case 10:
                        switch (this.stageIndex)
                        {
                            case 0:
                                if ((this.heartCount >= 1))
                                {
                                    passed = true;
                                }
                                break;
                            case 1:
                                if ((this.heartCount >= 2))
                                {
                                    passed = true;
                                }
                                break;
                            case 2:
                                if ((this.framedTypes[4] && this.framedUnharmed[4] && this.heartCount >= 1))
                                {
                                    passed = true;
                                }
                                break;
                        }
                        break;
                    case 11:
                        switch (this.stageIndex)
                        {
                            case 0:
                                if (this.framedTypes[5] && this.framedTypes[1] && this.framedTypes[4])
                                {
                                    passed = true;
                                }
                                break;
                            case 1:
                                if (this.framedTypes[3] && this.framedUnharmed[3] && this.framedTypes[7] && this.framedUnharmed[7])
                                {
                                    passed = true;
                                }
                                break;
                        }
                        break;
                    case 12:
                        switch (this.stageIndex)
                        {
                            case 0:
                                if (this.framedTypes[5] && this.framedUnharmed[5])
                                {
                                    passed = true;
                                }
                                break;
                            case 1:
                                if (this.framedTypes[3] && this.framedUnharmed[3])
                                {
                                    passed = true;
                                }
                                break;
                            case 2:
                                if (this.framedTypes[4] && this.framedUnharmed[4])
                                {
                                    passed = true;
                                }
                                break;
                            case 3:
                                if (this.framedTypes[0] && this.framedUnharmed[0])
                                {
                                    passed = true;
                                }
                                break;
                            case 4:
                                if (this.framedTypes[1] && this.framedUnharmed[1])
                                {
                                    passed = true;
                                }
                                break;
                        }
                        break;
                    case 13:
                        switch (this.stageIndex)
                        {
                            case 0:
                                if ((this.gemCount >= 2))
                                {
                                    passed = true;
                                }
                                break;
                            case 1:
                                if ((this.framedTypes[6]))
                                {
                                    passed = true;
                                }
                                break;
                        }
                        break;
                    case 14:
                        switch (this.stageIndex)
                        {
                            case 0:
                                if ((this.framedTypes[0] && this.heartCount >= 1))
                                {
                                    passed = true;
                                }
                                break;
                            case 1:
                                if ((this.framedTypes[4] && this.heartCount >= 1))
                                {
                                    passed = true;
                                }
                                break;
                            case 2:
                                if ((this.framedTypes[2] && this.heartCount >= 1))
                                {
                                    passed = true;
                                }
                                break;
                            case 3:
                                if ((this.framedTypes[3] && this.heartCount >= 1))
                                {
                                    passed = true;
                                }
                                break;
                        }
                        break;
                    case 15:
                        switch (this.stageIndex)
                        {
                            case 1:
                                if (this.framedTypes[0] && this.framedUnharmed[0] && this.framedTypes[2] && this.framedUnharmed[2])
                                {
                                    passed = true;
                                }
                                break;
                        }
                        break;
                    case 16:
                        switch (this.stageIndex)
                        {
                            case 0:
                                if (this.gemCount >= 3)
                                {
                                    passed = true;
                                }
                                break;
                            case 1:
                                if (this.framedTypes[0] && this.framedTypes[2] && this.gemCount >= 1)
                                {
                                    passed = true;
                                }
                                break;
                        }
                        break;
                    case 17:
                        switch (this.stageIndex)
                        {
                            case 0:
                                if ((this.framedTypes[3]))
                                {
                                    passed = true;
                                }
                                break;
                            case 1:
                                if (this.framedTypes[4] && this.framedTypes[5])
                                {
                                    passed = true;
                                }
                                break;
                            case 2:
                                if ((this.framedTypes[2]))
                                {
                                    passed = true;
                                }
                                break;
                            case 3:
                                if ((this.framedTypes[0]))
                                {
                                    passed = true;
                                }
                                break;
                            case 4:
                                if ((this.framedTypes[6]))
                                {
                                    passed = true;
                                }
                                break;
                        }
                        break;
                }
            }
        }
        this.clearHitFlags();
        return (passed);
    }

    /**
     * Pairs of sprite types share a category, which indexes framedTypes. Category 8 counts hearts,
     * 9 counts gems, and -1 is ignored.
     */
    private int getSpriteCategory(int i)
    {
        switch (i)
        {
            case 0:
            case 1:
                return 0;

            case 2:
            case 3:
                return 2;

            case 4:
            case 5:
                return 1;

            case 6:
            case 7:
                return 3;

            case 8:
            case 9:
                return 4;

            case 10:
            case 11:
            case 19:
                return 9;

            case 12:
            case 13:
                return 5;

            case 14:
            case 15:
                return 6;

            case 16:
            case 17:
                return 8;

            case 18:
                return 7;

            default:
                return -1;
        }
    }

    /**
     * Resets the per-call goal tallies.
     */
    private void clearHitFlags()
    {
        for (int i = 0; i < 8; ++i)
        {
            this.framedTypes[i] = false;
            this.framedUnharmed[i] = false;
        }
        this.heartCount = 0;
        this.gemCount = 0;
    }

    /**
     * Paints one frame: background layers, renderList back to front in its sorted order, then the
     * camera frame, result or bonus overlays and the HUD. A pending flash replaces everything with
     * white for exactly one call, HUD included.
     */
    public final void drawFrame(Graphics graphics)
    {
        int i;
        drawBackground(graphics);
        for (i = 0; i < GameScreen.renderList.length; ++i)
        {
            if ((GameScreen.renderList[i] instanceof MovingSprite))
            {
                ((MovingSprite) GameScreen.renderList[i]).draw(graphics, this.scrollX, this.scrollY, true);
            }
            else
            {
                SpawnedObject spawnedObject = (SpawnedObject) GameScreen.renderList[i];
                if ((spawnedObject.kind == 1))
                {
                    drawStaticTile(this.staticTileSpawns[spawnedObject.index], graphics);
                }
                else
                {
                    drawScenery(this.scenerySpawns[spawnedObject.index], graphics);
                }
            }
        }
        // The frame is one playerImage column wide, centred on cameraX and cameraY.
        int frameW = this.playerImage.getWidth() / 2;
        int frameH = this.playerImage.getHeight();
        int frameX = (this.cameraX >> 10) - (frameW >> 1);
        int frameY = (this.cameraY >> 10) - (frameH >> 1);
        if (this.flashScreen)
        {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            this.flashScreen = false;
            return;
        }
        if ((this.levelEnded))
        {
            // The result view appears 200 units after the end-level key once the tally is done, or
            // at once when a stage was scored; until then the screen is white.
            if (((this.scoreTallied && (this.phaseTimer >= 200)) || (this.bonusPending == false)))
            {
                // Dims everything outside the frame with four rectangles, then draws the white
                // border and the caption strip below the frame.
                graphics.setColor(86663);
                graphics.fillRect(0, 0, GameMIDlet.screenWidth, frameY);
                graphics.fillRect(0, frameY, frameX, frameH);
                graphics.fillRect(frameX + frameW, frameY, GameMIDlet.screenWidth - frameX - frameW, frameH);
                graphics.fillRect(0, frameY + frameH, GameMIDlet.screenWidth, GameMIDlet.screenHeight - frameY - frameH);
                int borderX = frameX - this.frameBorder;
                int rightBorderX = frameX + frameW;
                int borderY = frameY - this.frameBorder;
                int captionTop = frameY + frameH;
                graphics.setColor(16777215);
                graphics.fillRect(borderX, borderY, frameW + (2 * this.frameBorder), this.frameBorder);
                graphics.fillRect(borderX, borderY, this.frameBorder, frameH + (2 * this.frameBorder) + GameScreen.frameGap);
                graphics.fillRect(rightBorderX, borderY, this.frameBorder, frameH + (2 * this.frameBorder) + GameScreen.frameGap);
                graphics.fillRect(borderX, captionTop, frameW + (2 * this.frameBorder), this.frameBorder + GameScreen.frameGap);
                int captionX = borderX + (frameW >> 1);
                int captionY = captionTop + ((this.frameBorder + GameScreen.frameGap) >> 1);
                StringBuffer sb = new StringBuffer("");
                // The caption shows the per-catch score with the combo count in front: roundScore
                // 360 with 3 catches prints 3.120, using the '.' glyph as separator.
                int baseScore = this.roundScore;
                if (this.comboCount > 1)
                {
                    sb.append("" + this.comboCount + ".");
                    baseScore /= this.comboCount;
                }
                sb.append("" + baseScore);
                drawDigits(graphics, sb.toString(), captionX, captionY, 3);
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                int coinIdx;
                // Coins fall 2 pixels per draw call for the first 10 calls; a coin shows on the 3
                // calls just before its delay, so delay 6 shows on calls 3, 4 and 5.
                if (this.summaryTicks < 10)
                {
                    ++this.summaryTicks;
                    for (coinIdx = 0; coinIdx < this.coinSparkles.length; ++coinIdx)
                    {
                        if (((this.coinSparkles[coinIdx][2] > this.summaryTicks) && ((this.coinSparkles[coinIdx][2] - 4) < this.summaryTicks)))
                        {
                            graphics.drawImage(((Image) SpongeBob.loadImage(81)), this.coinSparkles[coinIdx][0], this.coinSparkles[coinIdx][1] + (2 * this.summaryTicks), 20);
                        }
                    }
                }
            }
            else
            {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            }
        }
        else
        {
            if (this.timeOut == false)
            {
                int frameShift = 0;
                // threatLevel 2 blinks the alert icon over the frame and shows frame column 1.
                if (this.threatLevel == 2)
                {
                    frameShift = -1;
                    if ((this.frameTick / 500 % 2 == 0))
                    {
                        graphics.drawImage(this.alertIcon, frameX, frameY, 20);
                    }
                }
                // While blinkTimer runs, the frame shows only on even 500-unit phases.
                if (((GameScreen.blinkTimer <= 0) || ((GameScreen.blinkTimer > 0) && (this.frameTick / 500 % 2 == 0))))
                {
                    graphics.setClip(frameX, frameY, frameW, frameH);
                    graphics.drawImage(this.playerImage, frameX - ((this.threatLevel + frameShift) * frameW), frameY, 20);
                    graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                }
                if (this.bonusActive)
                {
                    int halfBannerH = this.bonusBanner.getHeight() >> 1;
                    int bannerX = frameX + (frameW >> 1) - (this.bonusBanner.getWidth() >> 1);
                    int bannerY = frameY + frameH + halfBannerH;
                    int fillOffsetY = 2;
                    // The banner's left 7 pixels are clipped away on odd half-second phases; the
                    // bar below grows to 49 pixels over 2000 units while displayScore counts
                    // roundScore into the total, so at 1000 units the bar is 24 pixels and half
                    // the score is shown.
                    if (((this.bonusTimer / 500 % 2) == 1))
                    {
                        graphics.setClip(bannerX + 7, bannerY, this.bonusBanner.getWidth() - 7, this.bonusBanner.getHeight());
                    }
                    graphics.drawImage(this.bonusBanner, bannerX, bannerY, 20);
                    graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                    graphics.setColor(77697);
                    graphics.fillRoundRect(bannerX + 23, bannerY + fillOffsetY, (49 * this.bonusTimer) / 2000, 5, 0, 0);
                    this.displayScore = this.totalScore + (this.roundScore * this.bonusTimer / 2000);
                }
            }
        }
        this.digitsImage.getWidth();
        int digitHeight = this.digitsImage.getHeight();
        int labelY = digitHeight >> 1;
        // The time bar is two frames side by side: the empty one drawn whole, then the full one
        // clipped to the lower part. With 50000 time left and a 40-pixel bar, the full frame shows
        // from 20 pixels down; under 10 seconds the full frame flashes whole every other 500
        // units.
        int timeSeconds = this.timeRemaining / 1000;
        int barFrameWidth = this.timeBarImage.getWidth() >> 1;
        int barFrameHeight = this.timeBarImage.getHeight();
        int barX = barFrameWidth >> 1;
        int barY = labelY;
        graphics.setClip(barX, barY, barFrameWidth, barFrameHeight);
        graphics.drawImage(this.timeBarImage, barX, barY, 20);
        int fillHeight = barFrameHeight - (this.timeRemaining * barFrameHeight / 100000);
        int activeY = barY + fillHeight;
        if ((timeSeconds < 10 && this.frameTick / 500 % 2 == 0))
        {
            activeY = barY;
        }
        graphics.setClip(barX, activeY, barFrameWidth, barFrameHeight);
        graphics.drawImage(this.timeBarImage, barX - barFrameWidth, barY, 20);
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        int iconX = barFrameWidth + barFrameWidth + barFrameWidth;
        graphics.drawImage(this.alertIcon, iconX, labelY, 20);
        // Modes 2 and 3 have no goals, so the counter shows the target on both sides.
        int killStage;
        if ((this.mode != 0) && (this.mode != 1))
        {
            killStage = this.stageTargets[SpongeBob.getWorldOffset()];
        }
        else
        {
            killStage = this.stageIndex;
        }
        drawDigits(graphics, "" + killStage + "/" + this.stageTargets[SpongeBob.getWorldOffset()],
                   barFrameWidth * 3 + this.alertIcon.getWidth() * 2 + 4,
                   labelY + (this.alertIcon.getHeight() >> 1), 6);
        // Anchor 24 right-aligns the score; drawDigits centres for any other anchor.
        int scoreRightX = GameMIDlet.screenWidth - (barFrameWidth >> 1);
        drawDigits(graphics, "" + this.displayScore, scoreRightX, labelY, 24);
        if (((GameScreen.blinkTimer <= 0) || ((GameScreen.blinkTimer > 0) && (this.frameTick / 500 % 2 == 0))) && (this.levelEnded == false))
        {
            // Remaining shots next to the shot icon, bottom-left.
            int shotIconX = 5;
            int shotIconY = GameMIDlet.screenHeight - 5;
            graphics.drawImage(this.shotIcon, shotIconX, shotIconY, 36);
            drawDigits(graphics, "" + (getShotLimit() - this.shotsUsed),
                       shotIconX + this.shotIcon.getWidth() + 8,
                       shotIconY - (this.shotIcon.getHeight() >> 1), 3);
        }
        // Reward message lines are centred as a block with a quarter-line gap and a 1-pixel
        // shadow, blinking every 500 units.
        if ((this.messageTimer > 0 && this.frameTick / 500 % 2 == 0))
        {
            if ((this.messageLines != null))
            {
                int gap = this.font.getHeight() >> 2;
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.setFont(this.font);
                int blockHeight = (this.font.getHeight() * this.messageLines.length) + (gap * (this.messageLines.length - 1));
                int offsetY = GameMIDlet.screenHeight - blockHeight >> 1;
                for (i = 0; i < this.messageLines.length; ++i)
                {
                    int offsetX = GameMIDlet.screenWidth - this.font.stringWidth(this.messageLines[i]) >> 1;
                    graphics.setColor(77697);
                    graphics.drawString(this.messageLines[i], offsetX + 1, offsetY + 1, 20);
                    graphics.setColor(16250624);
                    graphics.drawString(this.messageLines[i], offsetX, offsetY, 20);
                    offsetY += this.font.getHeight() + gap;
                }
            }
        }
    }

    /**
     * Paints the backdrop back to front: background colour, animated mountain strip, bush strip,
     * lower fill colour, special sprite, cloudTile row, upper fill colour, small particles, ground
     * row and sparkles. groundY is the bottom of the ground row on screen; the cloudTile row sits
     * on top of it and the bushes on top of that. renderOffsetX and renderOffsetY are non-zero
     * only inside renderPreview.
     */
    private void drawBackground(Graphics graphics)
    {
        int groundW = this.groundTile.getWidth();
        int cloudW = this.cloudTile.getWidth();
        int bushW = 0;
        for (int i = 0; i < this.bushImages.length; ++i)
        {
            bushW += this.bushImages[i].getWidth();
        }
        int mountainW = this.mountainImage.getWidth() / 2;
        int groundH = this.groundTile.getHeight();
        int cloudH = this.cloudTile.getHeight();
        int bushH = this.bushImages[0].getHeight();
        // Each row starts at minus its offset modulo the width, so the first copy begins at or
        // left of x 0: scrollX 150 with 64-pixel tiles starts at -22.
        int groundStart = -(this.scrollX % groundW);
        int cloudStart = -(this.cloudOffset % cloudW);
        int bushStart = -(this.bushOffset % bushW);
        int mountainStart = -(this.mountainOffset % mountainW);
        int groundY = this.worldHeight - this.scrollY;
        int cloudY = groundY - groundH;
        int bushY = groundY - groundH - cloudH;
        graphics.setColor(this.backgroundColor);
        graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        int pos;
        for (pos = mountainStart; pos < GameMIDlet.screenWidth; pos += mountainW)
        {
            drawImageFrame(this.mountainImage, pos + this.renderOffsetX, -this.scrollY + this.renderOffsetY, this.frameTick / 500 % 2, 2, graphics);
        }
        for (pos = bushStart; pos < GameMIDlet.screenWidth; pos += bushW)
        {
            int bushX = 0;
            for (int i = 0; i < this.bushImages.length; ++i)
            {
                graphics.drawImage(this.bushImages[i], pos + bushX + this.renderOffsetX, bushY + this.renderOffsetY, 36);
                bushX += this.bushImages[i].getWidth();
            }
        }
        graphics.setColor(this.bottomGroundColor);
        graphics.fillRect(0, bushY + this.renderOffsetY, GameMIDlet.screenWidth, GameMIDlet.screenHeight - bushY + this.renderOffsetY);
        if (this.specialState != 0)
        {
            // The special sprite crosses one screen width every 15000 play-clock units after
            // specialDeadline and is off the left side before it: 7500 units later on a 176-pixel
            // screen it is at x 88. Its frames cycle 0, 1, 2, 1.
            int specialX = ((this.frameTick - this.specialDeadline) * GameMIDlet.screenWidth) / 15000;
            int specialY = bushY - bushH - (this.specialImage.getHeight() << 1);
            int specialFrame = this.frameTick / 500 % 4;
            if (specialFrame == 3)
            {
                specialFrame = 1;
            }
            if (isOnScreen(specialX, specialY, this.specialImage.getWidth() / 3, this.specialImage.getHeight(), false))
            {
                drawImageFrame(this.specialImage, specialX, specialY, specialFrame, 3, graphics);
            }
        }
        for (pos = cloudStart; pos < GameMIDlet.screenWidth; pos += cloudW)
        {
            graphics.drawImage(this.cloudTile, pos + this.renderOffsetX, cloudY + this.renderOffsetY, 36);
        }
        graphics.setColor(this.topGroundColor);
        graphics.fillRect(0, cloudY + this.renderOffsetY, GameMIDlet.screenWidth, GameMIDlet.screenHeight - cloudY + this.renderOffsetY);
        if (this.previewing == false)
        {
            for (pos = 0; pos < this.smallParticles.length; ++pos)
            {
                if ((this.smallParticles[pos][0] == 1))
                {
                    // The frame is elapsed time divided by lifetime, rising from 0 to 3 and then
                    // counting back down.
                    int frame = ((this.frameTick - this.smallParticles[pos][4]) * 7 / (this.smallParticles[pos][3] * 7));
                    if (((frame > 3)))
                    {
                        frame = 6 - frame;
                    }
                    if (isOnScreen(this.smallParticles[pos][1] / 2, this.smallParticles[pos][2] / 2, this.particleImage.getWidth(), this.particleImage.getHeight(), false))
                    {
                        drawImageFrame(this.particleImage, this.smallParticles[pos][1] / 2, this.smallParticles[pos][2] / 2, frame, 4, graphics);
                    }
                }
            }
        }
        for (pos = groundStart; pos < GameMIDlet.screenWidth; pos += groundW)
        {
            graphics.drawImage(this.groundTile, pos + this.renderOffsetX, groundY + this.renderOffsetY, 36);
        }
        if (this.previewing == false)
        {
            // Sparkles scroll at 5/8 of the camera speed; their count scales with screen area, 55
            // for a 176 x 208 screen.
            SpongeBob.drawSparkles(GameMIDlet.screenWidth, GameMIDlet.screenHeight, (this.trailX >> 10) * 5 >> 3, this.scrollY * 5 >> 3, this.frameTick >> 1, 100 * GameMIDlet.screenWidth * GameMIDlet.screenHeight >> 16, graphics);
        }
    }

    /**
     * Draws a tile bottom-left anchored at its bottom height, skipped when off screen. Tiles near
     * x 0 move one world width when the screen is past the seam, so a tile at x 10 in a 640 world
     * is drawn at 650 - scrollX when scrollX is 600.
     */
    private void drawStaticTile(int[] spawn, Graphics graphics)
    {
        int screenW = GameMIDlet.screenWidth;
        int screenH = GameMIDlet.screenHeight;
        int spawnX = spawn[1];
        if (((this.scrollX > (this.worldWidth - screenW)) && (spawnX < screenW)))
        {
            spawnX += this.worldWidth;
        }
        int x = spawnX - this.scrollX;
        int y = this.worldHeight - spawn[2] - this.scrollY;
        int type = spawn[0];
        if (((x + ((tileSizes[(type * 2) + 0])) > 0) && ((x < screenW) && ((y > 0) && ((y - ((tileSizes[(type * 2) + 1])) < screenH))))))
        {
            graphics.drawImage(tileImages[type], x + this.renderOffsetX, y + this.renderOffsetY, 36);
        }
    }

    /**
     * Scenery scrolls with its own repeating layer, sceneryOffset over sceneryWidth, not with the
     * world scroll.
     */
    private void drawScenery(int[] spawn, Graphics graphics)
    {
        int groundH = this.groundTile.getHeight();
        int groundTop = this.worldHeight - this.scrollY - groundH;
        int spawnX = spawn[1];
        // Same seam handling as tiles, but over sceneryWidth and sceneryOffset.
        if (((this.sceneryOffset > (this.sceneryWidth - GameMIDlet.screenWidth) && (spawnX < GameMIDlet.screenWidth))))
        {
            spawnX += this.sceneryWidth;
        }
        int x = spawnX - this.sceneryOffset;
        // y is worldHeight - scrollY - bottom height, the same base as the tiles use.
        int y = -spawn[2] + groundTop + groundH;
        int type = spawn[0];
        if (isOnScreen(x, y, this.sceneryImages[type].getWidth(), this.sceneryImages[type].getHeight(), true))
        {
            graphics.drawImage(this.sceneryImages[type], x + this.renderOffsetX, y + this.renderOffsetY, 36);
        }
    }

    /**
     * Draws column frame of a strip of totalFrames equal columns at (x, y) by clipping to one
     * column and shifting the image left. The new clip is intersected with the caller's clip,
     * which is restored afterwards; nothing is drawn when the column lies wholly above or left of
     * the screen.
     */
    private void drawImageFrame(Image image, int x, int y, int frame, int totalFrames, Graphics g)
    {
        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        int prevClipW = g.getClipWidth();
        int prevClipH = g.getClipHeight();
        int frameW = image.getWidth() / totalFrames;
        int frameH = image.getHeight();
        if ((x + frameW > 0) && (y + frameH > 0))
        {
            int clipX = x;
            int clipY = y;
            int clipW = frameW;
            int clipH = frameH;
            // Trims the clip to start at 0 when the column hangs off the left or top edge.
            if (x < 0)
            {
                clipW += x;
                clipX = 0;
            }
            if (y < 0)
            {
                clipH += y;
                clipY = 0;
            }
            g.clipRect(clipX, clipY, clipW, clipH);
            g.drawImage(image, x - (frame * frameW), y, 20);
            g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
        }
    }

    /**
     * Draws text from a strip of 12 equal glyphs, so '.', '/' and '0' to '9' can be shown. The
     * text is centred on x and y, or right-aligned with its top at y for anchor 24.
     */
    private void drawDigits(Graphics graphics, String text, int x, int y, int anchor)
    {
        char[] chars = text.toCharArray();
        int glyphW = this.digitsImage.getWidth() / 12;
        int glyphH = this.digitsImage.getHeight();
        int offsetX = (chars.length * glyphW) >> 1;
        int offsetY = glyphH >> 1;
        if ((anchor == 24))
        {
            offsetX = chars.length * glyphW;
            offsetY = 0;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        // The digit strip starts at '.', so each glyph is picked by its offset from that character.
        for (int i = 0; i < chars.length; i++)
        {
            graphics.clipRect(x - offsetX + (i * glyphW), y - offsetY, glyphW, glyphH);
            // Glyph i lands at x - offsetX + i * glyphW, and the image moves left by (code - 46)
            // glyphs from there, so '0' (48) shows the third glyph.
            graphics.drawImage(this.digitsImage, x - offsetX - ((chars[i] - 46 - i) * glyphW), y - offsetY, 20);
            graphics.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * With bottomAligned set, y is the bottom edge, matching bottom-anchored drawing. Otherwise it
     * is the top.
     */
    private boolean isOnScreen(int x, int y, int width, int height, boolean bottomAligned)
    {
        if (bottomAligned)
        {
            return (x + width > 0) && (x < GameMIDlet.screenWidth) && (y > 0) && (y - height < GameMIDlet.screenHeight);
        }
        return (x + width > 0) && (x < GameMIDlet.screenWidth) && (y + height > 0) && (y < GameMIDlet.screenHeight);
    }

    /**
     * Returns [summary, best-shot snapshot, completing-shot snapshot]. The summary holds total,
     * status (1 done, 0 stage scored, 2 neither), the caught-type mask and a level-ended flag.
     * Snapshots are returned only on time-out or when forced, and are otherwise null.
     */
    public final int[][] getSaveState(boolean force)
    {
        int[] summary = new int[4];
        summary[0] = this.totalScore;
        summary[2] = this.collectedMask;
        if ((this.roundComplete))
        {
            summary[1] = 1;
        }
        else if ((this.scoredThisRound))
        {
            summary[1] = 0;
        }
        else
        {
            summary[1] = 2;
        }
        if ((this.levelEnded))
        {
            summary[GameScreen.finishedSlot] = 1;
        }
        else
        {
            summary[GameScreen.finishedSlot] = 0;
        }
        int[][] result = new int[3][];
        result[0] = summary;
        if (((!this.timeOut) && (!force)) || (this.savedSprites == null))
        {
            result[1] = null;
        }
        else
        {
            int count = this.savedSprites.length;
            // A snapshot is the 12 header values followed by 7 values per caught sprite, so 2
            // sprites make 26 ints.
            int[] snapshot = new int[this.savedStageState.length + (count * 7)];
            for (int i = 0; (i < this.savedStageState.length); i++)
            {
                snapshot[i] = this.savedStageState[i];
            }
            int pos = 0;
            for (int j = 0; j < count; j++)
            {
                for (int k = 0; k < 7; k++)
                {
                    snapshot[this.savedStageState.length + pos] = this.savedSprites[j][k];
                    pos++;
                }
            }
            result[1] = snapshot;
        }
        // The completing-shot snapshot also needs a completed round.
        if (((this.roundComplete) && ((this.timeOut) || (force))) && (this.savedResultSprites != null))
        {
            int count = this.savedResultSprites.length;
            int[] snapshot = new int[this.savedResultState.length + (count * 7)];
            for (int i = 0; i < this.savedResultState.length; i++)
            {
                snapshot[i] = this.savedResultState[i];
            }
            int pos = 0;
            for (int j = 0; j < count; j++)
            {
                for (int k = 0; k < 7; k++)
                {
                    snapshot[this.savedResultState.length + pos] = this.savedResultSprites[j][k];
                    pos++;
                }
            }
            result[2] = snapshot;
        }
        else
        {
            result[2] = null;
        }
        return (result);
    }

    /**
     * Redraws a saved shot inside a frame centred on (centerX, centerY), using the snapshot layout
     * from updateWorld. Scroll and offsets are swapped in for the drawing, then put back.
     */
    public final void renderPreview(int[] snapshot, int centerX, int centerY, Graphics graphics, boolean withCaption)
    {
        this.previewing = true;
        int gap = 0;
        if (withCaption)
        {
            gap = GameScreen.frameGap;
        }
        int frameW = this.playerImage.getWidth() / 2;
        int frameH = this.playerImage.getHeight();
        int boxH = frameH + this.frameBorder + gap;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        this.drawX = centerX - (frameW >> 1);
        this.drawY = centerY - (boxH >> 1);
        int scrollX = this.scrollX;
        int scrollY = this.scrollY;
        int cloudOffset = this.cloudOffset;
        int bushOffset = this.bushOffset;
        int mountainOffset = this.mountainOffset;
        int sceneryOffset = this.sceneryOffset;
        this.scrollX = snapshot[0];
        this.scrollY = snapshot[1];
        this.cloudOffset = snapshot[2];
        this.bushOffset = snapshot[3];
        this.mountainOffset = snapshot[4];
        this.sceneryOffset = snapshot[5];
        this.renderOffsetX = this.drawX - snapshot[6];
        this.renderOffsetY = this.drawY - snapshot[7] + this.frameBorder;
        // bestScore and specialState are replaced here and are not restored at the end.
        this.bestScore = snapshot[8];
        this.specialState = 0;
        // Drawing is clipped to the frame opening.
        graphics.clipRect(this.drawX, this.drawY + this.frameBorder, frameW, frameH);
        int spriteCount = (snapshot.length - 12) / 7;
        MovingSprite[] sprites = new MovingSprite[spriteCount];
        // The shared sprites named in the snapshot get its worldX and frameIndex; these values
        // stay on the sprites after the call.
        for (int i = 0; i < spriteCount; i++)
        {
            int spriteIndex = snapshot[12 + ((i * 7) + 1)];
            int spriteX = snapshot[12 + ((i * 7) + 3)];
            int frame = snapshot[12 + ((i * 7) + 4)];
            GameScreen.movingSprites[spriteIndex].worldX = spriteX;
            GameScreen.movingSprites[spriteIndex].frameIndex = frame;
            sprites[i] = GameScreen.movingSprites[spriteIndex];
        }
        sortDrawables(GameScreen.renderList);
        drawBackground(graphics);
        // Only sprites recorded in the snapshot are drawn; tiles and scenery draw through the
        // swapped scroll and render offsets.
        for (int i = 0; i < GameScreen.renderList.length; ++i)
        {
            if ((GameScreen.renderList[i] instanceof MovingSprite))
            {
                for (int j = 0; j < spriteCount; ++j)
                {
                    if (((MovingSprite) GameScreen.renderList[i]).equals(sprites[j]))
                    {
                        int spriteX = snapshot[12 + ((j * 7) + 3)];
                        int frame = snapshot[12 + ((j * 7) + 4)];
                        int animFrame = snapshot[12 + ((j * 7) + 5)];
                        int flags = snapshot[12 + ((j * 7) + 6)];
                        ((MovingSprite) GameScreen.renderList[i]).drawPreview(graphics, this.scrollX, this.scrollY, spriteX, frame, animFrame, flags, this.renderOffsetX, this.renderOffsetY);
                    }
                }
            }
            else
            {
                SpawnedObject laidOutDrawable = (SpawnedObject) GameScreen.renderList[i];
                if ((laidOutDrawable.kind == 1))
                {
                    drawStaticTile(this.staticTileSpawns[laidOutDrawable.index], graphics);
                }
                else
                {
                    drawScenery(this.scenerySpawns[laidOutDrawable.index], graphics);
                }
            }
        }
        int frameX = this.drawX;
        int frameY = this.drawY;
        int borderX = frameX - this.frameBorder;
        int rightBorderX = frameX + frameW;
        int borderY = frameY;
        int captionTop = frameY + frameH + this.frameBorder;
        graphics.setColor(16777215);
        // The caller's clip is restored before the border is drawn around the opening.
        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.fillRect(borderX, borderY, frameW + (2 * this.frameBorder), this.frameBorder);
        graphics.fillRect(borderX, borderY, this.frameBorder, frameH + (2 * this.frameBorder) + gap);
        graphics.fillRect(rightBorderX, borderY, this.frameBorder, frameH + (2 * this.frameBorder) + gap);
        graphics.fillRect(borderX, captionTop, frameW + (2 * this.frameBorder), this.frameBorder + gap);
        if (withCaption)
        {
            int captionX = borderX + (frameW >> 1);
            int captionY = captionTop + ((this.frameBorder + gap) >> 1);
            drawDigits(graphics, "" + this.bestScore, captionX, captionY, 3);
        }
        // Scroll, layer offsets and render offsets go back so the next drawFrame is unaffected.
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        this.cloudOffset = cloudOffset;
        this.bushOffset = bushOffset;
        this.mountainOffset = mountainOffset;
        this.sceneryOffset = sceneryOffset;
        this.renderOffsetX = 0;
        this.renderOffsetY = 0;
        this.previewing = false;
    }

    public final void clearScoredFlag()
    {
        this.scoredThisRound = false;
    }

    /**
     * Three shots plus one per shot reward.
     */
    public final int getShotLimit()
    {
        return 3 + this.bonusShots;
    }

    /**
     * Maps action codes to state: 0 to 3 are single directions, 9 to 12 diagonals, 5 ends the
     * level for a tally, 7 takes a shot and 8 banks the score and ends the time. Each call clears
     * all thrust first, so only the newest direction acts. Nothing happens after time-out.
     */
    public final void handleKeyDown(int n)
    {
        if (this.timeOut)
        {
            return;
        }
        this.thrustDown = false;
        this.thrustLeft = false;
        this.thrustRight = false;
        this.thrustUp = false;
        switch (n)
        {
            case 0:
                this.thrustUp = true;
                return;
            case 1:
                this.thrustDown = true;
                return;
            case 2:
                this.thrustLeft = true;
                return;
            case 3:
                this.thrustRight = true;
                return;
            case 5:
                // Ignored while a tally or bonus animation runs; resets the tally state that the
                // next updateWorld fills.
                if (((this.levelEnded == false) && (this.bonusActive == false)))
                {
                    this.levelEnded = true;
                    this.scoreTallied = false;
                    this.roundScore = 0;
                    this.comboCount = 0;
                    this.summaryTicks = 0;
                    this.phaseTimer = 0;
                    this.bonusPending = true;
                    return;
                }
                return;
            case 7:
                // A shot needs one left; with debugFlag or cheatUnlocked set it does not use one
                // up. updateWorld applies it on its next call.
                if (getShotLimit() - this.shotsUsed > 0)
                {
                    if ((SpongeBob.debugFlag == false) && (SpongeBob.cheatUnlocked == false))
                    {
                        ++this.shotsUsed;
                    }
                    this.shotPending = true;
                    this.flashScreen = true;
                }
                break;
            case 8:
                if ((this.levelEnded == false))
                {
                    // Banks the shot score and sets time to 0, so the next updateWorld triggers
                    // the time-out.
                    this.totalScore = (this.totalScore + this.roundScore);
                    this.displayScore = this.totalScore;
                    this.roundScore = 0;
                    this.timeRemaining = 0;
                    return;
                }
                return;
        }
        // Codes 9 to 12 reach this switch with thrust already cleared; code 7 also reaches it and
        // matches nothing.
        switch (n)
        {
            case 9:
                this.thrustRight = true;
                this.thrustUp = true;
                return;
            case 10:
                this.thrustRight = true;
                this.thrustDown = true;
                return;
            case 11:
                this.thrustLeft = true;
                this.thrustUp = true;
                return;
            case 12:
                this.thrustLeft = true;
                this.thrustDown = true;
                return;
        }
    }

    /**
     * All thrust is cleared on any release before the switch, so the cases below change nothing
     * further; releasing one key of a pair also stops the other.
     */
    public final void handleKeyUp(int n)
    {
        this.thrustDown = false;
        this.thrustLeft = false;
        this.thrustRight = false;
        this.thrustUp = false;
        if ((this.timeOut))
        {
            return;
        }
        switch (n)
        {
            case 0:
                this.thrustUp = false;
                return;
            case 1:
                this.thrustDown = false;
                return;
            case 2:
                this.thrustLeft = false;
                return;
            case 3:
                this.thrustRight = false;
                return;
            case 9:
                this.thrustRight = false;
                this.thrustUp = false;
                return;
            case 10:
                this.thrustRight = false;
                this.thrustDown = false;
                return;
            case 11:
                this.thrustLeft = false;
                this.thrustUp = false;
                return;
            case 12:
                this.thrustLeft = false;
                this.thrustUp = false;
                return;
        }
    }

    public final void clearDirections()
    {
        this.thrustUp = false;
        this.thrustDown = false;
        this.thrustLeft = false;
        this.thrustRight = false;
    }

    // Shell sort by y, then layer, then x; every moved item is told its new index.
    private static void sortDrawables(RenderItem[] array)
    {
        // Gaps halve from length / 2 down to 1, so 10 items use gaps 5, 2 and 1. Equal keys may
        // change order.
        int i = array.length >> 1;
        while ((i > 0))
        {
            for (int j = i; j < array.length; ++j)
            {
                for (int k = j; k >= i && (array[k - i].getY() > array[k].getY()
                        || array[k - i].getY() == array[k].getY() && array[k - i].getLayer() > array[k].getLayer()
                        || array[k - i].getY() == array[k].getY() && array[k - i].getLayer() == array[k].getLayer()
                        && array[k - i].getX() > array[k].getX()); k -= i)
                {
                    RenderItem item = array[k];
                    array[k] = array[k - i];
                    // setSortIndex runs on both swapped items so each item always knows its slot.
                    array[k].setSortIndex(k);
                    array[k - i] = item;
                    array[k - i].setSortIndex(k - i);
                }
            }
            if ((i == 2))
            {
                i = 1;
            }
            else
            {
                i = (i >> 1);
            }
        }
    }

    /**
     * RC4 key schedule over the given key bytes. rc4State holds signed bytes, but the & 255 gives
     * the same index as unsigned sums would, since the two differ by multiples of 256. Both stream
     * indices restart at 0.
     */
    private void initRc4Key(byte[] array)
    {
        for (int i = 0; (i < 256); i++)
        {
            this.rc4State[i] = (byte) i;
        }
        int num = 0;
        for (int j = 0; j < 256; j++)
        {
            num = ((num + this.rc4State[j]) + array[j % array.length]) & 255;
            byte b = this.rc4State[j];
            this.rc4State[j] = this.rc4State[num];
            this.rc4State[num] = b;
        }
        this.rc4IndexI = 0;
        this.rc4IndexJ = 0;
    }

    /**
     * Folds the string's bytes from last to first as h = h * 147 ^ byte, starting at 147 and
     * wrapping at 32 bits. An empty string gives 147, and "A" (byte 65) gives 21609 ^ 65 = 21544.
     * Bytes come from the platform default encoding and are sign-extended.
     */
    private static final int computeHash(String s)
    {
        byte[] bytesA = s.getBytes();
        int tmpl = 147;
        try
        {
            int i16 = bytesA.length;
            while (i16 > 0)
            {
                i16--;
                tmpl = tmpl * 147 ^ bytesA[i16];
            }
            return tmpl;
        }
        catch (Exception e)
        {
            return tmpl;
        }
    }

    /**
     * Before activation it returns 0, so a Random seeded then repeats the same sequence every run.
     */
    public static long getSeedTime()
    {
        if (licenseState >= 1)
        {
            return  System.currentTimeMillis();
        }
        return  (long) 0;
    }

    /**
     * Returns null until activation. With no class, a relative name is made absolute and looked up
     * through the String class, so "a.png" becomes "/a.png".
     */
    public static InputStream openResource(Class clazz, String name)
    {
        if (licenseState < 1)
        {
            return null;
        }
        else if (clazz != null)
        {
            return clazz.getResourceAsStream(name);
        }
        else
        {
            if (name.startsWith("/") == false)
            {
                name = "/" + name;
            }
            return "".getClass().getResourceAsStream(name);
        }
    }

    /**
     * Each character is lowered by 1 and XORed with its position, starting at 0: "bc" becomes
     * "ac".
     */
    private String decodeString(String encodedStr)
    {
        char[] charArray = new char[encodedStr.length()];
        encodedStr.getChars(0, encodedStr.length(), charArray, 0);
        char key = (char) 0;
        for (int i = 0; i < charArray.length; i++)
        {
            char currentChar = charArray[i];
            currentChar = (char) (currentChar - 1);
            char newChar = (char) (currentChar ^ key);
            charArray[i] = newChar;
            key = (char) (key + 1);
        }
        return new String(charArray);
    }

    /**
     * RC4 keystream: XORs n4 bytes from array at n2 into array2 at n3. The permutation and indices
     * carry over, so one call on a buffer equals several calls on consecutive pieces; the output
     * index is masked with 255 for the same signed-byte reason as the key schedule.
     */
    private void rc4Crypt(byte[] array, int n2, byte[] array2, int n3, int n4)
    {
        int rc4I = this.rc4IndexI;
        int rc4J = this.rc4IndexJ;
        for (int i = 0; (i < n4); i++)
        {
            rc4I = (rc4I + 1) & 255;
            rc4J = (rc4J + this.rc4State[rc4I]) & 255;
            byte b = this.rc4State[rc4I];
            this.rc4State[rc4I] = this.rc4State[rc4J];
            this.rc4State[rc4J] = b;
            array2[n3 + i] = (byte) (array[n2 + i] ^ this.rc4State[(this.rc4State[rc4I] + this.rc4State[rc4J]) & 255]);
        }
        this.rc4IndexI = rc4I;
        this.rc4IndexJ = rc4J;
    }

    /**
     * Sets SHA-1's standard initial words and fresh buffers; it must run before each new digest
     * because finalizeDigest drops the buffers.
     */
    private final void resetDigest()
    {
        this.hashA = 1732584193;
        this.hashB = -271733879;
        this.hashC = -1732584194;
        this.hashD = 271733878;
        this.hashE = 0;
        this.totalBytes = 0L;
        this.bufferLength = 0;
        this.hashE = -1009589776;
        this.blockBuffer = new byte[64];
        this.wordBuffer = new int[80];
    }

    /**
     * Stores val big-endian, high byte first.
     */
    private static void writeInt32(byte[] array, int idx, int val)
    {
        array[idx] = (byte) (val >>> 24);
        array[idx + 1] = (byte) (val >>> 16);
        array[idx + 2] = (byte) (val >>> 8);
        array[idx + 3] = (byte) val;
    }

    /**
     * SHA-1 compression of one 64-byte block: 16 big-endian words expand to 80 with a one-bit left
     * rotate, four rounds of 20 steps with SHA-1's constants mix them, and the result is added
     * into the chaining words. totalBytes gains 512 bits.
     */
    private void processBlock(byte[] blockBuffer, int offset)
    {
        int[] iArr = this.wordBuffer;
        int j = 0;
        while (j < 16)
        {
            // Later bytes are masked to 0..255; the first needs no mask because shifting by 24
            // drops its sign bits.
            iArr[j] = ((((blockBuffer[offset] << 24) | ((blockBuffer[offset + 1] & 255) << 16)) | ((blockBuffer[offset + 2] & 255) << 8)) | (blockBuffer[offset + 3] & 255));
            j++;
            offset += 4;
        }
        for (int i = 16; i < 80; i++)
        {
            int value = ((iArr[i - 3] ^ iArr[i - 8]) ^ iArr[i - 14]) ^ iArr[i - 16];
            iArr[i] = (value << 1) | (value >>> 31);
        }
        int a = this.hashA;
        int b = this.hashB;
        int c = this.hashC;
        int d = this.hashD;
        int e = this.hashE;
        int iterIndex = 0;
        while (iterIndex < 20)
        {
            int f = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + iArr[iterIndex] + 1518500249;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = f;
            iterIndex++;
        }
        while (iterIndex < 40)
        {
            int f = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + iArr[iterIndex] + 1859775393;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = f;
            iterIndex++;
        }
        while (iterIndex < 60)
        {
            int f = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + iArr[iterIndex] - 1894007588;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = f;
            iterIndex++;
        }
        while (iterIndex < 80)
        {
            int f = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + iArr[iterIndex] - 899497514;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = f;
            iterIndex++;
        }
        this.hashA = this.hashA + a;
        this.hashB = this.hashB + b;
        this.hashC = this.hashC + c;
        this.hashD = this.hashD + d;
        this.hashE = this.hashE + e;
        this.totalBytes = this.totalBytes + 512;
    }

    /**
     * Pads as SHA-1 does: a 0x80 byte, zeros up to byte 56, then the 64-bit bit length. If the
     * 0x80 lands at index 56 or later, a zero-filled block is processed first, so 56 buffered
     * bytes need two final blocks and 55 need one. The buffers are then dropped, so a repeat call
     * only writes the same 20 bytes.
     */
    private final void finalizeDigest(byte[] out, int offset)
    {
        byte[] block = this.blockBuffer;
        if (block != null)
        {
            int idx = this.bufferLength;
            long bitLen = this.totalBytes + (idx << 3);
            block[idx++] = -128;
            if (idx > 56)
            {
                while (idx < 64) { block[idx++] = 0; }
                processBlock(block, 0);
                idx = 0;
            }
            while (idx < 56) { block[idx++] = 0; }
            writeInt32(block, 56, (int) (bitLen >> 32));
            writeInt32(block, 60, (int) bitLen);
            processBlock(block, 0);
            this.blockBuffer = null;
            this.wordBuffer = null;
        }
        writeInt32(out, offset, this.hashA);
        writeInt32(out, offset + 4, this.hashB);
        writeInt32(out, offset + 8, this.hashC);
        writeInt32(out, offset + 12, this.hashD);
        writeInt32(out, offset + 16, this.hashE);
    }

    /**
     * Finishes the digest into a new 20-byte array.
     */
    private final byte[] digestResult()
    {
        byte[] out = new byte[20];
        finalizeDigest(out, 0);
        return out;
    }

    /**
     * Tops up a partly filled block and processes it, processes whole blocks straight from data,
     * and buffers the rest. With 7 bytes waiting, adding 16 leaves 23 buffered; adding 60
     * completes one block with 57 and buffers 3.
     */
    private final void updateDigest(byte[] data, int offset, int length)
    {
        int available;
        if (this.bufferLength > 0 && length >= (available = 64 - this.bufferLength))
        {
            System.arraycopy(data, offset, this.blockBuffer, this.bufferLength, available);
            processBlock(this.blockBuffer, 0);
            this.bufferLength = 0;
            offset += available;
            length -= available;
        }
        while (length >= 64)
        {
            processBlock(data, offset);
            offset += 64;
            length -= 64;
        }
        System.arraycopy(data, offset, this.blockBuffer, this.bufferLength, length);
        this.bufferLength += length;
    }

    /**
     * Raises licenseState; one call after the splash takes it from 0 to 1.
     */
    private void markActivated()
    {
        licenseState++;
    }

    /**
     * Reads a big-endian int, masking each byte to 0..255.
     */
    private static int readInt32(byte[] buffer, int offset)
    {
        return ((buffer[offset] & 0xFF) << 24)
               | ((buffer[offset + 1] & 0xFF) << 16)
               | ((buffer[offset + 2] & 0xFF) << 8)
               | (buffer[offset + 3] & 0xFF);
    }

    // Decrypts the blob with RC4 keyed from a digest of header and key, then checks the trailing 20-byte tag.
    private byte[] decryptPayload(byte[] key, byte[] encrypted)
    {
        // Byte 0 is the version and bytes 1 to 7 a header mixed into the key; ciphertext follows.
        // Decrypted, it holds a 4-byte length, a 4-byte marker that must be -1, the payload and a
        // 20-byte tag, so 36 is the smallest size holding 8 + 8 + 20 bytes.
        int totalLen = encrypted.length;
        if (totalLen < 36 || encrypted[0] != headerVersion)
        {
            throw new IllegalArgumentException();
        }
        resetDigest();
        updateDigest(encrypted, 1, 7);
        updateDigest(key, 0, key.length);
        initRc4Key(digestResult());
        byte[] decrypted = new byte[totalLen - 8];
        rc4Crypt(encrypted, 8, decrypted, 0, totalLen - 8);
        resetDigest();
        updateDigest(encrypted, 0, 8);
        // The tag covers the eight outer header bytes and every decrypted byte before the tag.
        updateDigest(decrypted, 0, totalLen - 28);
        byte[] computedTag = digestResult();
        for (int i = 0; i < 20; i++)
        {
            if (computedTag[i] != decrypted[totalLen - 28 + i])
            {
                throw new IllegalArgumentException();
            }
        }
        int payloadLen = readInt32(decrypted, 0);
        int marker = readInt32(decrypted, 4);
        byte[] output = new byte[payloadLen];
        if (marker == -1)
        {
            // The copy length comes from the total size, totalLen - 36: a 100-byte blob yields 64
            // payload bytes, placed in an array of the stored length.
            System.arraycopy(decrypted, 8, output, 0, totalLen - 36);
            return output;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds a 16-byte key from the first 8 bytes of each decoded string and decrypts the blob;
     * any failure, including a decoded string shorter than 8 bytes or a tag mismatch, gives null.
     */
    private byte[] loadKeyBlob()
    {
        try
        {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("c36h>h??").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("12ab17fg").getBytes(), 0, key, 8, 8);
            return decryptPayload(key, encryptedBlob);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Replaces the blob with its decrypted payload, turns its first 80 bytes into 20 decimal
     * strings and builds logoImage from the rest. A null payload or a bad image ends in the MIDlet
     * being destroyed.
     */
    private void loadStringTable()
    {
        try
        {
            encryptedBlob = loadKeyBlob();
            int offset = 0;
            for (int i = 0; i < stringTable.length; i++)
            {
                int value = (encryptedBlob[offset] & 0xFF) << 24
                            | (encryptedBlob[offset + 1] & 0xFF) << 16
                            | (encryptedBlob[offset + 2] & 0xFF) << 8
                            | (encryptedBlob[offset + 3] & 0xFF);
                stringTable[i] = "" + value;
                offset += 4;
            }
            logoImage = Image.createImage(encryptedBlob, 80, encryptedBlob.length - 80);
            encryptedBlob = null;
            if (logoImage == null)
            {
                midlet.notifyDestroyed();
            }
        }
        catch (Exception e)
        {
            encryptedBlob = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws black copies one pixel up, left, right and down, then white text on top, giving a
     * 1-pixel outline.
     */
    private static final void drawOutlinedText(Graphics g, String text, int x, int y)
    {
        g.setColor(0);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(16777215);
        g.drawString(text, x, y, 20);
    }

    /**
     * Hands control back to the main game class, reinitialising it and showing its menu.
     */
    public void onGameEnd()
    {
        ((SpongeBob) midlet).initialize();
        ((SpongeBob) midlet).showMainMenu();
    }

    private void onTick()
    {
    }

    /**
     * Splash path: keeps the MIDlet, restarts the shared elapsed counter, decrypts the string
     * table and logo, and shows this canvas full screen. None of the game fields set by the other
     * constructor are set here, and startThread must be called for the splash to end.
     */
    public GameScreen(MIDlet midlet)
    {
        this.frameDelayMs = 64;
        this.runDurationMs = 2048L;
        GameScreen.elapsedMs = 0L;
        GameScreen.midlet = midlet;
        loadStringTable();
        setFullScreenMode(true);
        Display.getDisplay(GameScreen.midlet).setCurrent(this);
    }

    /**
     * Adds 64 per frame only while the canvas is shown, sleeping out the rest of each 64 ms, so
     * the splash needs 32 shown frames; while hidden it loops without counting. It then activates
     * and hands over to onGameEnd, ignoring any exception from it.
     */
    public void run()
    {
        while (GameScreen.elapsedMs < this.runDurationMs)
        {
            if (isShown())
            {
                long startTime = System.currentTimeMillis();
                onTick();
                repaint();
                serviceRepaints();
                int elapsedFrameTime = (int) (System.currentTimeMillis() - startTime);
                if (elapsedFrameTime < this.frameDelayMs)
                {
                    try
                    {
                        Thread.sleep(this.frameDelayMs - elapsedFrameTime);
                    }
                    catch (Exception ex) {}
                    GameScreen.elapsedMs += this.frameDelayMs;
                }
                else
                {
                    GameScreen.elapsedMs += this.frameDelayMs;
                }
            }
        }
        markActivated();
        try
        {
            onGameEnd();
        }
        catch (Exception ex) {}
    }

    public void startThread()
    {
        new Thread(this).start();
    }

    /**
     * Before activation each call decodes one more string table entry, up to 20, then draws a
     * black screen, the centred logo and the outlined text at (2, 2). After activation it draws
     * nothing.
     */
    public void paint(Graphics g)
    {
        if (GameScreen.licenseState < 1)
        {
            if (this.decodeIndex < 20)
            {
                stringTable[this.decodeIndex] = decodeString(stringTable[this.decodeIndex]);
                this.decodeIndex++;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(16777215);
            if (logoImage != null)
            {
                g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, 3);
            }
            drawOutlinedText(g, new String(encodedUrl), 2, 2);
            return;
        }
    }

    /**
     * True when the stored constant differs from the hash of entry 2 minus elapsedMs; the int
     * result is widened to long, and elapsedMs is 2048 after a full splash.
     */
    public static boolean checkLicenseA()
    {
        return checkIntA != computeHash(stringTable[2]) - elapsedMs;
    }

    /**
     * Same test as checkLicenseA on entry 14 with checkIntB.
     */
    public static boolean checkLicenseB()
    {
        return checkIntB != computeHash(stringTable[14]) - elapsedMs;
    }

}
