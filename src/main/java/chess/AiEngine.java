/*
 * Keeps one chess position in public fields, reads and writes it as FEN text, and finds moves for
 * it. generate lists moves without testing for self-check, and legalMoves filters them by making
 * each move, testing inCheck and unmaking it. search and bestMove run a negamax alpha-beta search
 * over the same make and unmake pair. make writes its record into a caller's byte array and unmake
 * needs only that record, so records must be undone in the reverse order they were made. key and
 * repetitions compare positions as packed bytes.
 */
package chess;

/**
 * The rules of chess and the computer player. Squares run from 0 (a8) to 63 (h1), row by row, so
 * row 0 is the eighth rank. A move is from * 64 + to; a pawn that reaches the last row always
 * becomes a queen. Each move made writes an UNDO_SIZE byte record that is all unmake needs.
 */
public class AiEngine {
    public static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
    public static final int UNDO_SIZE = 7;
    /** Two-byte words that key writes for one position: 32 bytes of squares, then state. */
    public static final int KEY_WORDS = 17;
    /**
     * Black pieces are their index here, 1 pawn to 6 king; white ones add Chess.WHITE_MARK.
     */
    private static final String PIECES = " pnbrqk";
    private static final String RIGHTS = "KQkq";
    /**
     * Above any evaluate score; a mate found at ply p scores p - MATE.
     */
    private static final int MATE = 100000;
    /**
     * Centipawn values by type index: pawn, knight, bishop, rook, queen; the king counts 0 as
     * material.
     */
    private static final int VALUES[] = { 0, 100, 320, 330, 500, 900, 0 };
    // Directions: 0-3 diagonal, 4-7 straight, 8-15 knight jumps.
    private static final int DR[] = { -1, -1, 1, 1, -1, 1, 0, 0, -2, -2, -1, -1, 1, 1, 2, 2 };
    private static final int DC[] = { -1, 1, -1, 1, 0, 0, -1, 1, -1, 1, -2, 2, -2, 2, -1, 1 };

    /**
     * Piece codes by square, as read from PIECES.
     */
    public int board[] = new int[64];
    /** 0 white, 1 black. */
    public int side;
    /** Bits 1, 2, 4, 8: white king side, white queen side, black king side, black queen side. */
    public int castling;
    /** The square a pawn skipped on the last move, or -1. */
    public int ep = -1;
    /**
     * Copied from and to the last two FEN fields; make and unmake keep them current.
     */
    public int halfMoves, fullMoves = 1;
    /**
     * One record per search ply from 0 to MAX_DEPTH, plus a last one that legalMoves uses so that
     * its tests do not overwrite a record the search still needs.
     */
    private byte undo[] = new byte[UNDO_SIZE * (Chess.MAX_DEPTH + 2)];
    /**
     * One move list per ply, so a deeper search call does not overwrite the list its caller is
     * still walking.
     */
    private int moves[][] = new int[Chess.MAX_DEPTH + 1][256];

    /**
     * White codes are above WHITE_MARK; gives 0 for white, 1 for black and -1 for an empty square,
     * so comparing with side never matches an empty square.
     */
    public static int colorOf(int piece) {
        return piece == Chess.EMPTY ? -1 : piece > Chess.WHITE_MARK ? 0 : 1;
    }

    public static int typeOf(int piece) {
        return piece > Chess.WHITE_MARK ? piece - Chess.WHITE_MARK : piece;
    }

    /**
     * Square 60: 60 & 7 = 4 gives 'e' and 8 - (60 >> 3) = 1, so "e1".
     */
    public static String name(int square) {
        return "" + (char) ('a' + (square & 7)) + (8 - (square >> 3));
    }

    /**
     * Splits on single spaces into the six FEN fields, then fills board from the first field,
     * where a digit stands for that many empty squares.
     */
    public void setFen(String fen) {
        String field[] = new String[6];
        for (int k = 0, start = 0; k < 6; k++) {
            int end = fen.indexOf(' ', start);
            if (end < 0)
                end = fen.length();
            field[k] = fen.substring(start, end);
            start = end + 1;
        }
        int sq = 0;
        for (int i = 0; i < field[0].length(); i++) {
            char ch = field[0].charAt(i);
            if (ch >= '1' && ch <= '8')
                for (int k = ch - '0'; k > 0; k--)
                    board[sq++] = Chess.EMPTY;
            else if (ch != '/')
                board[sq++] = PIECES.indexOf(Character.toLowerCase(ch)) + (ch < 'a' ? Chess.WHITE_MARK : 0);
        }
        side = field[1].equals("w") ? 0 : 1;
        castling = 0;
        for (int i = 0; i < field[2].length(); i++)
            if (RIGHTS.indexOf(field[2].charAt(i)) >= 0)
                castling |= 1 << RIGHTS.indexOf(field[2].charAt(i));
        // "e3" gives ('8' - '3') * 8 + 4 = 44.
        ep = field[3].equals("-") ? -1 : ('8' - field[3].charAt(1)) * 8 + field[3].charAt(0) - 'a';
        halfMoves = Integer.parseInt(field[4]);
        fullMoves = Integer.parseInt(field[5]);
    }

    public String getFen() {
        StringBuffer sb = new StringBuffer();
        for (int r = 0; r < 8; r++) {
            // Runs of empty squares are counted in gap and written as one digit before the next
            // piece or at the row's end.
            int gap = 0;
            for (int c = 0; c < 8; c++) {
                int p = board[r * 8 + c];
                if (p == Chess.EMPTY) {
                    gap++;
                    continue;
                }
                if (gap > 0)
                    sb.append(gap);
                gap = 0;
                char ch = PIECES.charAt(typeOf(p));
                sb.append(colorOf(p) == 0 ? Character.toUpperCase(ch) : ch);
            }
            if (gap > 0)
                sb.append(gap);
            if (r < 7)
                sb.append('/');
        }
        sb.append(side == 0 ? " w " : " b ");
        for (int k = 0; k < 4; k++)
            if ((castling & (1 << k)) != 0)
                sb.append(RIGHTS.charAt(k));
        if (castling == 0)
            sb.append('-');
        sb.append(' ').append(ep < 0 ? "-" : name(ep)).append(' ').append(halfMoves).append(' ').append(fullMoves);
        return sb.toString();
    }

    /**
     * Looks outward from square in each of the 16 directions and stops at the first occupied
     * square; knight directions stop after one jump. That piece attacks when it belongs to by and
     * moves that way: knight on a jump, bishop or queen on a diagonal, rook or queen on a line,
     * king or pawn only when adjacent. A pawn must also capture toward the square: a white pawn
     * sits one row below it, where DR is 1.
     */
    private boolean attacked(int square, int by) {
        int r = square >> 3, c = square & 7;
        for (int d = 0; d < 16; d++) {
            for (int rr = r + DR[d], cc = c + DC[d]; rr >= 0 && rr < 8 && cc >= 0 && cc < 8; rr += DR[d], cc += DC[d]) {
                int p = board[rr * 8 + cc];
                if (p == Chess.EMPTY && d < 8)
                    continue;
                int t = typeOf(p);
                boolean near = rr == r + DR[d] && cc == c + DC[d];
                if (colorOf(p) == by && (d >= 8 ? t == Chess.KNIGHT : t == Chess.QUEEN
                        || t == (d < 4 ? Chess.BISHOP : Chess.ROOK) || near && (t == Chess.KING
                        || t == Chess.PAWN && d < 4 && DR[d] == (by == 0 ? 1 : -1))))
                    return true;
                break;
            }
        }
        return false;
    }

    /**
     * Finds the king by scanning; with no king of that colour the result is false.
     */
    public boolean inCheck(int color) {
        for (int sq = 0; sq < 64; sq++)
            if (board[sq] == Chess.KING + (color == 0 ? Chess.WHITE_MARK : 0))
                return attacked(sq, color ^ 1);
        return false;
    }

    /** The moves of the side to move that obey every rule but the one against leaving the king in check. */
    private int generate(int list[]) {
        int n = 0;
        for (int from = 0; from < 64; from++) {
            int p = board[from], t = typeOf(p), r = from >> 3, c = from & 7;
            if (colorOf(p) != side)
                continue;
            if (t == Chess.PAWN) {
                // White pawns move toward row 0; the double step is tried only from the home row
                // and only when the single step is also empty.
                int step = side == 0 ? -8 : 8, to = from + step;
                if (board[to] == Chess.EMPTY) {
                    list[n++] = from * 64 + to;
                    if (r == (side == 0 ? 6 : 1) && board[to + step] == Chess.EMPTY)
                        list[n++] = from * 64 + to + step;
                }
                // Diagonal steps are moves only onto an enemy piece or the en passant square.
                for (int dc = -1; dc <= 1; dc += 2)
                    if (c + dc >= 0 && c + dc < 8 && (to + dc == ep || colorOf(board[to + dc]) == (side ^ 1)))
                        list[n++] = from * 64 + to + dc;
                continue;
            }
            boolean slides = t == Chess.BISHOP || t == Chess.ROOK || t == Chess.QUEEN;
            // Knights use directions 8-15, rooks 4-7, bishops 0-3, queens and kings 0-7; only
            // sliders go on past an empty square.
            int first = t == Chess.KNIGHT ? 8 : t == Chess.ROOK ? 4 : 0;
            int last = t == Chess.KNIGHT ? 16 : t == Chess.BISHOP ? 4 : 8;
            for (int d = first; d < last; d++) {
                for (int rr = r + DR[d], cc = c + DC[d]; rr >= 0 && rr < 8 && cc >= 0 && cc < 8; rr += DR[d], cc += DC[d]) {
                    int q = board[rr * 8 + cc];
                    if (colorOf(q) == side)
                        break;
                    list[n++] = from * 64 + rr * 8 + cc;
                    if (q != Chess.EMPTY || !slides)
                        break;
                }
            }
            // Castling needs the king on its home square (60 or 4) and not in check, the right bit
            // set, the squares between empty, the rook in its corner and the square the king
            // crosses unattacked; the landing square is left to the check test in legalMoves.
            if (t == Chess.KING && from == (side == 0 ? 60 : 4) && !attacked(from, side ^ 1)) {
                int rook = Chess.ROOK + (side == 0 ? Chess.WHITE_MARK : 0);
                if ((castling & (side == 0 ? 1 : 4)) != 0 && board[from + 1] == Chess.EMPTY
                        && board[from + 2] == Chess.EMPTY && board[from + 3] == rook && !attacked(from + 1, side ^ 1))
                    list[n++] = from * 64 + from + 2;
                if ((castling & (side == 0 ? 2 : 8)) != 0 && board[from - 1] == Chess.EMPTY && board[from - 2] == Chess.EMPTY
                        && board[from - 3] == Chess.EMPTY && board[from - 4] == rook && !attacked(from - 1, side ^ 1))
                    list[n++] = from * 64 + from - 2;
            }
        }
        return n;
    }

    /** Fills list with the legal moves of the side to move and returns how many there are. */
    public int legalMoves(int list[]) {
        // Uses the last undo record, so legalMoves may be called while search records at lower
        // plies are in use.
        int n = generate(list), legal = 0, slot = UNDO_SIZE * (Chess.MAX_DEPTH + 1);
        for (int i = 0; i < n; i++) {
            make(list[i], undo, slot);
            // After make, side is the opponent, so side ^ 1 is the mover, whose king must not be
            // left attacked.
            if (!inCheck(side ^ 1))
                list[legal++] = list[i];
            unmake(undo, slot);
        }
        return legal;
    }

    /**
     * The castling bits still allowed after a move touches square: e1 (60) clears both white bits,
     * h1 (63) bit 1, a1 (56) bit 2, e8 (4) both black bits, h8 (7) bit 4 and a8 (0) bit 8.
     */
    private static int rightsKept(int square) {
        return square == 60 ? ~3 : square == 63 ? ~1 : square == 56 ? ~2 : square == 4 ? ~12 : square == 7 ? ~4 : square == 0 ? ~8 : ~0;
    }

    public void make(int move, byte record[], int offset) {
        int from = move >> 6, to = move & 63, p = board[from], t = typeOf(p);
        // Saves from, to, moved piece, captured piece, castling, ep and halfMoves before changing
        // anything.
        record[offset] = (byte) from;
        record[offset + 1] = (byte) to;
        record[offset + 2] = (byte) p;
        record[offset + 3] = (byte) board[to];
        record[offset + 4] = (byte) castling;
        record[offset + 5] = (byte) ep;
        record[offset + 6] = (byte) halfMoves;
        // board[to] is read before it is overwritten, so a capture resets the fifty-move count.
        halfMoves = t == Chess.PAWN || board[to] != Chess.EMPTY ? 0 : halfMoves + 1;
        // An en passant capture removes the pawn one row behind the target square, toward the
        // mover.
        if (t == Chess.PAWN && to == ep)
            board[to + (side == 0 ? 8 : -8)] = Chess.EMPTY;
        // A king move of two squares is castling; the rook jumps from its corner to the square the
        // king crossed.
        if (t == Chess.KING && to - from == 2) {
            board[from + 1] = board[from + 3];
            board[from + 3] = Chess.EMPTY;
        } else if (t == Chess.KING && from - to == 2) {
            board[from - 1] = board[from - 4];
            board[from - 4] = Chess.EMPTY;
        }
        // Promotion keeps the colour offset and swaps the pawn type for queen.
        board[to] = t == Chess.PAWN && (to < 8 || to >= 56) ? p - Chess.PAWN + Chess.QUEEN : p;
        board[from] = Chess.EMPTY;
        // e2 to e4 is 52 to 36, so ep becomes 44, e3.
        ep = t == Chess.PAWN && (to - from == 16 || from - to == 16) ? (from + to) / 2 : -1;
        // Both squares are tested, so capturing a rook in its corner also removes that side's
        // right.
        castling &= rightsKept(from) & rightsKept(to);
        if (side == 1)
            fullMoves++;
        side ^= 1;
    }

    public void unmake(byte record[], int offset) {
        // Record bytes read back signed, so an ep of -1 survives, while halfMoves is masked to
        // 0-255.
        int from = record[offset], to = record[offset + 1], p = record[offset + 2], t = typeOf(p);
        side ^= 1;
        if (side == 1)
            fullMoves--;
        castling = record[offset + 4];
        ep = record[offset + 5];
        halfMoves = record[offset + 6] & 0xFF;
        board[from] = p;
        board[to] = record[offset + 3];
        // ep now holds its value before the move, so this detects an en passant capture and puts
        // back the opponent's pawn behind the target.
        if (t == Chess.PAWN && to == ep)
            board[to + (side == 0 ? 8 : -8)] = Chess.PAWN + (side == 0 ? 0 : Chess.WHITE_MARK);
        if (t == Chess.KING && to - from == 2) {
            board[from + 3] = board[from + 1];
            board[from + 1] = Chess.EMPTY;
        } else if (t == Chess.KING && from - to == 2) {
            board[from - 4] = board[from - 1];
            board[from - 1] = Chess.EMPTY;
        }
    }

    /** Writes this position as KEY_WORDS two-byte words at dest[offset]. */
    public void key(byte dest[], int offset) {
        // Two squares per byte, the even square in the high four bits; then side and castling
        // share a byte and ep takes the last.
        for (int i = 0; i < 32; i++)
            dest[offset + i] = (byte) (board[2 * i] << 4 | board[2 * i + 1]);
        dest[offset + 32] = (byte) (side << 4 | castling);
        dest[offset + 33] = (byte) ep;
    }

    /** How many of the count positions in history are this one. */
    public int repetitions(byte history[], int count) {
        byte mine[] = new byte[KEY_WORDS * 2];
        key(mine, 0);
        int same = 0;
        // history holds count keys of KEY_WORDS * 2 bytes back to back; each is compared byte by
        // byte with this position's key.
        for (int i = 0; i < count; i++) {
            int k = 0;
            while (k < mine.length && history[i * mine.length + k] == mine[k])
                k++;
            if (k == mine.length)
                same++;
        }
        return same;
    }

    /**
     * Material plus a centre bonus for all but kings and rooks, 14 minus the row and column
     * distances from the middle: 12 on d4, 0 in a corner. Pawns get 4 more per row advanced. The
     * total is from the side to move's view, as search needs.
     */
    private int evaluate() {
        int score = 0;
        for (int sq = 0; sq < 64; sq++) {
            int p = board[sq], t = typeOf(p), r = sq >> 3;
            if (p == Chess.EMPTY)
                continue;
            int v = VALUES[t] + (t == Chess.KING || t == Chess.ROOK ? 0 : 14 - Math.abs(2 * r - 7) - Math.abs(2 * (sq & 7) - 7));
            if (t == Chess.PAWN)
                v += 4 * (colorOf(p) == 0 ? 6 - r : r - 1);
            score += colorOf(p) == side ? v : -v;
        }
        return score;
    }

    /**
     * Negamax with alpha-beta: each child is scored from its own side's view and negated, and the
     * loop stops once alpha reaches beta. Depth 0 returns evaluate with no further search.
     */
    private int search(int depth, int ply, int alpha, int beta) {
        if (depth == 0)
            return evaluate();
        int list[] = moves[ply], n = generate(list), legal = 0, front = 0;
        // Captures are swapped to the front so they are searched first and cut-offs come sooner.
        for (int i = 0; i < n; i++)
            if (board[list[i] & 63] != Chess.EMPTY) {
                int m = list[i];
                list[i] = list[front];
                list[front++] = m;
            }
        for (int i = 0; i < n && alpha < beta; i++) {
            make(list[i], undo, ply * UNDO_SIZE);
            if (!inCheck(side ^ 1)) {
                legal++;
                alpha = Math.max(alpha, -search(depth - 1, ply + 1, -beta, -alpha));
            }
            unmake(undo, ply * UNDO_SIZE);
        }
        // No legal move: mate scores ply - MATE, so a mate nearer the root is worse for the side
        // mated; stalemate scores 0.
        if (legal == 0)
            return inCheck(side) ? ply - MATE : 0;
        return alpha;
    }

    /** The computer's move for the side to move, searched depth plies deep; -1 when there is none. */
    public int bestMove(int depth) {
        // alpha starts one below -MATE; with no legal move best stays -1.
        int list[] = new int[256], n = legalMoves(list), best = -1, alpha = -MATE - 1;
        // Shuffled first, so that the first of equal moves, the one kept, is a random one.
        for (int i = n - 1; i > 0; i--) {
            int j = Chess.random.nextInt(i + 1), m = list[i];
            list[i] = list[j];
            list[j] = m;
        }
        for (int i = 0; i < n; i++) {
            make(list[i], undo, 0);
            // Only the upper bound of the child's window narrows, to -alpha, so moves that cannot
            // beat the best so far are cut off without an exact score.
            int score = -search(depth - 1, 1, -MATE - 1, -alpha);
            unmake(undo, 0);
            // Strictly greater, so among equal scores the earliest in the shuffled order is kept.
            if (score > alpha) {
                alpha = score;
                best = list[i];
            }
        }
        return best;
    }
}
