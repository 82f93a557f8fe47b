/*
 * Renumbers queued analytics messages before they are sent. fillSeqAndSid sorts the list, then
 * passes each message's SubPack and type string to fillSeqSidInSubPack. That method rebuilds the
 * pack around a copy of its first record, stamped with fresh values drawn from WriteSequence. The
 * list is sorted before any numbers are drawn, so the numbers follow the sorted order rather than
 * the caller's original order.
 */
package com.ctrip.ubt.mobile.common;

import com.ctrip.ubt.protobuf.Hybrid;
import com.ctrip.ubt.protobuf.Package.SubPack;
import com.ctrip.ubt.protobuf.PageView;
import com.ctrip.ubt.protobuf.UserAction;
import com.ctrip.ubt.protobuf.UserMetric;
import com.ctrip.ubt.protobuf.UserTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FillSequenceSid {
    private static final String LOG_TAG = "UBTMobileAgent-FillSequenceSid";

    // Sorts the messages and gives each non-realtime entry a new sequence number and sid.
    public static List<Message> fillSeqAndSid(List<Message> messageList) {
        // Stays null for a null or empty input list, so callers must handle a null result as well
        // as a list.
        List<Message> messages =null;
        if(messageList != null && messageList.size() >= 1){
            messages = new ArrayList<>(messageList.size());
            // Sorts the caller's list in place, so the input list is reordered too, not only the
            // returned copy.
            Collections.sort(messageList);

            for(int i = 0;i< messageList.size(); ++i){
                Message m = messageList.get(i);
                // Null entries are skipped, so the result can be shorter than the input.
                if(m != null){
                    String type = m.getType();
                    SubPack pack = m.getSubPack();
                    SubPack newSubpack = fillSeqSidInSubPack(pack, type);
                    // A null result means the pack was null, had no record of its type, or had an
                    // unknown type; the message then keeps its original SubPack.
                    if(newSubpack != null) {
                        m.setSubPack(newSubpack);
                    }
                    messages.add(m);
                }
            }
        }

        return messages;
    }


    /**
     * Returns a new SubPack holding only common plus a single record of the given type, so any
     * further records in that list are dropped. Realtime trace, metric and hybrid packs, and every
     * monitor pack, come back as plain copies without new numbers. Returns null for a null pack,
     * an empty record list or an unrecognised type.
     */
    private static SubPack fillSeqSidInSubPack(SubPack subPack, String protoType){
        if(subPack != null){
           if("m_pv".equals(protoType)) {
                List<PageView> view = subPack.pv;
                if(view.size() >= 1) {
                    // Each stamped record draws one message sequence and then one sid, so every
                    // renumbered message advances both counters by one.
                    long sequence = WriteSequence.createMsgSequenceNum();
                    long sid = WriteSequence.createSidSequenceNum();
                    PageView oldPV = view.get(0);
                    PageView.Builder builder = new PageView.Builder(oldPV);
                    builder.sequence(sequence);
                    builder.sid(sid);
                    List<PageView> newViews = new ArrayList<>(2);
                    newViews.add(builder.build());
                    SubPack.Builder packBuilder = new SubPack.Builder();
                    // The rebuilt pack copies only common and the new record list; other fields of
                    // the old SubPack are not carried over.
                    return packBuilder.common(subPack.common).pv(newViews).build();

                }
            }else if("m_action".equals(protoType)){
                if(subPack.action.size() >= 1){
                   long sequence = WriteSequence.createMsgSequenceNum();
                   long sid = WriteSequence.createSidSequenceNum();
                   List<UserAction> actions = subPack.action;
                   UserAction action = actions.get(0);
                   UserAction.Builder userActionBuilder = new UserAction.Builder(action);
                   userActionBuilder.sequence(sequence);
                   userActionBuilder.sid(sid);
                   List<UserAction> newUserActionList = new ArrayList<>(2);
                    newUserActionList.add(userActionBuilder.build());
                   SubPack.Builder packBuilder = new SubPack.Builder();
                   return packBuilder.common(subPack.common).action(newUserActionList).build();
                }
            }else if("m_trace".equals(protoType)){
                if(subPack.trace.size() >= 1){
                    UserTrace userTrace = subPack.trace.get(0);
                    // A realtime trace (realtime == 1) is copied unchanged and draws no numbers,
                    // so it does not move the counters.
                    if(userTrace.realtime == 1){
                        return new SubPack.Builder((subPack)).build();
                    }

                   long sequence = WriteSequence.createMsgSequenceNum();
                   long sid = WriteSequence.createSidSequenceNum();
                   UserTrace.Builder traceBuilder = new UserTrace.Builder(userTrace);
                   traceBuilder.sequence(sequence);
                   traceBuilder.sid(sid);
                   List<UserTrace> newTraceList = new ArrayList<>(2);
                   newTraceList.add(traceBuilder.build());
                   SubPack.Builder packBuilder = new SubPack.Builder();
                   return packBuilder.common(subPack.common).trace(newTraceList).build();
                }
            }else if("m_metric".equals(protoType)){
                if(subPack.metric.size() >= 1) {
                    UserMetric metric = subPack.metric.get(0);
                    if(metric.realtime == 1){
                        return new SubPack.Builder(subPack).build();
                    }

                    long sequence = WriteSequence.createMsgSequenceNum();
                    long sid = WriteSequence.createSidSequenceNum();
                    UserMetric.Builder userMetricBuilder = new UserMetric.Builder(metric);
                    userMetricBuilder.sequence(sequence);
                    userMetricBuilder.sid(sid);
                    List<UserMetric> newMetricList =new ArrayList<>(2);
                    SubPack.Builder packBuilder = new SubPack.Builder();
                    newMetricList.add(userMetricBuilder.build());
                    return packBuilder.common(subPack.common).metric(newMetricList).build();
                }

            }else if("m_monitor".equals(protoType)){
                // Monitor packs are copied as they are, even when their monitor list is empty, and
                // never draw a number.
                return new SubPack.Builder(subPack).build();

            }else if("m_hybrid".equals(protoType)){
                if(subPack.hybrid.size() >= 1){
                    Hybrid hybrid = subPack.hybrid.get(0);
                    if(hybrid.realtime == 1){
                        return new SubPack.Builder(subPack).build();
                    }

                    // Hybrid records take their sequence from a separate hybrid counter, while the
                    // sid still comes from the shared sid counter.
                    long sequence = WriteSequence.createHybridSequenceNum();
                    long sid = WriteSequence.createSidSequenceNum();

                    Hybrid.Builder hybridBuilder = new Hybrid.Builder(hybrid);
                    hybridBuilder.sequence(sequence);
                    hybridBuilder.sid(sid);
                    List<Hybrid> newHybridList = new ArrayList<>(2);
                    newHybridList.add(hybridBuilder.build());
                    SubPack.Builder packBuilder = new SubPack.Builder();
                    return packBuilder.common(subPack.common).hybrid(newHybridList).build();
                }
            }
        }
        return null;
    }
}
