package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The start: sets up the service client with this MIDlet as its Context and descriptor, then
 * sends the app sync. A failed app sync is retried while the client allows it. There are no
 * screens: the UI is not part of this source.
 */
public final class AppMidlet extends MIDlet implements Context, ConfigSource {
    protected void startApp() {
	ServiceClient client = ServiceClient.getInstance();
	client.init(this, new AdConfig(), this, this, this);
	client.appSync(null);
    }

    public void notifyResult(Object cookie) {
	RequestMap result = (RequestMap)cookie;
	// Only failed app syncs are handled here. Every other finished request is ignored.
	if(!"appsync".equals(result.get("cmd")) || result.get("exception") == null) {
	    return;
	}
	ServiceClient client = ServiceClient.getInstance();
	System.out.println("appsync " + result.get("event-id") + " retry " + result.get("core.retrycnt")
		+ " failed: " + result.get("exception"));
	// The failed request map itself goes back as the cookie of its retry.
	if(client.canRetry(cookie)) {
	    client.appSync(cookie);
	} else {
	    System.out.println("appsync " + result.get("event-id") + " gave up");
	}
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
	ServiceClient.closeStream();
    }
}
