// Stand-in for com.google.android.ump.ConsentRequestParameters (UMP consent), which the code names
// consent.ConsentRequestParams.
package consent;

public class ConsentRequestParams {
    private ConsentRequestParams() {
    }

    public static class Builder {
        public ConsentRequestParams build() {
            return new ConsentRequestParams();
        }
    }
}
