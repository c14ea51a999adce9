package com.ixrozo.utils;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Log;

import com.ixrozo.objects.ContactData;
import com.ixrozo.objects.PhoneData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactUtil {
	private final static String THIS_FILE = "ContactUtil";// TAG
	public static final String SORT_KEY = "sort_key";
	public static final String KEY_START = "★";
	public static final String KEY_POUND = "#";
	private static ContactUtil instance;
	public static boolean isLoadFinish = false;

	private Context mContext;
	private List<ContactData> mCustomContact;
	public static final String ACTION_CONTACT_UPDATE = "com.ixrozo.contact.update";
	private String[] projection;
	private List<ContactData> list = new ArrayList<ContactData>();
	private volatile HashMap<String, ContactData> map = new HashMap<String, ContactData>();
	private volatile Map<String, List<ContactData>> mapLetter = new HashMap<String, List<ContactData>>();
	private boolean isSearchPhoto;

	// Observer
	private ContentObserver contactObserver = new ContentObserver(null){
		public void onChange(boolean selfChange) {
			update();
		}
	};
	
	public static ContactUtil getInstance() {
		if(instance == null)
			instance = new ContactUtil();
		return instance;
	}
	
	public SharedPreferences getEarnPreferences(Context context) {
		return context.getSharedPreferences("com.okboo.defaultphone", Context.MODE_PRIVATE);
	}
	
	private ContactUtil() {
	}
	
	public List<ContactData> getList() {
		return list;
	}
	
	public List<ContactData> getLetter(String alpha)
	{
		return mapLetter.get(alpha);
	}

	public void initContacts(Application context) {
		initContacts(context, null,false);
	}
	
	public void initContacts(Application context,List<ContactData> customContact, boolean isSearchPhoto) {
		mContext = context;
		this.isSearchPhoto = isSearchPhoto;
		// The observer reloads everything on any change under the vCard URI; the first load runs
		// synchronously here.
		context.getContentResolver().registerContentObserver(Contacts.CONTENT_VCARD_URI, true, contactObserver);
		mCustomContact = customContact;
		update();
	}
	

	private synchronized void update() {
		Cursor cursor = null;
		try {
			isLoadFinish = false;
			long startTime = System.currentTimeMillis();

			Uri uri = Uri.parse("content://com.android.contacts/data/phones");
			
			if(isSearchPhoto){
				projection = new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, SORT_KEY, Phone.CONTACT_ID, Phone.PHOTO_ID};
			}else{
				projection = new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, SORT_KEY, Phone.CONTACT_ID};
			}
            
            ContentResolver resolver = mContext.getContentResolver();
			// Sorting by sort_key is what places rows of the same name next to each other, which
			// the merging below relies on.
			cursor = resolver.query(uri, projection, null, null, SORT_KEY + " COLLATE LOCALIZED asc");
            
			// map and mapLetter are built anew and replace the old ones only after a complete load, so
			// readers during a reload never see them partly filled.
			HashMap<String, ContactData> map = new HashMap<String, ContactData>();
			Map<String, List<ContactData>> mapLetter = new HashMap<String, List<ContactData>>();
			
			List<ContactData> groupList = new ArrayList<ContactData>();
			List<ContactData> jinHaoList = new ArrayList<ContactData>();
			List<ContactData> mainList = new ArrayList<ContactData>();
			
			ContactData prevData = null;
			String alpha = "";
			String prevFirst = "";
			while (cursor.moveToNext()) {
				String name = cursor.getString(0);//联系人名称
				String phone = cursor.getString(1);//电话号码
				int type = cursor.getInt(2);//类型
				String sortKey = cursor.getString(3);//排序键
				int cid = cursor.getInt(4);//联系人ID
				if(phone!=null){
					phone = filterNumber(phone);
				}
				if (phone != null) {
					// The same number under the same name is skipped as a duplicate row.
					if (map.containsKey(phone)) {// 联系人之间有重复的号码
						ContactData cd = map.get(phone);
						if (name!=null && name.equals(cd.name)) {
							continue;
						}
					}
					
					// Consecutive rows with the same name become extra phones of one contact.
					if (prevData != null && name!=null && name.equals(prevData.name)) {
						prevData.add(new PhoneData(phone,type,cid));
					} else {
                        //新联系人
						ContactData cd = new ContactData();
						cd.contact_id = cid;
						cd.name = name;
						if(isSearchPhoto){
							String photo_id = cursor.getString(5);
							if(photo_id!=null && photo_id.length() != 0){
								cd.headimg = getPhoto(mContext, photo_id);
							}
						}

						cd.add(new PhoneData(phone,type,cid));
						boolean isJinHao = setPinYin(cd, sortKey);

						if(cd.getFavorite(mContext))
						{//收藏联系人单独处理
							cd.alpha = KEY_START;
							// Each favorite is inserted at the front, so favorites end up in
							// reverse sort order.
							mainList.add(0, cd);//将收藏联系人置于联系人列表前端
							
							if (mapLetter.get(KEY_START)==null) 
							{//若字典里面没有存储★映射的列表，则新建放入一个，把当前联系人加在列表中
								List<ContactData> li = new ArrayList<ContactData>();
								li.add(cd);
								mapLetter.put(KEY_START, li);
							} 
							else 
							{
								//只在首字与上一个收藏联系人不同时加入
								ContactData c = mapLetter.get(KEY_START).get(mapLetter.get(KEY_START).size()-1);
								
								// The ★ group keeps only the first favorite of each run of names
								// sharing a first character.
								if (TextUtils.isEmpty(c.name) || TextUtils.isEmpty(cd.name) || !c.name.substring(0,1).equals(cd.name.substring(0,1))) 
								{
									mapLetter.get(KEY_START).add(cd);
								}
							}
						}
						else if (isJinHao) {// 首字符为符号或数字
							int size = jinHaoList.size();
							if(size>0 && name!=null&&name.equals(jinHaoList.get(size - 1).name)){
								jinHaoList.get(size -1).add(new PhoneData(phone,type,cid));
							}else{
								jinHaoList.add(cd);
							}
						} else {
							mainList.add(cd);
						}
						prevData = cd;

					}
					map.put(phone, prevData);
					if (prevData.alpha.equals(KEY_START)) {
						// 收藏联系人不参与字母分组
					} 
					else 
					{//若不是★，非收藏，英文，数字字母等
						// Letter groups are built as runs: when alpha changes, the finished
						// groupList is stored under the old letter.
						if (!alpha.equals(prevData.alpha)) 
						{//若当前字符不等于要存储的字符，首次运行时alpha是空字符串
							//若当前字符不为空，说明不是第一次存储数据了
							if(alpha!="") 
							{
								mapLetter.put(alpha, groupList);
								groupList = new ArrayList<ContactData>();
							}
							alpha = prevData.alpha;
						}
						// Each letter group holds only the first contact per distinct first
						// character, e.g. Anna, Alice and Bob store Anna under A and Bob under B.
						String first = TextUtils.isEmpty(name) ? "" : name.substring(0, 1);
						if(!prevFirst.equals(first))
						{//排除名字重复的姓，存入groupList列表中
							groupList.add(prevData);
							prevFirst = first;
							
						}
					}
					
					if ("Z".equals(alpha)) {
						Log.i("", "");
					}

				}
			}
			// Stores the last open group; if no non-favorite rows were read it is stored under the
			// initial empty key.
			mapLetter.put(alpha, groupList);
			
			
			//加入自定义联系人，都放在了所有联系人前面
			//全局变量，用来设定自定义的联系人信息
			if(mCustomContact != null){
				for(ContactData contact : mCustomContact){
					//将自定义联系人放在列表首位
					mainList.add(0,contact);
					//将自定义联系人加入对应字母的分组
					if(TextUtils.isEmpty(contact.alpha))
					{
						contact.alpha = KEY_POUND;
					}
					List<ContactData> aList = mapLetter.get(contact.alpha);
					if(aList==null)
					{
						aList = new ArrayList<ContactData>();
						mapLetter.put(contact.alpha, aList);
					}
					aList.add(contact);
					//同时按号码把自定义联系人加入map中
					for(PhoneData pd : contact.phones){
						// Put after the loop, custom contacts override any contact already mapped
						// to the same number.
						map.put(pd.getPhone(), contact);
					}
				}
			}
			
			this.map = map;
			this.mapLetter = mapLetter;
			// list is the same object across reloads and is refilled under its own lock; final
			// order is custom, favorites, letters, then symbol or digit names, and position equals
			// the final index.
			synchronized (list) {
				list.clear();
				list.addAll(mainList);
				list.addAll(jinHaoList);
				int size = list.size();
				for (int i=0;i<size;i++ ) {
				    list.get(i).position = i;
				}
			}

			Log.i(THIS_FILE, "loading total time = " + (System.currentTimeMillis() - startTime)+"===contactListSize=="+list.size());
			isLoadFinish = true;
			mContext.sendBroadcast(new Intent(ACTION_CONTACT_UPDATE));
		} catch (Exception e) {
			Log.e(THIS_FILE, "initContacts exception:" + e.toString());
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns null for null input; map keys and lookups use this filtered form.
	 */
	public static String filterNumber(String phone) {
		String phoneNumber = null;
		if (phone != null) {
			// Steps run in this order: "%2B8613800000000" loses "%20" (none), then "2B86", then
			// "%", giving "13800000000".
			phoneNumber = phone.replaceAll(" ", "");
			// The prefix checks look only at the start and each runs once, after spaces are
			// removed.
			if (phoneNumber.startsWith("86")) {
				phoneNumber = phoneNumber.substring(2);
			}
			if (phoneNumber.startsWith("12593")) {
				phoneNumber = phoneNumber.substring(5);
			}
			if (phoneNumber.startsWith("17951")) {
				phoneNumber = phoneNumber.substring(5);
			}
			phoneNumber = phoneNumber.replace("+86", "")
					 				 .replaceAll("%20", "")
					 				 .replaceAll("2B86", "")
					 				 .replaceAll("-", "")
					 				 .replaceAll("%", "")
					 				 .replace("tel:", ""); 
		}
		return phoneNumber;
	}

	private boolean setPinYin(ContactData cd, String sortKey) {
		boolean isJinHao = false;
		String filterContent;
		String pinyin;
		String py;
		try {
			//将中文字符都换成符号“::”
			filterContent = sortKey.replaceAll("[\u4e00-\u9fa5]", "::");
			// An empty sortKey sets nothing and returns false.
			if (filterContent != null && filterContent.length() > 0) {
				// Only the first character decides: a non-letter start puts the contact under
				// KEY_POUND and returns true.
				char firstChar = sortKey.charAt(0);
				if ((firstChar >= 'a' && firstChar <= 'z') || (firstChar >= 'A' && firstChar <= 'Z'))
				{//判断首字符是否为字母
					if (filterContent.length() != sortKey.length() ) 
					{//包含中文字符
						StringBuilder pySb = new StringBuilder();
						StringBuilder shortSb = new StringBuilder();
						String[] pyArray = filterContent.split("::");
						for (String s : pyArray) 
						{//按“::”分隔出每个字的拼音
							s = s.replaceAll(" ", "");
							String word = capitalizedString(s);
							String first = word.substring(0, 1);
							pySb.append(word);
							shortSb.append(first);
						}
						pinyin = pySb.toString();
						py = shortSb.toString();
						cd.pinyin = pinyin;
						cd.PY = py;
						cd.isEnglishName = false;
						if (py.length() > 0) {
							cd.alpha = py.substring(0, 1).toUpperCase();
						} else {
							cd.alpha = KEY_POUND;
						}
					} 
					else 
					{//若果筛选出来的数据和输入获显的数据相等，说明没有中文
						String first = sortKey.substring(0, 1);
						cd.pinyin = sortKey;
						cd.PY = first.toUpperCase();
						cd.alpha = first.toUpperCase();
						cd.isEnglishName = true;
					}
				} 
				else 
				{//筛选出来的数据是符号或者数字
					cd.pinyin = sortKey;
					cd.PY = firstChar+"";
					cd.alpha = KEY_POUND;
					isJinHao = true;
				}
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "setPinYin (" + sortKey + ") e =" + e.toString());
		}
		
		return isJinHao;
	}

	private String capitalizedString(String txt) {
		// Strings of length 1 or less come back unchanged, so a single lowercase letter stays
		// lowercase.
		if (txt.length() > 1) {
			StringBuilder sb = new StringBuilder();
			String first = txt.substring(0, 1);
			String last = txt.substring(1, txt.length());
			first = first.toUpperCase();
			last = last.toLowerCase();
			sb.append(first).append(last);
			txt = sb.toString();
		}
		return txt;
	}

	public ContactData getContactData(String incomingNumber) {
		return map!=null?map.get(incomingNumber):null;
	}
	
	/** 
	 * 判断联系人的号码中是否包含给定的字符串
	 */
	public static boolean isMatchContact(ContactData cd , String numStr)
	{
		for(PhoneData p :cd.phones)
		{
			// Substring match anywhere in the number, e.g. "800" matches "13800000000".
			if(p.getPhone().indexOf(numStr)!=-1) return true;
		}
		return false;
	}
	
	/**
	 * 根据photo_id获取联系人头像数据
	 * @param context
	 * @param photo_id
	 * @return
	 */
	private byte[] getPhoto(Context context,String photo_id){
		byte[] buf = null;
		try {
			String[] projection = {Photo.PHOTO};
			String selection = Data.PHOTO_ID + " = " + photo_id;
			Cursor cur = context.getContentResolver().query(Data.CONTENT_URI, projection, selection, null, null);
			// Returns the first non-empty blob, or null when no row matches.
			while(cur.moveToNext()){
				buf = cur.getBlob(0);
				if(buf != null && buf.length > 0){
					break;
				}
			}
			cur.close();
		} catch (Exception e) {
			Log.e(THIS_FILE, "getPhoto ("+photo_id+") exception:"+e.toString());
		}
		return buf;
	}
}
