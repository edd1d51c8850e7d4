package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class StartTest {
    @Test
    public void startSendsTheAppSyncAndStoresTheDeviceKeys() throws Exception {
	Started.client();
	// Concatenating null in Java yields the text "null", so the hash covers the auth key, device
	// id "0", "appsync" and that text.
	String ath = Base64Encoder.md5Hex(StreamTransaction.authKey + "0" + "appsync" + null);
	Started.request("\"path\": \"/boot/uuid.xml?format=xml\"", "\"referer\": \"http://www.exampleco.example"
		+ "/event/appsync/iid/0/pkg/default/ver/1.0.0/build/unknown/os/j2me/appstore/unknown"
		+ "/ccode/IN/country/India/city/Bangalore/isp/isp1/appid/app1/cpkey/cp1/ath/" + ath + "/platform/emulator\"");
	PersistStore store = new PersistStore();
	// A fresh store opened by name reads what the app saved there.
	store.open("jigseehash");
	assertEquals("0", store.get("did"));
	assertNotNull(store.get("jk"));
    }

    @Test
    public void failedAppSyncIsRetriedWithItsEventIdUntilTheGiveUpRule() throws Exception {
	ServiceClient client = Started.client();
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	PrintStream console = System.out;
	Started.stopStandIn();
	System.setOut(new PrintStream(out, true));
	try {
	    String eventId = (String)((RequestMap)client.appSync(null)).get("event-id");
	    Started.await(() -> out.toString().contains("appsync " + eventId + " gave up") ? out : null);
	    // Attempts 0 through 5 each log a failure, six in all, and nothing is logged for a
	    // seventh.
	    for(int retry = 0; retry <= 5; retry++) {
		assertTrue(out.toString().contains("appsync " + eventId + " retry " + retry + " failed"));
	    }
	    assertFalse(out.toString().contains("retry 6"));
	} finally {
	    System.setOut(console);
	    Started.startStandIn();
	}
    }
}
