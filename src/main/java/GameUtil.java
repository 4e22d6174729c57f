import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What the parts of the game share: the canvas, the dialog, the font, the frame count, the
 * pointer, the images and texts of the jar, and the lines that wait for the server.
 */
public final class GameUtil {
    public static Displayable canvas;
    public static Dialog dialog;
    /**
     * The dialog open now, or null.
     */
    public static Dialog pendingDialog;
    public static Font font;
    public static int fontHeight;
    public static int frame;
    public static boolean pointerDown;
    /**
     * Lines for the server, oldest first; the connection writes and removes them.
     */
    static Vector outgoing = new Vector();
    private static Image avatarImage;

    public static Image loadImage(String name) {
        try
        {
            return Image.createImage(new StringBuffer("/").append(name).append(".png").toString());
        } catch(IOException e)
        {
            return null;
        }
    }

    /**
     * Reads the key=value lines of /text.txt, UTF-8, and returns the value of key, or null.
     */
    public static String getText(String key) {
        try
        {
            InputStreamReader reader = new InputStreamReader(GameUtil.class.getResourceAsStream("/text.txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            for(int c = reader.read(); ; c = reader.read())
            {
                if(c != '\n' && c != -1)
                {
                    line.append((char)c);
                    continue;
                }
                if(line.toString().startsWith(key + "="))
                    return line.toString().substring(key.length() + 1);
                if(c == -1)
                    return null;
                line.setLength(0);
            }
        } catch(IOException e)
        {
            return null;
        }
    }

    /**
     * Avatar id is the 16x16 cell (id % 9, id / 9) of the avatar strip, 9 cells a row.
     */
    public static void drawAvatar(Graphics g, int x, int y, int id) {
        if(avatarImage == null)
            avatarImage = loadImage("avatar");
        g.setClip(x, y, 16, 16);
        g.drawImage(avatarImage, x - (id % 9) * 16, y - (id / 9) * 16, 20);
        g.setClip(0, 0, 208, 208);
    }

    public static void send(String line) {
        synchronized(outgoing)
        {
            outgoing.addElement(line);
            outgoing.notify();
        }
    }
}
