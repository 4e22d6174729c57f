import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen 208x208 canvas. Its frame loop draws about ten frames a second; each frame hands
 * the waiting lines to the game, draws the game and the open dialog over it.
 */
public final class MainCanvas extends Canvas implements Runnable {
    /**
     * Lines from the server, and the program's own commands, not yet handed to the game.
     */
    public Vector inbox = new Vector();
    private Vector messages = new Vector();
    private GameListener game;
    private boolean started = false;

    public MainCanvas(GameListener game) {
        this.game = game;
        GameUtil.canvas = this;
        setFullScreenMode(true);
    }

    public void run() {
        while(true)
        {
            repaint();
            serviceRepaints();
            try
            {
                Thread.sleep(100L);
            } catch(InterruptedException e) { }
        }
    }

    /**
     * A "<*>0 " room line goes to parseLine, the rest to processMessages. Nothing of the game is
     * drawn before the first room line.
     */
    protected void paint(Graphics g) {
        while(!inbox.isEmpty())
        {
            String line = (String)inbox.elementAt(0);
            inbox.removeElementAt(0);
            if(line.startsWith("<*>0 "))
            {
                game.parseLine(line);
                started = true;
            } else
            {
                messages.addElement(line);
            }
        }
        if(!started)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 208, 208);
            return;
        }
        GameUtil.frame++;
        game.processMessages(messages);
        game.paint(g);
        if(GameUtil.pendingDialog != null)
            GameUtil.pendingDialog.paint(g);
    }

    protected void keyPressed(int key) {
        if(GameUtil.pendingDialog != null)
            GameUtil.pendingDialog.onKey(key);
        else
            game.onKey(key);
    }

    /**
     * A press on the left half is the LEFT key, on the right half the RIGHT key; while it is held
     * the game keeps turning the aim.
     */
    protected void pointerPressed(int x, int y) {
        GameUtil.pointerDown = true;
        game.onKey(getKeyCode(x < 104 ? LEFT : RIGHT));
    }

    protected void pointerReleased(int x, int y) {
        GameUtil.pointerDown = false;
    }
}
