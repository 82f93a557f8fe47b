/*
 * Converts protobuf SubPack records into UBTData objects, each made of a header and a positional
 * body. Each make* method reads only the first record of its type and turns its fields into a body
 * list in a fixed order. Every builder except makeHybrid also fills the header's common list as
 * agent, appid, cid, vid, the record's sid and custvars. subpackToUBTData chooses a builder from
 * the type string. The Message overloads return a UBTData already stored on the message before
 * converting its SubPack. The monitor helpers group bodies into maps keyed by the Header objects
 * they build.
 */
package com.ctrip.ubt.mobile.common;

import com.ctrip.ubt.mobile.util.TypeConvertUtil;
import com.ctrip.ubt.protobuf.Common;
import com.ctrip.ubt.protobuf.Hybrid;
import com.ctrip.ubt.protobuf.Monitor;
import com.ctrip.ubt.protobuf.Package.SubPack;
import com.ctrip.ubt.protobuf.PageView;
import com.ctrip.ubt.protobuf.UserAction;
import com.ctrip.ubt.protobuf.UserMetric;
import com.ctrip.ubt.protobuf.UserTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProtobufToUBTData {
	public static UBTData makeAction(com.ctrip.ubt.protobuf.Package.SubPack pack) {
		// The empty-statement chain makes a null pack or an empty action list fall through to
		// return null.
		if (pack == null);
		else if(pack.action.size() <= 0);
		else {
			UBTData data = new UBTData("m_action", "3");
			UserAction action = pack.action.get(0);

			// A null first record still returns a UBTData, with its header type and version set
			// but no common values and an empty body.
			if (action == null);
			else {
				// The body is positional: pvid, ts, page, action_code, target, category, the
				// extra_data map, then sequence. The readers of this data depend on that index
				// order.
				List<Object> body = new ArrayList<>();
				
				body.add(action.pvid);
				body.add(action.ts);
				body.add(action.page);
				body.add(action.action_code);
				body.add(action.target);
				body.add(action.category);
				
				body.add(TypeConvertUtil.mapFieldEntryToMap(action.extra_data));
				body.add(action.sequence);
				
				// The header's common order must stay the same in all builders, because the
				// monitor cache groups bodies by header.
				data.addCommon(TypeConvertUtil.mapFieldEntryToMap(pack.common.agent));
				data.addCommon(pack.common.appid);
				data.addCommon(pack.common.cid);
				data.addCommon(pack.common.vid);
				data.addCommon(action.sid);
				data.addCommon(TypeConvertUtil.mapFieldEntryToMap(pack.common.custvars));
				data.putBody(body);
			}
			return data;
		}
		return null;
	}
	
	public static UBTData makeHybrid(com.ctrip.ubt.protobuf.Package.SubPack pack) {
		if (pack == null);
		else if(pack.hybrid.size() <= 0);
		else {
			// Hybrid records add nothing to the header's common list; their body is a single map
			// with the keys type, common, data and seq.
			UBTData data = new UBTData("m_hybrid", "1");
			Hybrid hyb = pack.hybrid.get(0);
			
			if (hyb == null);
			else {
				List<Object> body = new ArrayList<>();
				HashMap<String, String> m = new HashMap<>();
				m.put("type", hyb.type);
				m.put("common", hyb.common);
				m.put("data", hyb.data);
				m.put("seq", hyb.sequence.toString());
				
				body.add(m);
				data.putBody(body);
			}
			return data;
		}
		return null;
	}
	
	public static UBTData makeMetric(com.ctrip.ubt.protobuf.Package.SubPack pack) {
		if (pack == null);
		else if(pack.metric.size() <= 0);
		else {
			// Metric bodies differ from action bodies: pvid, ts, page, metric_name, metric_value,
			// the tags map, then sequence.
			UBTData data = new UBTData("m_metric", "3");
			UserMetric metric = pack.metric.get(0);
			
			if (metric == null);
			else {
				List<Object> body = new ArrayList<>();
	
				body.add(metric.pvid);
				body.add(metric.ts);
				body.add(metric.page);
				body.add(metric.metric_name);
				body.add(metric.metric_value);
				body.add(TypeConvertUtil.mapFieldEntryToMap(metric.tags));
				body.add(metric.sequence);
	
				data.addCommon(TypeConvertUtil.mapFieldEntryToMap(pack.common.agent));
				data.addCommon(pack.common.appid);
				data.addCommon(pack.common.cid);
				data.addCommon(pack.common.vid);
				data.addCommon(metric.sid);
				data.addCommon(TypeConvertUtil.mapFieldEntryToMap(pack.common.custvars));
				data.putBody(body);
			}
			return data;
		}
		return null;
	}
	
	public static UBTData makeMonitor(com.ctrip.ubt.protobuf.Package.SubPack pack) {
		if (pack == null);
		else if(pack.monitor.size() <= 0);
		else {
			// Monitor data uses header version "1", while action, metric and trace use "3" and pv
			// uses "2".
			UBTData data = new UBTData("m_monitor", "1");
			Monitor monitor = pack.monitor.get(0);
			
			if (monitor == null);
			else {
				List<Object> body = new ArrayList<>();

				body.add(monitor.pvid);
				body.add(monitor.ts);
				body.add(monitor.page);
				body.add(monitor.metric_name);
				body.add(monitor.metric_value);
				body.add(TypeConvertUtil.mapFieldEntryToMap(monitor.tags));
				body.add(monitor.sequence);

				data.addCommon(TypeConvertUtil.mapFieldEntryToMap(pack.common.agent));
				data.addCommon(pack.common.appid);
				data.addCommon(pack.common.cid);
				data.addCommon(pack.common.vid);
				data.addCommon(monitor.sid);
				data.addCommon(TypeConvertUtil.mapFieldEntryToMap(pack.common.custvars));
				data.putBody(body);
			}
			return data;
		}
		return null;
	}
	
	public static UBTData makePV(com.ctrip.ubt.protobuf.Package.SubPack pack) {
		if (pack == null);
		else if(pack.pv.size() <= 0);
		else {
			UBTData data = new UBTData("m_pv", "2");
			PageView pageView = pack.pv.get(0);
			
			if (pageView == null);
			else {
				List<Object> body = new ArrayList<>();

				// Page-view bodies hold pvid, ts, page, duration, prevpvid, prevpage, the
				// extra_data map, then sequence.
				body.add(pageView.pvid);
				body.add(pageView.ts);
				body.add(pageView.page);
				body.add(pageView.duration);
				body.add(pageView.prevpvid);
				body.add(pageView.prevpage);
				body.add(TypeConvertUtil.mapFieldEntryToMap(pageView.extra_data));
				body.add(pageView.sequence);

				data.addCommon(TypeConvertUtil.mapFieldEntryToMap(pack.common.agent));
				data.addCommon(pack.common.appid);
				data.addCommon(pack.common.cid);
				data.addCommon(pack.common.vid);
				data.addCommon(pageView.sid);
				data.addCommon(TypeConvertUtil.mapFieldEntryToMap(pack.common.custvars));
				data.putBody(body);
			}
			return data;
		}
		return null;
	}
	
	public static UBTData makeTrace(com.ctrip.ubt.protobuf.Package.SubPack pack) {
		if (pack == null);
		else if(pack.trace.size() <= 0);
		else {
			UBTData data = new UBTData("m_trace", "3");
			UserTrace trace = pack.trace.get(0);
			
			if (trace == null);
			else {
				List<Object> body = new ArrayList<>();
				
				// Trace bodies hold six slots: pvid, ts, page, trace_code, the extra_data map,
				// then sequence.
				body.add(trace.pvid);
				body.add(trace.ts);
				body.add(trace.page);
				body.add(trace.trace_code);
				body.add(TypeConvertUtil.mapFieldEntryToMap(trace.extra_data));
				body.add(trace.sequence);
	
				data.addCommon(TypeConvertUtil.mapFieldEntryToMap(pack.common.agent));
				data.addCommon(pack.common.appid);
				data.addCommon(pack.common.cid);
				data.addCommon(pack.common.vid);
				data.addCommon(trace.sid);
				data.addCommon(TypeConvertUtil.mapFieldEntryToMap(pack.common.custvars));
				data.putBody(body);
			}
			return data;
		}
		return null;
	}

	/**
	 * Returns null for a null or empty list. Otherwise it builds one Body per monitor, with the
	 * same slot order as makeMonitor, and keeps the list order.
	 */
	public static List<Body> monitorListToUBTBodyList(List<Monitor> list){
		if(list != null && list.size() > 0) {
			List<Body> bodies = new ArrayList<>(list.size());
			for (Monitor monitor : list) {
				List<Object> body = new ArrayList<>();

				body.add(monitor.pvid);
				body.add(monitor.ts);
				body.add(monitor.page);
				body.add(monitor.metric_name);
				body.add(monitor.metric_value);
				body.add(TypeConvertUtil.mapFieldEntryToMap(monitor.tags));
				body.add(monitor.sequence);

				Body monitorUBTBody = new Body();
				monitorUBTBody.setData(body);
				bodies.add(monitorUBTBody);
			}

			return bodies;
		}

		return null;
	}

	/**
	 * subPackList must not be null. A pack that makeMonitor cannot convert adds a null entry, so
	 * the result stays index-aligned with the input.
	 */
	public static List<UBTData> monitorSubPackListToUBTList(List<SubPack> subPackList){
		List<UBTData> ubtDatas = new ArrayList<>(subPackList.size());

		for(int i=0;i< subPackList.size(); ++i){
			UBTData d = makeMonitor(subPackList.get(i));
			ubtDatas.add(d);
		}

		return ubtDatas;
	}

	/**
	 * Each pack must contain a monitor record, since makeMonitor's result is used directly. Each
	 * body is tagged with its pack's index in the input list. Packs whose headers match as map
	 * keys share one body list.
	 */
	public static Map<Header, List<Body>> monitorSubPackListToUBTMonitorCache(List<SubPack> subPackList){
		Map<Header, List<Body>> monitorCache = new HashMap<>();

		for(int i=0; i< subPackList.size(); ++i){
			UBTData monitorData = makeMonitor(subPackList.get(i));
			monitorData.setID(i);

			List<Body> bodies = monitorCache.get(monitorData.getHeader());
			if(bodies == null){
				bodies = new ArrayList<>();
				monitorCache.put(monitorData.getHeader(), bodies);
			}

			bodies.add(monitorData.getBody());
		}

		return monitorCache;
	}

	/**
	 * Builds one header per Common key and takes the sid from that key's first monitor, so each
	 * list must be non-empty. Bodies are added without IDs.
	 */
	public static Map<Header, List<Body>> realTimeSendMonitorCacheToUBTMonitorCache(Map<Common, List<Monitor>> monitorCache){

		Map<Header, List<Body>> ubtMonitorCache = new HashMap<>();

		for(Common c : monitorCache.keySet()){
			UBTData data = new UBTData("m_monitor", "1");
			List<Monitor> monitors = monitorCache.get(c);
			data.addCommon(TypeConvertUtil.mapFieldEntryToMap(c.agent));
			data.addCommon(c.appid);
			data.addCommon(c.cid);
			data.addCommon(c.vid);
			data.addCommon(monitors.get(0).sid);
			data.addCommon(TypeConvertUtil.mapFieldEntryToMap(c.custvars));
			ubtMonitorCache.put(data.getHeader(), monitorListToUBTBodyList(monitors));
		}

		return ubtMonitorCache;
	}

	/**
	 * Dispatches on the type string; any type other than the six handled ones returns null.
	 */
	public static UBTData subpackToUBTData(SubPack subPack, String type){
	    if("m_trace".equals(type)){
	    	return makeTrace(subPack);
		}else if("m_metric".equals(type)){
			return makeMetric(subPack);
		}else if("m_monitor".equals(type)){
			return makeMonitor(subPack);
		}else if("m_hybrid".equals(type)){
			return makeHybrid(subPack);
		}else if("m_action".equals(type)){
			return makeAction(subPack);
		}else if("m_pv".equals(type)){
			return makePV(subPack);
		}

		return null;
	}

	/**
	 * The private constructor leaves only the static methods usable.
	 */
	private ProtobufToUBTData(){}

	/**
	 * Prefers a UBTData already attached to the message and converts its SubPack only when none is
	 * present.
	 */
	public static UBTData makeHybrid(Message msg){
		UBTData ubtData = msg.getUbtData();
		if(ubtData != null){
			return ubtData;
		}

		return makeHybrid(msg.getSubPack());
	}

	public static UBTData makeTrace(Message msg){
		UBTData ubtData = msg.getUbtData();
		if(ubtData != null){
			return ubtData;
		}

		return makeTrace(msg.getSubPack());
	}

	public static UBTData makeMetric(Message msg){
		UBTData ubtData = msg.getUbtData();
		if(ubtData != null){
			return ubtData;
		}

		return makeMetric(msg.getSubPack());
	}

	public static UBTData makeMonitor(Message msg){
		UBTData ubtData = msg.getUbtData();
		if(ubtData != null){
			return ubtData;
		}

		return makeMonitor(msg.getSubPack());
	}

	public static UBTData makeAction(Message msg){
		UBTData ubtData = msg.getUbtData();
		if(ubtData != null){
			return ubtData;
		}

		return makeAction(msg.getSubPack());
	}


	public static UBTData makePV(Message msg){
		UBTData ubtData = msg.getUbtData();
		if(ubtData != null){
			return ubtData;
		}

		return makePV(msg.getSubPack());
	}
}
