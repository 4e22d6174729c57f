/*
 * Runs the whole program under MicroEmulator against a loopback socket the test owns. The JAD
 * written here points Game-Server at that socket. The test plays the server's first lines, checks
 * the program's first reply and closes the connection to see the MIDlet end.
 */
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The program as MicroEmulator starts it, against a server played by the test on this machine.
 */
public class GameMIDletTest {
    @Test(timeout = 60000)
    public void playsOverTheConnectionAndEndsWhenTheServerClosesIt() throws Exception {
        // Port 0 lets the system pick a free port, which the JAD then names.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        File jad = File.createTempFile("game", ".jad");
        FileWriter writer = new FileWriter(jad);
        writer.write("MIDlet-1: Game, , GameMIDlet\nGame-Server: 127.0.0.1:" + server.getLocalPort() + "\n");
        writer.close();
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "GameMIDlet"});
        Socket client = server.accept();
        OutputStream out = client.getOutputStream();
        // The room line ends in 5 colours, so the check below accepts any 23 digits (rows of 8, 7
        // and 8) rather than the zeros GameTest sees with one colour.
        out.write("<*>0 10 p1 100 0 0 5\n<*>phiz 0 0 {@10} {@11}\n<*>1 11 p2 100\n".getBytes("UTF-8"));
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
        String line = in.readLine();
        assertTrue(line, line.matches("map \\d{23}"));
        Object midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue(midlet instanceof GameMIDlet);
        // Closing makes the reading thread's read return -1, so it calls notifyDestroyed; the loop
        // waits for the context to go, bounded by the timeout.
        client.close();
        while(MIDletBridge.getMIDletContext((GameMIDlet)midlet) != null)
            Thread.sleep(50L);
    }
}
