/*
 * Singleton helper that reads a "tel" field from a JSON string and dials it from the current
 * activity through DeviceUtils; a missing or empty number does nothing.
 */
package com.selvetix.group.plugin

import com.alibaba.fastjson.JSON
import com.selvetix.group.config.CorpEngine
import com.selvetix.group.util.DeviceUtils

class CommonPluginHelper private constructor(){
    companion object {
        @JvmStatic
        fun getInstance() = CommonPluginHelperHolder.helper
    }
    object CommonPluginHelperHolder {
        val helper = CommonPluginHelper()
    }


    fun makeCall(params:String){
        val tel = JSON.parseObject(params).getString("tel") ?: ""
        if (tel.isNotEmpty()){
            DeviceUtils.getInstance().dial(CorpEngine.currentActivity(), tel)
        }
    }


}
