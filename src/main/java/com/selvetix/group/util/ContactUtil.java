/*
 * Reads the device address book and SIM card contacts and shapes them for callers.
 * getFormatContactMap drives the main path. getAllContactList gathers phone contacts, then SIM
 * contacts, then attaches emails, sharing a name-and-number map for deduplication and a map of
 * beans keyed by contact id. The result is sorted and grouped by sort key into text buffers.
 * getContactByUri separately resolves one picked contact to its name and phone numbers, and the
 * validators drop rows that are not phone numbers or email addresses.
 */
package com.selvetix.group.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.selvetix.group.config.CorpConfig;
import com.selvetix.group.config.CorpEngine;
import com.selvetix.group.corpfoundation.logger.CorpLog;
import com.selvetix.group.leoma.model.ContactBean;
import com.selvetix.group.model.dto.Contact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactUtil {
    /**
     * Trims the number and drops separators, so ' +86 138-0000-0000 ' becomes '+8613800000000';
     * null or empty input is returned unchanged.
     */
    private static String formatPhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) return number;
        number = number.trim();
        number = number.replaceAll("[^0-9|+]", "");
        return number;
    }

    /**
     * Returns null when no activity is current, otherwise the beans left after deduplication. The
     * call order matters: SIM rows are checked against phone rows already in tempMap, and getEmail
     * can only fill beans already in userMap.
     */
    private static ContactBean[] getAllContactList() {
        HashMap<MapKey, String> tempMap = new HashMap<>();
        HashMap<String, ContactBean> userMap = new HashMap<>();
        Activity activity = CorpEngine.currentActivity();
        if (activity != null) {
            ContentResolver cr = activity.getContentResolver();
            getPhoneContactList(tempMap, userMap, cr);
            getSimContactList(tempMap, userMap, cr);
            getEmail(userMap, cr);
            Collection<ContactBean> collection = userMap.values();
            ContactBean[] list = new ContactBean[collection.size()];
            return collection.toArray(list);
        }
        return null;
    }

    @SuppressLint("Range")
    public static Contact getContactByUri(Uri uri) {
        // Reads the display name and _id from the first row of the picked contact, then queries
        // the phone table for every row with that contact id. Empty numbers are skipped, so a
        // contact with none yields an empty list.
        Contact contactInfo = new Contact();
        List<String> phones = new ArrayList<>();
        ContentResolver resolver = CorpConfig.appContext.getContentResolver();
        Cursor c1 = resolver.query(uri, null, null, null, null);
        c1.moveToFirst();

        String name = c1.getString(c1.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        String id = c1.getString(c1.getColumnIndex(ContactsContract.Contacts._ID));
        c1.close();
        //通过_id得到所有的电话号码
        Cursor c2 = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);

        while (c2.moveToNext()) {
            String phone = c2.getString(c2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            if (!TextUtils.isEmpty(phone)) {
                phones.add(phone);
            }
            CorpLog.e("onActivityResult", name);
            CorpLog.e("onActivityResult", phone);
        }
        c2.close();
        contactInfo.setName(name);
        contactInfo.setPhoneNumbers(phones);
        return contactInfo;
    }


    /**
     * 获取通讯录中邮箱
     */
    @SuppressLint("Range")
    private static void getEmail(HashMap<String, ContactBean> userMap, ContentResolver cr) {
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DATA},
                null, null, null);
        try {
            while (cursor.moveToNext()) {
                // Email rows are matched by CONTACT_ID, the same key getPhoneContactList uses, so
                // only phone-sourced beans get an email; SIM beans carry a prefixed key and never
                // match. A later valid row for the same contact overwrites an earlier one.
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID)).trim();
                String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)).trim();
                if (email != null && !TextUtils.isEmpty(email) && isEmails(email)) {
                    ContactBean contactBean = userMap.get(id);
                    if (contactBean != null) {
                        contactBean.setEmail(email);
                    }
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 获取修改后的数据集
     */
    public static Map<String, StringBuilder> getFormatContactMap() {
        // A LinkedHashMap keeps the groups in the sorted order for callers.
        Map<String, StringBuilder> formatUserMap = new LinkedHashMap<>();
        ContactBean[] list = getAllContactList();
        if (list == null || list.length == 0) {
            return formatUserMap;
        }
        // 对联系人列表排序
        Arrays.sort(list, new AppUtils.SortContactListComparator());
        String lastItem = "";
        // Consecutive beans with the same sort key share one buffer, and each entry is followed by
        // '♂'. Example: sorted keys A, A, B give A -> 'x♂y♂' and B -> 'z♂'. The grouping relies on
        // the sort bringing equal keys together.
        for (ContactBean userBean : list) {
            if (TextUtils.equals(lastItem, userBean.getSortKey())) {
                formatUserMap.get(lastItem).append(userBean.toString() + "♂");
            } else {
                lastItem = userBean.getSortKey();
                StringBuilder sb = new StringBuilder(userBean.toString() + "♂");
                formatUserMap.put(lastItem, sb);
            }

        }
        return formatUserMap;
    }


    /**
     * 获得手机的联系人
     */
    @SuppressLint("Range")
    private static void getPhoneContactList(HashMap<MapKey, String> tempMap, HashMap<String, ContactBean> userMap, ContentResolver cr) {
        //获取联系人数据源
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
        try {
            if (cursor != null)
                // 循环遍历数据源
                if (cursor.getCount() > 0)
                    while (cursor.moveToNext()) {
                        String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).trim();

                        // Rows whose number fails isMobile are dropped before any other column is
                        // read.
                        if (TextUtils.isEmpty(phoneNumber) || !isMobile(phoneNumber)) continue;

                        String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY)).trim();
                        String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)).trim();
                        String userId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)).trim();
                        //判断是否出现相同的联系人，人名与电话号码皆同时相同 不录入
                        phoneNumber = formatPhoneNumber(phoneNumber).trim();
                        // put returns the previous value for this key. A non-null result means the
                        // same name and formatted number were already recorded, from this table
                        // or, later, from the SIM, and the row is skipped.
                        String temp = tempMap.put(new MapKey(name, phoneNumber), name);

                        if (temp == null) {
                            ContactBean bean = new ContactBean();
                            bean.setId(id);
                            bean.setName(name);
                            bean.setNumber(phoneNumber);
                            bean.setSortKey(PinyinUtils.getPinYinHeadChar(name));
                            // The bean is keyed by CONTACT_ID, so when one contact has several
                            // valid numbers each new bean replaces the previous one and the last
                            // row read wins.
                            userMap.put(userId, bean);
                        }
                    }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }


    /**
     * 获得SIM卡的联系人
     */
    @SuppressLint("Range")
    private static void getSimContactList(HashMap<MapKey, String> tempMap, HashMap<String, ContactBean> userMap, ContentResolver cr) {
        Cursor cursor = null;
        try {
            // 获取SIM卡联系人
            Uri uri = Uri.parse("content://icc/adn");
            // The SIM provider is read by column position in this projection: 0 name, 1 number, 2
            // emails, 3 _id.
            cursor = cr.query(uri, new String[]{"name", "number", "emails", "_id"}, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0)
                    while (cursor.moveToNext()) {
                        String phoneNumber = cursor.getString(1).trim();
                        if (TextUtils.isEmpty(phoneNumber) || !isMobile(phoneNumber)) continue;
                        String name = cursor.getString(0).trim();
                        String email = cursor.getString(2);
                        if (email != null) email = email.trim();
                        String id = cursor.getString(3).trim();
                        //判断是否出现相同的联系人，人名与电话号码皆同时相同 不录入
                        phoneNumber = formatPhoneNumber(phoneNumber).trim();
                        String temp = tempMap.put(new MapKey(name, phoneNumber), name);
                        if (temp == null) {
                            ContactBean bean = new ContactBean();
                            bean.setName(name);
                            bean.setNumber(phoneNumber);
                            bean.setEmail(email);
                            bean.setSortKey(PinyinUtils.getPinYinHeadChar(name));
                            // The 'sim_' prefix keeps SIM ids apart from address book contact ids
                            // in the shared userMap.
                            userMap.put("sim_" + id, bean);
                        }
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }


    /**
     * 判断字符串是否为邮箱地址
     */
    private static boolean isEmails(String mail) {
        if (TextUtils.isEmpty(mail)) return false;
        String check = "^[_\\.\\w-]+@([\\w_\\.-]+)\\.[a-zA-Z]{2,4}[\\s]*([,|;][\\s\\S]*)?$";
        Pattern regex = Pattern.compile(check);
        Matcher matcher = regex.matcher(mail);
        return matcher.matches();
    }


    /**
     * 手机号验证
     *
     * @return 验证通过返回true
     */
    private static boolean isMobile(String str) {
        if (TextUtils.equals(str, "")) {
            return false;
        }
        Pattern p;
        Matcher m;
        String s0 = "^[0-9|\\s|\\-|+]*$";   //包含数字、空格、- 、+
        Pattern p0 = Pattern.compile(s0);
        Matcher m0 = p0.matcher(str);
        if (!m0.matches()) {
            return false;
        }

        str = str.replaceAll("[^0-9|+]", "");
        // Only '+86' numbers get the strict check. After cleaning, '+86 138 0000 0000' becomes
        // '+8613800000000', which matches a 1, a digit from 3 to 9 and nine more digits. Any other
        // string passes on length alone, 7 to 20 characters, so '010-1234567' (10 after cleaning)
        // passes and '12345' fails.
        if (str.startsWith("+86")) {
            String s1 = "^(\\+86|86|0)?[1][3-9][0-9]{9}$"; // 验证手机号
            p = Pattern.compile(s1);
            m = p.matcher(str);
            return m.matches();
        } else
            return str.length() >= 7 && str.length() <= 20;
    }
}
