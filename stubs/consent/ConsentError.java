// Stand-in for com.google.android.ump.FormError (UMP consent), which the code names consent.ConsentError.
package consent;

public class ConsentError {
    private final String message;

    public ConsentError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
