/*
 * Runs one side of a two-player networked bubble shooter on a 208x208 canvas, using a hexagonal
 * grid of 11 rows that alternate between 8 and 7 cells. Outside the waiting state 100, each paint
 * call first runs updateGame, which moves the shot, the falling balls and the combo timer, and
 * then draws every layer; onKey turns the aim or fires. A ball that lands goes through placeBall,
 * floodMark, popMatches and dropFloating, and score and board changes are sent through
 * GameUtil.send. processMessages and handleCommand apply incoming text lines and move gameState
 * through 100 (waiting), 1 and 2 (intro slides), 3 (play) and 4 (result). grid and fallingBalls
 * exist only after parseLine or a "<*>1" message has built them.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps all match state in fields. The board origin, the aim-hold flags and rowPending are static,
 * so every instance shares them.
 */
public final class GameScreen implements GameListener {
    /**
     * Left pixel of the board. A cell's left edge is boardX + 12*col + 6*(row%2), so odd rows sit
     * half a ball to the right. The side walls are at boardX and boardX + 96.
     */
    private static int boardX = 56;
    /**
     * Top pixel of the board. A cell's top edge is boardY + 11*row, so rows overlap by one pixel
     * of the 12-pixel ball.
     */
    private static int boardY = 17;
    /**
     * Set by a LEFT key press. While GameUtil.pointerDown stays true, drawAim keeps raising the
     * angle by 6 each frame.
     */
    private static boolean aimUpHeld = false;
    /**
     * Set by a RIGHT key press. While GameUtil.pointerDown stays true, drawAim keeps lowering the
     * angle by 6 each frame.
     */
    private static boolean aimDownHeld = false;
    /**
     * Lowest row thought to hold balls. It bounds the collision scan in moveShot, the rows sent by
     * sendMap and the start row for spawned balls. placeBall raises it, and drawGrid resets it to
     * the last row it paints.
     */
    private int topRow;
    /**
     * Copy of topRow taken after a landing or after spawned balls extend the board. Own effect
     * type 0 clears this row in drawGrid.
     */
    private int landingRow;
    /**
     * Set by placeSpawned when a spawned ball has to go below an occupied cell. spawnRows then
     * grows topRow once and clears the flag.
     */
    private static boolean rowPending = false;
    /**
     * Names for effect types: types 0..5 index this array directly, and opponent types 7..11 use
     * type minus 6 (see drawEffectText).
     */
    private static String[] effectNames = {
        "\u5fae\u578b\u624b\u96f7", "\u51b0\u51bb\u672f", "\u79ef\u5206\u52a0\u500d\u672f",
        "\u79ef\u5206\u6253\u6298\u672f", "\u589e\u52a0\u6ce1\u6ce1", "\u8ff7\u5931\u65b9\u5411"
    };
    // sine values scaled by 100000, one entry per 6 degrees from 0 to 90
    private static final int[] sineTable = {
        0, 10453, 20791, 30902, 40674, 50000, 58779, 66913, 74314, 80902, 86603, 91358, 96593,
        98769, 99863, 100000
    };
    /**
     * Source for ball colours, the specials on the next ball and the columns of spawned balls.
     * Colours come from Math.abs(nextInt() % colorCount), so they fall in 0..colorCount-1.
     */
    private Random random = new Random();
    /**
     * Slides the result banners in over ten steps, from 0 to 10.
     */
    private int resultOffset;
    /**
     * Moves the "+N" text down by 10 pixels per frame. It returns to 0 when no match is shown.
     */
    private int scorePlusOffset;
    /**
     * Scrolls the effect name by 5 pixels per frame. The effect ends once this passes 125.
     */
    private int effectTextOffset;
    /**
     * Drives the intro slides: 5 pixels per frame in state 1 and 10 in state 2. It resets at each
     * state change.
     */
    private int slideOffset;
    /**
     * Full height of the score meters. drawBars divides by it, so it must be nonzero whenever the
     * play screen is drawn.
     */
    private int maxScore;
    /**
     * Index 0 is the own score, changed locally. Index 1 is the opponent's, set from "<*>s"
     * messages.
     */
    private int[] scores = new int[2];
    private String[] playerNames = new String[2];
    /**
     * Avatar numbers built from a two-digit code as first digit * 9 + rest, the same scheme
     * drawNames uses for tags.
     */
    private int[] avatarIds = new int[2];
    private int colorCount;
    /**
     * 100 waiting, 1 and 2 intro animation, 3 playing, 4 result screen.
     */
    private int gameState;
    /**
     * Special marker per cell, parallel to grid. -1 means none, and 0..5 is an effect type. It is
     * drawn from djImage and fires when the cell pops in drawGrid.
     */
    private int[][] rowSpecials = new int[11][8];
    /**
     * Index 0 marks an effect this player triggered, and index 1 marks one received from the
     * opponent.
     */
    private boolean[] effectFlags = new boolean[2];
    /**
     * -1 means no effect. 0..5 are own specials; 7, 9, 10 and 11 come from the opponent's "<*>t2",
     * "<*>t4", "<*>t5" and "<*>t6".
     */
    private int effectType = -1;
    /**
     * Frame stamp for type 7, compared with GameUtil.frame. For type 11 it is a plain counter that
     * drawAim steps.
     */
    private int effectStart;
    private boolean effectActive;
    /**
     * Frames since the last launch. updateGame fires by itself once this passes 66.
     */
    private int tickCounter;
    /**
     * While playing, true means the board reached row 10 and input stops. On "<*>win" or "<*>lose"
     * it is reused to pick the win (true) or lose banners.
     */
    private boolean gameOver;
    /**
     * Aim in degrees: 90 is straight up, larger angles point left. It is kept within 42..138 in
     * steps of 6.
     */
    private int aimAngle;
    /**
     * Sine of the launch angle scaled by 100000. moveShot uses it for vertical motion.
     */
    private int shotDx;
    /**
     * Cosine of the launch angle scaled by 100000. moveShot uses it for horizontal motion, and a
     * wall bounce negates it.
     */
    private int shotDy;
    /**
     * Index 0 holds the colour and index 1 the special type, or -1 for none. The same layout is
     * used by currentBalls and shotBall.
     */
    private int[] nextBalls = new int[2];
    private int[] currentBalls = new int[2];
    private int[] shotBall = new int[2];
    // cell values: -2 empty, 0..8 colour, +9 marked as matched, +18 visited while checking support
    private int[][] grid;
    /**
     * True from launchBall until the ball settles. It blocks another launch and makes updateGame
     * call moveShot.
     */
    private boolean shooting = false;
    /**
     * Pixels moved per flight unit. Two units pass each frame, so a vertical shot climbs 24 pixels
     * per frame.
     */
    private int ballSpeed = 12;
    /**
     * Time since the start of the current straight segment. A wall bounce resets it to 0, so the
     * position is always measured from shotX/shotY.
     */
    private int flightFrames;
    /**
     * Start x of the current straight segment of flight.
     */
    private int shotX;
    private int shotY;
    /**
     * Last position where the ball was drawn. placeBall uses it to tell which side of a cell the
     * ball came from.
     */
    private int lastShotX;
    private int lastShotY;
    /**
     * Anchor for the "+N" text, fixed on the first frame of each match display.
     */
    private int plusX;
    private int plusY;
    /**
     * Number of entries at the front of fallingBalls that are currently falling.
     */
    private int fallingCount;
    /**
     * Each row holds colour, x and y. Rows from 0 upward hold popped-off falling balls. Rows 48-i
     * hold spawned balls, and rows 48-dropCount-i hold their target row and column. Row 49 holds
     * the matched count and the last matched cell's position.
     */
    private int[][] fallingBalls;
    /**
     * Number of spawned balls currently rising into place. While it is nonzero, firing is blocked
     * and drawFalling does nothing.
     */
    private int dropCount;
    /**
     * Frames since spawned balls started rising. At 4 they have risen 44 pixels and are written
     * into the grid.
     */
    private int dropPhase;
    /**
     * Frames left before matched cells (values 9..17) are removed. popMatches sets it to 4.
     */
    private int comboTimer;
    /**
     * Cell where the last shot settled. placeBall uses it to copy the special and to snap
     * lastShotX/Y.
     */
    private int landedRow;
    private int landedCol;
    private Image bgImage;
    private Image personImage;
    /**
     * Strip of 12-pixel frames. Frame n shows through a 12x12 clip when the image is drawn 12*n
     * pixels to the left. Colours use frames 0..8; frames 9 and 10 are used for frozen and matched
     * cells.
     */
    private Image ballImage;
    private Image meterImage;
    private Image pointerImage;
    private Image vsImage;
    private Image winBannerImage;
    private Image loseBannerImage;
    private Image winImage;
    private Image loseImage;
    /**
     * Strip of 8-pixel special icons, indexed by special type the same way as ballImage.
     */
    private Image djImage;
    /**
     * Lets the result dialog open only once per match. "<*>1" sets it back to true.
     */
    private boolean menuShown = true;
    /**
     * Optional text from "<*>score", appended to the result dialog when present.
     */
    private String scoreText;
    /**
     * Current x of the scrolling tip. It starts at the right screen edge and moves 5 pixels left
     * per paint.
     */
    public int tipX = 208;
    /**
     * Tip texts queued by "<*> tip:" messages. Only the first one scrolls at a time.
     */
    public Vector tips = new Vector();
    /**
     * Fields 1 and 2 of the last "<*>phiz" message, shown in parentheses by drawNames.
     */
    private String playerPoints = "";
    private String opponentPoints = "";
    /**
     * Up to five two-character tag codes per player, drawn as avatars by drawNames.
     */
    private String[] playerTags = new String[5];
    private String[] opponentTags = new String[5];
    /**
     * Reused to hold each waiting-screen line while it is measured and drawn.
     */
    public String statusText = null;

    /**
     * Only loads images. Board arrays are built later, by parseLine or "<*>1".
     */
    public GameScreen() {
        bgImage = GameUtil.loadImage("bg_ppl");
        personImage = GameUtil.loadImage("ppl");
        ballImage = GameUtil.loadImage("ball");
        djImage = GameUtil.loadImage("dj_ppl");
        pointerImage = GameUtil.loadImage("pointer");
        meterImage = GameUtil.loadImage("m");
        vsImage = GameUtil.loadImage("vs");
        winBannerImage = GameUtil.loadImage("iwin");
        loseBannerImage = GameUtil.loadImage("ilose");
        winImage = GameUtil.loadImage("win");
        loseImage = GameUtil.loadImage("lose");
    }

    /**
     * Reads this player's start line, whose fields are split on single spaces; two spaces in a row
     * give an empty field. Field 1 is the avatar code, field 2 the name, field 3 maxScore, fields
     * 4 and 5 the scores and field 6 colorCount. It then deals a new board and enters the waiting
     * state.
     */
    public final void parseLine(String line) {
        Vector parts = new Vector();
        int j = 0;
        for(int i = 0; i < line.length(); i++)
            if(line.charAt(i) == ' ')
            {
                parts.addElement(line.substring(j, i));
                j = i + 1;
            }

        parts.addElement(line.substring(j));
        String avatarCode = (String)parts.elementAt(1);
        // Code "23", for example, gives 2*9 + 3 = 21.
        avatarIds[0] = Integer.parseInt(avatarCode.substring(0, 1)) * 9 + Integer.parseInt(avatarCode.substring(1));
        playerNames[0] = (String)parts.elementAt(2);
        maxScore = Integer.parseInt(String.valueOf(parts.elementAt(3)));
        scores[0] = Integer.parseInt(String.valueOf(parts.elementAt(4)));
        scores[1] = Integer.parseInt(String.valueOf(parts.elementAt(5)));
        // Must be positive: the random colour rolls take nextInt % colorCount.
        colorCount = Integer.parseInt(String.valueOf(parts.elementAt(6)));
        grid = new int[11][8];
        fallingBalls = new int[50][3];
        // Rows 0..2 are filled by the loop below, so the lowest occupied row is 2.
        topRow = 2;
        aimAngle = 90;
        for(int k = 0; k < 11; k++)
        {
            // 8 - k % 2 gives 8 cells on even rows and 7 on odd rows.
            for(int l = 0; l < 8 - k % 2; l++)
            {
                if(k < 3)
                    grid[k][l] = Math.abs(random.nextInt() % colorCount);
                else
                    grid[k][l] = -2;
                // Every used cell starts without a special.
                rowSpecials[k][l] = -1;
            }

        }

        // -2 marks each slot empty, including the row-49 match slot that drawScorePlus checks.
        for(int idx = 0; idx < 50; idx++)
            fallingBalls[idx][0] = -2;

        currentBalls[0] = Math.abs(random.nextInt() % colorCount);
        // -1 means the ball carries no special.
        currentBalls[1] = -1;
        nextBalls[0] = Math.abs(random.nextInt() % colorCount);
        nextBalls[1] = -1;
        // Stays on the waiting screen until "<*>1" with opponent data arrives.
        gameState = 100;
    }

    /**
     * Walks the queue with index i. A handled message (nonzero result) is removed, and the next
     * one slides into i, so i does not move. An unhandled message (0) stays and is stepped over. A
     * negative result removes its message and stops, leaving the rest for a later call. The return
     * value is 0 in every case.
     */
    public final byte processMessages(Vector messages)
    {
        byte result = 0;
        for(int i = 0; i < messages.size();)
        {
            if((result = handleCommand((String)messages.elementAt(i))) == 0)
            {
                i++;
            } else
            {
                messages.removeElementAt(i);
                if(result < 0)
                    break;
            }
        }

        return 0;
    }

    /**
     * Returns 1 when a message was consumed, -1 when it was consumed and the batch should stop,
     * and 0 when no rule matched. The test order matters: "<*>score" is checked before the "<*>s"
     * prefix, which would also match it.
     */
    private byte handleCommand(String msg){

        // "<*>phiz" carries the point and tag data drawn under the avatars during the intro.
        if (msg.startsWith("<*>phiz "))
        {
            // Space-separated fields: [1] own points, [2] opponent's points, [3] and [4] tag lists.
            Vector parts = new Vector();
            int j = 0;
            for (int l = 0; l < msg.length(); l++)
            {
                if (msg.charAt(l) == ' ')
                {
                    parts.addElement(msg.substring(j, l));
                    j = l + 1;
                }
            }
            parts.addElement(msg.substring(j));
            playerPoints = String.valueOf(parts.elementAt(1));
            opponentPoints = String.valueOf(parts.elementAt(2));
            String playerTagList = String.valueOf(parts.elementAt(3));
            String opponentTagList = String.valueOf(parts.elementAt(4));
            parts.removeAllElements();

            j = 0;
            for (int l = 0; l < playerTagList.length(); l++)
            {
                // Tag lists are split on '}'. The piece after the last '}' is left out by size() -
                // 1, and each kept piece drops its first two characters. At most five tags are
                // kept.
                if (playerTagList.charAt(l) == '}')
                {
                    parts.addElement(playerTagList.substring(j, l));
                    j = l + 1;
                }
            }
            parts.addElement(playerTagList.substring(j));

            for (int idx = 0; idx < parts.size() - 1 && idx < playerTags.length; idx++)
            {
                playerTags[idx] = ((String)parts.elementAt(idx)).substring(2);
            }

            // The list "{@rb}" leaves opponentTags as they were.
            if (!opponentTagList.equals("{@rb}"))
            {
                parts.removeAllElements();
                j = 0;
                for (int kk = 0; kk < opponentTagList.length(); kk++)
                {
                    if (opponentTagList.charAt(kk) == '}')
                    {
                        parts.addElement(opponentTagList.substring(j, kk));
                        j = kk + 1;
                    }
                }
                parts.addElement(opponentTagList.substring(j));
                for (int idx = 0; idx < parts.size() - 1 && idx < opponentTags.length; idx++)
                {
                    opponentTags[idx] = ((String)parts.elementAt(idx)).substring(2);
                }
                for (int idx = 0; idx < opponentTags.length; idx++)
                    System.out.println(opponentTags[idx]);

            }
            return 1;
        }

        // Queues the text after the 8-character prefix for the scrolling banner in paint.
        if (msg.startsWith("<*> tip:"))
        {
            tips.addElement(msg.substring(8, msg.length()));
            return 1;
        }

        // Echoes "con", clears both scores and goes back to the waiting screen.
        if (msg.equals("con"))
        {
            GameUtil.send("con");
            scores[0] = 0;
            scores[1] = 0;
            gameState = 100;
            return 1;
        }

        // "<*>f" followed by a number spawns that many balls, capped at 7 by spawnRows.
        if(msg.startsWith("<*>f")){
            spawnRows(Integer.parseInt(msg.substring(4)));
            return 1;
        }

        // Messages starting with "<*>map" or "<*>mag" skip this block and go to loadMap.
        if (!msg.startsWith("<*>map") && !msg.startsWith("<*>mag"))
        {
            // Moves to the result screen. gameOver true picks the win banners.
            if (msg.equals("<*>lose") || msg.equals("<*>win"))
            {
                gameOver = false;
                if (msg.equals("<*>win"))
                    gameOver = true;
                gameState = 4;
                scores[0] = 0;
                scores[1] = 0;
                return 1;
            }

            // Starts a new match: it deals a fresh board and resets every per-match field. With
            // extra fields (length not 4), it reads the opponent's avatar, name and maxScore and
            // starts intro state 1. A bare "<*>1" clears the scores and the opponent name and
            // returns to waiting.
            if (msg.startsWith("<*>1"))
            {
                grid = new int[11][8];
                fallingBalls = new int[50][3];
                topRow = 2;
                aimAngle = 90;

                for (int row = 0; row < 11; row++)
                {
                    for (int col = 0; col < 8 - row % 2; col++)
                    {
                        if (row < 3)
                            grid[row][col] = Math.abs(random.nextInt() % colorCount);
                        else
                            grid[row][col] = -2;
                        rowSpecials[row][col] = -1;
                    }
                }

                for (int n = 0; n < 50; n++)
                    fallingBalls[n][0] = -2;
                currentBalls[0] = Math.abs(random.nextInt() % colorCount);
                currentBalls[1] = -1;
                nextBalls[0] = Math.abs(random.nextInt() % colorCount);
                nextBalls[1] = -1;
                scoreText = null;
                resultOffset = 0;
                scorePlusOffset = 0;
                effectTextOffset = 0;
                slideOffset = 0;
                effectFlags = new boolean[2];
                effectType = -1;
                effectStart = 0;
                effectActive = false;
                tickCounter = 0;
                gameOver = false;
                shotBall = new int[2];
                shotX = 0;
                shotY = 0;
                lastShotX = 0;
                lastShotY = 0;
                plusX = 0;
                plusY = 0;
                dropCount = 0;
                dropPhase = 0;
                comboTimer = 0;
                landedRow = 0;
                landedCol = 0;
                rowPending = false;
                menuShown = true;
                if (msg.length() != 4)
                {
                    Vector parts = new Vector();
                    int start = 0;
                    for (int pos = 0; pos < msg.length(); pos++)
                    {
                        if (msg.charAt(pos) == ' ')
                        {
                            parts.addElement(msg.substring(start, pos));
                            start = pos + 1;
                        }
                    }
                    parts.addElement(msg.substring(start));
                    String avatarCode = (String)parts.elementAt(1);
                    avatarIds[1] = Integer.parseInt(avatarCode.substring(0, 1)) * 9 + Integer.parseInt(avatarCode.substring(1));
                    playerNames[1] = (String)parts.elementAt(2);
                    // maxScore is replaced here, so the meter scale follows the latest "<*>1".
                    maxScore = Integer.parseInt((String)parts.elementAt(3));
                    gameState = 1;
                    return 1;
                }
                scores[0] = 0;
                scores[1] = 0;
                playerNames[1] = null;
                gameState = 100;
                return 1;
            }

            if (msg.startsWith("<*>score"))
            {
                // Skips the 8-character "<*>score" tag and one separator.
                scoreText = msg.substring(9);
                return 1;
            }

            if (msg.equals("<*>end"))
            {
                GameUtil.send("end");
                return 1;
            }

            if (msg.startsWith("<*>s"))
            {
                // Opponent's score, drawn by the right-hand meter.
                scores[1] = Integer.parseInt(msg.substring(4));
                return 1;
            }

            // Freeze: drawGrid draws every ball with frame 9 until 33 frames after effectStart.
            if (msg.equals("<*>t2"))
            {
                effectFlags[1] = true;
                effectActive = true;
                effectType = 7;
                effectStart = GameUtil.frame;
                return 1;
            }

            if (msg.equals("<*>t4"))
            {
                effectFlags[1] = true;
                effectActive = true;
                // Takes off a quarter, rounded down: 103 becomes 103 - 25 = 78. The new score is
                // then sent.
                scores[0] -= scores[0] / 4;
                effectType = 9;
                GameUtil.send(new StringBuffer("s").append(scores[0]).toString());
                return 1;
            }

            if (msg.equals("<*>t5"))
            {
                effectFlags[1] = true;
                effectActive = true;
                effectType = 10;
                // Seven balls are the most spawnRows accepts, and it takes seven distinct columns
                // out of the seven allowed.
                spawnRows(7);
                return 1;
            }

            if (msg.equals("<*>t6"))
            {
                effectFlags[1] = true;
                effectActive = true;
                effectType = 11;
                // drawAim counts this up and hides the pointer until it passes 33.
                effectStart = 0;
                return 1;
            }

            if (msg.equals("<*>x"))
            {
                // Returns -1 so processMessages stops after this message.
                GameUtil.pendingDialog = null;
                return -1;
            }

            if (msg.equals("<*>b"))
            {
                // clears the top four rows and shifts the rest up by four
                for (int row = 0; row < 11; row++)
                {
                    for (int col = 0; col < 8 - row % 2; col++)
                    {
                        if (row < 4)
                        {
                            grid[row][col] = -2;
                            rowSpecials[row][col] = -1;
                            continue;
                        }
                        // Empty cells are not moved. Row r and row r-4 have the same parity, so
                        // the column ranges match, and the target cell was already emptied earlier
                        // in this same pass.
                        if (grid[row][col] == -2)
                            continue;
                        grid[row - 4][col] = grid[row][col];
                        rowSpecials[row - 4][col] = rowSpecials[row][col];
                        grid[row][col] = -2;
                        rowSpecials[row][col] = -1;
                    }

                }

                // For example, topRow 6 becomes 2, and topRow 3 becomes 0.
                if (topRow > 4)
                    topRow -= 4;
                else
                    topRow = 0;
                return -1;
            }

            if (msg.equals("<*>xc"))
            {
                // removes ten balls, or all there are, from the bottom up
                int remaining = 10;
                do
                {
                    if (remaining <= 0)
                        break;
                    // Visits rows from topRow up to row 0, and each row from its last column to
                    // its first.
                    for (int row = topRow; row >= 0 && remaining > 0; row--)
                    {
                        for (int col = 8 - row % 2 - 1; col >= 0; col--)
                        {
                            if (grid[row][col] != -2)
                            {
                                grid[row][col] = -2;
                                rowSpecials[row][col] = -1;
                                remaining--;
                                if (remaining <= 0)
                                {
                                    topRow = row;
                                    break;
                                }
                            }
                            // Cell (0,0) is the last one visited, and by then it is empty unless
                            // the tenth ball was just removed. Reaching it ends the removal when
                            // fewer than ten balls were on the board.
                            if (row == 0 && col == 0 && grid[row][col] == -2)
                            {
                                remaining = 0;
                                topRow = 0;
                                break;
                            }
                        }

                    }

                } while (true);
                return -1;
            }

            if (msg.startsWith("<*>Q"))
            {
                GameUtil.dialog.show("<pmg(c:[exit2]\u7ed3\u675f|[\u001b])>\u5bf9\u65b9\u9000\u51fa,\u662f\u5426\u7ee7\u7eed?");
                return 1;
            } else
            {
                return 0;
            }
        } else
        {
            // Only "<*>map" and "<*>mag" messages reach this point.
            loadMap(msg);
            return 1;
        }
    }


    /**
     * LEFT raises the angle, which makes the cosine negative and sends the shot left. Steps are 6
     * degrees, held within 42..138. Every path returns -1000.
     */
    public final int onKey(int key) {
        // Maps the raw key code to a game action through the canvas, so the same rule works on
        // different keypads.
        int action = ((Canvas)GameUtil.canvas).getGameAction(key);
        // Fires only while playing and not already in flight. It is also blocked after a loss and
        // while spawned balls are rising.
        if(action == Canvas.FIRE && !shooting && gameState == 3 && !gameOver && dropCount == 0)
        {
            launchBall();
            return -1000;
        }
        if(action == Canvas.LEFT && gameState == 3 && !gameOver)
        {
            aimUpHeld = true;
            // Checking against 132 before adding 6 keeps the angle at most 138.
            if(aimAngle <= 132)
                aimAngle += 6;
            return -1000;
        }
        if(action == Canvas.RIGHT && gameState == 3 && !gameOver)
        {
            aimUpHeld = false;
            aimDownHeld = true;
            // Checking against 48 before subtracting 6 keeps the angle at least 42.
            if(aimAngle >= 48)
                aimAngle -= 6;
            return -1000;
        }
        // Key code -6 opens the game menu dialog with the text "gameS1".
        if(key == -6)
        {
            GameUtil.dialog.show(GameUtil.getText("gameS1"), true);
            return -1000;
        }
        return -1000;
    }

    /**
     * The launch point boardX + 48 is the middle of the 96-pixel board. Direction comes from the
     * lookup tables: at angle 60 shotDx is 86603 and shotDy is 50000, so the ball climbs about 1.7
     * times faster than it moves right. The ball queue then advances and a new next ball is
     * rolled, without a special.
     */
    private void launchBall() {
        shotX = boardX + 48;
        shotY = boardY + 150;
        lastShotX = shotX;
        lastShotY = shotY;
        shotDx = sineValue(aimAngle);
        shotDy = cosValue(aimAngle);
        shooting = true;
        flightFrames = 0;
        // Restarting the count delays the next automatic launch by another 66 frames.
        tickCounter = 0;
        shotBall[0] = currentBalls[0];
        shotBall[1] = currentBalls[1];
        currentBalls[0] = nextBalls[0];
        currentBalls[1] = nextBalls[1];
        nextBalls[0] = Math.abs(random.nextInt() % colorCount);
        nextBalls[1] = -1;
    }

    /**
     * Each falling ball moves 12 pixels down per frame. Once below y 130, it is removed by
     * shifting later entries forward and blanking the last slot; the entry shifted into idx is
     * checked on the next frame.
     */
    private void updateFalling(){
        if(fallingCount > 0)
        {
            for(int idx = 0; idx < fallingCount; idx++)
            {
                fallingBalls[idx][2] += 12;
            }
        }
        for(int idx = 0; idx < fallingCount; idx++) {
            if(fallingBalls[idx][2] > 130) {
                for(int shift = idx; shift < fallingCount - 1; shift++) {
                    fallingBalls[shift][0] = fallingBalls[shift + 1][0];
                    fallingBalls[shift][1] = fallingBalls[shift + 1][1];
                    fallingBalls[shift][2] = fallingBalls[shift + 1][2];
                }

                fallingBalls[fallingCount - 1][0] = -2;
                fallingCount--;
            }
        }
    }

    /**
     * Position is computed from the segment start: x = shotX + t*12*cos/100000 and y = shotY -
     * t*12*sin/100000. At angle 60 and t = 2, the step is +12 in x and -20 in y (20.78 truncated).
     * Side walls bounce the ball; the ceiling or a nearby ball makes it settle.
     */
    private void moveShot(){
        flightFrames += 2;
        int nextX = shotX + (flightFrames * ballSpeed * shotDy) / 100000;
        int nextY = shotY - (flightFrames * ballSpeed * shotDx) / 100000;
        // bounce off the side walls
        if(nextX - 6 <= boardX){
            shotX = boardX + 6;
            shotY = lastShotY;
            lastShotX = boardX + 6;
            flightFrames = 0;
            shotDy = -shotDy;
            return;
        }
        if(nextX + 6 >= boardX + 96){
            shotX = (boardX + 96) - 6;
            shotY = lastShotY;
            lastShotX = (boardX + 96) - 6;
            flightFrames = 0;
            shotDy = -shotDy;
            return;
        }
        // At the ceiling the column comes straight from x: with nextX - boardX = 40, the column is
        // 3.
        if(nextY - 6 <= boardY){
            if(grid[0][(nextX - boardX) / 12] != -2)
            {
                placeBall(0, (nextX - boardX) / 12, lastShotX);
                return;
            }
            else
            {
                // An empty ceiling cell takes the ball directly, without placeBall's neighbour
                // rules.
                grid[0][(nextX - boardX) / 12] = shotBall[0];
                if(shotBall[1] != -1)
                    rowSpecials[0][(nextX - boardX) / 12] = shotBall[1];
                lastShotX = nextX;
                lastShotY = boardY + 6;
                floodMark(0, (lastShotX - boardX) / 12, shotBall[0]);
                if(popMatches()){
                    dropFloating();
                    GameUtil.send(new StringBuffer("s").append(scores[0]).toString());
                }
                shooting = false;
                return;
            }
        }
        // Scans from topRow up to row 0. A hit is a cell holding a plain colour (0..8) whose
        // centre lies within 12 pixels of the ball's next centre.
        for(int r = topRow; r >= 0; r--){
            for(int c = 0; c < 8 - r % 2; c++){
                if(withinRadius(nextX, nextY, (boardX + (r % 2) * 6 + c * 12) + 6, boardY + (r * 11) + 6) &&
                    grid[r][c] >= 0 && grid[r][c] < 9)
                {
                    placeBall(r, c, nextX);
                    return;
                }
                // The last cell of row 0 was checked without a hit, so the ball flies on and its
                // new position is kept for drawing.
                if(r == 0 && c == 7 - r % 2){
                    lastShotX = nextX;
                    lastShotY = nextY;
                    break;
                }
            }

        }

    }


    /**
     * Counts the cells floodMark marked (9..17) in rows 0..9. Three or more is a match: each
     * counts one point, "f" plus the count is sent, and comboTimer starts the 4-frame removal.
     * With fewer, for example a pair, the marks are undone by subtracting 9.
     */
    private boolean popMatches()
    {
        int count = 0;
        for(int r = 0; r < 10; r++)
        {
            for(int c = 0; c < 8 - r % 2; c++)
            {
                if(grid[r][c] > 8 && grid[r][c] < 18)
                    count++;
            }

        }

        if(count >= 3)
        {
            scores[0] += count;
            GameUtil.send(new StringBuffer("f").append(count).toString());
            // Row 49 keeps the count so drawScorePlus can show it until updateGame clears the
            // cells.
            fallingBalls[49][0] = count;
            comboTimer = 4;
            return true;
        }
        for(int r = 0; r < 10; r++)
        {
            for(int c = 0; c < 8 - r % 2; c++)
                if(grid[r][c] > 8 && grid[r][c] < 18)
                    grid[r][c] -= 9;
        }

        return false;
    }

    /**
     * Recursive flood fill that adds 9 to every cell connected to (row,col) that holds the colour.
     * A marked cell no longer equals the colour, so no cell is visited twice. Neighbours above and
     * below sit at columns col+parity-1 and col+parity: row 1, column 2 touches row 0, columns 2
     * and 3.
     */
    private void floodMark(int row, int col, int color) {
        int parity = row % 2;

        // A landing in row 10 means the board overflowed. The game is lost and "~lose" is sent.
        if(row == 10)
        {
            gameOver = true;
            GameUtil.send("~lose");
            return;
        }
        if(grid[row][col] == color)
            grid[row][col] += 9;
        // The fill stops where no neighbour has this colour.
        if(noNeighbourHasColor(row, col, color))
            return;
        if(col != 7 && row != 0 && grid[row - 1][col + parity] == color)
            floodMark(row - 1, col + parity, color);
        if(col != 7 && row != 9 && grid[row + 1][col + parity] == color)
            floodMark(row + 1, col + parity, color);
        // Column 0 of an odd row still has a lower-left or upper-left neighbour at column 0,
        // because odd rows are shifted right.
        if(((col == 0 && parity != 0) || col != 0) && row != 0
                && grid[row - 1][(col + parity) - 1] == color)
            floodMark(row - 1, (col + parity) - 1, color);
        if(col != 0 && grid[row][col - 1] == color)
            floodMark(row, col - 1, color);
        if(((col == 0 && parity != 0) || col != 0) && row != 9
                && grid[row + 1][(col + parity) - 1] == color)
            floodMark(row + 1, (col + parity) - 1, color);
        if(col != 7 - parity && grid[row][col + 1] == color)
            floodMark(row, col + 1, color);
    }

    /**
     * For each plain ball in rows 0..9 that isSupported cannot link to row 0, the ball is removed
     * and scores one point. It is then added to the falling list with its left x and centre y.
     * Matched cells (9..17) are not plain, so they never count as support.
     */
    private void dropFloating() {
        for(int r = 0; r < 10; r++) {
            for(int c = 0; c < 8 - r % 2; c++) {
                int value = grid[r][c];
                if(grid[r][c] >= 0 && grid[r][c] < 9 && !isSupported(r, c)){
                    fallingCount++;
                    scores[0]++;
                    grid[r][c] = -2;
                    System.out.print("checkFall\n");
                    rowSpecials[r][c] = -1;
                    fallingBalls[fallingCount - 1][0] = value;
                    fallingBalls[fallingCount - 1][1] = (boardX + 12 * c) + (r % 2) * 6;
                    fallingBalls[fallingCount - 1][2] = boardY + 11 * r + 6;

                }
                // Clears the +18 visit marks left by the last isSupported search, so the next cell
                // is checked on a clean grid.
                for(int r2 = 0; r2 < 10; r2++)
                {
                    for(int c2 = 0; c2 < 8 - r2 % 2; c2++) {
                        if(grid[r2][c2] > 17 && grid[r2][c2] < 27) {
                            grid[r2][c2] -= 18;
                        }
                    }
                }
            }
        }
    }

    /**
     * Depth-first search that is true when a chain of plain balls (0..8) links this cell to row 0.
     * Each visited cell gets +18, which takes it out of 0..8, so it is not entered again and the
     * search terminates. A cell that is empty, matched or already visited ends that branch.
     * dropFloating removes the marks afterwards.
     */
    private boolean isSupported(int row, int col){
        int parity = row % 2;

        if(row == 0 && grid[row][col] >= 0 && grid[row][col] < 9)
            return true;


        if(grid[row][col] >= 0 && grid[row][col] < 9)
        {
            grid[row][col] += 18;
            if(col != 0 && isSupported(row, col - 1))
                return true;
            if(col != 7 && row != 9 && isSupported(row + 1, col + parity))
                return true;
            if(col != 7 && isSupported(row - 1, col + parity))
                return true;
            if(((col == 0 && parity != 0) || col != 0) && row != 9 && isSupported(row + 1, (col + parity) - 1))
                return true;
            if(((col == 0 && parity != 0) || col != 0) && isSupported(row - 1, (col + parity) - 1))
                return true;
            if(col != 7 - parity && isSupported(row, col + 1))
                return true;
        } else
        {
            return false;
        }
        return false;
    }

    /**
     * True when none of the six hex neighbours holds the colour. It reads row + 1 without a bound
     * check; floodMark returns at row 10 before calling it, and the grid has 11 rows.
     */
    private boolean noNeighbourHasColor(int row, int col, int color) {
        int parity = row % 2;

        if(col != 0 && grid[row][col - 1] == color)
            return false;
        if(((col == 0 && parity != 0) || col != 0) && grid[row + 1][(col + parity) - 1] == color)
            return false;
        if(((col == 0 && parity != 0) || col != 0) && row != 0
                && grid[row - 1][(col + parity) - 1] == color)
            return false;
        if(col != 7 && row != 0 && grid[row - 1][col + parity] == color)
            return false;
        if(col != 7 && grid[row + 1][col + parity] == color)
            return false;
        // The right neighbour is skipped at the end of the row, which is column 7 on even rows and
        // 6 on odd rows.
        return col == 7 - parity || grid[row][col + 1] != color;
    }

    /**
     * Picks the empty cell next to the hit ball (row,col) where the shot settles. The choice
     * depends on the hit x, on lastShotX/Y (the side and height it came from) and on which
     * neighbours are free. It then records the landing, copies any special, pops matches and ends
     * the flight.
     */
    private void placeBall(int row, int col, int x) {
        int parity = row % 2;
        // This x is where a right-wall bounce puts the ball. It then takes the lower neighbour
        // toward the wall: row 2, column 7 leads to row 3, column 6, and row 3, column 6 leads to
        // row 4, column 7.
        if(x == boardX + 96 - 6)
        {
            grid[row + 1][(col + parity * 2) - 1] = shotBall[0];
            landedRow = row + 1;
            landedCol = (col + parity * 2) - 1;
            floodMark(row + 1, (col + parity * 2) - 1, shotBall[0]);
        } else
        if(x == boardX + 6)
        {
            grid[row + 1][0] = shotBall[0];
            landedRow = row + 1;
            landedCol = 0;
            floodMark(row + 1, 0, shotBall[0]);
        } else
        if(lastShotX <= (boardX + col * 12) + parity * 6)
        {
            // Upper-left is chosen only when the previous position was less than 3 pixels below
            // the cell top and both cells above on the left are free.
            if(x <= (boardX + 6 + col * 12) + parity * 6 && lastShotY - (boardY + row * 11) < 3 && row > 0 && col + parity > 1 && grid[row - 1][(col + parity) - 2] == -2 && grid[row - 1][(col + parity) - 1] == -2)
            {
                grid[row - 1][(col + parity) - 1] = shotBall[0];
                landedRow = row - 1;
                landedCol = (col + parity) - 1;
                floodMark(row - 1, (col + parity) - 1, shotBall[0]);
            } else
            if(((x > (boardX + 6 + col * 12) + parity * 6 && lastShotY - (boardY + row * 11) > 9) || x < (boardX + 6 + col * 12) + parity * 6) && col > 0 && grid[row][col - 1] == -2)
            {
                grid[row][col - 1] = shotBall[0];
                landedRow = row;
                landedCol = col - 1;
                floodMark(row, col - 1, shotBall[0]);
            } else
            if(grid[row + 1][(col + parity) - 1] >= 0)
            {
                // The lower-left cell is taken, so the search repeats from it, with the hit x
                // moved one cell width left.
                placeBall(row + 1, (col + parity) - 1, x - 12);
            } else
            {
                grid[row + 1][(col + parity) - 1] = shotBall[0];
                landedRow = row + 1;
                landedCol = (col + parity) - 1;
                floodMark(row + 1, (col + parity) - 1, shotBall[0]);
            }
        } else
        if(lastShotX > (boardX + col * 12) + parity * 6)
        {
            if(x <= (boardX + 6 + col * 12) + parity * 6 && lastShotY - (boardY + row * 11) < 3 && row > 0 && col < 6 && grid[row - 1][col + parity + 1] == -2 && grid[row - 1][col + parity] == -2)
            {
                grid[row - 1][col + parity] = shotBall[0];
                landedRow = row - 1;
                landedCol = col + parity;
                floodMark(row - 1, col + parity, shotBall[0]);
            } else
            if(((x < (boardX + 6 + col * 12) + parity * 6 && lastShotY - (boardY + row * 11) > 9) || x > (boardX + 6 + col * 12) + parity * 6) && col <= 6 - parity && grid[row][col + 1] == -2 && grid[row + 1][col + parity] == -2)
            {
                grid[row][col + 1] = shotBall[0];
                landedRow = row;
                landedCol = col + 1;
                floodMark(row, col + 1, shotBall[0]);
            } else
            if(parity == 0 && col == 7 && grid[row + 1][col - 1] == -2)
            {
                grid[row + 1][col - 1] = shotBall[0];
                landedRow = row + 1;
                landedCol = col - 1;
                floodMark(row + 1, col - 1, shotBall[0]);
            } else
            if(grid[row + 1][col + parity] >= 0)
            {
                placeBall(row + 1, col + parity, x - 12);
            } else
            {
                grid[row + 1][col + parity] = shotBall[0];
                landedRow = row + 1;
                landedCol = col + parity;
                floodMark(row + 1, col + parity, shotBall[0]);
            }
        }
        // topRow only grows here. drawGrid brings it back down when rows empty.
        topRow = topRow >= landedRow ? topRow : landedRow;
        landingRow = topRow;
        if(shotBall[1] != -1)
            rowSpecials[landedRow][landedCol] = shotBall[1];
        // Snaps the ball to the landed cell's top-left, the anchor drawScorePlus uses for "+N".
        lastShotX = boardX + landedCol * 12 + (landedRow % 2) * 6;
        lastShotY = boardY + 11 * landedRow;
        if(popMatches())
        {
            dropFloating();
            GameUtil.send(new StringBuffer("s").append(scores[0]).toString());
        }
        shooting = false;
    }

    /**
     * Compares squared distance with 12*12, so no square root is needed. For example, offsets
     * (7,9) give 49 + 81 = 130, which is inside, and (8,9) give 145, which is outside.
     */
    private static boolean withinRadius(int x, int y, int x2, int y2) {
        if((x - x2) * (x - x2) + (y - y2) * (y - y2) <= 144)
            return true;
        else
            return false;
    }

    /**
     * One game step, run once per painted frame. It auto-fires after 66 idle frames and sends the
     * board every 70th frame. Every 400th frame it gives the next ball a random special 0..5. It
     * then moves the shot and the falling balls and counts down the combo removal.
     */
    private void updateGame() {
        tickCounter++;
        if(tickCounter > 66 && !shooting && gameState == 3 && !gameOver && dropCount == 0)
            launchBall();
        if(GameUtil.frame % 70 == 0)
            sendMap();
        if(GameUtil.frame % 400 == 0)
            nextBalls[1] = Math.abs(random.nextInt() % 6);
        if(shooting)
            moveShot();
        updateFalling();
        if(comboTimer > 0)
        {
            comboTimer--;
            if(comboTimer == 0)
            {
                // When the timer runs out, matched cells become empty. Clearing row 49's count
                // ends the "+N" display.
                for(int i = 0; i < 10; i++)
                {
                    for(int j = 0; j < 8 - i % 2; j++)
                    {
                        if(grid[i][j] > 8 && grid[i][j] < 18)
                        {
                            grid[i][j] = -2;
                            fallingBalls[49][0] = -2;
                        }
                    }

                }

            }
        }
    }

    /**
     * In the waiting state it draws only the background, the avatars and, while no opponent has
     * joined, two centred lines on white boxes. Otherwise each paint call advances the game once,
     * so game speed follows the paint rate, and layers are drawn in order with later ones on top.
     * The first queued tip always scrolls last.
     */
    public final void paint(Graphics g)  {
        if(gameState == 100)
        {
            g.setClip(0, 0, 208, 208);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT in MIDP, so the x and y give the image's
            // top-left corner.
            g.drawImage(personImage, 0, 0, 20);
            g.drawImage(bgImage, 16, 0, 20);
            g.drawImage(personImage, 192, 0, 20);
            drawPlayers(g);
            if(playerNames[1] == null)
            {
                statusText = "请等待别的朋友加入游戏";
                g.setColor(0xffffff);
                g.fillRect(104 - GameUtil.font.stringWidth(statusText) / 2, 104 - GameUtil.fontHeight, GameUtil.font.stringWidth(statusText), GameUtil.fontHeight);
                g.setColor(0);
                g.drawString(statusText, 104 - GameUtil.font.stringWidth(statusText) / 2, 104 - GameUtil.fontHeight, 20);
                statusText = "按左键小菜单可边打边聊";
                g.setColor(0xffffff);
                g.fillRect(104 - GameUtil.font.stringWidth(statusText) / 2, 104, GameUtil.font.stringWidth(statusText), GameUtil.fontHeight);
                g.setColor(0);
                g.drawString(statusText, 104 - GameUtil.font.stringWidth(statusText) / 2, 104, 20);
            }
        } else
        {
            updateGame();
            g.setClip(0, 0, 208, 208);
            g.drawImage(personImage, 0, 0, 20);
            g.drawImage(bgImage, 16, 0, 20);
            g.drawImage(personImage, 192, 0, 20);
            g.setClip(0, 0, 208, 208);
            drawLauncher(g);
            drawNext(g);
            drawShot(g);
            if(gameState == 3)
                drawGrid(g);
            drawScorePlus(g);
            drawAim(g);
            drawLanding(g);
            drawFalling(g);
            drawPlayers(g);
            drawBars(g);
            drawEffectText(g);
            drawResult(g);
        }
        // scrolls the first queued tip across the screen
        if(!tips.isEmpty())
            if(tipX > -GameUtil.font.stringWidth(tips.elementAt(0).toString()))
            {
                g.setClip(0, 0, 208, 208);
                g.setColor(0xffffff);
                g.fillRect(tipX, 104 - GameUtil.fontHeight / 2, GameUtil.font.stringWidth(tips.elementAt(0).toString()), GameUtil.fontHeight);
                g.setColor(0);
                g.drawString(tips.elementAt(0).toString(), tipX, 104 - GameUtil.fontHeight / 2, 20);
                tipX -= 5;
            } else
            {
                tipX = 208;
                tips.removeElementAt(0);
            }
    }

    /**
     * Each meter is a clip rectangle scores*98/maxScore pixels tall, ending at y 149; with
     * maxScore 100 and score 50, it spans y 100..149. Inside it, 13 copies of the meter image are
     * tiled from y 51.
     */
    private void drawBars(Graphics g)  {
        g.setClip(30, 149 - (scores[0] * 98) / maxScore, 6, (scores[0] * 98) / maxScore);
        for(int i = 0; i <= 12; i++)
            if(scores[0] * 18 > maxScore * 15)
                g.drawImage(meterImage, 30 - meterImage.getWidth() / 2, i * meterImage.getHeight() + 51, 20);
            else
                g.drawImage(meterImage, 30, i * meterImage.getHeight() + 51, 20);

        g.setClip(172, 149 - (scores[1] * 98) / maxScore, 6, (scores[1] * 98) / maxScore);
        for(int j = 0; j <= 12; j++)
            if(scores[1] * 18 > maxScore * 15)
                g.drawImage(meterImage, 172 - meterImage.getWidth() / 2, j * meterImage.getHeight() + 51, 20);
            else
                g.drawImage(meterImage, 172, j * meterImage.getHeight() + 51, 20);

        g.setClip(0, 0, 208, 208);
    }

    /**
     * Shows "+N" while row 49 holds a match of 3 or more. N is the matched count plus the balls
     * now falling, the same points popMatches and dropFloating added: 4 matched and 2 dropped
     * shows "+6".
     */
    private void drawScorePlus(Graphics g)  {
        if(fallingBalls[49][0] >= 3)
        {
            if(scorePlusOffset == 0)
            {
                plusX = lastShotX - 6;
                plusY = lastShotY;
            }
            scorePlusOffset += 10;
            g.setColor(255, 255, 255);
            g.setClip(plusX, plusY + scorePlusOffset, 40, GameUtil.fontHeight);
            int points = fallingBalls[49][0] + fallingCount;
            g.drawString((new StringBuffer("+")).append(points).toString(), plusX, plusY + scorePlusOffset, 20);
        } else{
            scorePlusOffset = 0;
        }
    }

    /**
     * Own effects (flag 0, type below 6) of types 0 and 2 shake their name in place, at x 60 or
     * 55, switching every 4 frames; other types scroll right. Opponent types above 6 scroll left
     * from x 158 using name index type - 6, so type 9 shows name 3. After 26 frames, types 9, 10
     * and 0..5 end here; types 7 and 11 are left for drawGrid and drawAim to end.
     */
    private void drawEffectText(Graphics g)  {
        if(effectActive && gameState == 3) {
            effectTextOffset += 5;
            g.setColor(0, 0, 0);
            if(effectFlags[0] && effectType < 6)
                if(effectType == 0 || effectType == 2) {
                    g.setClip(60 + ((GameUtil.frame / 4) % 2) * -1 * 5, 178, 54, 18);
                    g.drawString(effectNames[effectType], 60 + ((GameUtil.frame / 4) % 2) * -1 * 5, 183, 20);
                }
                else
                {
                    g.setClip(50, 178, 108, 18);
                    g.drawString(effectNames[effectType], effectTextOffset, 183, 20);
                }
            if(effectType > 6)
            {
                g.setClip(50, 178, 108, 18);
                g.drawString(effectNames[effectType - 6], 158 - effectTextOffset, 183, 20);
            }
            if(effectTextOffset > 125)
            {
                if(effectType == 9 || effectType == 10){
                    effectType = -1;
                    effectFlags[1] = false;
                }
                if(effectType < 6 && effectType >= 0)
                {
                    effectType = -1;
                    effectFlags[0] = false;
                }
                effectTextOffset = 0;
                effectActive = false;
            }
        }
    }

    /**
     * State 1 slides both avatars in from the sides at 5 pixels per frame and then holds for one
     * second inside paint before state 2. State 2 slides them apart at 10 pixels per frame until
     * play starts. During play the avatars sit at y 179, and one shakes while an effect aimed at
     * that player runs.
     */
    private void drawPlayers(Graphics g)  {
        if(gameState == 1) {
            g.setColor(0, 0, 0);
            slideOffset += 5;
            GameUtil.drawAvatar(g, slideOffset, (208 - vsImage.getHeight()) / 2 - 16 - 10, avatarIds[0]);
            g.drawString(playerNames[0], slideOffset - Font.getDefaultFont().stringWidth(playerNames[0]), (208 - vsImage.getHeight()) / 2 - 16 - 10, 20);
            GameUtil.drawAvatar(g, 208 - slideOffset, (208 + vsImage.getHeight()) / 2 + 10, avatarIds[1]);
            g.drawString(playerNames[1], 208 - slideOffset + 18, (208 + vsImage.getHeight()) / 2 + 10, 20);
            g.drawImage(vsImage, (208 - vsImage.getWidth()) / 2, (208 - vsImage.getHeight()) / 2, 20);
            drawNames(g, slideOffset, (208 - vsImage.getHeight()) / 2 - 16 - 10, (208 + vsImage.getHeight()) / 2 + 10);
            if(slideOffset >= 149)
            {
                try
                {
                    Thread.sleep(1000L);
                } catch(Exception e) { }
                gameState = 2;
                slideOffset = 0;
                return;
            }
        } else if(gameState == 2) {
            slideOffset += 10;
            GameUtil.drawAvatar(g, 104 - slideOffset + 20, ((208 - vsImage.getHeight()) / 2 - 10) + slideOffset - 10, avatarIds[0]);
            GameUtil.drawAvatar(g, 104 + slideOffset - 20, (208 + vsImage.getHeight()) / 2 + slideOffset - 10, avatarIds[1]);
            g.drawImage(vsImage, (208 - vsImage.getWidth()) / 2, (208 - vsImage.getHeight()) / 2 + slideOffset, 20);
            if(slideOffset >= 74) {
                gameState = 3;
                slideOffset = 0;
                return;
            }
        }
        else if(effectFlags[1] || effectType == 0 || effectType == 2) {
            GameUtil.drawAvatar(g, 30 + ((GameUtil.frame / 4) % 2) * -1 * 5, 179, avatarIds[0]);
            GameUtil.drawAvatar(g, 165, 179, avatarIds[1]);
        }
        else if(effectFlags[0] && effectType != 0 && effectType != 2) {
            GameUtil.drawAvatar(g, 27, 179, avatarIds[0]);
            GameUtil.drawAvatar(g, 168 + ((GameUtil.frame / 4) % 2) * -1 * 5, 179, avatarIds[1]);
        }
        else {
            if(playerNames[0] != null)
                GameUtil.drawAvatar(g, 27, 179, avatarIds[0]);
            if(playerNames[1] != null)
                GameUtil.drawAvatar(g, 165, 179, avatarIds[1]);
        }
    }

    /**
     * Slides the banners in over ten frames, with the win side chosen by gameOver. The large image
     * moves down 6 pixels per step. The dialog then opens once, offering the "con" and "end"
     * commands, with scoreText appended when one arrived.
     */
    private void drawResult(Graphics g){

        if(gameState == 4)  {
            g.setClip(0, 0, 208, 208);
            if(gameOver) {
                g.drawImage(winBannerImage, resultOffset, 15, 20);
                g.drawImage(loseBannerImage, ((208 - resultOffset) - loseBannerImage.getWidth()), (168 - loseBannerImage.getHeight()) - 24, 20);
                g.drawImage(winImage, (208 - winImage.getWidth()) / 2, 20 + resultOffset * 6 - 15, 20);
            } else{
                g.drawImage(winBannerImage, ((208 - resultOffset) - winBannerImage.getWidth()), 15, 20);
                g.drawImage(loseBannerImage, resultOffset, (168 - loseBannerImage.getHeight()) - 24, 20);
                g.drawImage(loseImage, (208 - loseImage.getWidth()) / 2, 20 + resultOffset * 6 - 15, 20);
            }
            if(resultOffset < 10)
                resultOffset++;
            else if(menuShown)
            {
                if(scoreText == null)
                    GameUtil.dialog.show("<pmg(c:[\u001bcon]再来|[end]结束)>是否再玩一局?");
                else
                    GameUtil.dialog.show((new StringBuffer("<pmg(c:[\u001bcon]再来|[end]结束)>")).append(scoreText).toString());
                menuShown = false;
            }
        }
    }

    /**
     * Draws the board and applies effects as a side effect, since a cell's special fires on the
     * frame its matched cell is first painted. topRow is set to each row that has a plain ball, so
     * it ends as the lowest occupied row.
     */
    private void drawGrid(Graphics g)  {
        for(int row = 0; row < 11; row++)
            for(int col = 0; col < 8 - row % 2; col++)
            {
                // Opponent freeze: every ball, marked or not, is drawn with frame 9 until 33
                // frames after effectStart.
                if(effectType == 7 && effectFlags[1])
                {
                    if(grid[row][col] >= 0 && grid[row][col] < 18)
                    {
                        g.setClip(boardX + 12 * col + (row % 2) * 6, boardY + 11 * row, 12, 12);
                        g.drawImage(ballImage, (boardX + col * 12 + (row % 2) * 6) - 108, boardY + row * 11, 20);
                        g.setClip(0, 0, 208, 208);
                    }
                    if(GameUtil.frame - effectStart >= 33)
                    {
                        effectStart = 0;
                        effectType = -1;
                        effectFlags[1] = false;
                    }
                } else{
                    // Own type 0 clears the plain balls of landingRow while drawing, one point
                    // each. Once the row's last column is cleared, the score is sent and the
                    // effect ends.
                    if(effectFlags[0] && effectType == 0 && row == landingRow && grid[row][col] >= 0 && grid[row][col] < 9)
                    {
                        g.setClip(boardX + 12 * col + (row % 2) * 6, boardY + 11 * row, 12, 12);
                        g.drawImage(ballImage, (boardX + col * 12 + (row % 2) * 6) - 120, boardY + row * 11, 20);
                        grid[row][col] = -2;
                        scores[0]++;
                        if(rowSpecials[row][col] != -1)
                            rowSpecials[row][col] = -1;
                        if(col == 7 - row % 2)
                        {
                            GameUtil.send(new StringBuffer("s").append(scores[0]).toString());
                            effectFlags[0] = false;
                            effectType = -1;
                            topRow--;
                        }
                        g.setClip(0, 0, 208, 208);
                    }
                    if(grid[row][col] >= 0 && grid[row][col] < 9) {
                        topRow = row;
                        g.setClip(boardX + 12 * col + (row % 2) * 6, boardY + 11 * row, 12, 12);
                        g.drawImage(ballImage, (boardX + col * 12 + (row % 2) * 6) - grid[row][col] * 12, boardY + row * 11, 20);
                        g.setClip(0, 0, 208, 208);
                    }
                    else if(grid[row][col] > 8 && grid[row][col] < 18) {
                        g.setClip(boardX + 12 * col + (row % 2) * 6, boardY + 11 * row, 12, 12);
                        g.drawImage(ballImage, (boardX + col * 12 + (row % 2) * 6) - 120, boardY + row * 11, 20);
                        // Row 49 takes the position of the last matched cell drawn.
                        fallingBalls[49][1] = boardX + col * 12 + (row % 2) * 6;
                        fallingBalls[49][2] = boardY + row * 11;
                        if(rowSpecials[row][col] != -1) {
                            effectFlags[0] = true;
                            effectActive = true;
                            // Special 2 raises the own score by a quarter, rounded down: 40
                            // becomes 50.
                            if(rowSpecials[row][col] == 2) {
                                scores[0] += scores[0] / 4;
                                GameUtil.send(new StringBuffer("s").append(scores[0]).toString());
                            }
                            // Specials 1, 3, 4 and 5 are sent as "t2", "t4", "t5" and "t6", the
                            // same numbers as the "<*>t" messages handleCommand reacts to.
                            if(rowSpecials[row][col] != 0 && rowSpecials[row][col] != 2)
                                GameUtil.send(new StringBuffer("t").append(rowSpecials[row][col] + 1).toString());
                            effectType = rowSpecials[row][col];
                            rowSpecials[row][col] = -1;
                        }
                        g.setClip(0, 0, 208, 208);
                    }
                    if(rowSpecials[row][col] != -1) {
                        g.setClip(boardX + 12 * col + (row % 2) * 6, boardY + 11 * row, 8, 8);
                        g.drawImage(djImage, (boardX + col * 12 + (row % 2) * 6) - rowSpecials[row][col] * 8, boardY + row * 11, 20);
                        g.setClip(0, 0, 208, 208);
                    }
                }
            }

    }

    /**
     * Keeps turning the aim 6 degrees per frame while the pointer stays down after a key press,
     * clamped to 42..138. Under opponent effect 11, nothing is drawn until effectStart has counted
     * past 33. The pointer image is a strip of 28-pixel frames shown through a 48x28 clip.
     */
    private void drawAim(Graphics g)  {
        if(GameUtil.pointerDown && aimUpHeld)
        {
            aimAngle += 6;
            if(aimAngle > 138)
                aimAngle = 138;
        } else
        {
            aimUpHeld = false;
        }
        if(GameUtil.pointerDown && aimDownHeld)
        {
            aimAngle -= 6;
            if(aimAngle < 42)
                aimAngle = 42;
        } else{
            aimDownHeld = false;
        }
        if(effectType == 11 && effectFlags[1])
        {
            if(effectStart > 33)
            {
                effectStart = 0;
                effectFlags[1] = false;
                effectType = -1;
                return;
            } else
            {
                effectStart++;
                return;
            }
        }
        g.setClip(boardX + 24, boardY + 119, 48, 28);
        if(aimAngle <= 90)
        {
            // Frame (aimAngle - 42) / 6 ranges from 0 to 16. At 90 it is frame 8, drawn 224 pixels
            // up.
            g.drawImage(pointerImage, boardX + 24, boardY + 119 - ((aimAngle - 42) / 6) * 28, 20);
        } else
        if(aimAngle > 90)
        {
            g.drawImage(pointerImage, boardX + 24, boardY + 119 - ((aimAngle - 42) / 6) * 28, 20);
            return;
        }
    }

    private void drawShot(Graphics g)  {
        // The ball is hidden while not in flight, and also while lastShotY - 6 lies below boardY +
        // 144 - 28*sine/100000, which covers its first positions near the launcher.
        if(!shooting || lastShotY - 6 > boardY + 144 - (28 * shotDx) / 100000)
        {
            return;
        } else
        {
            g.setClip(lastShotX - 6, lastShotY - 6, 12, 12);
            g.drawImage(ballImage, (lastShotX - 6) - shotBall[0] * 12, lastShotY - 6, 20);
            if(shotBall[1] != -1)
            {
                g.setClip(lastShotX - 6, lastShotY - 6, 8, 8);
                g.drawImage(djImage, (lastShotX - 6) - shotBall[1] * 8, lastShotY - 6, 20);
            }
            g.setClip(0, 0, 208, 208);
            return;
        }
    }

    /**
     * The ball at the launcher, with its special icon on top when it has one.
     */
    private void drawLauncher(Graphics g)  {
        g.setClip(boardX + 42, boardY + 144, 12, 12);
        g.drawImage(ballImage, (boardX + 42) - currentBalls[0] * 12, boardY + 144, 20);
        if(currentBalls[1] != -1)
        {
            g.setClip(boardX + 42, boardY + 144, 8, 8);
            g.drawImage(djImage, (boardX + 42) - currentBalls[1] * 8, boardY + 144, 20);
        }
        g.setClip(0, 0, 208, 208);
    }

    /**
     * The same next ball is shown at two spots, on the left and right of the launcher.
     */
    private void drawNext(Graphics g)  {
        g.setClip(boardX + 3, boardY + 137, 12, 12);
        g.drawImage(ballImage, (boardX + 3) - nextBalls[0] * 12, boardY + 137, 20);
        g.setClip(boardX + 81, boardY + 137, 12, 12);
        g.drawImage(ballImage, (boardX + 81) - nextBalls[0] * 12, boardY + 137, 20);
        if(nextBalls[1] != -1)
        {
            g.setClip(boardX + 3, boardY + 137, 8, 8);
            g.drawImage(djImage, (boardX + 3) - nextBalls[1] * 8, boardY + 137, 20);
            g.setClip(boardX + 81, boardY + 137, 8, 8);
            g.drawImage(djImage, (boardX + 81) - nextBalls[1] * 8, boardY + 137, 20);
        }
        g.setClip(0, 0, 208, 208);
    }

    /**
     * Draws the popped-off balls at their left x and centre y minus 6. Nothing is drawn while
     * spawned balls are rising.
     */
    private void drawFalling(Graphics g)  {
        if(fallingCount <= 0 || dropCount != 0)
        {
            return;
        } else
        {
            for(int i = fallingCount; i >= 0; i--)
            {
                g.setClip(fallingBalls[i][1], fallingBalls[i][2] - 6, 12, 12);
                g.drawImage(ballImage, fallingBalls[i][1] - fallingBalls[i][0] * 12, fallingBalls[i][2] - 6, 20);
                g.setClip(0, 0, 208, 208);
            }

            return;
        }
    }

    /**
     * Uses sin(a) = sin(180 - a) to fold angles above 90 into the table. For 120: 180 - 120 = 60,
     * index 10, value 86603. Angles are multiples of 6, so lookups are exact.
     */
    private static int sineValue(int angle) {
        int index = angle > 90 ? 180 - angle : angle;
        return sineTable[index / 6];
    }

    /**
     * Uses cos(a) = sin(90 - a), negated above 90. For 120, index 30/6 = 5 gives -50000, so the
     * shot moves left; for 48, 42/6 = 7 gives 66913.
     */
    private static int cosValue(int angle) {
        int index = angle > 90 ? angle - 90 : 90 - angle;
        if(angle <= 90)
            return sineTable[index / 6];
        else
            return -sineTable[index / 6];
    }

    /**
     * Sends rows 0..topRow as "map " plus one digit per cell and "mag " plus one digit per
     * special. There are no row separators, so a reader must use the same 8/7 row widths. The
     * single-digit format holds only while colours stay 0..8 and specials 0..5.
     */
    private void sendMap() {
        StringBuffer mapData = new StringBuffer();
        StringBuffer specialData = new StringBuffer();
        mapData.append("map ");
        specialData.append("mag ");
        for(int i = 0; i <= topRow; i++)
        {
            for(int j = 0; j < 8 - i % 2; j++)
            {
                // 9 encodes an empty cell
                if(grid[i][j] == -2) {
                    mapData.append(9);
                } else{
                    mapData.append(grid[i][j]);
                }
                if(rowSpecials[i][j] == -1) {
                    specialData.append(9);
                } else{
                    specialData.append(rowSpecials[i][j]);
                }
            }

        }

        GameUtil.send(mapData.toString());
        GameUtil.send(specialData.toString());
    }

    /**
     * A 'g' at index 5 marks "<*>mag". substring(7) skips the six-character tag and its space.
     * Digits fill cells in row order into grid, or into rowSpecials for "mag", and 9 becomes -2 or
     * -1. When the data runs out, the remaining grid cells are set empty in both modes.
     */
    private void loadMap(String data) {
        boolean useSpecial = false;
        if(data.charAt(5) == 'g')
            useSpecial = true;
        String rest = data.substring(7);
        for(int row = 0; row < 11; row++)
        {
            for(int col = 0; col < 8 - row % 2; col++)
                if(rest.length() != 0)
                {
                    if(!useSpecial)
                    {
                        grid[row][col] = Integer.parseInt(rest.substring(0, 1));
                        // topRow ends as the last row that received map data.
                        topRow = row;
                    } else
                    {
                        rowSpecials[row][col] = Integer.parseInt(rest.substring(0, 1));
                    }
                    rest = rest.substring(1);
                    if(grid[row][col] == 9)
                        grid[row][col] = -2;
                    if(rowSpecials[row][col] == 9)
                        rowSpecials[row][col] = -1;
                } else
                {
                    grid[row][col] = -2;
                }

        }

    }

    /**
     * Spawned balls start 44 pixels below their target and rise 11 pixels per frame, so at phase 4
     * they reach it (4 * 11 = 44). Row 3, for example, starts at boardY + 77 and lands at boardY +
     * 33. The animation waits while a shot is in flight or balls are falling.
     */
    private void drawLanding(Graphics g)  {
        if(dropCount <= 0 || shooting || fallingCount != 0)
            return;
        for(int i = 0; i < dropCount; i++)
        {
            g.setClip(fallingBalls[48 - i][1], fallingBalls[48 - i][2] - dropPhase * 11, 12, 12);
            if(fallingBalls[48 - i][2] > 0 && fallingBalls[48 - i][2] < 138)
                g.drawImage(ballImage, fallingBalls[48 - i][1] - fallingBalls[48 - i][0] * 12, fallingBalls[48 - i][2] - dropPhase * 11, 20);
            if(dropPhase == 4)
            {
                // Target row and column come from rows 48 - dropCount - i, where placeSpawned
                // stored them.
                int row = fallingBalls[(48 - dropCount) - i][1];
                int col = fallingBalls[(48 - dropCount) - i][2];
                if(grid[row][col] != -2)
                {
                    // If the target cell is taken, the cell is recomputed from the ball's pixel
                    // position, removing the 44-pixel start offset.
                    row = (fallingBalls[48 - i][2] - 44 - boardY) / 11;
                    col = (fallingBalls[48 - i][1] - (row % 2) * 6 - boardX) / 12;
                } else
                {
                    placeSpawned(i, row, col, fallingBalls[48 - i][0]);
                }
                grid[row][col] = fallingBalls[48 - i][0];
                fallingBalls[48 - i][0] = -2;
                fallingBalls[(48 - dropCount) - i][1] = -2;
                fallingBalls[(48 - dropCount) - i][2] = -2;
                // The last ball ends the drop and allows firing again.
                if(i == dropCount - 1)
                {
                    dropCount = 0;
                    dropPhase = 0;
                }
            }
        }

        dropPhase++;
        g.setClip(0, 0, 208, 208);
    }

    /**
     * Clamps the count to 0..7 (for example, 12 becomes 7). It picks that many distinct columns
     * from 0..6, drawing again whenever a pick repeats, which always ends because no more than
     * seven are needed. Each ball then gets a random colour and a landing spot found from topRow.
     */
    private void spawnRows(int count) {
        if(count < 0)
            count = 0;
        dropCount = 1;
        if(count <= 7)
            dropCount = count;
        else
        if(count > 7)
            dropCount = 7;
        // pick distinct random columns
        int[] columns = new int[dropCount];
        for(int i = 0; i < dropCount; i++)
        {
            columns[i] = Math.abs(random.nextInt() % 7);
            for(int j = 0; j < i; j++)
                if(columns[j] == columns[i])
                {
                    i--;
                    break;
                }

        }

        for(int i = 0; i < dropCount; i++){
            // Colour -2 tells placeSpawned to roll a random colour.
            placeSpawned(i, topRow, columns[i], -2);
        }

        // rowPending is set by placeSpawned. A topRow of 10 or more reports a loss.
        if(rowPending)
        {
            topRow++;
            rowPending = false;
            if(topRow >= 10)
                GameUtil.send("~lose");
            // landingRow follows the grown board, so an own type 0 effect targets the new bottom
            // row.
            landingRow = topRow;
        }
    }

    /**
     * Walks column col up from startRow, clamped to 9, and stops at the first rule that fits. An
     * occupied cell sends the ball to the row below it and sets rowPending. An empty row 0 takes
     * it there. An odd row with a ball on the left, or an even row with a ball on the right, takes
     * it in that row. The ball's data goes to row 48 - index, and its target row and column to row
     * 48 - dropCount - index; with dropCount 3 and index 1, these are rows 47 and 44.
     */
    private void placeSpawned(int index, int startRow, int col, int color) {


        for(int row = startRow; row >= 0; row--)
        {
            if(row >= 10)
                row = 9;
            if(color == -2)
                fallingBalls[48 - index][0] = Math.abs(random.nextInt() % colorCount);
            fallingBalls[48 - dropCount - index][2] = col;
            if(grid[row][col] != -2)
            {
                // Pixel x of the row below uses that row's parity offset. The start y sits 44
                // pixels under it for drawLanding's rise.
                fallingBalls[48 - index][1] = (boardX + 12 * col) + ((row + 1) % 2) * 6;
                fallingBalls[48 - index][2] = boardY + 11 * (row + 1) + 44;
                fallingBalls[(48 - dropCount) - index][1] = row + 1;
                rowPending = true;
                return;
            }
            if(grid[row][col] == -2)
            {
                if(row == 0)
                {
                    fallingBalls[48 - index][1] = boardX + 12 * col;
                    fallingBalls[48 - index][2] = boardY + 44;
                    fallingBalls[(48 - dropCount) - index][1] = 0;
                    return;
                }
                if(row % 2 != 0 && col > 0 && grid[row][col - 1] != -2)
                {
                    fallingBalls[48 - index][1] = boardX + 12 * col + 6;
                    fallingBalls[48 - index][2] = (boardY + 11 * row) + 44;
                    fallingBalls[(48 - dropCount) - index][1] = row;
                    return;
                }
                if(row % 2 == 0 && grid[row][col + 1] != -2)
                {
                    fallingBalls[48 - index][1] = boardX + 12 * col;
                    fallingBalls[48 - index][2] = (boardY + 11 * row) + 44;
                    fallingBalls[(48 - dropCount) - index][1] = row;
                    return;
                }
            }
        }

    }

    /**
     * Draws the player's "(points" ending at x, then the tag avatars 16 pixels apart, then ")".
     * The opponent's line starts at 208 - x. A tag's first character is a base-36 digit: '0'..'9'
     * give 0..9, and letters from 'a' give 10 upward, since 87 is 'a' minus 10. The avatar number
     * is that digit * 9 plus the second digit, so "b3" gives 11*9 + 3 = 102.
     */
    private void drawNames(Graphics g, int x, int playerY, int opponentY) {
        g.drawString((new StringBuffer("(")).append(playerPoints).append("分").toString(), x - GameUtil.font.stringWidth((new StringBuffer("(")).append(playerPoints).append("分").toString()), playerY + 16, 20);
        int playerTagsWidth = 0;
        int opponentTagsWidth = 0;
        for(int i = 0; i < playerTags.length; i++)
        {
            int index = 0;
            if(playerTags[i] != null)
            {
                // first character is a base-36 digit
                if( playerTags[i].charAt(0) >= 'a')
                    index = (char)(playerTags[i].charAt(0) - 87);
                else
                    index = (char)(playerTags[i].charAt(0) - 48);
                GameUtil.drawAvatar(g, x + i * 16, playerY + 16, index * 9 + playerTags[i].charAt(1) - 48);
                // The width covers every slot up to the last filled tag, so ")" follows the
                // rightmost one.
                playerTagsWidth = (i + 1) * 16;
            }
            if(opponentTags[i] != null )
            {
                if( opponentTags[i].charAt(0) >= 'a')
                    index = (char)(opponentTags[i].charAt(0) - 87);
                else
                    index = (char)(opponentTags[i].charAt(0) - 48);
                GameUtil.drawAvatar(g, (208 - x + GameUtil.font.stringWidth((new StringBuffer("(")).append(opponentPoints).append("分").toString())) + i * 16, opponentY + 16, index * 9 + opponentTags[i].charAt(1) - 48);
                opponentTagsWidth = (i + 1) * 16;
            }
        }

        g.drawString(")", x + playerTagsWidth, playerY + 16, 20);
        // Opponent points of "r" are not drawn.
        if(!opponentPoints.equals("r"))
        {
            g.drawString((new StringBuffer("(")).append(opponentPoints).append("分").toString(), 208 - x, opponentY + 16, 20);
            g.drawString(")", ((208 - x) + GameUtil.font.stringWidth((new StringBuffer("(")).append(opponentPoints).append("分").toString())) + opponentTagsWidth, opponentY + 16, 20);
        }
    }

}
