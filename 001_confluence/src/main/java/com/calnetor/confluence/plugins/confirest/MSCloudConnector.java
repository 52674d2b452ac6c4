/*
 * Signs in to a form-based sign-on page with a username and password over Apache HttpClient 4 and
 * returns the page reached afterwards. getResource GETs the target so it redirects to the sign-in
 * page, scrapes and fills that form and posts it, then twice scrapes the form on the returned page
 * and posts its fields back. The constructor's redirect strategy defers cross-host and post-POST
 * redirects into pendingRedirectUri, which loops after each request fetch with GETs. Cookies,
 * context, the pending redirect and referer are instance state shared by these steps, hence
 * getResource is synchronized.
 */
package com.calnetor.confluence.plugins.confirest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.calnetor.confluence.plugins.confirest.Form.FormField;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.ContentEncodingHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.EntityEnclosingRequestWrapper;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MSCloudConnector {
	Logger LOG = LoggerFactory.getLogger(MSCloudConnector.class);
	DefaultHttpClient client = new ContentEncodingHttpClient();
	HttpContext localContext;
	CookieStore cookieStore;
	String pendingRedirectUri;
	String referer; 
	/**
	 * Connections go through the JVM default ProxySelector, so system proxy settings apply to
	 * every request.
	 */
	public MSCloudConnector() {
		//proxy support
		ProxySelectorRoutePlanner routePlanner = new ProxySelectorRoutePlanner(client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault());
		client.setRoutePlanner(routePlanner);
		//This strategy tracks redirects that would otherwise be ignored by the default implementation
		client.setRedirectStrategy(new DefaultRedirectStrategy() {
			public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
				boolean isRedirect = super.isRedirected(request, response, context);
				// A 302 is examined even when the default strategy declines it, which in this
				// library is the case after a POST.
				if(isRedirect || response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY){
					String redirectUri = response.getFirstHeader("Location").getValue();
					String origUri = ((RequestWrapper)request).getOriginal().getRequestLine().getUri();
					LOG.debug("Redirect: "+origUri+" -> "+redirectUri);
					if(!isSameHost(origUri, redirectUri) || isPost(request)){
						if(!redirectUri.startsWith("http")){
							try {
								redirectUri = "https://"+new URI(origUri).getHost() + redirectUri;
							} catch (URISyntaxException e) {
								LOG.error("Error with URI:", e);
							}
						}
						// cross-host redirects and redirects after a POST are not followed here;
						// they are remembered and fetched afterwards with a GET
						pendingRedirectUri = redirectUri;
						isRedirect = false;
					}
				}
				return isRedirect;
			}
			private boolean isPost(HttpRequest request) {
				return request instanceof EntityEnclosingRequestWrapper && "POST".equals(((EntityEnclosingRequestWrapper)request).getMethod());
			}
		});
		
	}
	/**
	 * A redirect without a host counts as the same host; a URI that cannot be parsed counts as a
	 * different host, so that redirect is deferred.
	 */
	private boolean isSameHost(String origUri, String redirectUri) {
		try {
			URI o = new URI(origUri);
			URI r = new URI(redirectUri);
			return r.getHost() == null || o.getHost().equals(r.getHost());
		} catch (Exception e) {
			LOG.error("Could not compare hosts:"+e.getMessage(), e);
			return false;
		}
	}
	/**
	 * Each call starts with a fresh context and cookie store, so no session carries over from an
	 * earlier call. Relative actions of the follow-up forms are resolved against the host of
	 * referer, which postTheForm leaves at the last URL it fetched.
	 */
	public synchronized FileWrapper getResource(String username, String pwd, String uriToRetrieve) throws Exception {
	    localContext = new BasicHttpContext();
	    cookieStore = new BasicCookieStore();
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		pendingRedirectUri = null;
		Form  loginForm = getLoginForm(uriToRetrieve);
		FileWrapper page = adfsFormSubmit(loginForm, username, pwd);
		Form f = new Form();
		f.action = extractFormAction(page.getContentAsString());
		if(!f.action.startsWith("http")){
			f.action ="https://"+new URI(referer).getHost() + f.action;
		}
		populateFormInputsFromPage(f.fields, page.getContentAsString());
		page = postTheForm(f, loginForm.action);
		f = new Form();
		f.action = extractFormAction(page.getContentAsString());
		if(!f.action.startsWith("http")){
			f.action ="https://"+new URI(referer).getHost() + f.action;
		}
		populateFormInputsFromPage(f.fields, page.getContentAsString());
		page = postTheForm(f, loginForm.action);
		return page;
	}
	
	/**
	 * Requires the target to end in at least one deferred redirect: redirectLocation is only set
	 * inside the loop and is parsed right after it. The scraped action is appended to https and
	 * that host, so it is taken to be a path.
	 */
	private Form getLoginForm(String uriToRetrieve) throws IOException, URISyntaxException {
		touchAccess(uriToRetrieve);
		
		FileWrapper page = null;
		String redirectLocation = null;
		// redirectBugWorkaround clears pendingRedirectUri before its GET and the strategy may set
		// it again during that GET, so the loop stops at the first response that is not a deferred
		// redirect.
		while(pendingRedirectUri != null){
			redirectLocation = pendingRedirectUri;
			page = redirectBugWorkaround(redirectLocation);
			referer = redirectLocation;
		}
		URI fUri = new URI(redirectLocation);
		String formHost = fUri.getHost();
		String action  = extractFormAction(page == null? "" : page.getContentAsString());
		
		Form loginForm = new Form();
		loginForm.action ="https://"+formHost + action;
		populateFormInputsFromPage(loginForm.fields, page == null ? "" : page.getContentAsString());
		return loginForm;
	}
	/**
	 * Reads only the text from the first "<form" to the first "</form"; both must be present, or
	 * substring throws. Fields are appended, so repeated calls on one list repeat them. For <input
	 * type="hidden" name="token" value="abc" /> the field is token=abc.
	 */
	private void populateFormInputsFromPage(List<FormField> inputs, String page) {
		String form = page.substring(page.indexOf("<form"), page.indexOf("</form"));
		// Matches lazily across lines from "<input" to a closing quote followed by optional spaces
		// or slashes and ">". Inputs without a double-quoted name are skipped; a missing value is
		// posted as empty.
		Matcher inputMatcher = Pattern.compile("<input.*?\"[ /]*>",Pattern.DOTALL).matcher(form);
		while(inputMatcher.find()){
			String input = inputMatcher.group();
			if(input.indexOf("name=\"") < 0){
				continue;
			}
			String name = input.substring(input.indexOf("name=\"")+"name=\"".length());
			name = name.substring(0, name.indexOf("\""));
			String value = "";
			if(input.indexOf("value=\"") >= 0){
				value= input.substring(input.indexOf("value=\"")+"value=\"".length());
				value = value.substring(0, value.indexOf("\""));
			}
			FormField formField = new FormField();
			formField.name = name;
			formField.value = value;
			inputs.add(formField);
		}
	}
	/**
	 * Takes the first action=" anywhere in the page, not only inside the form, and returns the
	 * text up to the next quote, e.g. <form action="/auth/login"> gives "/auth/login".
	 */
	private String extractFormAction(String page) {
		String actionStartMatch = "action=\"";
		String action  = page.substring(page.indexOf(actionStartMatch)+actionStartMatch.length());
		action = action.substring(0,action.indexOf("\""));
		return action;
	}
	
	/**
	 * Sets only fields named username or password, ignoring case; all other scraped fields are
	 * posted unchanged, to the form's own action.
	 */
	private FileWrapper adfsFormSubmit(Form loginForm, String username, String pwd) throws IOException {
		pendingRedirectUri = null;
		//populate with username and password
		for(FormField input : loginForm.fields){
			if(input.name.equalsIgnoreCase("username")){
				input.value = username;
			}
			if(input.name.equalsIgnoreCase("password")){
				input.value = pwd;
			}
		}
		return postTheForm(loginForm, referer);
	}
	
	/**
	 * After the POST, referer becomes the form action and then each deferred redirect URL in turn;
	 * the body returned is the last one fetched.
	 */
	private FileWrapper postTheForm(Form loginForm, String referer) throws IOException {
		UrlEncodedFormEntity entity = formToEntity(loginForm);
		
		HttpPost m = new HttpPost(loginForm.action);
		m.setEntity(entity);
		setUserAgentHeader(m);
		LOG.debug("Reading: "+m.getRequestLine().getUri());
		HttpResponse res = client.execute(m, localContext);
		FileWrapper respBody = FileWrapper.create(res);
		String redirectLocation = null;
		this.referer = loginForm.action;
		while (pendingRedirectUri != null) {
			redirectLocation = pendingRedirectUri;
			respBody = redirectBugWorkaround(redirectLocation);
			this.referer = redirectLocation;
		}
		return respBody;
	}

	private UrlEncodedFormEntity formToEntity(Form loginForm) throws UnsupportedEncodingException {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		for(FormField input : loginForm.fields){
			// Scraped values are HTML-unescaped before URL-encoding, so "&amp;" is sent as "&".
			nvps.add(new BasicNameValuePair(input.name, StringEscapeUtils.unescapeHtml(input.value)));
		}
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
		return entity;
	}
	/**
	 * Clearing pendingRedirectUri before the GET lets the redirect strategy arm it again for a
	 * further hop, which keeps the callers' loops going.
	 */
	private FileWrapper redirectBugWorkaround(String redirectLocation) throws IOException {
		pendingRedirectUri = null;
		HttpGet m = new HttpGet(redirectLocation);
		setUserAgentHeader(m);
		HttpResponse res = client.execute(m, localContext);
		FileWrapper respBody = FileWrapper.create(res);
		return respBody;
	}
	
	/**
	 * The body is read to its end and discarded; the call matters for the cookies it collects and
	 * the redirect it may leave pending.
	 */
	private void touchAccess(String uriToRetrieve) throws IOException {
		HttpGet m = new HttpGet(uriToRetrieve);
		setUserAgentHeader(m);
		HttpResponse res = client.execute(m, localContext);
		IOUtils.toString(res.getEntity().getContent());
	}
	/**
	 * Every request presents a fixed desktop browser user agent.
	 */
	private void setUserAgentHeader(HttpRequestBase m) {
		m.addHeader("User-Agent", 
				"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 "
				+ "(KHTML, like Gecko) Chrome/32.0.1700.72 Safari/537.36");
	}
}
