import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The calls the program makes on a game: the room line, the other server messages, the keys and
 * the drawing of a frame.
 */
public interface GameListener {
    void parseLine(String line);

    byte processMessages(Vector messages);

    int onKey(int key);

    void paint(Graphics g);
}
