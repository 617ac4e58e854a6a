/*
 * Carries one form POST and its outcome: the FormField list to send, then the elapsed time, status
 * line, reply lines, XML text, raw bytes, result text and parse status filled in while the reply
 * is handled. The copy constructor resets the parse status to NOT_PARSED, and setRawBytes clones
 * its array.
 */
package com.calderex.leadscanner;

import java.util.ArrayList;
import java.util.List;

public class PostPayload {
	private List params; // FormField objects
	private long elapsedMillis;
	private String statusLine;
	private byte[] rawBytes;
	private List lines; // String objects
	private String xmlText;
	private String resultText;
	private ParseStatus parseStatus = ParseStatus.NOT_PARSED;

	PostPayload() {
		params = null;
		elapsedMillis = 0;
		resultText = "";
		statusLine = "";
		rawBytes = null;
		lines = null;
		xmlText = null;
		parseStatus = ParseStatus.NOT_PARSED;
	}

	// copy constructor, the parse status is not copied
	PostPayload(PostPayload src) {
		// This builds a new params list holding the same FormField objects as the source; lines
		// likewise go into a fresh list through addLines.
		params = new ArrayList();
		if (src.getParams() != null)
			params.addAll ( src.getParams() );
		elapsedMillis = src.getElapsedMillis();
		resultText = src.getResultText();
		statusLine = src.getStatusLine();
		setRawBytes( src.getRawBytes() );
		addLines( src.getLines() );
		setXmlText( src.getXmlText() );
		parseStatus = ParseStatus.NOT_PARSED;
	}

	public List getParams() {
		return params;
	}

	public void setElapsedMillis(long elapsedMillis) {
		this.elapsedMillis = elapsedMillis;
	}

	public void setParseStatus(ParseStatus parseStatus) {
		this.parseStatus = parseStatus;
	}

	public void setResultText(String resultText) {
		this.resultText = resultText;
	}

	public void addParam(String param, String value) {
		if (null==params) {
			params = new ArrayList();
		}
		FormField field = new FormField(param, value);
		params.add(field);
	}

	/**
	 * Null clears the stored lines rather than appending nothing; a non-null list is appended to
	 * any lines already held.
	 */
	public void addLines(List lines) {
		if (null == lines) {
			this.lines = null;
		} else {
			if (null==this.lines) {
				this.lines = new ArrayList();
			}
			this.lines.addAll(lines);
		}
	}

	public void setRawBytes(byte[] rawBytes) {
		if (null!=rawBytes) {
			// Cloning keeps later writes to the caller's array out of this payload, but
			// getRawBytes returns the stored array itself.
			this.rawBytes = rawBytes.clone();
		} else {
			this.rawBytes = null;
		}
	}

	public long getElapsedMillis() {
		return elapsedMillis;
	}

	public void setStatusLine(String statusLine) {
		this.statusLine = statusLine;
	}

	public String getResultText() {
		return resultText;
	}

	public void addLine(String line) {
		if (null==lines) {
			lines = new ArrayList();
		}
		lines.add(line);
	}

	public ParseStatus getParseStatus() {
		return parseStatus;
	}

	public void setXmlText( String xmlText ) {
		if (null!=xmlText) {
			this.xmlText = new String( xmlText );
		} else {
			this.xmlText = null;
		}
	}

	public String getStatusLine() {
		return statusLine;
	}

	public List getLines() {
		return lines;
	}

	public String getXmlText() {
		return xmlText;
	}

	public byte[] getRawBytes() {
		return rawBytes;
	}

}
