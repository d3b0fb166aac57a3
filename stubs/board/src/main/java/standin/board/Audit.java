/*
 * Stand-in for a board (the large screen the app shares to; a device, not served), written for this project.
 * The board's side of session audit (session_audit.s): share requests and the screen lock.
 */
package standin.board;

/**
 * Message (both ways): {@code audit {svc, op, ok}}; op is "apply" (the phone asks to share), "lock" or "unlock"
 * (the phone holds or frees the screen). The phone sends it to session_audit.s, the board answers with ok to
 * session_audit.c. A board that requires approval ({@code --approval allow|deny}) offers the property
 * {@value #PROP} = "on" and answers a request as its person decides; a board without it lets anyone share.
 */
public final class Audit {

    public static final String TYPE = "audit";
    /** The board property that says it requires approval. */
    public static final String PROP = "sessionAudit";

    private Audit() {
    }

    static void install(Board board, String approval) {
        board.on(TYPE, (session, msg) -> {
            String op = msg.str("op");
            boolean ok = !"apply".equals(op) || approval == null || "allow".equals(approval);
            board.log("session " + session.sid() + " audit " + op + ": " + ("apply".equals(op)
                    ? (ok ? "allowed" : "denied") : ("lock".equals(op) ? "screen locked" : "screen unlocked")));
            session.send(Wire.Msg.of(TYPE).put("svc", ServiceIds.PHONE_SESSION_AUDIT).put("op", op).put("ok", ok));
        });
    }
}
