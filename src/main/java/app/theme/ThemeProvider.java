/*
 * Supplies a token and expiry time through one shared static instance.
 */
package app.theme;

public abstract class ThemeProvider {

    public abstract String getToken() ;

    public abstract long getExpiryTime() ;

    public static ThemeProvider instance;

}
