/*
 * Singleton front end that turns app actions into request maps (cmd, localurl, remoteurl,
 * event-id, retry data) and enqueues them on the RequestQueue created in init. Most static helpers
 * only look up a service in the ServiceRegistry and forward to it. Retries work by passing the
 * previous request map back as the cookie: its event-id is reused, a delay of 500 ms per earlier
 * retry may be applied, and updateRetryInfo raises core.retrycnt and resets core.start. init must
 * run first, because instance methods use streamer, listener and cdnEnabled.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class ServiceClient {
    private static ServiceClient instance = null;
    private boolean initialized = false;
    /**
     * Null until init; the same object is registered as "PingIntf" and "StreamAppIntf".
     */
    private RequestQueue streamer = null;
    private boolean cdnEnabled = true;
    /**
     * Shared by playStream and retryStream so that every stream reports to one listener.
     */
    private ContentListener listener;

    public static synchronized ServiceClient getInstance() {
	if(instance == null) {
	    instance = new ServiceClient();
	}
	return instance;
    }

    private ServiceClient() {
    }

    /**
     * Runs once; later calls return at once. DeviceProperties.start must come first because the
     * "PropertiesIntf" lookup below depends on its registration.
     */
    public final void init(Context commChannel, AdConfig localStore, ConfigSource properties, Context channel, MIDlet midlet) {
	if(initialized) {
	    return ;
	}
	DeviceProperties appProperties = new DeviceProperties();
	appProperties.start(midlet);
	
	ServiceRegistry services = ServiceRegistry.getInstance();
	services.register("UiIntf.class.getName()", new UiListener(null), null);
	services.register("UtilsIntf.class.getName()", new DeviceUtils(), null);
	
	// One queue serves both the ping and the stream interfaces, so lookups of either name return
	// this same object.
	RequestQueue pinger = new RequestQueue(commChannel, properties);
	services.register("PingIntf", pinger, null);
	services.register("StreamAppIntf", pinger, null);
	
	listener = new ContentListener(localStore);
	pinger.setListener(listener);
	
	AppProperties appProps = (AppProperties)services.get("PropertiesIntf");
	// Read only once; with the defaults seeded by DeviceProperties this gives "true", so
	// cdnEnabled is true.
	String useCdn = appProps.getProperty("Use-Cdn");
	cdnEnabled = ("true".equals(useCdn));
	streamer = pinger;
	
	initialized = true;
    }

    public static void flushStream() {
	try {
	    ServiceRegistry services = ServiceRegistry.getInstance();
	    StreamApp stream = (StreamApp)services.get("StreamAppIntf");
	    stream.flush();
	} catch(Exception ex) {
	}

    }

    /**
     * Sends an appsync request for the application's boot properties.
     */
    public final Object appSync(Object cookie) {
	ServiceRegistry services = ServiceRegistry.getInstance();
	AppProperties appProps = (AppProperties)services.get("PropertiesIntf"); 
	String chocolate = appProps.getProperty("Jigsee-Chocolate");
	boolean hasChocolate = "true".equals(chocolate);
	DeviceUtils utils = (DeviceUtils)services.get("UtilsIntf.class.getName()");
	
	RequestMap req = new RequestMap();
	req.put("cmd", "appsync");
	req.put("localurl", "mem:///appsync");
	req.put("no-range", "true");
	
	// With Jigsee-Chocolate set to "true", the URL is built from the package id and
	// "bootavps.xml"; otherwise it is Uuid-Url plus "?format=xml".
	if(hasChocolate) {
	    StringBuffer buff = new StringBuffer();
	    buff.append("http://s3-ap-southeast-1.amazonaws.com/apac.boot.vendor.example/");
	    buff.append(appProps.getProperty("Jigsee-Package-Id"));
	    buff.append("/");
	    buff.append("bootavps.xml");
	    
	    req.put("remoteurl", buff.toString());
	} else {
	    StringBuffer url = new StringBuffer();
	    String homebase = appProps.getProperty("Uuid-Url");
	    url.append(homebase);
	    url.append("?format=xml");
	    req.put("remoteurl", url.toString());
	}
	
	long elapsed = 0;
	String eventId = null;
	// The first attempt gets a fresh random id; retries reuse the cookie's event-id, so every
	// attempt of one sync shares it.
	if(cookie == null) {
	    eventId = utils.randomId();
	} else {
	    RequestMap map = (RequestMap)cookie;
	    eventId = (String)map.get("event-id");
	}
	if(cookie != null) {
	    elapsed = elapsedSinceStart((RequestMap)cookie);
	    // Example: a cookie with core.retrycnt 2 sleeps 1000 ms. An interrupt here is swallowed,
	    // unlike in appAuth.
	    if(elapsed < 15 * 60) {
		int retries = getRetryCount((RequestMap)cookie);
		try {
		    Thread.sleep(500 * retries);
		} catch(Exception ex) {
		}
	    }
	}
	req.put("event-id", eventId);
	// With a null cookie the lookup throws inside updateRetryInfo and the count starts at 0.
	updateRetryInfo(req, (RequestMap)cookie);
	streamer.enqueue(req);
	return req;
    }

    public final Object appAuth(Object cookie) throws InterruptedException {
	ServiceRegistry services = ServiceRegistry.getInstance();
	DeviceUtils utils = (DeviceUtils)services.get("UtilsIntf.class.getName()");
	PersistHash persistHash = (PersistHash)services.get("PersistHashIntf");
	RequestMap req = new RequestMap();
	req.put("cmd", "appauth");
	req.put("localurl", "mem:///bootfile");
	req.put("no-range", "true");
	// The URL is the stored "firstcontact" base plus "api/mobiapp/appauth"; the stored "newclient"
	// value travels as event data 1.
	String remoteurl = persistHash.getValue("firstcontact");
	String eventdata = persistHash.getValue("newclient");
	req.put("event-data-1-key", "newclient");
	req.put("event-data-1-val", "" + eventdata);
	remoteurl += "api/mobiapp/appauth";
	String secVal = persistHash.getValue("securejms");
	// With securejms "true", a random salt is added both to the query and to the request map.
	if("true".equals(secVal)) {
	    String salt = utils.randomId();
	    remoteurl += "?sec=true&salt=" + salt;
	    req.put("salt", salt);
	}
	req.put("remoteurl", remoteurl);
	
	long elapsed = 0;
	String eventId = null;
	if(cookie != null) {
	    eventId = (String)(((RequestMap)cookie).get("event-id"));
	    elapsed = elapsedSinceStart((RequestMap)cookie);
	    // Same delay rule as appSync, but an interrupt here propagates to the caller.
	    if(elapsed < 15 * 60) {
		int retries = getRetryCount((RequestMap)cookie);
		Thread.sleep(retries*500);
	    }
	} else {
	    eventId = utils.timestampId();
	}
	req.put("event-id", eventId);
	updateRetryInfo(req, (RequestMap)cookie);
	streamer.enqueue(req);
	return req;
    }

    public final void requestAd(String group) {
	try {
	ServiceRegistry services = ServiceRegistry.getInstance();
	PersistHash persistHash = (PersistHash)services.get("PersistHashIntf");
	RequestMap req = new RequestMap();
	req.put("cmd", "adreq");
	req.put("localurl", "mem:///adfile");
	req.put("no-range", "true");
	// The URL is ad.publishers.url + cpkey + "/f" + group + ".xml"; e.g. group "3" ends in
	// "/f3.xml". Any failure is swallowed and nothing is enqueued.
	String remoteurl = persistHash.getValue("ad.publishers.url");
	remoteurl += persistHash.getValue("cpkey");
	remoteurl += "/f" + group + ".xml";
	req.put("remoteurl", remoteurl);
	streamer.enqueue(req);
	} catch(Exception ex) {
	}
    }

    public final void sendAdRequest(String adappid, String msgadtype, String msgloc) {
	RequestMap request = null;
	
	StringBuffer msgbuf = null;
	ServiceRegistry services = ServiceRegistry.getInstance();
	PersistHash persistHash = (PersistHash)services.get("PersistHashIntf");
	DeviceUtils deviceUtils = (DeviceUtils)services.get("UtilsIntf.class.getName()");
	String adenabled = persistHash.getValue("adenabled");
	// Sends nothing unless the stored "adenabled" is exactly "true".
	if(!"true".equals(adenabled)) {
	    return ;
	}
	request = new RequestMap();
	request.put("cmd", "netadreq");
	request.put("localurl", "mem://adfile");
	request.put("no-range", "true");
	request.put("httpmethod", "GET");
	
	msgbuf = new StringBuffer();

	String baseUrl = streamer.baseUrl;

	// The query carries app id, OS, slot, a random message id, type, country code and screen size;
	// "opq" is added only when stored.
	msgbuf.append(baseUrl + "api/ad/adreq?" + "adappid=" + persistHash.getValue("appid"));
	msgbuf.append("&os=" + "j2me");

	msgbuf.append("&slot=" + adappid);
	msgbuf.append("&msgid=" + deviceUtils.randomId());
	msgbuf.append("&type=" + msgadtype);
	msgbuf.append("&loc=" + persistHash.getValue("ccode"));
	msgbuf.append("&w=" + ScreenInfo.getWidth());
	msgbuf.append("&h=" + ScreenInfo.getHeight());
	
	String optout = persistHash.getValue("adopq");
	if(optout != null) {
	    msgbuf.append("&opq=" + optout);
	}
	
	request.put("remoteurl", msgbuf.toString());
	
	streamer.enqueue(request);
	
	// Background retries (RetryThread) are turned off every time an ad request is sent.
	RequestQueue2.getInstance().disableRetry();

    }

    /**
     * A null cdnKey falls back to the stored default. noCache chooses a memory local URL over an
     * RMS one, and the flag is also sent as "x-no-cache".
     */
    public final Object requestChannel(String channelId, Object cookie, boolean noCache, String cdnKey) throws InterruptedException {
	if(cdnKey == null) {
	    cdnKey = getDefaultCdnKey();
	}
	RequestMap req = new RequestMap();
	req.put("cmd", "creq");
	req.put("cdnkey", cdnKey);
	req.put("x-no-cache", "" + noCache);
	if(noCache) {
	    req.put("localurl", "mem://chan-" + channelId);
	} else {
	    req.put("localurl", "rms://chan-" + channelId);
	}
	req.put("channelid", channelId);
	req.put("no-range", "true");
	
	String baseUrl = streamer.baseUrl + "api/file/";
	// With CDN on, the base comes from the key's channels entry and the id is sent as a key/value
	// pair; otherwise it comes from the queue's base URL plus "api/file/" and is sent as
	// "event-data-1".
	if(cdnEnabled) {
	    baseUrl = getCdnUrl(0, cdnKey);
	    req.put("event-data-1-key", "chanid");
	    req.put("event-data-1-val", channelId);
	} else {
	    req.put("event-data-1", channelId);
	}
	
	// An id ending in ".xml" is used as-is; any other id gets "/page1.xml" added, e.g. "news"
	// becomes base + "news/page1.xml".
	if(channelId.endsWith(".xml")) {
	    req.put("remoteurl", baseUrl + channelId);
	    // The result is discarded; an id without a slash gives an empty part.
	    channelId.substring(0, Math.max(0, channelId.indexOf('/')));
	} else {
	    req.put("remoteurl", baseUrl + channelId + "/page1.xml");
	}
	
	ServiceRegistry services = ServiceRegistry.getInstance();
	String eventId = null;
	if(cookie == null) {
	    DeviceUtils utils = (DeviceUtils)services.get("UtilsIntf.class.getName()");
	    eventId = utils.timestampId();
	} else {
	    eventId = (String)(((RequestMap)cookie).get("event-id"));
	}
	req.put("event-id", eventId);
	if(cookie != null) {
	    long elapsed = elapsedSinceStart((RequestMap)cookie);
	    if(elapsed < 15 * 60) {
		int retries = getRetryCount((RequestMap)cookie);
		Thread.sleep(retries*500);
	    }
	}
	updateRetryInfo(req, (RequestMap)cookie);
	streamer.enqueue(req);
	return req;
    }

    public final void playStream(MediaSource mediaSrc, int handle) {
	ServiceRegistry services = ServiceRegistry.getInstance();
	StreamApp stream = (StreamApp)services.get("StreamAppIntf");
	stream.setListener(listener);
	stream.play(mediaSrc, handle);
    }

    public static RequestMap getStreamInfo() {
	ServiceRegistry services = ServiceRegistry.getInstance();
	StreamApp stream = (StreamApp)services.get("StreamAppIntf");
	return stream.getStreamInfo();
    }

    public static void clearStream() {
	ServiceRegistry services = ServiceRegistry.getInstance();
	StreamApp stream = (StreamApp)services.get("StreamAppIntf");
	stream.clear();
    }

    /**
     * Both checks must pass: the stream must accept the retry and shouldGiveUp must return false.
     */
    public final boolean canRetry(Object cookie) {
	ServiceRegistry services = ServiceRegistry.getInstance();
	StreamApp stream = (StreamApp)services.get("StreamAppIntf");
	RequestMap req = (RequestMap)cookie;
	if(!stream.shouldRetry(req)) {
	    return false;
	}
	
	if(shouldGiveUp(req)) {
	    return false;
	}
	return true;
    }
    
    /**
     * Returns whatever the request map holds under "exception"; the registry lookup's result is
     * not used.
     */
    public static Exception getException(Object cookie) {
	ServiceRegistry services = ServiceRegistry.getInstance();
	services.get("StreamAppIntf");
	RequestMap req = (RequestMap)cookie;
	return (Exception)req.get("exception");
    }

    public final Object retryStream(Object cookie) {
	ServiceRegistry services = ServiceRegistry.getInstance();
	StreamApp stream = (StreamApp)services.get("StreamAppIntf");
	stream.setListener(listener);
	// The cookie is streamed again, and retry data is written into the map the stream returns.
	RequestMap req = stream.stream((RequestMap)cookie);
	updateRetryInfo(req, (RequestMap)cookie);
	return req;
    }

    public static void setStorage(int type) {
	ServiceRegistry services = ServiceRegistry.getInstance();
	StreamApp stream = (StreamApp)services.get("StreamAppIntf");
	stream.setStorage("rms");
    }

    public static int getStorageType() {
	ServiceRegistry services = ServiceRegistry.getInstance();
	StreamApp stream = (StreamApp)services.get("StreamAppIntf");
	String storageType = stream.getStorage();
	// "file" maps to 1; any other value, null included, maps to 2.
	if("file".equals(storageType)) {
	    return 1;
	} else {
	    return 2;
	}
    }

    public static String getDeviceId() {
	ServiceRegistry services = ServiceRegistry.getInstance();
	DeviceUtils utils = (DeviceUtils)services.get("UtilsIntf.class.getName()");
	return utils.getDeviceId();
    }

    /**
     * Any exception stops the filling and returns the entries gathered so far. The "" + value
     * steps turn a null into the text "null".
     */
    public static Hashtable getDeviceInfo() {
	Hashtable result = new Hashtable();
	StreamApp streamApp = null;
	DeviceUtils utils = null;
	AppProperties properties = null;
	ServiceRegistry services = ServiceRegistry.getInstance();

	try {
	    utils = (DeviceUtils)services.get("UtilsIntf.class.getName()");

	    result.put("iid", utils.getDeviceId());
	    result.put("freemem", "" + utils.getFreeMemory());
	    streamApp = (StreamApp)services.get("StreamAppIntf");
	    MediaInfo info = streamApp.getMediaInfo();
	    if(info != null) {
		result.put("acodec", "" + info.audioCodec);
		result.put("vcodec", "" + info.videoCodec);
	    }

	    properties = (AppProperties)services.get("PropertiesIntf");

	    String model = properties.getPlatform();
	    result.put("model", "" + model);
	    result.put("s40hi", "" + utils.isS40Hi());
	    result.put("s60", "" + utils.isS60());
	    result.put("version", "" + properties.getVersion());
	    String appStoreId = properties.getProperty("Jigsee-AppStore-Id");
	    // A missing or empty store id is reported as "unknown".
	    if(appStoreId != null && appStoreId.length() > 0) {
		result.put("appstore", appStoreId);
	    } else {
		result.put("appstore", "unknown");
	    }
	    PersistHash persistHash = (PersistHash)ServiceRegistry.getInstance().get("PersistHashIntf");
	    String country = persistHash.getValue("country");
	    result.put("country", "" + country);
	    String cc = persistHash.getValue("ccode");
	    result.put("ccode", "" + cc);
	    String city = persistHash.getValue("city");
	    result.put("city", "" + city);
	    String isp = persistHash.getValue("isp");
	    result.put("isp", "" + isp);
	    String rmsavsize = persistHash.getValue("rmsav");
	    result.put("rmsavsize", "" + rmsavsize);
	    String appId = persistHash.getValue("appid");
	    result.put("appid", "" + appId);
	    
	    result.put("appname", "Sample App");
	} catch(Exception ex) {
	}
	return result;
    }

    public static int getBufferLevel(MediaSource mediaSrc) {
	ServiceRegistry services = ServiceRegistry.getInstance();
	StreamApp stream = (StreamApp)services.get("StreamAppIntf");
	return stream.getBufferLevel(mediaSrc);
    }

    /**
     * The content is from, to and body joined by newlines, turned into bytes with the platform's
     * default charset and posted as plain text.
     */
    public final Object sendEmail(String from, String to, String body) {
	RequestMap request = null;
	
	StringBuffer msgbuf = null;
	msgbuf = new StringBuffer();
	msgbuf.append(from+"\n");
	msgbuf.append(to+"\n");
	msgbuf.append(body);

	request = new RequestMap();
	request.put("cmd", "eventreq");
	request.put("localurl", "mem://email");
	request.put("httpmethod", "POST");
	request.put("content", msgbuf.toString().getBytes());
	request.put("nhttpheaders", "1");
	request.put("httpheader1", "Content-Type:text/plain");
	
	String baseUrl = streamer.baseUrl;

	request.put("remoteurl", baseUrl+"api/events?t=email&format=xml");
	streamer.enqueue(request);
	return request;
    }

    public final Object requestAd(String remoteUrl, String localUrl) {
	return requestBinaryWithAds(remoteUrl, localUrl, null, null);
    }

    /**
     * If enqueue throws, a RetryThread resends the request in the background and the caller gets
     * null instead of the map.
     */
    public final Object requestBinaryWithAds(String remoteUrl, String localUrl, String chanId, String slot) {
	RequestMap req = new RequestMap();
	req.put("cmd", "binreq");
	req.put("localurl", localUrl);
	req.put("remoteurl", remoteUrl);
	req.put("event-data-1", remoteUrl);
	req.put("no-range", "true");
	
	if(chanId != null) {
	    req.put("ad.chanid", chanId);
	}
	if(slot != null) {
	    req.put("ad.slot", slot);
	}
	

	try {
	    streamer.enqueue(req);
	    return req;
	} catch(Exception ex) {
	    RetryThread retry = new RetryThread(streamer, req);
	    retry.start();
	}
	return null;
    }

    /**
     * Splits the space-separated "thumbsizes" value; on any failure the vector comes back empty or
     * partly filled.
     */
    public static Vector getThumbSizes() {
	Vector result = new Vector();
	try {
	ServiceRegistry services = ServiceRegistry.getInstance();
	PersistHash persistHash = (PersistHash)services.get("PersistHashIntf");
	String supportedStr = persistHash.getValue("thumbsizes");
	DeviceUtils deviceUtils = (DeviceUtils)services.get("UtilsIntf.class.getName()");

	deviceUtils.splitInto(supportedStr, " ", result);
	} catch(Exception ex) {
	}
	return result;
    }

    public final String buildThumbUrl(Hashtable params, String sizeDir) {
	String thumburl = (String)params.get("thumb");
	String id = (String)params.get("id");
	String cdnKey = (String)params.get("cdnkey");
	
	if(cdnKey == null) {
	    cdnKey = getDefaultCdnKey();
	}
	
	// A non-empty "thumb" entry takes precedence over "id".
	if(thumburl != null && thumburl.length() > 0) {
	    id = thumburl;
	}

	// local thumbs are passed in 
	// without special treatment
	if(id.startsWith("res://")) {
	    return id;
	}

	if(id.startsWith("http://") || id.startsWith("https://")) {
	    int lastSlash = id.lastIndexOf('/');
	    String idPath = id.substring(0, lastSlash);
	    StringBuffer thumbPath = new StringBuffer();
	    thumbPath.append(idPath);
	    thumbPath.append("/");
	    thumbPath.append(sizeDir);
	    thumbPath.append(".jpg");
	    return thumbPath.toString();
	} else {
	    // Channel page ids are cut back to the channel, e.g. "news/page2.xml" becomes "news",
	    // before the queue builds the base URL.
	    if(id != null && id.indexOf("/page") != -1 && id.indexOf(".xml") != -1) {
		id = id.substring(0, id.indexOf("/page"));
	    }
	    String thumbfile = streamer.buildBaseUrl(id, cdnKey);
	    StringBuffer thumbPath = new StringBuffer();

	    thumbPath.append(sizeDir);
	    thumbPath.append(".jpg");
	    return thumbfile + thumbPath.toString();
	}
    }

    public static void closeStream() {
	ServiceRegistry services = ServiceRegistry.getInstance();
	StreamApp stream = (StreamApp)services.get("StreamAppIntf");
	stream.close();
    }

    /**
     * Joins psbase-waplink with family.edition.fp and turns spaces into underscores, e.g. family
     * "My App" gives "My_App".
     */
    public static String buildBaseUrl() {
	ServiceRegistry services = ServiceRegistry.getInstance();
	PersistHash persistHash = (PersistHash)services.get("PersistHashIntf");
	StringBuffer buf = new StringBuffer();
	buf.append("" + persistHash.getValue("psbase-waplink"));
	buf.append(persistHash.getValue("family"));
	buf.append(".");
	buf.append(persistHash.getValue("edition"));
	buf.append(".");
	buf.append(persistHash.getValue("fp"));

	return buf.toString().replace(' ', '_');
    }

    /**
     * Lets a caller attach its own value to a request map, which getOpaque reads back later.
     */
    public static void setOpaque(Object cookie, Object value) {
	RequestMap map = (RequestMap)cookie;
	map.put("app.opaque", value);
    }

    public static Object getOpaque(Object cookie) {
	RequestMap map = (RequestMap)cookie;
	return map.get("app.opaque");
    }

    public static String getDefaultCdnKey() {
	ServiceRegistry services = ServiceRegistry.getInstance();
	PersistHash persistHash = (PersistHash)services.get("PersistHashIntf");
	return persistHash.getValue("cdnkey.default");
    }

    /**
     * Type 0, 1 and 2 read "cdn.<key>.channels", ".clips" and ".thumbs"; any other type returns
     * null.
     */
    public final String getCdnUrl(int type, String cdnKey) {
	ServiceRegistry services = ServiceRegistry.getInstance();
	PersistHash persistHash = (PersistHash)services.get("PersistHashIntf");
	if(cdnKey == null) {
	    cdnKey = getDefaultCdnKey();
	}
	switch(type) {
	    case 0:
		return persistHash.getValue("cdn." + cdnKey + ".channels");
	    case 1:
		return persistHash.getValue("cdn." + cdnKey + ".clips");
	    case 2:
		return persistHash.getValue("cdn." + cdnKey + ".thumbs");
	}
	return null;
    }

    /**
     * With no previous map or no count, the count starts at 0; otherwise it is the previous count
     * plus 1. core.start is always reset to now, so elapsed time counts from the latest attempt.
     */
    private static void updateRetryInfo(RequestMap req, RequestMap previousReq) {
	Integer retryCount = null;
	try {
	    retryCount = (Integer)previousReq.get("core.retrycnt");
	    retryCount = new Integer(retryCount.intValue() + 1);
	} catch(Exception ex) {
	    retryCount = new Integer(0);
	}
	req.put("core.retrycnt", retryCount);
	req.put("core.start", new Long(System.currentTimeMillis()));
    }

    /**
     * When core.start is missing or not a Long, the current time itself is returned, which is far
     * above 900, so callers skip the delay.
     */
    private static long elapsedSinceStart(RequestMap req) {
	long start = System.currentTimeMillis();
	try {
	    start = ((Long)req.get("core.start")).longValue();
	    return System.currentTimeMillis() - start;
	} catch(Exception ex) {
	}
	return start;
    }

    /**
     * Returns 0 when the count is missing or not an Integer.
     */
    private static int getRetryCount(RequestMap req) {
	Integer retryCount = null;
	try {
	    retryCount = (Integer)req.get("core.retrycnt");
	    return retryCount.intValue();
	} catch(Exception ex) {
	}
	return 0;
    }

    private static boolean shouldGiveUp(RequestMap req) {
	int retryCount = 0;
	try {
	    retryCount = ((Integer)req.get("core.retrycnt")).intValue();
	} catch(Exception ex) {
	}
	
	// for low number of retries,
	// don't obey time based give-up policy
	if(retryCount < 5) {
	    return false;
	}

	// More than 40 retries always gives up. From 5 to 40, it gives up only when the time since
	// core.start is 900 or less; if core.start is missing, start stays the current time and the
	// result is false.
	if(retryCount > 40) {
	    return true;
	}
	
	long start = System.currentTimeMillis();
	try {
	    start = ((Long)req.get("core.start")).longValue();
	    start = System.currentTimeMillis() - start;
	} catch(Exception ex) {
	}
	if(start > 15 * 60) {
	    return false;
	}
	return true;
    }

    public static void reportError(String errorType, Hashtable params) {
	// Builds a path such as "event/app_error/error_type/X/k/v/appid/ID/"; pairs follow the table's
	// own enumeration order, and an entry whose key or value is not a String is skipped.
	StringBuffer buf = new StringBuffer("event/app_error/error_type/" + errorType);
	Enumeration keys = params.keys();
	while(keys.hasMoreElements()) {
	    try {
		String key = (String)keys.nextElement();
		String value = (String)params.get(key);
		buf.append("/" + key + "/" + value);
	    } catch(Exception ex) {
	    }
	}

	String appId = "unknown";
	try {
	    ServiceRegistry reg = ServiceRegistry.getInstance();
	    PersistHash persistHash = (PersistHash)reg.get("PersistHashIntf");
	    appId = persistHash.getValue("appid");
	} catch(Exception ex) {
	}
	buf.append("/appid/" + appId + "/");

	// Sent through the ping service with a timestamp id and flushed at once; any failure is
	// swallowed.
	try {
	    ServiceRegistry services = ServiceRegistry.getInstance();
	    DeviceUtils utils = (DeviceUtils)services.get("UtilsIntf.class.getName()");
	    PingClient pingClient = (PingClient)services.get("PingIntf");
	    pingClient.send(utils.timestampId(), new String(buf));
	    pingClient.flush();
	} catch(Exception ex) {
	}
    }
}
