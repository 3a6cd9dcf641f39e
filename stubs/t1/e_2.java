package t1;

/** Stand-in for the User Messaging Platform's FormError: a() the error code, b() its message. */
public class e_2 {

    private final int code;
    private final String message;

    e_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int a() {
        return code;
    }

    public String b() {
        return message;
    }
}
