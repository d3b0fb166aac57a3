/*
 * Stand-in for a board (the large screen the app shares to; a device, not served), written for this project.
 * The board as its own program.
 */
package standin.board;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * {@code java -cp <test classes>:<gson jar> standin.board.BoardMain [options]} (options: {@link Board.Options#usage()}).
 * Prints "QR: ..." and "PIN: ..." when it listens, then its log. It runs until it is stopped: a "stop" line on
 * standard input, or the process being ended (both close its sessions, so each phone is told). "close" closes
 * every session and "close SID" one, from the board's side; "sessions" lists them; "offer FILE..." offers files to
 * the phone of every session.
 */
public final class BoardMain {

    private BoardMain() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Board.Options options;
        try {
            options = Board.Options.parse(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(2);
            return;
        }
        options.out = System.out;
        Board board = Board.start(options);
        System.out.println("QR: " + board.qrContent());
        System.out.println("PIN: " + board.pin());
        System.out.flush();

        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(board::stop, "board-shutdown"));
        Thread commands = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String[] words = line.trim().split("\\s+");
                    switch (words[0]) {
                        case "stop":
                            board.stop();
                            stopped.countDown();
                            return;
                        case "close":
                            if (words.length > 1) {
                                if (!board.closeSession(words[1])) {
                                    System.out.println("no session " + words[1]);
                                }
                            } else {
                                board.sessions().forEach(board::closeSession);
                            }
                            break;
                        case "offer": {
                            java.util.List<java.io.File> files = new java.util.ArrayList<>();
                            for (int k = 1; k < words.length; k++) {
                                files.add(new java.io.File(words[k]));
                            }
                            for (String sid : board.sessions()) {
                                board.files().offer(sid, files);
                            }
                            break;
                        }
                        case "sessions":
                            System.out.println("sessions: " + board.sessions());
                            break;
                        case "":
                            break;
                        default:
                            System.out.println("commands: stop | close [SID] | sessions | offer FILE...");
                    }
                    System.out.flush();
                }
            } catch (IOException ignored) {
                // no more commands; the board keeps running
            }
        }, "board-commands");
        commands.setDaemon(true);
        commands.start();
        stopped.await();
    }
}
