/*
 * Runs a request to a path inside the same web application and captures its response in memory
 * instead of sending it to the browser. The current request is wrapped so the target sees a GET
 * for that path with an HTML content type, and the current response is wrapped in LocalResponse,
 * which collects the body and drops headers, cookies and redirects. The captured bytes, encoding
 * and content type become a FileWrapper; a failure outside the forward yields a fixed placeholder
 * page.
 */
package com.calnetor.confluence.plugins.confirest;

import com.calnetor.confluence.plugins.confirest.utils.ConfiDocLogger;
import com.calnetor.confluence.plugins.confiforms.util.GeneralUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang3.StringUtils;

public class LocalResourceForward {
	public static FileWrapper makeRequest(final String url) {
		try {
			ServletContext servletContext = GeneralUtils.getServletContext();
			RequestDispatcher rd = servletContext.getRequestDispatcher(url);
			// The anonymous wrapper overrides only the servlet path, method and content type;
			// parameters, session and attributes still come from the current request it wraps.
			HttpServletRequest request = new HttpServletRequestWrapper(GeneralUtils.getRequest()){
				public String getServletPath() {
					return url;
				}
				public String getMethod() {
					return "GET";
				}
				public String getContentType() {
					return "text/html";
				}
			};
			// HttpServletRequestWrapper delegates setAttribute, so this attribute is stored on the
			// underlying current request, not only on the wrapper.
			request.setAttribute("javax.servlet.include.servlet_path", url);
			
			LocalResponse localResponse = new LocalResponse(GeneralUtils.getResponse());
			// A failure inside the target is only logged, so anything it wrote before failing is
			// still returned below.
			try {
				rd.forward((ServletRequest) request, localResponse);
			} catch (Exception e) {
				ConfiDocLogger.log("Could not finish request to url="+url, e);
			}
			if (localResponse.hasError()) {
				return new FileWrapper(localResponse.getContents(), localResponse.getCharacterEncoding(), localResponse.getContentType());
			} else {
				return new FileWrapper(localResponse.getContents(), localResponse.getCharacterEncoding(), localResponse.getContentType());
			}
		} catch (Exception e) {
			// Any exception outside the forward, for example while looking up the context or
			// building the wrappers, yields this fixed HTML placeholder.
			return new FileWrapper("Preview not available".getBytes(),"UTF-8", "text/html");
		}
	}
	/**
	 * Response that keeps everything in memory: the writer fills a StringWriter and the output
	 * stream fills a byte buffer, while header, cookie, redirect and buffer calls are dropped and
	 * status and error codes are only recorded.
	 */
	static class LocalResponse extends HttpServletResponseWrapper {
		StringWriter out = new StringWriter();
		final PrintWriter writer = new PrintWriter(out);
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		/**
		 * Each byte goes straight into os; isReady returns true because an in-memory buffer never
		 * blocks, and the write listener is ignored.
		 */
		final ServletOutputStream sos = new ServletOutputStream() {

            @Override
            public void write(int b) throws IOException {
                os.write(b);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(jakarta.servlet.WriteListener writeListener) {
            }
        };
		private Locale locale;
		private String characterEncoding;
		private String contentType;
		private int errorCode = 0;
		private int statusCode = 0;
		
		
		
		public LocalResponse(HttpServletResponse response) {
			super(response);
		}
		
		public int getErrorCode() {
			return errorCode;
		}
		public int getStatusCode() {
			return statusCode;
		}
		/**
		 * Bytes written to the stream win whenever there are any, and writer text is then dropped;
		 * otherwise the writer text is encoded as UTF-8 whatever setCharacterEncoding was given.
		 * With nothing written the result is an empty array.
		 */
		public byte[] getContents() {
			return os.size() > 0 ? os.toByteArray() : out.toString().getBytes(StandardCharsets.UTF_8);
		}
		
		@Override
		public void addCookie(Cookie cookie) {
			//ignore
		}
		@Override
		public boolean containsHeader(String name) {
		    return false;
		}
		@Override
		public String encodeURL(String url) {
			// Encodes the whole URL as form data rather than adding a session id, e.g. "/a b"
			// becomes "%2Fa+b".
			return URLEncoder.encode(url);
		}
		@Override
		public String encodeRedirectURL(String url) {
			return URLEncoder.encode(url);
		}
		@Deprecated
		public String encodeUrl(String url) {
			return URLEncoder.encode(url);
		}
		@Deprecated
		public String encodeRedirectUrl(String url) {
			return URLEncoder.encode(url);
		}
		/**
		 * The message becomes part of the captured body through the byte stream, so getContents
		 * returns it; a null message records only the code.
		 */
		@Override
		public void sendError(int err, String msg) throws IOException {
			if(msg != null){
				sos.write(msg.getBytes(StandardCharsets.UTF_8));
			}
			errorCode = err;
		}
		@Override
		public void sendError(int err) throws IOException {
			sendError(err, null);
		}
		/**
		 * A redirect is neither followed nor recorded, so the caller receives only what the target
		 * wrote before it.
		 */
		@Override
		public void sendRedirect(String location) throws IOException {
		}
		@Override
		public void setDateHeader(String name, long date) {
		}
		@Override
		public void addDateHeader(String name, long date) {
		}
		@Override
		public void setHeader(String name, String value) {
		}
		@Override
		public void addHeader(String name, String value) {
		}
		@Override
		public void setIntHeader(String name, int value) {
		}
		@Override
		public void addIntHeader(String name, int value) {
		}
		/**
		 * Kept only for getStatusCode; hasError looks at errorCode alone, so setStatus with an
		 * error status does not count as an error.
		 */
		@Override
		public void setStatus(int status) {
			statusCode = status;
		}
		@Deprecated
		public void setStatus(int status, String msg) {
			statusCode = status;
		}

		@Override
		public String getCharacterEncoding() {
			return StringUtils.isBlank(characterEncoding) ? "UTF-8" : characterEncoding;
		}

		@Override
		public String getContentType() {
			return StringUtils.isBlank(contentType) ? "text/html" : contentType;
		}

		/**
		 * The same stream and writer are returned on every call and both may be used, unlike a
		 * container response; getContents decides which output wins.
		 */
		@Override
		public ServletOutputStream getOutputStream() throws IOException {
			return sos;
		}

		@Override
		public PrintWriter getWriter() throws IOException {
			return writer;
		}

		@Override
		public void setCharacterEncoding(String charset) {
			this.characterEncoding = charset;
		}

		@Override
		public void setContentLength(int len) {
		}

		@Override
		public void setContentType(String type) {
			this.contentType = type;
		}

		@Override
		public void setBufferSize(int size) {
		}

		@Override
		public int getBufferSize() {
			return 0;
		}

		@Override
		public void flushBuffer() throws IOException {
		}

		@Override
		public void resetBuffer() {
		}

		/**
		 * Never committed, and reset is a no-op, so a target can forward or reset at any point
		 * without an exception and earlier output is kept.
		 */
		@Override
		public boolean isCommitted() {
			return false;
		}

		@Override
		public void reset() {
		}

		@Override
		public void setLocale(Locale loc) {
			this.locale = loc;
		}
		@Override
		public Locale getLocale() {
			return locale;
		}
		
		boolean hasError(){
			return errorCode != 0;
		}
	}
}
