/*
 * Checks the rules of AiEngine on positions set from FEN: castling rights and conditions, en
 * passant, promotion, and refusing moves that leave the king in check. Each test makes moves with
 * make, checks the FEN that follows, and unmakes them to show the earlier FEN returns exactly.
 * legal compares a test's move against the engine's full legal list. The last test checks that
 * bestMove finds a mate in one and a free queen.
 */
package chess;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules that the games rest on, and the computer's search. */
public class RulesTest {
    /**
     * Each make writes its undo record at the byte offset given; nested makes use separate
     * offsets, and unmake takes the offset of the make it reverses, latest first.
     */
    private final byte undo[] = new byte[AiEngine.UNDO_SIZE * 4];

    private static AiEngine position(String fen) {
        AiEngine e = new AiEngine();
        e.setFen(fen);
        return e;
    }

    private static int move(String move) {
        // A square is file plus 8 times the rows from rank 8, so a8 is 0 and h1 63, and a move is
        // from times 64 plus to; e1g1 is 60 * 64 + 62 = 3902.
        return (move.charAt(0) - 'a' + 8 * ('8' - move.charAt(1))) * 64 + move.charAt(2) - 'a' + 8 * ('8' - move.charAt(3));
    }

    private static boolean legal(AiEngine e, String move) {
        int list[] = new int[256], n = e.legalMoves(list);
        for (int i = 0; i < n; i++)
            if (list[i] == move(move))
                return true;
        return false;
    }

    @Test
    public void castlingNeedsAKingOutOfCheckAndAPathNotAttacked() {
        String fen = "r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1";
        AiEngine e = position(fen);
        assertTrue(legal(e, "e1g1"));
        assertTrue(legal(e, "e1c1"));
        // through check: f1 is attacked; out of check: e1 is attacked
        assertFalse(legal(position("r3kr2/8/8/8/8/8/8/R3K2R w KQq - 0 1"), "e1g1"));
        assertTrue(legal(position("r3kr2/8/8/8/8/8/8/R3K2R w KQq - 0 1"), "e1c1"));
        assertFalse(legal(position("r3k2r/8/8/8/4r3/8/8/R3K2R w KQ - 0 1"), "e1g1"));
        e.make(move("e1g1"), undo, 0);
        // After castling the rook stands on f1, White's rights are gone and the halfmove counter
        // is 1.
        assertEquals("r3k2r/8/8/8/8/8/8/R4RK1 b kq - 1 1", e.getFen());
        e.unmake(undo, 0);
        assertEquals(fen, e.getFen());
        // a rook that moved takes its side's right with it
        e.make(move("h1h2"), undo, 0);
        // Each rook that leaves its corner removes that side's right: h1 removes K and a8 removes
        // q.
        e.make(move("a8a7"), undo, 7);
        assertEquals("4k2r/r7/8/8/8/8/7R/R3K3 w Qk - 2 2", e.getFen());
    }

    @Test
    public void enPassantTakesThePawnThatJustPassedAndOnlyThen() {
        AiEngine e = position("4k3/3p4/8/4P3/8/8/8/4K3 b - - 0 1");
        e.make(move("d7d5"), undo, 0);
        // The double step sets d6 as the en passant square, and the capture removes the pawn on
        // d5.
        assertEquals("4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 2", e.getFen());
        e.make(move("e5d6"), undo, 7);
        assertEquals("4k3/8/3P4/8/8/8/8/4K3 b - - 0 2", e.getFen());
        e.unmake(undo, 7);
        assertEquals("4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 2", e.getFen());
        e.make(move("e1e2"), undo, 7);
        e.make(move("e8e7"), undo, 14);
        // After a move of each side the en passant square is gone, so the capture is no longer
        // legal.
        assertFalse(legal(e, "e5d6"));
    }

    @Test
    public void aPawnOnTheLastRowBecomesAQueenAndTakingBackMakesItAPawn() {
        String fen = "1n2k3/P7/8/8/8/8/6p1/4K2R b K - 0 1";
        AiEngine e = position(fen);
        // Capturing the rook on h1 also removes White's short castling right.
        e.make(move("g2h1"), undo, 0);
        assertEquals("1n2k3/P7/8/8/8/8/8/4K2q w - - 0 2", e.getFen());
        e.make(move("a7b8"), undo, 7);
        assertEquals("1Q2k3/8/8/8/8/8/8/4K2q b - - 0 2", e.getFen());
        e.unmake(undo, 7);
        e.unmake(undo, 0);
        assertEquals(fen, e.getFen());
    }

    @Test
    public void aMoveThatLeavesTheKingInCheckIsRefused() {
        AiEngine e = position("4k3/4r3/8/8/8/8/4N3/4K2r w - - 0 1");
        assertTrue(e.inCheck(0));
        // The knight on g1 would block the h1 rook but uncover the e7 rook, and f1 is still on the
        // rook's rank.
        assertFalse(legal(e, "e2g1"));
        assertFalse(legal(e, "e1f1"));
        assertTrue(legal(e, "e1d2"));
        // the knight is pinned once the check is gone
        e = position("4k3/4r3/8/8/8/8/4N3/4K3 w - - 0 1");
        // Without the check, the knight is pinned to the king by the rook on e7.
        assertFalse(legal(e, "e2c3"));
        assertTrue(legal(e, "e1f2"));
    }

    @Test
    public void theComputerMatesInOneAndTakesAFreeQueen() {
        // The depth-3 search finds the back-rank mate a1a8, and depth 2 finds the knight taking
        // the undefended queen.
        assertEquals(move("a1a8"), position("6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1").bestMove(3));
        assertEquals(move("c6d4"), position("4k3/8/2n5/8/3Q4/8/8/4K3 b - - 0 1").bestMove(2));
    }
}
