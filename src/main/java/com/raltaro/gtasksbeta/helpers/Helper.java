/*
 * Talks to a tasks web service over HTTP. It builds the service URLs from the account domain and
 * scheme, and lazily creates one shared DefaultHttpClient with header and gzip interceptors. It
 * logs in with either an auth token or a cookie, then posts JSON action lists as a form-encoded
 * "r" parameter and parses the JSON replies. The batch and single send methods build action
 * strings through prepSingleAction, which numbers each action from the shared action_id counter,
 * and sendActions wraps them with the client version and the sync point from Prefs.
 * getStrucResponse turns non-200 statuses into the app's exception types, and the catch blocks do
 * the same for I/O failures; both attach recent wire-log text. The expected call order is
 * constructor (or setters), then a login method, then the send methods, with lastRequestedList and
 * gotChange shared between requestList and getStrucResponse.
 */
package com.raltaro.gtasksbeta.helpers;

import android.text.TextUtils;
import android.util.Log;

import com.raltaro.gtasksbeta.Prefs;
import com.raltaro.gtasksbeta.exceptions.AuthException;
import com.raltaro.gtasksbeta.exceptions.ConnException;
import com.raltaro.gtasksbeta.exceptions.GTHelperException;
import com.raltaro.gtasksbeta.exceptions.SafeNetException;
import com.raltaro.gtasksbeta.exceptions.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Helper {

    /**
     * The create preparers write these values into the "entity_type" field of the entity_delta.
     */
    public static final class EntityTypes {
        public static final String GROUP = "GROUP";
        public static final String TASK  = "TASK";
    }
    /**
     * Maximum number of flushed wire-log buffers kept in wireLogStore; flushWire drops the oldest
     * entry once one more than this is stored.
     */
    private static final int WIRELOG_COUNT = 4;
    private static final String TAG = "Helper";
    /**
     * JSON key that is read from replies and sent back in requests; its value is stored through
     * Prefs.setSyncDate.
     */
    private static final String LATEST_SYNC_POINT = "latest_sync_point";
    private static final String GZIP = "gzip";
    /**
     * Holds the most recent reply that contained a "tasks" key, or the latest get_all result;
     * requestList(null, ...) returns it without a network call.
     */
    JSONObject lastRequestedList;
    /**
     * Pre-incremented in prepSingleAction, so the first action sent by an instance gets id 1; it
     * is never reset.
     */
    int action_id = 0;
    public static final String SERVICE_NAME = "goanna_mobile";
    public static final String SERVICE_BASE_ = "://mail.google.com/tasks";
    private static final String USER_AGENT = "User-Agent";
	private static final String HTTP_ERROR = "Http error: ";
	/**
	 * Empty until setupReq runs; the constructor and the domain and secure setters keep these
	 * three in step with the current settings.
	 */
	public String SERVICE_MAIN = "";
	public String SERVICE_AUTH = "";
	public String SERVICE_REQ_URI = "";
	private DefaultHttpClient httpclient_;
	/**
	 * getStrucResponse sets this to true whenever a reply carries "tasks"; requestList restores
	 * the earlier value around its own fetch.
	 */
	private boolean gotChange = false;
    private String domain;
    private boolean secure;
	String lastReq = "";
	public static final boolean USE_GZIP = true;
    private static boolean debug = false;
    private static boolean debug_wire = false;
    private static boolean debug_wire_just_dump = false;
    
	/**
	 * URLs are built at once, so send and login methods can be called right after construction.
	 */
	public Helper(String domain, boolean secure) {
        this.domain = domain;
        this.secure = secure;
        setupReq();
    }
    
    /**
     * A new domain rebuilds all three service URLs through setupReq.
     */
    public void setDomain(String domain) {
        if (debug) Log.v(TAG, "setDomain " +domain);
        if ( domain != this.domain ) {
            this.domain = domain;
            setupReq();
        }
    }
    
    /**
     * doLogin also calls this when the server returns a secure login cookie while requests still
     * use http.
     */
    public void setSecure(boolean secure) {
        if (debug) Log.v(TAG, "setSecure " +secure);
        if ( secure != this.secure ) {
            this.secure = secure;
            setupReq();
        }
    }

    public static String getDomain(String userAccount) {
        return userAccount.substring(userAccount.indexOf("@")+1);
    }
    
    /**
     * Example: secure true and "Example.ORG" give "https" + SERVICE_BASE_ + "/a/example.org",
     * while "gmail.com" or "googlemail.com" give the bare "https" + SERVICE_BASE_.
     */
    public static String mainAddress(boolean secure, String domainName) {
        String serviceBase = (secure ? "https" : "http") + Helper.SERVICE_BASE_;
        String domain = "";
        // A null or empty name leaves domain as "", which matches neither consumer domain, so
        // customDomain is true and "/a/" is appended with nothing after it.
        if (!TextUtils.isEmpty(domainName)) {
            domain = domainName.toLowerCase();
        }
        boolean customDomain =
            !("gmail.com".equals(domain) ||
              "googlemail.com".equals(domain))
            ;

        if (customDomain)
            serviceBase += "/a/" + domain;

        return serviceBase;
    }

    /**
     * SERVICE_MAIN is fetched by doLoginWithCookie, doLogin appends its token to SERVICE_AUTH, and
     * sendRequest posts every action list to SERVICE_REQ_URI.
     */
    public void setupReq() {
        String serviceBase = mainAddress(secure, domain);
        SERVICE_MAIN = serviceBase + "/ig";
        SERVICE_AUTH = serviceBase + "/ig?auth=";
        SERVICE_REQ_URI = serviceBase + "/r/ig";
    }
    
    /**
     * The response interceptor installs this wrapper when Content-Encoding lists gzip, so
     * EntityUtils.toString reads decompressed text.
     */
    static class GzipDecompressingEntity extends HttpEntityWrapper {
        public GzipDecompressingEntity(final HttpEntity entity) {
            super(entity);
        }

        @Override
        public InputStream getContent()
            throws IOException, IllegalStateException {

            // the wrapped entity's getContent() decides about repeatability
            InputStream wrappedin = wrappedEntity.getContent();

            return new GZIPInputStream(wrappedin);
        }

        /**
         * Passing through the wrapped length would report the compressed size, which callers could
         * take as the body length.
         */
        @Override
        public long getContentLength() {
            // length of ungzipped content is not known
            return -1;
        }

    }

    private static final String CLIENT_VER = "12694550";
    /**
     * Collects wire-log messages for the request in progress; flushWire moves a non-empty buffer
     * into wireLogStore and starts a new one.
     */
    StringBuffer wireLog_ =  new StringBuffer();
    List<StringBuffer> wireLogStore = new LinkedList<StringBuffer>();
    /**
     * Returns without installing anything whenever applyGzip is true. Otherwise it attaches a
     * handler at Level.ALL to the HttpClient wire logger, appending each message to wireLog_ and,
     * in the dump modes, echoing it to logcat split at commas. getHttpClient calls it once, before
     * the client exists.
     */
    protected void enableHttpWireLogger() {
        if (applyGzip()) return;
        final Logger httpLog = Logger.getLogger("org.apache.http.wire");
        httpLog.setLevel(Level.ALL);
        httpLog.addHandler(new Handler() {
                @Override
                public void publish(final LogRecord record) {
                    String message = record.getMessage();
                    wireLog_.append(message);
                    if (debug_wire || debug_wire_just_dump) {
                        String[] split = message.split(",");
                        for (String string : split){
                            Log.v(TAG + ":wire", string);
                        }
                    }
                }

                @Override
                public void close() {}
                @Override
                public void flush() {}
            });
        LogManager.getLogManager().addLogger(httpLog);
    }

    /**
     * True unless the Prefs debug-send flag or debug_wire is on, so gzip requests and wire capture
     * are never active together.
     */
    public boolean applyGzip() {
        return !Prefs.isDebugSendIt() && !debug_wire;
    }

    private static final String USER_AGENT_MOZILLA = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.0.14) Gecko/2009082707 Firefox/3.0.14";
    /**
     * The request interceptor swaps the User-Agent for a fixed browser-style string and asks for
     * gzip when applyGzip is true. The response interceptor wraps the entity when the encoding
     * lists gzip.
     */
    protected void addGzipSupport() {
        httpclient_.addRequestInterceptor(new HttpRequestInterceptor() {
                public void process(
                                    final HttpRequest request,
                                    final HttpContext context) throws HttpException, IOException {
                    request.removeHeader(request.getFirstHeader(USER_AGENT));
                    request.addHeader(USER_AGENT, USER_AGENT_MOZILLA);
                    if (applyGzip())
                        request.addHeader("Accept-Encoding", GZIP);
                }

            });

        httpclient_.addResponseInterceptor(new HttpResponseInterceptor() {
                public void process(
                                    final HttpResponse response,
                                    final HttpContext context) throws HttpException, IOException {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        Header ceheader = entity.getContentEncoding();
                        if (ceheader != null) {
                            HeaderElement[] codecs = ceheader.getElements();
                            // Returns at the first gzip codec, so the entity is wrapped at most
                            // once even if gzip is listed twice.
                            for (int i = 0; i < codecs.length; i++) {
                                if (codecs[i].getName().equalsIgnoreCase(GZIP)) {
                                    response.setEntity(
                                                       new GzipDecompressingEntity(response.getEntity()));
                                    return;
                                }
                            }
                        }
                    }
                }

            });
    }

    /**
     * Works only in debug-send or debug_wire mode and skips an empty buffer. Example: adding a
     * fifth buffer makes the size 5, which is more than 4, so index 0 (the oldest) is removed.
     */
    protected void flushWire() {
        if (Prefs.isDebugSendIt() || debug_wire) {
            if (TextUtils.isEmpty(wireLog_)) return;
            wireLogStore.add(wireLog_);
            wireLog_ = new StringBuffer();
            if (wireLogStore.size() > WIRELOG_COUNT)
                wireLogStore.remove(0);
        }
    }

    /**
     * Flushes pending text first, then joins the kept buffers, each followed by a dashed
     * separator. It clears the store, so each capture is reported at most once; it returns "" when
     * nothing is kept. Its result is used as the detail text of thrown exceptions.
     */
    public CharSequence dumpWireLogStore(){
        if (debug) Log.v(TAG, "dumpWireLogStore");
        flushWire();
        if (wireLogStore.size() == 0) return "";
        StringBuffer result = new StringBuffer();
        for (StringBuffer logEntry : wireLogStore) {
            result.append(logEntry).append("----------------\n\n");
        }
        wireLogStore .clear();
        return result;
    }

    /**
     * On first use it sets up the wire logger, the client, Expect: 100-continue turned off, and
     * the interceptors. Every call flushes the wire log, so the last request's text becomes a
     * stored entry before the next request starts.
     */
    public AbstractHttpClient getHttpClient(){
        if (httpclient_ == null){
            enableHttpWireLogger();
            httpclient_ = new DefaultHttpClient();
            HttpProtocolParams.setUseExpectContinue(httpclient_.getParams(), false);
            addGzipSupport();
        }
        flushWire();
        return httpclient_;
    }

    /**
     * Sends the request, checks the status, then parses the body as JSON. Status mapping: 5xx
     * gives ServiceException; 400 and 403 give AuthException; 404 gives ConnException with flag
     * true; 408 gives ConnException with flag true and no log text; any other non-200 status gives
     * GTHelperException with flag false.
     */
    public JSONObject getStrucResponse(final String request) throws GTHelperException, IOException {
        HttpResponse response = sendRequest(request);

        StatusLine statusline = response.getStatusLine();
        int statCode = statusline.getStatusCode();
        if (HttpStatus.SC_OK != statCode){
        	// Covers 500 through 599; for example 503 passes both tests.
        	if ((statCode > 499) && (statCode <= 599)){
        		throw new ServiceException(HTTP_ERROR + statusline, dumpWireLogStore(), false);
        	} else {
	            switch (statCode){
            
                    case HttpStatus.SC_BAD_REQUEST:
                        throw new AuthException(HTTP_ERROR + statusline, dumpWireLogStore(), false);
	            	case HttpStatus.SC_FORBIDDEN:
	            		throw new AuthException(HTTP_ERROR + statusline, dumpWireLogStore(), false);
            	
	            	case HttpStatus.SC_NOT_FOUND:
	            		throw new ConnException(HTTP_ERROR + statusline, dumpWireLogStore(), true);
            	
	            	case HttpStatus.SC_METHOD_NOT_ALLOWED:
	            		String error = HTTP_ERROR + statusline;
	            		// Only the first 405 while secure requests are off switches the Prefs
	            		// setting and throws a ConnException with flag true. Later 405s fall
	            		// through to GTHelperException. This instance's own secure field is left
	            		// as it is here.
	            		if (!Prefs.getSecureReqs()){
	            			Prefs.setSecureReqs(true);
	            			throw new ConnException(error, dumpWireLogStore(), true);
	            		}
	            		throw new GTHelperException(error, dumpWireLogStore(), false);
            	
	            	case HttpStatus.SC_REQUEST_TIMEOUT:
	            		// Passes "" instead of the dump, so the stored wire log is kept for a
	            		// later error.
	            		throw new ConnException(HTTP_ERROR + statusline, "", true);

	            	default:
		            	throw new GTHelperException(HTTP_ERROR + statusline, dumpWireLogStore(), false);
	            }	
        	}
        }

        HttpEntity ent = response.getEntity();
        // A 200 reply without a body is reported as an error, not as an empty object.
        if (ent == null)
            throw new GTHelperException("Empty response");
        try {
            JSONObject jsonObject = new JSONObject(EntityUtils.toString(ent));
            // Storing the sync point from every reply lets sendActions send it with the next
            // request.
            if (jsonObject.has(LATEST_SYNC_POINT)){
                Prefs.setSyncDate(jsonObject.getString(LATEST_SYNC_POINT));
            }
            if (jsonObject.has("tasks")){
                lastRequestedList = jsonObject;
                gotChange = true;
            }
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ConnException(e, dumpWireLogStore(), true);
        }
    }


    /**
     * Changes the caller's data in place: creator_id is put with a null value, which removes that
     * key from an org.json object, and entity_type is set to TASK. The index is always 0. The data
     * object is inserted as raw JSON after "entity_delta".
     */
    protected String prepCreateTask_(final String parent_id, final String dest_parent_type, final String list_id, JSONObject data) throws GTHelperException{
        try {
            data.put("creator_id", null);
            data.put("entity_type", EntityTypes.TASK);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new SafeNetException(e);
        }
        return prepSingleAction("create", "\"index\":\"" +0 + "\",\"parent_id\":\"" +parent_id+"\",\"dest_parent_type\":\"" + dest_parent_type + "\",\"list_id\":\"" + list_id + "\",\"entity_delta\":" + data);
    }

    /**
     * Same changes to the caller's data as for tasks, but with type GROUP and no parent or list
     * fields.
     */
    protected String prepCreateGroup_(JSONObject data) throws GTHelperException{
        try {
            data.put("creator_id", null);
            data.put("entity_type", EntityTypes.GROUP);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new SafeNetException(e);
        }
        return prepSingleAction("create", "\"index\":\"" +0 + "\",\"entity_delta\":" + data);
    }


    /**
     * All groups go out in one request as comma-separated actions; an empty list sends an empty
     * action_list.
     */
    public JSONObject sendCreateGroups_(List<JSONObject> datas) throws GTHelperException{
        if (debug) Log.v(TAG, "sendCreateGroups_");
        StringBuilder actionBuilder = new StringBuilder();
        Iterator<JSONObject> dataIter = datas.iterator();

        while (dataIter.hasNext()) {
            JSONObject data = dataIter.next();
            actionBuilder.append(prepCreateGroup_(data));
            if (dataIter.hasNext()) {
                actionBuilder.append(',');
            }
        }

        return sendActions(actionBuilder);
    }

    /**
     * Each list id serves as both parent_id and list_id, with parent type GROUP. datas must hold
     * at least as many elements as list_ids, or dataIter.next() throws NoSuchElementException;
     * extra data objects are ignored.
     */
    public JSONObject sendCreateTasks_(List<String> list_ids, List<JSONObject> datas) throws GTHelperException{
        if (debug) Log.v(TAG, "sendCreateTasks_");
        StringBuilder actionBuilder = new StringBuilder();
        Iterator<String> lsidIter = list_ids.iterator();
        Iterator<JSONObject> dataIter = datas.iterator();

        while (lsidIter.hasNext()) {
            String listSId =  lsidIter.next();
            JSONObject data = dataIter.next();
            actionBuilder.append(prepCreateTask_(listSId, EntityTypes.GROUP, listSId, data));
            if (lsidIter.hasNext()) {
                actionBuilder.append(',');
            }
        }
        return sendActions(actionBuilder);
    }

    /**
     * Returns the exception instead of throwing it, so callers write "throw
     * sortOutIoException(e)". Messages about a peer reset or a failed SSL handshake give
     * ConnException with flag true; anything else, including a null message, gives a plain
     * GTHelperException.
     */
    GTHelperException sortOutIoException(IOException e)
            throws GTHelperException {
        e.printStackTrace();
        String message = e.getMessage();
        if (!TextUtils.isEmpty(message)) {
            if (message.contains("Connection reset by peer")){
                return new ConnException(e, dumpWireLogStore(), true);
            } else if (message.contains("SSL handshake failure")){
                return new ConnException(e, dumpWireLogStore(), true);
            }
        }
        return new GTHelperException(e);

    }

    /**
     * Builds {"action_list":[actions],"client_version":N} and adds current_list_id and the sync
     * point only when both the stored sync date and the default list id are non-empty. The sync
     * date is inserted without quotes.
     */
    protected JSONObject sendActions(CharSequence actions) throws GTHelperException {
    	try {
            if (debug) Log.v(TAG, "sendActions:" +actions);
            CharSequence listId = Prefs.getDefaultListSId();
            CharSequence lastPoint = TextUtils.isEmpty(Prefs.getSyncDate()) || TextUtils.isEmpty(listId) ?  ""
                    : ",\"current_list_id\":\"" +listId+
                    "\",\"" + LATEST_SYNC_POINT +"\":" + Prefs.getSyncDate();
            return getStrucResponse("{\"action_list\":[" + actions+"],\"client_version\":" + CLIENT_VER + lastPoint + "}");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new ConnException(e, dumpWireLogStore(), true);
    	} catch (SocketException e) {
    		ConnException connException = new ConnException(e, dumpWireLogStore(), false);
    		if (TextUtils.equals("The connection was reset", e.getMessage())){
    			connException.setRecoverable(true);
    		} else
    			if (TextUtils.equals("The operation timed out", e.getMessage())){
    			    connException.setRecoverable(true);
    			}
			throw connException;
    	} catch (SSLException e) {
            throw  new ConnException(e, dumpWireLogStore(), true);
    	} catch (UnknownHostException e) {
            throw  new ConnException(e, dumpWireLogStore(), false);
		} catch (IOException e) {
            throw sortOutIoException(e);
		}
    }

    /**
     * data is a JSON fragment without braces. Example: with action_id at 2, ("update",
     * "\"id\":\"7\"") gives {"action_type":"update","action_id":"3","id":"7"}.
     */
    protected String prepSingleAction(String actionType, String data) throws GTHelperException {
        return "{\"action_type\":\"" + actionType +"\",\"action_id\":\""+ (++action_id) +"\","+data+"}";
    }
    
    protected JSONObject sendSingleAction(String actionType, String data) throws GTHelperException {
        return sendActions(prepSingleAction(actionType, data));
    }
    
    /**
     * The id is quoted, and the data object is embedded as raw JSON.
     */
    public String prepUpdate( String id, JSONObject data) throws GTHelperException {
        return prepSingleAction("update", "\"id\":\"" +id+"\",\"entity_delta\":" + data);
    }

    public JSONObject sendUpdate( String id, JSONObject data) throws GTHelperException {
        return sendActions(prepUpdate(id, data));
    }

    /**
     * Same pairing rule as sendCreateTasks_: datas must be at least as long as ids, and all
     * updates go in one request.
     */
    public JSONObject sendUpdateTasks(List<String> ids, List<JSONObject> datas) throws GTHelperException{
        if (debug) Log.v(TAG, "sendUpdateTasks");
        StringBuilder actionBuilder = new StringBuilder();
        Iterator<String> idIter = ids.iterator();
        Iterator<JSONObject> dataIter = datas.iterator();

        while (idIter.hasNext()) {
            String taskId =  idIter.next();
            JSONObject data = dataIter.next();
            String updateAction = prepUpdate(taskId, data);
            if (debug) Log.v(TAG, updateAction);
            actionBuilder.append(updateAction);
            if (idIter.hasNext()) {
                actionBuilder.append(',');
            }
        }
        return sendActions(actionBuilder);
    }

    /**
     * Each optional segment begins by closing the previous quoted value, and the final quote
     * closes the last one. Example: with priorSibl and destList empty, the fragment is
     * "id":"T","source_list":"S","dest_parent":"P".
     */
    public String prepareMove(CharSequence taskId, CharSequence priorSibl, CharSequence sourceList, CharSequence destParent, CharSequence destList) throws GTHelperException{
        return prepSingleAction("move","\"id\":\""+taskId+
                (TextUtils.isEmpty(priorSibl) ? "" :
                 ("\",\"prior_sibling_id\":\""+priorSibl))+
                "\",\"source_list\":\""+sourceList+
                "\",\"dest_parent\":\""+destParent+
                (TextUtils.isEmpty(destList) ? "" :
                 ("\",\"dest_list\":\""+ destList))+"\"");
    }
    
    
    
    public JSONObject sendMove(CharSequence taskId, CharSequence priorSibl, CharSequence sourceList, CharSequence destParent, CharSequence destList) throws GTHelperException{
        return sendActions(prepareMove(taskId, priorSibl, sourceList, destParent, destList));
    }

    /**
     * Sends one update_user action whose clear_list_ids array holds only the given list id.
     */
    public JSONObject clearCompleted(final String listId) throws GTHelperException{
        return sendSingleAction("update_user", "\"clear_list_ids\":[\"" +listId+"\"]");
    }

    /**
     * A null id with a cached list returns that cache without a network call. Otherwise it sends
     * get_all for listId, or for "" when the id is null and nothing is cached.
     */
    public JSONObject requestList(String listId, boolean getDeleted) throws GTHelperException {
        if (debug) Log.v(TAG, "requestList ");
        if (listId == null) {
            // a null id means the cached list, if there is one
            if (lastRequestedList != null) {
                if (debug) {
                    Log.v(TAG, "requestList" + lastRequestedList);
                    try {
                        JSONObject user = lastRequestedList.getJSONObject("user");
                        String defaultListId = user.getString("default_list_id");
                        Log.v(TAG, "requestList:" + defaultListId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return lastRequestedList;
            }
            listId = "";
        }
        // getStrucResponse sets gotChange for any reply with "tasks", so the old value is saved
        // and restored to keep a plain fetch from counting as a change.
        boolean oldFlag = isGotChange();
        lastRequestedList = sendSingleAction("get_all", "\"list_id\":\"" +listId+"\",\"get_deleted\":"+ getDeleted);
        setGotChange(oldFlag);
        return lastRequestedList;
    }

    /**
     * Sends the JSON as the single UTF-8 form field "r" with an "AT: 1" header. The status is not
     * checked here; getStrucResponse does that.
     */
    public HttpResponse sendRequest(final String request) throws GTHelperException, IOException {
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("r", request));
        try {
            HttpPost httpPost = new HttpPost(SERVICE_REQ_URI);
            httpPost.setHeader("AT", "1");
            httpPost.setHeader("Content-type", "application/x-www-form-urlencoded;charset=utf-8");

            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            return getHttpClient().execute(httpPost);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new ConnException(e, dumpWireLogStore(), true);
        }
    }

    /**
     * Adds the cookie for path /tasks on the service host, then GETs SERVICE_MAIN and lets the
     * client follow redirects. Login counts as successful only when the last requested URI starts
     * with "/tasks" and ends with "/ig".
     */
    public boolean doLoginWithCookie(String cookieName, String value)
            throws GTHelperException {
        if (debug) Log.v(TAG, "doLoginWithCookie");
        AbstractHttpClient httpClient = getHttpClient();
        BasicClientCookie cookie = new BasicClientCookie(cookieName, value);
        cookie.setPath("/tasks");
        cookie.setDomain("mail.google.com");
        httpClient.getCookieStore().addCookie(cookie);
        // remembers the last requested uri to see where redirects ended
        HttpRequestInterceptor httpRequestInterceptor = new HttpRequestInterceptor() {
                public void process(
                                    final HttpRequest request,
                                    final HttpContext context) throws HttpException, IOException {
                    if (debug) Log.v(TAG, "ReqInterc:process:" + request.getRequestLine());
                    lastReq = request.getRequestLine().getUri();
                }

            };
        httpClient.addRequestInterceptor(httpRequestInterceptor);
        HttpGet httpGet = new HttpGet(SERVICE_MAIN);
        try {
            HttpResponse resp = httpClient.execute(httpGet);
            HttpEntity ent = resp.getEntity();
            if (ent != null)
                EntityUtils.toString(ent);
            boolean success = (lastReq.startsWith("/tasks") && lastReq.endsWith("/ig"));
            if (debug) Log.v(TAG, "doLogin: " +success);
            return success;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new ConnException(e, dumpWireLogStore(), true);
        } catch (SocketException e) {
            // Unlike the other branches, this ConnException carries no wire-log text.
            ConnException connException = new ConnException(e);
            if (TextUtils.equals("The connection was reset", e.getMessage())){
                connException.setRecoverable(true);
            } else if (TextUtils.equals("The operation timed out", e.getMessage())){
                connException.setRecoverable(true);
            }
            throw connException;
        } catch (SSLException e) {
            throw  new ConnException(e, dumpWireLogStore(), true);
        } catch (UnknownHostException e) {
            throw  new ConnException(e, dumpWireLogStore(), false);
        } catch (IOException e) {
            throw sortOutIoException(e);
        } finally {
            // the interceptor goes after a failed request too
            httpClient.removeRequestInterceptorByClass(httpRequestInterceptor.getClass());
        }
    }

    /**
     * Success means the shared cookie store holds a GTL, GTLHS or GTLH cookie; cookies left from
     * earlier logins on the same client also count. A secure cookie while on http switches both
     * Prefs and this instance to https, which rebuilds the URLs.
     */
    public boolean doLogin(String authToken) throws GTHelperException {
    	if (debug) Log.v(TAG, "doLogin");
        HttpGet httpGet = new HttpGet(SERVICE_AUTH+authToken);
    	try {
            AbstractHttpClient httpClient = getHttpClient();

            HttpResponse resp = httpClient.execute(httpGet);
            HttpEntity ent = resp.getEntity();
            if (ent != null)
                EntityUtils.toString(ent);

            List<Cookie> cookies = httpClient.getCookieStore().getCookies();
            boolean success = false;
            for (Cookie cookie : cookies) {
                String cName = cookie.getName();
                if ("GTL".equals(cName) || "GTLHS".equals(cName) || "GTLH".equals(cName)){
                    success = true;
                    if (cookie.isSecure()){
                        if (debug) Log.v(TAG, "doLogin:secure:"+1);
                        if (!secure){
                            Prefs.setSecureReqs(true);
                            setSecure(true);
                        }
                    }
                }
            }
            
            if (debug) Log.v(TAG, "doLogin: " +success);
            return success;
    		
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new ConnException(e, dumpWireLogStore(), true);
        } catch (SocketException e) {
            ConnException connException = new ConnException(e);
            if (TextUtils.equals("The connection was reset", e.getMessage())){
                connException.setRecoverable(true);
            } else if (TextUtils.equals("The operation timed out", e.getMessage())){
                connException.setRecoverable(true);
            }
            throw connException;
		} catch (SSLException e) {
			throw  new ConnException(e, dumpWireLogStore(), true);
		} catch (UnknownHostException e) {
			throw  new ConnException(e, dumpWireLogStore(), false);
        } catch (NoHttpResponseException e) {
            throw  new ConnException(e, dumpWireLogStore(), true);
    	} catch (IOException e) {
            throw sortOutIoException(e);
		}
    }                                           

    /**
     * Uses the cached list when there is one; otherwise it fetches get_all with an empty list id.
     * A reply without user.default_list_id raises GTHelperException.
     */
    public String getDefaultList() throws GTHelperException{
        JSONObject object = requestList(null,false);
        String result = null;
        try {
            result = object.getJSONObject("user").getString("default_list_id");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new GTHelperException("cant get default list", e);
        }
        return result;
    }
  

    /**
     * Callers clear the flag before work and check it afterwards through isGotChange to learn
     * whether any reply carried tasks.
     */
    public void resetGotChange() {
        gotChange  = false;
    }

    public void setGotChange(boolean newState) {
        this.gotChange = newState;
    }

    public boolean isGotChange() {
        return gotChange ;
    }

    /**
     * Sends an empty action_list that still carries the client version and sync point, so a
     * successful reply also refreshes the stored sync date.
     */
    public void ping() throws GTHelperException {
        sendActions("");
    }

}
