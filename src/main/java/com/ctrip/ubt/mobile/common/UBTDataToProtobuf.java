/*
 * Turns one queued analytics message into a protobuf Package.SubPack by choosing a converter from
 * the message's type string. Each converter reads the event body as a positional list, and all but
 * the hybrid one also read the header as a positional list. Each converter builds exactly one
 * event object and puts it into a one-element list on the SubPack builder. Every converter except
 * the hybrid one also attaches a Common block built from the header. Converters throw on malformed
 * input, and toSubPack turns any such failure into a logged null result.
 */
package com.ctrip.ubt.mobile.common;

import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.TypeConvertUtil;
import com.ctrip.ubt.protobuf.Common;
import com.ctrip.ubt.protobuf.Hybrid;
import com.ctrip.ubt.protobuf.Monitor;
import com.ctrip.ubt.protobuf.Package;
import com.ctrip.ubt.protobuf.PageView;
import com.ctrip.ubt.protobuf.UserAction;
import com.ctrip.ubt.protobuf.UserMetric;
import com.ctrip.ubt.protobuf.UserTrace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stateless converter used through the INSTANCE singleton; the private constructor keeps it the
 * only instance.
 */
public class UBTDataToProtobuf {
    private static final String LOG_TAG = "UBTMobileAgent-UBTDataToProtobuf";
    public static final UBTDataToProtobuf INSTANCE = new UBTDataToProtobuf();

    private UBTDataToProtobuf() {
    }

    /**
     * Header layout by index: 0 is the agent map, 1 appid, 2 cid, 3 vid, 5 custom variables; index
     * 4 holds the session id, which the event converters read themselves.
     */
    private Common toCommon(List<Object> header) {
        Common.Builder commonBuilder = new Common.Builder();
        commonBuilder.agent(TypeConvertUtil.mapToMapFieldEntry((Map<String, String>)header.get(0)));
        // Concatenating with an empty string turns any element into text, so a null element
        // becomes the literal "null" here instead of failing.
        commonBuilder.appid(header.get(1)+"");
        commonBuilder.cid(header.get(2)+"");
        commonBuilder.vid(header.get(3)+"");
        // Custom variables are optional, so a header without index 5 or with a non-map value still
        // yields a Common block, just without custvars.
        try {
            commonBuilder.custvars(TypeConvertUtil.mapToMapFieldEntry((Map<String, String>)header.get(5)));
        } catch (Exception e) {
        }

        return commonBuilder.build();
    }

    /**
     * Hybrid bodies are a single string map at index 0 rather than a positional list, and no
     * Common block or sid is attached.
     */
    private Package.SubPack.Builder toHybrid(UBTData ubtData) {
        Map<String,String> body = (Map<String, String>)ubtData.getBody().getData().get(0);

        Hybrid.Builder objectBuilder = new Hybrid.Builder();
        objectBuilder.type(body.get("type"));
        objectBuilder.common(body.get("common"));
        objectBuilder.data(body.get("data"));
        // A missing "seq" key makes Long.parseLong throw NumberFormatException, so the whole
        // hybrid message converts to null in toSubPack.
        objectBuilder.sequence(Long.parseLong(body.get("seq")));
        List<Hybrid> objList = new ArrayList<Hybrid>(1);
        objList.add(objectBuilder.build());
        Package.SubPack.Builder result = new Package.SubPack.Builder();
        result.hybrid(objList);

        return result;
    }

    /**
     * Monitor body layout: pvid, ts, page, metric name, metric value, tag map, and an optional
     * sequence at index 6.
     */
    private Package.SubPack.Builder toMonitor(UBTData ubtData) {
        List<Object> body = ubtData.getBody().getData();
        List<Object> header = ubtData.getHeader().getCommon();

        Monitor.Builder objectBuilder = new Monitor.Builder();
        // Values go through their string form before parsing, so an Integer 42 or a String "42"
        // both become 42L; a non-numeric value throws and aborts the conversion.
        objectBuilder.pvid(Long.valueOf(body.get(0)+""));
        objectBuilder.ts(Long.valueOf(body.get(1)+""));
        objectBuilder.page(body.get(2)+"");
        objectBuilder.metric_name(body.get(3)+"");
        objectBuilder.metric_value(Double.valueOf(body.get(4)+""));
        objectBuilder.tags(TypeConvertUtil.mapToMapFieldEntry((Map<String, String>)body.get(5)));
        // The sequence is optional: a short body or an unparseable value leaves it unset instead
        // of failing the event.
        try {
            objectBuilder.sequence(Long.valueOf(body.get(6)+""));
        } catch (Exception e) {
        }

        // The session id comes from header index 4, which every converter but the hybrid one reads
        // the same way.
        objectBuilder.sid(Long.valueOf(header.get(4)+""));
        List<Monitor> objList = new ArrayList<Monitor>(1);
        objList.add(objectBuilder.build());
        Package.SubPack.Builder result = new Package.SubPack.Builder();
        result.common(toCommon(header));
        result.monitor(objList);

        return result;
    }

    /**
     * Page-view body layout: pvid, ts, page, duration, previous pvid, previous page, extra-data
     * map, and an optional sequence at index 7.
     */
    private Package.SubPack.Builder toPV(UBTData ubtData) {
        List<Object> body = ubtData.getBody().getData();
        List<Object> header = ubtData.getHeader().getCommon();

        PageView.Builder objectBuilder = new PageView.Builder();
        objectBuilder.pvid(Long.valueOf(body.get(0)+""));
        objectBuilder.ts(Long.valueOf(body.get(1)+""));
        objectBuilder.page(body.get(2)+"");
        objectBuilder.duration(Long.valueOf(body.get(3)+""));
        objectBuilder.prevpvid(Long.valueOf(body.get(4)+""));
        objectBuilder.prevpage(body.get(5)+"");
        objectBuilder.extra_data(TypeConvertUtil.mapToMapFieldEntry((Map<String, String>)body.get(6)));
        try {
            objectBuilder.sequence(Long.valueOf(body.get(7)+""));
        } catch (Exception e) {
        }

        objectBuilder.sid(Long.valueOf(header.get(4)+""));
        List<PageView> objList = new ArrayList<PageView>(1);
        objList.add(objectBuilder.build());
        Package.SubPack.Builder result = new Package.SubPack.Builder();
        result.common(toCommon(header));
        result.pv(objList);

        return result;
    }

    /**
     * User-action body layout: pvid, ts, page, action code, target, category, extra-data map, and
     * an optional sequence at index 7.
     */
    private Package.SubPack.Builder toUserAction(UBTData ubtData) {
        List<Object> body = ubtData.getBody().getData();
        List<Object> header = ubtData.getHeader().getCommon();

        UserAction.Builder objectBuilder = new UserAction.Builder();
        objectBuilder.pvid(Long.valueOf(body.get(0)+""));
        objectBuilder.ts(Long.valueOf(body.get(1)+""));
        objectBuilder.page(body.get(2)+"");
        objectBuilder.action_code(body.get(3)+"");
        objectBuilder.target(body.get(4)+"");
        objectBuilder.category(body.get(5)+"");
        objectBuilder.extra_data(TypeConvertUtil.mapToMapFieldEntry((Map<String, String>)body.get(6)));
        try {
            objectBuilder.sequence(Long.valueOf(body.get(7)+""));
        } catch (Exception e) {
        }

        objectBuilder.sid(Long.valueOf(header.get(4)+""));
        List<UserAction> objList = new ArrayList<UserAction>(1);
        objList.add(objectBuilder.build());
        Package.SubPack.Builder result = new Package.SubPack.Builder();
        result.common(toCommon(header));
        result.action(objList);

        return result;
    }

    /**
     * Same body layout as toMonitor, but the event is stored in the SubPack's metric list instead
     * of its monitor list.
     */
    private Package.SubPack.Builder toUserMetric(UBTData ubtData) {
        List<Object> body = ubtData.getBody().getData();
        List<Object> header = ubtData.getHeader().getCommon();

        UserMetric.Builder objectBuilder = new UserMetric.Builder();
        objectBuilder.pvid(Long.valueOf(body.get(0)+""));
        objectBuilder.ts(Long.valueOf(body.get(1)+""));
        objectBuilder.page(body.get(2)+"");
        objectBuilder.metric_name(body.get(3)+"");
        objectBuilder.metric_value(Double.valueOf(body.get(4)+""));
        objectBuilder.tags(TypeConvertUtil.mapToMapFieldEntry((Map<String, String>)body.get(5)));
        try {
            objectBuilder.sequence(Long.valueOf(body.get(6)+""));
        } catch (Exception e) {
        }

        objectBuilder.sid(Long.valueOf(header.get(4)+""));
        List<UserMetric> objList = new ArrayList<UserMetric>(1);
        objList.add(objectBuilder.build());
        Package.SubPack.Builder result = new Package.SubPack.Builder();
        result.common(toCommon(header));
        result.metric(objList);

        return result;
    }

    /**
     * Trace body layout: pvid, ts, page, trace code, extra-data map, and an optional sequence at
     * index 5.
     */
    private Package.SubPack.Builder toUserTrace(UBTData ubtData) {
        List<Object> body = ubtData.getBody().getData();
        List<Object> header = ubtData.getHeader().getCommon();

        UserTrace.Builder objectBuilder = new UserTrace.Builder();
        objectBuilder.pvid(Long.valueOf(body.get(0)+""));
        objectBuilder.ts(Long.valueOf(body.get(1)+""));
        objectBuilder.page(body.get(2)+"");
        objectBuilder.trace_code(body.get(3)+"");
        objectBuilder.extra_data(TypeConvertUtil.mapToMapFieldEntry((Map<String, String>)body.get(4)));
        try {
            objectBuilder.sequence(Long.valueOf(body.get(5)+""));
        } catch (Exception e) {
        }

        objectBuilder.sid(Long.valueOf(header.get(4)+""));
        List<UserTrace> objList = new ArrayList<UserTrace>(1);
        objList.add(objectBuilder.build());
        Package.SubPack.Builder result = new Package.SubPack.Builder();
        result.common(toCommon(header));
        result.trace(objList);

        return result;
    }

    /**
     * Returns null for a message without UBTData, for an unrecognised type, and for any conversion
     * that throws.
     */
    public Package.SubPack toSubPack(Message message) {
        if(message.getUbtData() == null){
                return null;
        }

        try {
            Package.SubPack.Builder subPackBuilder = null;

            // Each type string maps to exactly one converter; any other type leaves the builder
            // null and falls through to the null return.
            if("m_pv".equals(message.getType())){
                subPackBuilder = toPV(message.getUbtData());
            } else if ("m_trace".equals(message.getType())){
                subPackBuilder = toUserTrace(message.getUbtData());
            } else if ("m_action".equals(message.getType())){
                subPackBuilder = toUserAction(message.getUbtData());
            } else if ("m_metric".equals(message.getType())){
                subPackBuilder = toUserMetric(message.getUbtData());
            } else if ("m_monitor".equals(message.getType())){
                subPackBuilder = toMonitor(message.getUbtData());
            } else if ("m_hybrid".equals(message.getType())){
                subPackBuilder = toHybrid(message.getUbtData());
            }

            if(subPackBuilder != null){
                return subPackBuilder.build();
            }
        } catch (Exception e) {
            // Malformed bodies or headers throw exceptions such as IndexOutOfBoundsException,
            // NumberFormatException or ClassCastException; these are logged here rather than
            // passed to the caller.
            LogCatUtil.e(LOG_TAG, e.getMessage(), e);
        }
        return null;
    }
}
