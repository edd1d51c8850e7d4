package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

public class RequestJobsTest {
    private ServiceClient client;
    private PersistStore settings;
    private RequestQueue queue;

    @Before
    public void start() throws Exception {
	client = Started.client();
	settings = (PersistStore)ServiceRegistry.getInstance().get("PersistHashIntf");
	// The registry entry under PingIntf is used here as the queue that the jobs from binaryRequest
	// are run on.
	queue = (RequestQueue)ServiceRegistry.getInstance().get("PingIntf");
    }

    @Test
    public void appSyncRetryKeepsTheEventIdAndCountsUp() throws Exception {
	RequestMap first = (RequestMap)client.appSync(null);
	// Passing back the map from the first call makes this a retry of that sync rather than a fresh
	// one.
	RequestMap retry = (RequestMap)client.appSync(first);
	assertEquals(first.get("event-id"), retry.get("event-id"));
	// The retry count goes up by exactly one, so a first count of n must come back as n+1.
	assertEquals(((Integer)first.get("core.retrycnt")).intValue() + 1, ((Integer)retry.get("core.retrycnt")).intValue());
	assertArrayEquals(Started.file("boot/uuid.xml"), Started.content("mem:///appsync"));
    }

    @Test
    public void appAuthAddsTheSaltOnlyInSecureMode() throws Exception {
	client.appAuth(null);
	// Both parts must be on the same logged line, so the fetch and its event path are matched
	// together.
	Started.request("\"path\": \"/api/mobiapp/appauth\"", "/event/appauth/");
	assertArrayEquals(Started.file("api/mobiapp/appauth"), Started.content("mem:///bootfile"));
	settings.put("securejms", "true");
	try {
	    RequestMap auth = (RequestMap)client.appAuth(null);
	    // The salt taken from the returned map must appear verbatim in the query of the logged
	    // path.
	    Started.request("\"path\": \"/api/mobiapp/appauth?sec=true&salt=" + auth.get("salt") + "\"");
	} finally {
	    // Put back in finally so that later tests run in plain mode even if the secure check times
	    // out.
	    settings.put("securejms", "false");
	}
    }

    @Test
    public void requestAdFetchesTheGroupFile() throws Exception {
	// Group "2" is fetched as f2.xml under the cp1 folder.
	client.requestAd("2");
	Started.request("\"path\": \"/ads/cp1/f2.xml\"", "/event/adreq/");
	assertArrayEquals(Started.file("ads/cp1/f2.xml"), Started.content("mem:///adfile"));
    }

    /**
     * Retries can be turned off but not on again, so RetryThread is tried here, before and after.
     */
    @Test
    public void sendAdRequestOnlyWhenEnabledAndItTurnsOffRetries() throws Exception {
	// With ads disabled this call must log nothing; the count at the end checks this once later
	// requests have shown that the log is being written.
	settings.put("adenabled", "false");
	client.sendAdRequest("off", "banner", "top");
	settings.put("adenabled", "true");
	new RetryThread(queue, binaryRequest("api/events?retry=before")).start();
	Started.request("/api/events?retry=before");
	client.sendAdRequest("on", "banner", "top");
	// The msgid value changes on each run, so the line is matched on the parts before and after
	// it.
	Started.request("\"path\": \"/api/ad/adreq?adappid=app1&os=j2me&slot=on&msgid=", "&type=banner&loc=IN&w=176&h=176\"");
	// A stored adopq value is appended to the ad request as the opq parameter.
	settings.put("adopq", "q1");
	client.sendAdRequest("opq", "banner", "top");
	Started.request("&slot=opq&", "&h=176&opq=q1\"");
	assertEquals(0, Started.count("slot=off"));
	RetryThread after = new RetryThread(queue, binaryRequest("api/events?retry=after"));
	after.start();
	// join waits for the thread to end, and the ad fetch that follows is awaited, so by the final
	// count the log has caught up past anything the thread could have sent.
	after.join();
	client.requestAd("after");
	Started.request("/ads/cp1/fafter.xml");
	assertEquals(0, Started.count("retry=after"));
    }

    @Test
    public void requestChannelCachesInMemoryOrInARecordStore() throws Exception {
	client.requestChannel("c1", null, true, null);
	client.requestChannel("c1", null, false, null);
	byte[] page = Started.file("cdn/channels/c1/page1.xml");
	assertArrayEquals(page, Started.content("mem://chan-c1"));
	assertArrayEquals(page, Started.content("rms://chan-c1"));
	// Two logged fetches show that the second call was not served from the first call's cache.
	assertEquals(2, Started.count("\"path\": \"/cdn/channels/c1/page1.xml\""));
    }

    @Test
    public void binaryRequestsCarryTheAdChannelAndSlotWhenGiven() throws Exception {
	client.requestAd(queue.baseUrl + "ads/cp1/f2.xml?plain", "mem://plain");
	client.requestBinaryWithAds(queue.baseUrl + "ads/cp1/f2.xml?ads", "mem://ads", "chan9", "slot3");
	// Without a channel and slot, the logged line must carry no ad segments.
	assertFalse(Started.request("f2.xml?plain").contains("/adchannelid/"));
	Started.request("f2.xml?ads", "/appstore/unknown/adchannelid/chan9/adslot/slot3/ccode/");
	assertArrayEquals(Started.file("ads/cp1/f2.xml"), Started.content("mem://ads"));
    }

    @Test
    public void sendEmailPostsTheThreeLinesAsPlainText() throws Exception {
	client.sendEmail("a@example.com", "b@example.com", "hello");
	// The body is the three arguments joined by newlines and sent as text/plain.
	Started.request("\"method\": \"POST\", \"path\": \"/api/events?t=email&format=xml\"", "\"type\": \"text/plain\"",
		"\"body\": \"a@example.com\\nb@example.com\\nhello\"");
    }

    @Test
    public void reportErrorPingsTheErrorPath() throws Exception {
	Hashtable params = new Hashtable();
	params.put("code", "42");
	ServiceClient.reportError("net", params);
	// Each parameter becomes a path segment after the error type, followed by the app id.
	Started.request("\"path\": \"/event/app_error/error_type/net/code/42/appid/app1/\"", "/event/ping/");
    }

    @Test
    public void noHeadersSendsOnlyTheFixedReferer() throws Exception {
	RequestMap request = binaryRequest("ads/cp1/f2.xml?noheaders");
	// With this flag set, the logged request may carry only the fixed referer.
	request.put("no-headers", "true");
	queue.enqueue(request);
	Started.request("f2.xml?noheaders", "\"referer\": \"ExampleCo\"");
    }

    private RequestMap binaryRequest(String path) {
	RequestMap request = new RequestMap();
	request.put("cmd", "binreq");
	request.put("remoteurl", queue.baseUrl + path);
	return request;
    }
}
