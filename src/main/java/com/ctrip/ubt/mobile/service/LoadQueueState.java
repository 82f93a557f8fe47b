/*
 * A dispatcher state that waits one dispatch period and then fills DispatcherContext with messages
 * before handing over to sending. With no messages held, it loads, and it stays in Load_Queue if
 * that load fails. Otherwise it packs the held messages into a protobuf Package and loads more
 * only while the serialized size stays small.
 */
package com.ctrip.ubt.mobile.service;

import com.ctrip.ubt.mobile.common.Constant;
import com.ctrip.ubt.mobile.common.DispatcherContext;
import com.ctrip.ubt.mobile.common.IState;
import com.ctrip.ubt.mobile.common.Message;
import com.ctrip.ubt.mobile.util.LogCatUtil;
import com.ctrip.ubt.mobile.util.TimeUtil;
import com.ctrip.ubt.protobuf.Package;
import com.ctrip.ubt.protobuf.Package.Builder;
import com.ctrip.ubt.protobuf.Package.SubPack;

import java.util.ArrayList;
import java.util.List;

public class LoadQueueState implements IState{

    private static final String LOG_TAG = "UBTMobileAgent-LoadQueueState";

    /**
     * Returns null for null or empty input; otherwise returns each message's SubPack in order.
     */
    public List<SubPack> convertMessageToSubPackList(List<Message> mList){
        if(mList == null || mList.isEmpty()){
            return null;
        }
        List<SubPack> subpackList = new ArrayList<SubPack>();
        for(Message m : mList){
            subpackList.add(m.getSubPack());
        }
        return subpackList;
    }

    @Override
    public int process() {
        LogCatUtil.d(LOG_TAG, "start load data");

        TimeUtil.safeSleep(DispatcherContext.getInstance().getDispathPeriod());

        if(DispatcherContext.getInstance().hasNoData()){
            if(!DispatcherContext.getInstance().loadMessageList())
                return Constant.Load_Queue;
        }else{
            Builder builder = new Builder();
            List<SubPack> subPackList=convertMessageToSubPackList(DispatcherContext.getInstance().getMessageList());
            builder.part(subPackList);
            Package packages=builder.build();
            int length=packages.toByteArray().length;
            // Example: with a limit of 100 KB, more messages load only while the current pack is
            // under 5 KB. The result of that load is ignored, and Send_Data is returned either
            // way.
            if( length < Constant.PROTOBUF_PACK_MAX_SIZE.intValue()/20){
                DispatcherContext.getInstance().loadMessageList();
            }
        }

        return Constant.Send_Data;
    }
}
