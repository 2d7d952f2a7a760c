// Stand-in for the JVerification SDK (one-tap sign-in service): initialised by init, every network supported, answers pre-login and login as failed unless a test sets the outcome with JVerificationInterface.setNextResult.
package cn.jiguang.verifysdk.api;

/** One privacy link on the sign-in page: its name, its URL and the separator before it. */
public class PrivacyBean {
    private final String name;
    private final String url;
    private final String separator;

    public PrivacyBean(String name, String url, String separator) {
        this.name = name;
        this.url = url;
        this.separator = separator;
    }
}
