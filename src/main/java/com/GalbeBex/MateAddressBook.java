/*
 * Fetches a list of numbers from the server and builds newAddressBook, with one map per record
 * holding id, number and name. Names come from addressBook by matching the number. setData parses
 * the shared static strResult: records are separated by ';' and fields by ',', with the id first
 * and the number second. getAddressBookFromServer must leave strResult non-null before setData(1)
 * runs.
 */
package com.GalbeBex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MateAddressBook {
	private static  String strResult = null;
	public static List<Map<String, Object>> addressBook = new ArrayList<Map<String, Object>>();
	public static List<Map<String, Object>> newAddressBook = new ArrayList<Map<String, Object>>();
	
	public static void setAddressBook(Map<String,Object> map)
	{
		// Replaces the whole list, so addressBook then holds only this map.
		addressBook.clear();
		addressBook.add(map);
	}
	
	public static boolean getAddressBookFromServer(String strIDs)
	{
		boolean result = false;
		strResult = null;
		NetworkResult nr = null;
		try {
			nr = HttpGetServerData.getHttpURLConnection(strIDs, 0);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if(nr!=null){
			strResult = nr.getResult();
		}
		// When there is no response or its result is null, the method adds one "null" placeholder
		// entry and returns false; "none" also gives the placeholder but returns true.
		if(null == strResult){
			setData(0);
		}else{
			if(strResult.equals("none")){
				setData(0);
			}else{
				setData(1);
			}
			result = true;
		}
		return result;
	}
	
	public static void setData(int flag)
	{
		newAddressBook.clear();
		Map<String, Object> map = new HashMap<String, Object>();
		switch (flag) {
		case 0:
			map = new HashMap<String, Object>();
			map.put("number", "null");
			map.put("name", "null");
			newAddressBook.add(map);
			break;
		default:
			if(strResult.contains(";")){
				String[] arry = strResult.split(";");
				for(int i=0;i<arry.length;i++){
					map = new HashMap<String, Object>();
					String[] tempArry = arry[i].split(",");
					// Records with fewer than two fields are skipped.
					if(1<tempArry.length){
						boolean isHaveName = false;
						map.put("number", tempArry[1]);
						map.put("id", tempArry[0]);
						// Example: "7,555;8,666", with addressBook holding only number 555 named
						// A, gives id 7 named A and id 8 named "null", because the last entry was
						// reached without a match. An empty addressBook runs no loop, so the
						// record is dropped.
						for(int j=0;j<addressBook.size();j++){
							if(addressBook.get(j).get("number").toString().equals(tempArry[1])){
								isHaveName = true;
								map.put("name", addressBook.get(j).get("name").toString());
								break;
							}
							else{
								if(j==(addressBook.size()-1)){
									isHaveName = true;
									map.put("name", "null");
									break;
								}
							}
						}	
						if(isHaveName){
							newAddressBook.add(map);
						}
					}
					
				}					
			}else{
				map = new HashMap<String, Object>();
				String[] arry = strResult.split(",");
				if(1<arry.length){
					boolean isHaveName = false;
					map.put("number", arry[1]);
					map.put("id", arry[0]);
					for(int j=0;j<addressBook.size();j++){
						if(addressBook.get(j).get("number").toString().equals(arry[1])){
							isHaveName = true;
							map.put("name", addressBook.get(j).get("name").toString());
							break;
						}
						else{
							if(j==(addressBook.size()-1)){
								isHaveName = true;
								map.put("name", "null");
								break;
							}
						}
					}	
					if(isHaveName){
						newAddressBook.add(map);
					}
				}else{
					map.put("number", "null");
					map.put("name", "null");
					newAddressBook.add(map);
				}
				
			}
			
			break;
		}
	}

}
