/*
 * Pairs a Header, made of a type, a version and a common list, with a Body that carries the data
 * list and an ID; the helper methods forward their values to one of these two parts.
 */
package com.ctrip.ubt.mobile.common;

import java.io.Serializable;
import java.util.List;

public class UBTData implements Serializable{
	private static final long serialVersionUID = 8684954330030395365L;

	private Header header;
	private Body body;
	
	public UBTData(String type, String version) {
		header = new Header(type, version);
		body = new Body();
	}

	public void setHeader(String type, String version){
		header.setType(type);
		header.setVersion(version);
	}

	public void setHeader(Header header){
		this.header = header;
	}
	
	/**
	 * Leaves the header type and version null until setHeader is called.
	 */
	public UBTData() {
		this(null, null);
	}
	
	public void addBody(Object o) {
		body.addData(o);
	}
	
	public void addCommon(Object o) {
		header.addCommon(o);
	}
	
	public Body getBody() {
		return body;
	}
	
	public Header getHeader(){
		return header;
	}
	
	public void putBody(List<Object> data) {
		this.body.setData(data);
	}

	public void setBody(Body body){
		this.body = body;
	}
	
	/**
	 * Writes the ID into whichever Body is current, so a later setBody replaces the tagged body.
	 */
	public void setID(int id) {
		this.body.setID(id);
	}
}
