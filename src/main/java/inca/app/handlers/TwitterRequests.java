package inca.app.handlers;

import app.core.BaseImage;
import app.data.TwitterUtil;
import app.network.RequestDispatcher;
import inca.app.parking.ParamRequest;
import inca.app.parking.ParsedResponse;
import inca.app.gui.screens.twitter.TwitterTweetView;

/**
 * Sends twitter service requests for one tweet view and applies the replies to that screen.
 */
public final class TwitterRequests extends ResponseHandler
{
    private TwitterTweetView screen;
    private String latitude;
    private String longitude;
    private boolean requestPending;
    private boolean forceRetry;
    
    public TwitterRequests(final TwitterTweetView screen) {
        requestPending = false;
        forceRetry = false;
        this.screen = screen;
    }
    
    public final void setCoordinates(final String latitude, final String longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
    
    /**
     * Request type 9. The pending flag is raised only when forceRetry is true, so errors refresh
     * the screen only for such requests.
     */
    public final ParamRequest requestUser(final boolean forceRetry) {
        final ParamRequest paramRequest;
        (paramRequest = new ParamRequest("twitter", (byte)1)).putValue("request_type", Integer.toString(9));
        this.forceRetry = forceRetry;
        if (forceRetry) {
            requestPending = true;
        }
        RequestDispatcher.getInstance().submit(paramRequest, this);
        return paramRequest;
    }
    
    /**
     * Request type 1, carrying whatever coordinates setCoordinates last stored.
     */
    public final ParamRequest requestNearby() {
        final ParamRequest paramRequest;
        (paramRequest = new ParamRequest("twitter", (byte)1)).putValue("request_type", Integer.toString(1));
        paramRequest.putValue("lat", this.latitude);
        paramRequest.putValue("long", this.longitude);
        requestPending = true;
        RequestDispatcher.getInstance().submit(paramRequest, this);
        return paramRequest;
    }
    
    @Override
    public final void onResponse(final int n, final ParsedResponse parsedResponse) {
        requestPending = false;
        // Replies are ignored while the screen is enabled, though the pending flag is still
        // cleared.
        if (this.screen.isEnabled()) {
            return;
        }
        switch (n) {
            case 4: {
                if (!this.screen.isEnabled()) {
                    this.screen.refresh();
                    this.screen.onResponse(parsedResponse);
                    break;
                }
                break;
            }
            // Result 10 marks the service on and stores the avatar; result 11 marks it off.
            case 10: {
                ServiceHandler.setServiceState("twitter", true);
                final String value = parsedResponse.getValue("geo_enabled");
                // Any value other than "false" turns the setting on.
                inca.app.settings.AppSettings.wasMigrated = !value.equals("false");
                final byte[] binary = parsedResponse.getBinary("user_image");
                inca.app.settings.AppSettings.routeOptions = TwitterUtil.defaultAvatar(BaseImage.decode(binary, 0, binary.length));
                if (this.forceRetry) {
                    if (!this.screen.isEnabled()) {
                        this.screen.clear();
                    }
                    break;
                }
                this.screen.openCompose(this.screen.getMode());
                break;
            }
            case 11: {
                ServiceHandler.setServiceState("twitter", false);
                if (this.forceRetry) {
                    if (!this.screen.isEnabled()) {
                        this.screen.clear();
                    }
                    break;
                }
                this.screen.openSignIn(this.screen.getMode());
                break;
            }
        }
    }
    
    @Override
    public final boolean onErrorCode(final int n) {
        // The screen is refreshed only when a tracked request was waiting.
        if (this.requestPending) {
            this.screen.refresh();
        }
        this.requestPending = false;
        TwitterUtil.openScreen(n);
        return true;
    }
    
    @Override
    public final boolean shouldRetry() {
        if (this.requestPending) {
            this.screen.refresh();
        }
        this.requestPending = false;
        // Handled like an error with code 22.
        TwitterUtil.openScreen(22);
        return true;
    }
}
