package stubserver;

/** A reply other than success: thrown by a handler, sent as {"state": state, "msg": msg}. */
public class Reply extends Exception {
    final String state;
    final Object msg;

    Reply(String state, Object msg) {
        super(String.valueOf(msg), null, false, false);
        this.state = state;
        this.msg = msg;
    }

    /** state "error": the screens toast msg (or compare it with a code such as "40001"). */
    public static Reply fail(Object msg) {
        return new Reply("error", msg);
    }

    /** state "nologin": the app clears its login and opens LoginActivity. */
    public static Reply nologin(Object msg) {
        return new Reply("nologin", msg);
    }

    /** state "noaddress": the user has no delivery address yet. */
    public static Reply noaddress(Object msg) {
        return new Reply("noaddress", msg);
    }
}
