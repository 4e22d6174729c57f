/*
 * Drives a MainCanvas over a GameScreen by hand. No frame loop or connection thread runs, so each
 * paint call is one frame and lines added to the inbox stand for the server's. Nothing drains the
 * outgoing queue except sent(). Each test starts from what start() resets, enters a room and
 * checks pixels of the 208x208 image or the digits of the board line, where '9' is an empty cell.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * The game, through MainCanvas as the program joins it: lines in its inbox as the
 * server's, its keys and pointer, its frames drawn on an image; what it sends is read from
 * GameUtil's queue, and the board from the "map" line that sendMap sends every 70 frames.
 */
public class GameTest {
    private MainCanvas canvas;
    private Image screen = Image.createImage(208, 208);

    @BeforeClass
    public static void device() {
        Headless.main(new String[0]);
    }

    /**
     * GameUtil's fields are static and outlive each test, so every one the game reads is reset
     * here; the new MainCanvas also replaces GameUtil.canvas.
     */
    @Before
    public void start() {
        GameUtil.font = Font.getDefaultFont();
        GameUtil.fontHeight = GameUtil.font.getHeight();
        GameUtil.dialog = new Dialog();
        GameUtil.pendingDialog = null;
        GameUtil.pointerDown = false;
        GameUtil.frame = 1;
        GameUtil.outgoing.removeAllElements();
        canvas = new MainCanvas(new GameScreen());
    }

    private void server(String line) {
        canvas.inbox.addElement(line);
    }

    private void frames(int count) {
        for(int i = 0; i < count; i++)
            canvas.paint(screen.getGraphics());
    }

    /**
     * getRGB gives ARGB, so the mask drops alpha to compare with plain RGB constants.
     */
    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** The lines sent since the last call, each followed by '|'. */
    private String sent() {
        StringBuffer lines = new StringBuffer();
        for(int i = 0; i < GameUtil.outgoing.size(); i++)
            lines.append(GameUtil.outgoing.elementAt(i)).append('|');
        GameUtil.outgoing.removeAllElements();
        return lines.toString();
    }

    /** Draws the next frame as frame 70, so that the game sends its board line, and returns it. */
    private String board() {
        sent();
        GameUtil.frame = 69;
        frames(1);
        String lines = sent();
        return lines.substring(lines.indexOf("map "), lines.indexOf('|', lines.indexOf("map ")));
    }

    private void key(int action) {
        // getKeyCode turns a game action into this device's key code, as keyPressed would receive
        // it.
        canvas.keyPressed(canvas.getKeyCode(action));
    }

    /** Enters a room with one colour, meets p2 and plays on the given board. */
    private void play(String map) {
        server("<*>0 10 p1 100 0 0 1");
        server("<*>phiz 3 5 {@10} {@11}");
        server("<*>1 11 p2 100");
        frames(45);
        server("<*>map " + map);
        frames(1);
        sent();
    }

    private static final int BACKGROUND = 0x141e46;

    /** Digits of the board line that hold a ball. */
    private int balls(String board) {
        int count = 0;
        for(int i = 4; i < board.length(); i++)
            if(board.charAt(i) != '9')
                count++;
        return count;
    }

    @Test
    public void enterDrawsNothingBeforeTheRoomLineThenWaits() {
        frames(1);
        assertEquals(0xffffff, pixel(0, 0));
        server("<*>0 10 p1 100 0 0 5");
        frames(1);
        assertEquals(0x5a3c6e, pixel(0, 0));
        int h = GameUtil.fontHeight;
        // Both lines of waiting text are centred on x = 104, so their left ends sit at 104 minus
        // half their widths.
        assertEquals(0xffffff, pixel(104 - GameUtil.font.stringWidth("请等待别的朋友加入游戏") / 2, 104 - h));
        assertEquals(0xffffff, pixel(104 - GameUtil.font.stringWidth("按左键小菜单可边打边聊") / 2, 104));
        assertEquals("", sent());
    }

    @Test
    public void meetingTheOpponentStartsPlayWithThreeRowsFilled() {
        server("<*>0 10 p1 100 0 0 1");
        server("<*>phiz 3 5 {@10} {@11}");
        server("<*>1 11 p2 100");
        frames(45);
        // 23 zeros are rows of 8, 7 and 8 cells, all of the single colour 0.
        assertEquals("map 00000000000000000000000", board());
    }

    /** The pointer image shows frame (angle - 42) / 6, in the colour of that frame. */
    private void assertAim(int angle) {
        // For 90, frame 8 gives red 255 - 120 = 135 and blue 120, so 0x876478; 42 gives 0xff6400
        // and 138 gives red 15, blue 240.
        int frame = (angle - 42) / 6;
        assertEquals((255 - frame * 15) << 16 | 100 << 8 | frame * 15, pixel(81, 137));
    }

    @Test
    public void keysAndPointerTurnTheAimWithin42To138() {
        play("9");
        frames(1);
        assertAim(90);
        key(Canvas.LEFT);
        frames(1);
        assertAim(96);
        for(int i = 0; i < 10; i++)
            key(Canvas.LEFT);
        frames(1);
        assertAim(138);
        key(Canvas.RIGHT);
        frames(1);
        assertAim(132);
        // x = 150 is on the right half, so the press itself is one RIGHT (126) and each held frame
        // turns 6 more: 126 to 108 over three frames, then 20 frames would pass 42 and stop there.
        canvas.pointerPressed(150, 100);
        frames(3);
        assertAim(108);
        frames(20);
        assertAim(42);
        canvas.pointerReleased(150, 100);
        // Released before any frame, so only the press's one LEFT counts: 42 + 6 = 48.
        canvas.pointerPressed(20, 100);
        canvas.pointerReleased(20, 100);
        frames(3);
        assertAim(48);
    }

    @Test
    public void fireShootsTheBallToTheCeilingOrItFiresItself() {
        play("9");
        key(Canvas.FIRE);
        frames(10);
        assertEquals("map 99990999", board());
        play("9");
        // No key is pressed, yet within 67 frames the shot leaves and lands in the same middle
        // cell of the top row.
        frames(67);
        assertEquals("map 99990999", board());
    }

    @Test
    public void theShotBouncesOffTheSideWalls() {
        play("9");
        // Eight LEFT presses from 90 reach the 138 limit; the ball bounces and lands one cell left
        // of the straight shot.
        for(int i = 0; i < 8; i++)
            key(Canvas.LEFT);
        key(Canvas.FIRE);
        frames(20);
        assertEquals("map 99909999", board());
    }

    @Test
    public void threeOfAColourPopAndWhatHungFromThemFalls() {
        // Row one holds two balls of colour 0 in cells 4 and 5, row two one of colour 1 under
        // them; the fired 0 makes three.
        play("99990099" + "9999199");
        assertEquals(BACKGROUND, pixel(31, 147));
        key(Canvas.FIRE);
        frames(10);
        assertEquals("f3|s4|", sent());
        assertEquals("map 999999999999999", board());
        // The same green as the opponent's bar in the next test.
        assertEquals(0x00c800, pixel(31, 147));
    }

    @Test
    public void attacksRaiseBallsAndSetTheOpponentsBar() {
        play("99999999");
        server("<*>f3");
        frames(8);
        // Three balls on an empty board, counted from the board line after the raise has had 8
        // frames.
        assertEquals(3, balls(board()));
        assertEquals(BACKGROUND, pixel(173, 140));
        server("<*>s50");
        frames(1);
        assertEquals(0x00c800, pixel(173, 140));
    }

    @Test
    public void specialBallsFireTheirEffects() {
        play("9");
        // Frame 400 is drawn next; the check only allows the listed colours at (60, 155).
        GameUtil.frame = 399;
        frames(1);
        int mark = pixel(60, 155);
        assertTrue(mark != 0xdc2828 && (mark == 0 || mark == 0x005aa0 || mark == 0xffc800
                || mark == 0xa00000 || mark == 0x007800 || mark == 0x5a008c));
        // own: a matched score bonus adds a quarter of the score and is not sent to the opponent
        play("99900000");
        server("<*>mag 99999299");
        key(Canvas.FIRE);
        frames(10);
        // Three messages from one shot: the f line, then two s lines of rising score.
        assertEquals("f6|s6|s7|", sent());
        // the opponent's: freeze, score cut, more bubbles, lost direction
        server("<*>map 0");
        server("<*>t2");
        frames(1);
        assertEquals(0xbee6ff, pixel(57, 18));
        server("<*>t4");
        frames(1);
        // After s7 above, the score the game sends next is 6.
        assertTrue(sent().startsWith("s6|"));
        int before = balls(board());
        server("<*>t5");
        frames(8);
        assertEquals(before + 7, balls(board()));
        server("<*>t6");
        frames(1);
        // The pointer image is no longer drawn at its usual place.
        assertEquals(BACKGROUND, pixel(81, 137));
    }

    @Test
    public void boardLinesAreSentAndLoaded() {
        play("001");
        server("<*>mag 59999999");
        frames(1);
        // "001" is padded with '9' to a row of 8; the mag line leaves the player's own board as it
        // is.
        assertEquals("map 00199999", board());
        // 139 becomes 140 on paint, when the stored mag line is sent back.
        GameUtil.frame = 139;
        frames(1);
        assertTrue(sent().indexOf("mag 59999999") >= 0);
    }

    @Test
    public void aBallAtRowTenOrABoardPushedPastTheBottomLoses() {
        // Ten rows of 8 and 7 cells; the next ball or the raise from f1 reaches the losing row.
        String rows = "11111111" + "2222222" + "11111111" + "2222222" + "11111111" + "2222222"
                + "11111111" + "2222222" + "11111111" + "2222222";
        play(rows);
        key(Canvas.FIRE);
        frames(10);
        assertTrue(sent().indexOf("~lose") >= 0);
        play(rows);
        server("<*>f1");
        frames(1);
        assertTrue(sent().indexOf("~lose") >= 0);
    }

    @Test
    public void winAndLoseOpenTheDialogAndAgainStartsANewRound() {
        play("9");
        server("<*>score 3:5");
        server("<*>win");
        frames(12);
        assertSame(GameUtil.dialog, GameUtil.pendingDialog);
        canvas.keyPressed(-6);
        assertNull(GameUtil.pendingDialog);
        frames(1);
        // The con line is queued by the end of the next frame after the left soft key.
        assertEquals("con|", sent());
        server("<*>phiz 4 5 {@10} {@11}");
        server("<*>1 11 p2 100");
        frames(45);
        // The second phiz line starts a new round with the same three filled rows.
        assertEquals("map 00000000000000000000000", board());
        server("<*>lose");
        frames(12);
        canvas.keyPressed(-7);
        // No frame runs after the key, so end comes straight from the dialog's right option.
        assertEquals("end|", sent());
    }

    @Test
    public void whenTheOpponentLeavesADialogAsksAndTheBoardWaits() {
        play("9");
        server("<*>Q");
        frames(1);
        assertSame(GameUtil.dialog, GameUtil.pendingDialog);
        canvas.keyPressed(-7);
        assertNull(GameUtil.pendingDialog);
        assertEquals("", sent());
        server("<*>1");
        frames(1);
        assertEquals(0xffffff, pixel(104 - GameUtil.font.stringWidth("请等待别的朋友加入游戏") / 2, 104 - GameUtil.fontHeight));
    }

    @Test
    public void theLeftSoftKeyOpensTheMenuThatTakesTheKeys() {
        play("9");
        canvas.keyPressed(-6);
        assertSame(GameUtil.dialog, GameUtil.pendingDialog);
        // With the menu open the key goes to the dialog only; it closes it although FIRE is
        // neither soft key.
        key(Canvas.FIRE);
        assertNull(GameUtil.pendingDialog);
        frames(10);
        assertEquals("map 9", board().substring(0, 5));
        canvas.keyPressed(-6);
        // The first press opens the menu again, the second chooses its left option.
        canvas.keyPressed(-6);
        assertEquals("exit2|", sent());
    }

    @Test
    public void tipsScrollAcrossTheScreen() {
        play("9");
        server("<*> tip:hello");
        frames(3);
        // After three frames the tip's text has entered at the right edge, half a line above the
        // centre.
        assertEquals(0xffffff, pixel(199, 104 - GameUtil.fontHeight / 2));
    }

    @Test
    public void serverCommandsChangeTheBoardAndCloseTheDialog() {
        play("11111111" + "2222222" + "11111111" + "2222222" + "11111111" + "2222222");
        server("<*>b");
        frames(1);
        // Six rows become the first two.
        assertEquals("map 111111112222222", board());
        play("11111111" + "2222222" + "11111111");
        server("<*>xc");
        frames(1);
        // Three rows of 23 balls keep 13.
        assertEquals(13, balls(board()));
        server("<*>Q");
        server("<*>x");
        frames(1);
        assertNull(GameUtil.pendingDialog);
        server("<*>end");
        // A line without the "<*>" prefix also reaches the game.
        server("con");
        frames(1);
        assertEquals("end|con|", sent());
    }
}
