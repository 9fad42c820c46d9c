/*
 * What a caller of GameServerClient writes: sign in, pick a game, send a score, and read each
 * reply back. Run against the stand-in in stubs/, with the JVM proxy settings pointing the
 * client's URLs at it (see the README).
 */
import chess.GameServerClient;

public class GameServerExample {
    public static void main(String args[]) {
        GameServerClient client = new GameServerClient();
        show("authenticate", client.authenticate("42", "phone", "player", "secret", "pu", 176, 220, "o"), client);
        show("selectGame", client.selectGame("session-1", "chess"), client);
        show("submitScore", client.submitScore("42", 176, 220, "phone", "player", "secret", "1200"), client);
    }

    private static void show(String call, int result, GameServerClient client) {
        System.out.println(call + ": result " + result + " in " + client.getLastTime() + " ms");
        if (result != 0)
            System.out.println("  error: " + client.getErrorMessage());
        while (client.hasMoreValues())
            System.out.println("  value: " + client.nextValue());
        while (client.hasMorePages())
            System.out.println("  page: " + client.nextPage());
    }
}
