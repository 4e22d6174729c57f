import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the canvas, the board, the dialog and the font, the connection to the server
 * named by the JAD property Game-Server, and the frame loop. The MIDlet ends when the server
 * closes the connection.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
    private MainCanvas canvas;
    private StreamConnection connection;
    private Thread writer;

    protected void startApp() {
        if(canvas != null)
            return;
        GameUtil.font = Font.getDefaultFont();
        GameUtil.fontHeight = GameUtil.font.getHeight();
        GameUtil.dialog = new Dialog();
        canvas = new MainCanvas(new GameScreen());
        Display.getDisplay(this).setCurrent(canvas);
        writer = new Thread(this);
        new Thread(this).start();
        new Thread(canvas).start();
    }

    /**
     * The reading thread opens the connection, starts the writing thread and queues each line it
     * reads for the canvas. The writing thread writes the lines GameUtil.send queued, in order.
     */
    public void run() {
        try
        {
            if(Thread.currentThread() == writer)
            {
                OutputStream out = connection.openOutputStream();
                while(true)
                {
                    String line;
                    synchronized(GameUtil.outgoing)
                    {
                        while(GameUtil.outgoing.isEmpty())
                            GameUtil.outgoing.wait();
                        line = (String)GameUtil.outgoing.elementAt(0);
                        GameUtil.outgoing.removeElementAt(0);
                    }
                    out.write(new StringBuffer(line).append('\n').toString().getBytes("UTF-8"));
                    out.flush();
                }
            }
            connection = (StreamConnection)Connector.open("socket://" + getAppProperty("Game-Server"));
            InputStream in = connection.openInputStream();
            writer.start();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for(int c = in.read(); c != -1; c = in.read())
            {
                if(c != '\n')
                {
                    if(c != '\r')
                        line.write(c);
                    continue;
                }
                canvas.inbox.addElement(new String(line.toByteArray(), "UTF-8"));
                line.reset();
            }
        } catch(Exception e) { }
        if(Thread.currentThread() != writer)
            notifyDestroyed();
    }

    protected void pauseApp() { }

    protected void destroyApp(boolean unconditional) {
        try
        {
            if(connection != null)
                connection.close();
        } catch(IOException e) { }
    }
}
