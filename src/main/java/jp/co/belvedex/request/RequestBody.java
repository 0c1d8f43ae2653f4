/*
 * Builds an HTTP request body in one of two forms: a single HttpEntity written as is, or a
 * multipart/form-data body made of several entities. addEntity switches to multipart mode, and
 * setEntity switches back to single mode and clears the parts. configureConnection adds the
 * matching Content-Type during setup, and writeTo streams the body after the connection opens.
 * Both follow the same mode flag.
 */
package jp.co.belvedex.request;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class RequestBody implements HttpClientImplUrlConnection.SendDataProvider {
	private static final String CHARSET = "utf-8"; 
	private static final String CRLF = "\r\n";
	private static final String SEPARATER = "--";

	/**
	 * Used until setBoundary supplies another.
	 */
	private static final String DEFAULT_BOUNDARY = URLEncoder.encode("BOUNDARY-3676416B-9AD6-440C-B3C8-FC66DDC7DB45-BOUNDARY");
	
	private boolean forceMultipart = false;

	private String boundary = DEFAULT_BOUNDARY;

	private List<MultipartEntity> entities = new ArrayList<MultipartEntity>();
	private HttpEntity entity = null;
	
	/**
	 * Field order matters: boundary is assigned before this header is built, so the header starts
	 * with the default boundary.
	 */
	private Header multipartContentType = new BasicHeader(
			"Content-Type","multipart/form-data; charset=" + CHARSET + "; boundary=" + boundary);  
	

	public final String getBoundary() {
		return this.boundary;
	}
	public boolean isMultiPart() {
		return this.forceMultipart;
	}
	/**
	 * Null or empty boundaries are ignored. The header is rebuilt so that writeTo and Content-Type
	 * use the same boundary.
	 */
	public void setBoundary(String boundary) {
		if ( boundary != null && boundary.length() > 0 ) {
			this.boundary = boundary;
			this.multipartContentType = new BasicHeader(
					"Content-Type","multipart/form-data; charset=" + CHARSET + "; boundary=" + boundary);
		}
	}
	public void addEntity(HttpEntity entity) {
		this.entities.add( new MultipartEntity(entity) );
		this.forceMultipart = true;
	}

	public void addEntity(HttpEntity entity, final String contentDisposition) {
		this.entities.add( new MultipartEntity(entity, contentDisposition) );
		this.forceMultipart = true;
	}

	/**
	 * Only the single-entity path reads this entity. After addEntity it stays stored but is not
	 * written.
	 */
	public void setEntity(HttpEntity entity) {
		this.entities.clear();
		this.entity = entity;
		this.forceMultipart = false;
	}
	
	public HttpEntity getEntity() {
		return this.entity;
	}

	@Override
	public void writeTo(OutputStream os) throws IOException, InterruptedException {
		// Multipart layout, with each line ending in CRLF: --boundary, optional
		// Content-Disposition and Content-Type lines, a blank line, the entity bytes, and after
		// the last part --boundary--. Two parts give two opening boundaries and one closing one.
		final int num = this.entities.size();
		final boolean isMultipart = this.forceMultipart;
		
		if ( isMultipart ) {
			for ( int i = 0; i < num; ++i ) {
				this.putBoundary(os, false);
				this.putCRLF(os);
				final MultipartEntity e = this.entities.get(i);
				final String contentDisposition = e.contentDisposition;
				final Header contentType = e.entity.getContentType();
				// A part with no disposition or no content type leaves out that header line.
				if ( contentDisposition != null ) {
					os.write("Content-Disposition: ".getBytes());
					os.write(contentDisposition.getBytes());
					this.putCRLF(os);
				}
				if ( contentType != null ) {
					os.write("Content-Type: ".getBytes());
					os.write(contentType.getValue().getBytes());
					this.putCRLF(os);
				}
				this.putCRLF(os);
				e.entity.writeTo(os);
				this.putCRLF(os);
			}
			this.putBoundary(os, true);
			// The multipart body ends with this trailing CRLF; a single entity is written as it is.
			this.putCRLF(os);
		} else {
			this.entity.writeTo(os);
		}
	}
	
	private void putCRLF(OutputStream os) throws IOException {
		os.write(CRLF.getBytes(CHARSET));
	}
	
	private void putBoundary(OutputStream os, boolean endOfBody) throws IOException {
		os.write(SEPARATER.getBytes(CHARSET));
		os.write(this.boundary.getBytes(CHARSET));
		if ( endOfBody ) {
			os.write(SEPARATER.getBytes(CHARSET));
		}
	}
	@Override
	public void configureConnection(HttpURLConnection conn) {
		final Header header = getContentType();
		if ( header != null ) {
			conn.addRequestProperty(header.getName(),header.getValue());
		}
	}

	/**
	 * In multipart mode this is the boundary header. Otherwise it is the entity's own
	 * Content-Type, or null when there is no entity or it has none. In that case
	 * configureConnection adds nothing.
	 */
	private Header getContentType()	{
		return this.forceMultipart ? 
				this.multipartContentType : 
					this.entity != null ?
							this.entity.getContentType() : null; 
	}

	/**
	 * One part of a multipart body: the entity plus an optional Content-Disposition value, written
	 * as given after the header name.
	 */
	public static class MultipartEntity {
		private final HttpEntity entity;
		private final String contentDisposition;
		
		public MultipartEntity(HttpEntity entity, String contentDisposition) {
			this.entity = entity;
			this.contentDisposition = contentDisposition;
		}
		public MultipartEntity(HttpEntity entity) {
			this.entity = entity;
			this.contentDisposition = null;
		}
	}
}
