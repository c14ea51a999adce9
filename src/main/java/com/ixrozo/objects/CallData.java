/*
 * Groups call records for one number. A PhoneData built from the number supplies the phone,
 * display and area text, and Record entries hold the id, type and time of each call.
 */
package com.ixrozo.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CallData implements Serializable{

	public int position = -1;
	private PhoneData pd;
	public String name;
	public String area;

	public boolean isQueryLocation;
	
	public int _id;
	
	public List<Record> recordList = new ArrayList<Record>();
	

	public void setPhone(String phone){
		// The number is wrapped with type and id both 0, so classification and area lookup follow
		// PhoneData's rules.
		pd = new PhoneData(phone, 0, 0);
	}
	
	public String getPhone(){
		return pd == null ? null : pd.getPhone();
	}
	
	public String getDisplayPhone(){
		return pd == null ? null : pd.getDisplayPhone();
	}
	
	public String getArea(){
		return pd == null ? null : pd.getArea();
	}
	
	public void addRecord(int id,int type,long time){
		Record record = new Record();
		record.id = id;
		record.type = type;
		record.time = time;
		
		recordList.add(record);
	}
	
	public Record getLastRecord(){
		// Returns index 0, which is the first record passed to addRecord. An empty list throws
		// IndexOutOfBoundsException.
		return recordList.get(0);
	}
	
	public int getRecordCount(){
		return recordList.size();
	}
	
	public Record getRecord(int position){
		return (position < 0 || position >= recordList.size()) ? null : recordList.get(position);
	}
	
	/**
	 * Returns rd.id whether or not rd was in the list.
	 */
	public int removeRecord(Record rd){
		recordList.remove(rd);
		return rd.id;
	}
	
	public void clearRecord(CallData cd){
		recordList.clear();
	}
	
	/**
	 * A non-static inner class, so serializing a Record also serializes its enclosing CallData.
	 */
	public class Record implements Serializable{
		public int id;
		public int type;
		public long time;
		
	}
	
}
