/*
 * Tests the client's stream-side calls, most of them static. It covers playing a stream into a
 * buffer, flushing kept pings, the storage type, retrying a failed request, the retry rule and the
 * device info. The shared app comes from Started.client, and request urls are built on the base
 * url of the queue registered as StreamAppIntf.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

public class StreamJobsTest {
    private ServiceClient client;
    private String baseUrl;

    @Before
    public void start() throws Exception {
	client = Started.client();
	baseUrl = ((RequestQueue)ServiceRegistry.getInstance().get("StreamAppIntf")).baseUrl;
    }

    @Test
    public void playStreamFillsTheBufferUntilClosedAndCleared() throws Exception {
	MediaSource source = new MediaSource(baseUrl + "cdn/channels/c1/page1.xml?stream");
	client.playStream(source, 7);
	RequestMap stream = ServiceClient.getStreamInfo();
	assertEquals("sstart", stream.get("cmd"));
	// The level is polled until it reads 100, while a source that was never played reads 0.
	Started.await(() -> ServiceClient.getBufferLevel(source) == 100 ? stream : null);
	assertEquals(0, ServiceClient.getBufferLevel(new MediaSource(baseUrl + "other")));
	assertArrayEquals(Started.file("cdn/channels/c1/page1.xml"), Started.content("mem://stream-7"));
	Started.request("page1.xml?stream", "/event/sstart/");
	// Closing marks the current stream map invalid, and an invalid map is refused by canRetry.
	ServiceClient.closeStream();
	assertEquals("true", stream.get("invalid"));
	assertFalse(client.canRetry(stream));
	// Clearing drops the stream info and puts the level for the old source back to 0.
	ServiceClient.clearStream();
	assertNull(ServiceClient.getStreamInfo());
	assertEquals(0, ServiceClient.getBufferLevel(source));
    }

    @Test
    public void flushStreamSendsKeptPings() throws Exception {
	((PingClient)ServiceRegistry.getInstance().get("PingIntf")).send("1", "event/kept/");
	ServiceClient.flushStream();
	Started.request("\"path\": \"/event/kept/\"");
    }

    @Test
    public void storageStartsAsTheSbufPropertyAndBecomesRms() {
	// Starts at 1; setStorage(1) then moves the type to 2, so this holds only while no earlier
	// setStorage call has run in this JVM.
	assertEquals(1, ServiceClient.getStorageType());
	ServiceClient.setStorage(1);
	assertEquals(2, ServiceClient.getStorageType());
    }

    @Test
    public void failedRequestIsRetriedAsAFreshCopy() throws Exception {
	RequestMap failed = (RequestMap)client.requestChannel("none", null, true, null);
	Exception exception = Started.await(() -> ServiceClient.getException(failed));
	assertTrue(exception instanceof HttpStatusException);
	assertEquals("404", exception.getMessage());
	assertTrue(client.canRetry(failed));
	// The retry is a new map with count 1 that holds the very same event id object as the failed
	// one.
	RequestMap retry = (RequestMap)client.retryStream(failed);
	assertEquals(new Integer(1), retry.get("core.retrycnt"));
	assertSame(failed.get("event-id"), retry.get("event-id"));
	Started.await(() -> ServiceClient.getException(retry));
	// Both the failed fetch and its retry are logged, two in all.
	assertEquals(2, Started.count("/cdn/channels/none/page1.xml"));
    }

    @Test
    public void canRetryNeedsApprovalAndTheGiveUpRule() throws Exception {
	long now = System.currentTimeMillis();
	// A map without an exception is never retried, and an invalid one is refused too.
	assertFalse(client.canRetry(failure(null, 0, now)));
	RequestMap invalid = failure(new Exception(), 0, now);
	invalid.put("invalid", "true");
	assertFalse(client.canRetry(invalid));
	// With a start time of now, 4 retries pass and 5 are refused; with a start 2 s back, 40 pass
	// and 41 are refused, so the allowed count grows with elapsed time.
	assertTrue(client.canRetry(failure(new Exception(), 4, now)));
	assertFalse(client.canRetry(failure(new Exception(), 5, now)));
	assertTrue(client.canRetry(failure(new Exception(), 40, now - 2000)));
	assertFalse(client.canRetry(failure(new Exception(), 41, now - 2000)));
    }

    @Test
    public void deviceInfoDescribesTheDevice() throws Exception {
	Hashtable info = ServiceClient.getDeviceInfo();
	assertEquals("0", ServiceClient.getDeviceId());
	assertEquals("0", info.get("iid"));
	assertEquals("MicroEmulator-2.0", info.get("model"));
	assertEquals("false", info.get("s40hi"));
	assertEquals("1.0.0", info.get("version"));
	assertEquals("unknown", info.get("appstore"));
	// Six fields are joined with slashes so that one assertion checks them all.
	assertEquals("India/IN/Bangalore/isp1/512000/app1", info.get("country") + "/" + info.get("ccode") + "/"
		+ info.get("city") + "/" + info.get("isp") + "/" + info.get("rmsavsize") + "/" + info.get("appid"));
	// the emulator lists no media types, so there is no acodec or vcodec
	assertEquals(14, info.size());
    }

    /**
     * Builds a map with only the fields these checks set: an optional exception, the retry count
     * as an Integer and the start time as a Long.
     */
    private static RequestMap failure(Exception exception, int retries, long start) {
	RequestMap request = new RequestMap();
	if(exception != null) {
	    request.put("exception", exception);
	}
	request.put("core.retrycnt", new Integer(retries));
	request.put("core.start", new Long(start));
	return request;
    }
}
