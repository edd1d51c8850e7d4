package unnamed;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;

/**
 * Starts the stand-in server and, once for all tests, the MIDlet in this JVM as the README's start
 * does; reads what the stand-in recorded and what the local store holds.
 */
final class Started {
    static final File LOG = new File("target/stand-in.log");
    private static Process standIn;

    static synchronized ServiceClient client() throws Exception {
	if(standIn == null) {
	    // Deleting the old log means request and count see only this run's lines.
	    LOG.delete();
	    startStandIn();
	    Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "unnamed.AppMidlet",
		    "--propertiesjad", "src/main/jad/app.jad"});
	    // Waiting for the boot fetch ensures the app's startup appsync has been sent before any
	    // test runs.
	    request("/boot/uuid.xml");
	}
	return ServiceClient.getInstance();
    }

    static void startStandIn() throws Exception {
	standIn = new ProcessBuilder("python3", "stubs/server.py", "8642", LOG.getPath()).redirectErrorStream(true)
		.redirectOutput(new File("target/stand-in.out")).start();
	// The hook ends the process even when the JVM exits without a stopStandIn call.
	Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
	// Ready once a socket connects; a refused connection returns null, so await keeps polling.
	await(() -> {
	    try(Socket socket = new Socket("localhost", 8642)) {
		return true;
	    } catch(IOException ex) {
		return null;
	    }
	});
    }

    static void stopStandIn() throws Exception {
	standIn.destroy();
	// Waiting for the exit means later requests really fail instead of racing a dying server.
	standIn.waitFor();
    }

    /**
     * The first request that the stand-in recorded whose line holds every part.
     */
    static String request(String... parts) throws Exception {
	return await(() -> {
	    for(String line : lines()) {
		boolean all = true;
		for(String part : parts) {
		    // A line is chosen only if every part is in it; given no parts, the first logged line
		    // matches.
		    all &= line.contains(part);
		}
		if(all) {
		    return line;
		}
	    }
	    return null;
	});
    }

    static long count(String part) throws IOException {
	return lines().stream().filter(line -> line.contains(part)).count();
    }

    static List<String> lines() throws IOException {
	return LOG.exists() ? Files.readAllLines(LOG.toPath()) : Collections.<String>emptyList();
    }

    static byte[] content(String localUrl) throws Exception {
	// Polls until the local url yields bytes, since the client saves them asynchronously.
	return await(() -> new AdConfig().get(localUrl));
    }

    static byte[] file(String path) throws IOException {
	return Files.readAllBytes(Paths.get("stubs/www", path));
    }

    static <T> T await(Callable<T> value) throws Exception {
	for(int i = 0; i < 200; i++) {
	    T result = value.call();
	    if(result != null) {
		return result;
	    }
	    Thread.sleep(100);
	}
	fail("timed out");
	// Never reached, because fail throws; it is there only to satisfy the compiler.
	return null;
    }
}
