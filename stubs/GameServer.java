// A stand-in for the game's server, which cannot be had here: it is not the real server, only
// enough of it for two clients to play a round on this machine. Plain Java, no dependency:
//   java stubs/GameServer.java [port]        (port 7011 unless given; listens on 127.0.0.1)
// TCP, one UTF-8 line per message both ways; it prints every line it receives and sends, and
// every line typed on its console goes as it is to every seated client.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class GameServer {
    static final int MAX_SCORE = 100;
    static final int COLOR_COUNT = 5;
    static final Socket[] seats = new Socket[2];
    static final int[] wins = new int[2];
    static final int[] scores = new int[2];
    static final boolean[] ready = new boolean[2];
    static boolean playing;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7011;
        ServerSocket server = new ServerSocket(port, 4, InetAddress.getByName("127.0.0.1"));
        System.out.println("stand-in game server on 127.0.0.1:" + port);
        Thread console = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (GameServer.class) {
                        for (int seat = 0; seat < 2; seat++)
                            send(seat, line);
                    }
                }
            } catch (IOException e) {
                // the console closed; the seats go on
            }
        });
        console.setDaemon(true);
        console.start();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static String name(int seat) {
        return "p" + (seat + 1);
    }

    static int avatar(int seat) {
        return 10 + seat;
    }

    static void send(int seat, String line) {
        if (seats[seat] == null)
            return;
        System.out.println(name(seat) + " < " + line);
        try {
            OutputStream out = seats[seat].getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            System.out.println(name(seat) + " write failed: " + e.getMessage());
        }
    }

    static void serve(Socket socket) {
        int seat;
        synchronized (GameServer.class) {
            seat = seats[0] == null ? 0 : seats[1] == null ? 1 : -1;
            if (seat < 0) {
                System.out.println("both seats are taken; a connection is refused");
                close(socket);
                return;
            }
            seats[seat] = socket;
            send(seat, "<*>0 " + avatar(seat) + " " + name(seat) + " " + MAX_SCORE + " 0 0 " + COLOR_COUNT);
            if (seats[1 - seat] != null)
                startRound();
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                synchronized (GameServer.class) {
                    System.out.println(name(seat) + " > " + line);
                    if (receive(seat, line))
                        return;
                }
            }
        } catch (IOException e) {
            // a broken connection is a leave
        }
        synchronized (GameServer.class) {
            leave(seat);
        }
    }

    /** Handles one line from a seat; true when the seat has left. */
    static boolean receive(int seat, String line) {
        int other = 1 - seat;
        if (line.equals("end") || line.equals("exit2")) {
            leave(seat);
            return true;
        }
        if (line.equals("~lose")) {
            endRound(seat);
        } else if (line.equals("con")) {
            ready[seat] = true;
            if (ready[other] && seats[other] != null)
                startRound();
        } else if (line.startsWith("map ") || line.startsWith("mag ")) {
            // boards are not relayed
        } else {
            send(other, "<*>" + line);
            if (line.matches("s-?\\d+")) {
                scores[seat] = Integer.parseInt(line.substring(1));
                if (scores[seat] >= MAX_SCORE)
                    endRound(other);
            }
        }
        return false;
    }

    static void startRound() {
        playing = true;
        for (int seat = 0; seat < 2; seat++) {
            int other = 1 - seat;
            scores[seat] = 0;
            ready[seat] = false;
            send(seat, "<*>phiz " + wins[seat] + " " + wins[other] + " {@" + avatar(seat) + "} {@" + avatar(other) + "}");
            send(seat, "<*>1 " + avatar(other) + " " + name(other) + " " + MAX_SCORE);
        }
    }

    static void endRound(int loser) {
        if (!playing)
            return;
        playing = false;
        wins[1 - loser]++;
        for (int seat = 0; seat < 2; seat++)
            send(seat, "<*>score " + scores[seat] + ":" + scores[1 - seat]);
        send(loser, "<*>lose");
        send(1 - loser, "<*>win");
    }

    static void leave(int seat) {
        close(seats[seat]);
        seats[seat] = null;
        ready[seat] = false;
        playing = false;
        System.out.println(name(seat) + " left");
        send(1 - seat, "<*>Q");
        send(1 - seat, "<*>1");
    }

    static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
