package app.callback;

/**
 * What asks Tracking.loadAds for the silent re-login: the service stub passes itself. The login
 * reports through the service's own listeners, so nothing is called back here.
 */
public interface AdCallback {
}
