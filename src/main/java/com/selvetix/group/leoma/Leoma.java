/*
 * Bridges web page requests to native handlers. At construction it reads an asset that lists
 * handler names with their permission flags, builds each handler by reflection into a name-keyed
 * map, and collects the flags into one JSON object. The dispatcher looks up a request's handler by
 * name, initializes it with the web view delegate and the request, logs the call, then runs it.
 * The inject script is an asset template whose two markers are filled with platform settings and
 * the permission flags, and a single lazily created instance holds all of this state, including
 * repeat guards and the last opened page site.
 */
package com.selvetix.group.leoma;

import android.text.TextUtils;

import com.selvetix.group.corpfoundation.base.Config;
import com.selvetix.group.corpfoundation.base.CorpContextHolder;
import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.corpfoundation.logger.LeomaLogInfo;
import com.selvetix.group.corpfoundation.utils.IOUtils;
import com.selvetix.group.corpfoundation.utils.JsonUtils;
import com.selvetix.group.leoma.model.LeomaInteractionBean;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Leoma {
    /**
     * Handler names follow the Class.method form that registerHandler resolves by reflection, so
     * Business.alipay_deal resolves to the class Business and its static method alipay_deal.
     */
    public static final String ALI_PAY_DEAL = "Business.alipay_deal";
    public static final String INIT_FRAME = "AppNavigator.init_frame";
    public static final String MAP = "NativeScene.map";
    public static final String PLATFORM_SHARE = "Business.platform_share";
    public static final String EASY_RIDE_MAP = "NativeScene.easyride_map";
    public static final String SHARE = "NativeComponent.share";
    public static final String VOIP_CALL = "Business.voip_call";
    public static final String IMAGE_PICKER = "NativeScene.image_picker";
    public static final String SYSTEM_CONTACTS = "Business.system_contacts";
    public static final String PICKUP_LOCATION = "NativeScene.pickup_location";
    public static final String REMITTANCE_INFO = "NativeScene.remittance_info";
    public static final String LOGIN = "NativeScene.login";
    public static final String CHOOSE_FILE = "NativeComponent.choose_file";
    public static final String PHOTO_GALLERY = "NativeScene.photo_gallery";
    public static final String CONVERSATION_START = "CorpConversation.conversation_start";

    private static Leoma instance;
    /**
     * Keyed by the full dotted handler name; each entry is one shared handler instance that is
     * reused for every request to that name.
     */
    private HashMap<String, MessageHandler> messageHandlers;
    private String injectFunction;
    private String leomaInjectJS;
    /**
     * Records which repeat-guarded handlers are currently open; key and value are both the handler
     * name.
     */
    private HashMap<String, String> nativeMap;
    /**
     * A fixed-size list from Arrays.asList, so it can be read but not grown.
     */
    private List<String> idempotencyFunction;
    /**
     * Site of the last page opened through init_frame; it becomes an empty string rather than null
     * once it has been checked or reset.
     */
    private String recordWebView;
    private String currentSiteEnvironmentJs;//当前H5的环境

    private Leoma() {
        // The map must exist before registerHandlers fills it. The rights object and the
        // permission list used there are field initializers, which Java runs before this body, so
        // they are ready as well.
        messageHandlers = new HashMap<>();
        registerHandlers();
        injectFunction = generateInjectFunctionJs();
        leomaInjectJS = IOUtils.readStringFromAssets(CorpContextHolder.getContext(), "LeomaInject.js");

        nativeMap = new HashMap<>();
        idempotencyFunction = Arrays.asList(ALI_PAY_DEAL, VOIP_CALL, SYSTEM_CONTACTS,
                EASY_RIDE_MAP, MAP, IMAGE_PICKER, REMITTANCE_INFO, PICKUP_LOCATION, LOGIN, PHOTO_GALLERY, SHARE,
                PLATFORM_SHARE, CONVERSATION_START, CHOOSE_FILE);
    }


    private ArrayList<String> checkedPermission = new ArrayList<>();
    private JSONObject rights = new JSONObject();

    /**
     * Parses one right such as DeviceInfo:true and stores it in rights under its key, as true
     * unless the value is exactly the text false; a key that is already present is not
     * overwritten.
     */
    private void generateRights(String right, String handlerName) {
        try {
            String[] tokens = right.split(":");
            String key = tokens[0];
            String value = tokens[1];
            if (rights.has(key)) {
                if (rights.has("Handlers")) {
                    rights.getJSONArray("Handlers").put(handlerName);
                }
            } else {
                JSONObject v = new JSONObject();
                v.put("Key", key);
                v.put("Platform", "Android");
                v.put("FromVersion", "6.0");
                JSONArray array = new JSONArray();
                array.put(handlerName);
                v.put("Handlers", array);
                rights.put(key, !value.equals("false"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Creates the instance on first call; construction reads three assets and registers every
     * handler, so that first call carries the setup cost.
     */
    public static Leoma getInstance() {
        if (instance == null) {
            instance = new Leoma();
        }
        return instance;
    }


    /**
     * Returns true when a repeat-guarded handler is already recorded as open; otherwise it records
     * the handler and returns false, so a second call for the same name returns true until
     * removeHandlerFromMap clears it. Names outside the guarded list always return false.
     */
    private boolean hasOpen(String handlerName) {
        if (needPreventRepeat(handlerName)) {
            if (nativeMap == null) {
                nativeMap = new HashMap<>();
            }

            if (nativeMap.get(handlerName) != null) return true;
            nativeMap.put(handlerName, handlerName);
        }
        return false;
    }


    /**
     * Defaults to true when the handler is not init_frame or carries no data; when data is
     * present, a missing backward field reads as false through optBoolean.
     */
    private boolean getBackward(LeomaInteractionBean interactionBean) {
        String handlerName = interactionBean.getHandler();
        boolean backward = true;
        if (!TextUtils.isEmpty(handlerName)
                && handlerName.equals(INIT_FRAME)) {
            Object dataObject = interactionBean.getData();
            if (dataObject != null) {
                try {
                    JSONObject dataJSONObject = new JSONObject(JsonUtils.toJson(dataObject));
                    backward = dataJSONObject.optBoolean("backward");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return backward;
    }

    /**
     * Serializes the data back to JSON and reads frame.site, so data {frame:{site:home}} yields
     * home. Any other handler, missing data, a missing frame or bad JSON yields null, while a
     * frame without a site yields an empty string.
     */
    private String getFrameSite(LeomaInteractionBean interactionBean) {
        String handlerName = interactionBean.getHandler();
        String webViewSite = null;
        if (!TextUtils.isEmpty(handlerName)
                && handlerName.equals(INIT_FRAME)) {
            Object dataObject = interactionBean.getData();
            if (dataObject != null) {
                try {
                    JSONObject dataJSONObject = new JSONObject(JsonUtils.toJson(dataObject));
                    JSONObject frame = dataJSONObject.optJSONObject("frame");
                    if (frame != null) webViewSite = frame.optString("site");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        return webViewSite;
    }

    //打开H5页面的时候，直接return
    private boolean hasOpenWebView(LeomaInteractionBean interactionBean) {
        if (recordWebView == null) recordWebView = "";

        String webViewSite = getFrameSite(interactionBean);
        if (!TextUtils.isEmpty(webViewSite)) {
            if (getBackward(interactionBean)) return false;
            if (webViewSite.equals(recordWebView)) return true;
            recordWebView = webViewSite;
        }
        return false;
    }

    /**
     * True only for a non-empty name that appears in the guarded list.
     */
    private boolean needPreventRepeat(String handlerName) {
        if (TextUtils.isEmpty(handlerName))
            return false;
        List<String> idempotencyFunction = this.idempotencyFunction;
        if (idempotencyFunction == null || idempotencyFunction.size() == 0 || !idempotencyFunction.contains(handlerName))
            return false;
        return true;
    }


    /**
     * Splits a name like DeviceApp.device_info into a class under com.selvetix.group.model.handler
     * and a public no-argument static method, invokes that method with a null receiver and stores
     * the returned handler. Names without exactly one dot are logged and skipped; any reflection
     * or cast failure is only logged, which leaves the name unregistered, so dispatching it later
     * reports no such handler.
     */
    private void registerHandler(String handlerName) {
        try {
            String[] handlerNames = handlerName.split("\\.");
            if (handlerNames.length != 2) {
                Log("Error:Handler Name Must be like <XX.XX>,such as app.login");
                return;
            }
            String className = handlerNames[0];
            if (TextUtils.isEmpty(className)) {
                Log("no such HandlerType");
                return;
            }
            Class<?> clazz = Class.forName("com.selvetix.group.model.handler." + className);
            Method method = clazz.getMethod(handlerNames[1]);
            MessageHandler handler = (MessageHandler) method.invoke(null);
            registerHandler(handlerName, handler);
        } catch (Exception e) {
            Log("error occurred " + handlerName);
        }
    }



    /**
     * Each line of the asset must be handlerName#right; a line with any other number of # parts,
     * including a blank line, is logged and skipped. The handler is registered before its right is
     * recorded, and the right is recorded even when registration failed.
     */
    private void registerHandlers() {
        String model = IOUtils.readStringFromAssets(CorpContextHolder.getContext(), "LeomaAPI.js");
        String[] handlerInfos = model.split("\n|\r\n|\r");
        for (String handlerInfo : handlerInfos) {
            String[] handlerInfoArray = handlerInfo.split("#");
            if (handlerInfoArray.length != 2) {
                Log("Error:API Must be like xx#xx,such as DeviceApp.device_info#DeviceInfo:true");
                continue;
            }
            String handlerName = handlerInfoArray[0];
            registerHandler(handlerName);
            String right = handlerInfoArray[1];
            generateRights(right, handlerName);
        }
    }

    /**
     * Returns null for a null request, an unknown handler name or an UnsupportedEncodingException.
     * In that last case it also clears the handler's repeat guard and the recorded page site, so
     * the same action can be started again. Because handlers are shared, initMessageHandler must
     * run before execute so the handler works with this request and delegate.
     */
    public Object LeomaInterActionDispatcher(LeomaInteractionBean interactionBean, WebViewOperationDelegate webViewOperationDelegate) {
        if (interactionBean != null) {
            String handlerName = interactionBean.getHandler();

            MessageHandler messageHandler = messageHandlers.get(handlerName);
            if (messageHandler == null) {
                Log("no such handler " + handlerName);
                return null;
            }

            messageHandler.initMessageHandler(webViewOperationDelegate, interactionBean);

            logHandler(handlerName, interactionBean);

            try {
                return messageHandler.execute();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                getInstance().removeHandlerFromMap(handlerName);
                getInstance().resetRecordWebView();
            }

        }
        return null;
    }

    //将js注入到h5页面
    public String getInjectJs() {
        String[] splits = new String(leomaInjectJS).split("/\\*\\$1\\*/");
        String coreReplaceString = "Platform:" + Config.Platform + ", Core:4, Async:" + Config.Async + ", Sync:" + Config.Sync + ",";
        String leoma = (splits[0]).concat(coreReplaceString).concat(splits[1]);

        String[] splits1 = leoma.split("/\\*\\$2\\*/");

        String rightTemp = rights.toString();
        // Strips the outer braces so only the key-value pairs are inserted at the second marker;
        // {"DeviceInfo":true} becomes "DeviceInfo":true.
        rightTemp = rightTemp.substring(1, rightTemp.length() -1);

        return (splits1[0]).concat(rightTemp).concat(splits1[1]);
    }

    //从集合中移除已经结束了的handlerName
    public void removeHandlerFromMap(String handlerName) {
        if (nativeMap != null)
            nativeMap.remove(handlerName);
    }

    private void registerHandler(String handlerName, MessageHandler handler) {
        messageHandlers.put(handlerName, handler);
    }

    private String generateInjectFunctionJs() {
        return IOUtils.readStringFromAssets(CorpContextHolder.getContext(), "injectFunction.js");
    }


    /**
     * Logs the bean's own handler name and the toString form of its data, or null when there is no
     * data.
     */
    private void logHandler(String handlerName, LeomaInteractionBean handler) {
        LeomaLogInfo.getInstance().addLogAtMessageLevel(LeomaLogInfo.Status.INVOKEHANDLER,
                handler.getHandler(), handler.getData() == null ? null : handler.getData().toString());
    }

    public void Log(String text) {
        CorpLog.i("Leoma", text);
    }

    /**
     * Permissions are kept in a list, so adding the same one twice stores a duplicate;
     * isPermissionChecked only tests whether it is present.
     */
    public void addCheckedPermission(String permission) {
        checkedPermission.add(permission);
    }

    public boolean isPermissionChecked(String permission) {
        return checkedPermission.contains(permission);
    }

    /**
     * Lets the next init_frame for the previously recorded site count as a new page.
     */
    public void resetRecordWebView(){
        recordWebView = "";
    }


}
