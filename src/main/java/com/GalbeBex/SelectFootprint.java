/*
 * Loads GPS footprint records from a text file and condenses them. readFootprintData parses
 * '|'-separated records of comma fields into maps, and checkAccuracy and getMinAccuracy inspect
 * their accuracy field. combineFootprintData drops inaccurate points and merges each run that
 * stays within 30 m of the run's first point into that point, whose time then lists all merged
 * times. getDistance supplies the haversine distance in meters for that merge, and lists are
 * changed in place and also returned.
 */
package com.GalbeBex;

import com.OfflineLocation.CreateFiles;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectFootprint {
	/**
	 * The WGS84 equatorial radius in meters, so getDistance returns meters.
	 */
	private static final double EARTH_RADIUS = 6378137.0; //地球半径 
	/**
	 * Merge radius in meters, about 0.00027° of latitude.
	 */
	private static final int DISTANCE = 30; 
	private static final String FILE_NAME = "footprint.txt";
	
    /**
     * Returns the given list untouched if the file is empty or cannot be read; otherwise it
     * replaces the list's contents.
     */
    public List<Map<String,String>> readFootprintData(List<Map<String,String>> footprintList){
    	CreateFiles createFile = new CreateFiles();
		String fileData = null;
		String filePath=null;
		try {
			filePath = createFile.CreateText(FILE_NAME);
			fileData = createFile.readFileSdcardFile(filePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(fileData != null && !fileData.isEmpty()){			
			fileData = fileData.substring(0, fileData.length()-1);
			if(!footprintList.isEmpty()){
				footprintList.clear();
			}
			// Newlines are removed, records split on '|', and fields on ','. Fields map by
			// position: "12,1.5,2.5" gives time, lat and lng only, and fields past the ninth are
			// ignored.
			String[] records = fileData.replace("\n", "").split("\\|");
			for(int i=0; i<records.length; ++i){
				Map<String,String> map = new HashMap<String, String>();
				String[] arrStr = records[i].split(",");
				for(int j=0; j<arrStr.length; ++j){
					switch(j){
					case 0:
						map.put("time", arrStr[j]);
						break;
					case 1:
						map.put("lat", arrStr[j]);
						break;
					case 2:
						map.put("lng", arrStr[j]);
						break;
					case 3:
						map.put("olat", arrStr[j]);
						break;
					case 4:
						map.put("olng", arrStr[j]);
						break;
					case 5:
						map.put("accuracy", arrStr[j]);
						break;
					case 6:
						map.put("speed", arrStr[j]);
						break;
					case 7:
						map.put("altitude", arrStr[j]);
						break;
					case 8:
						map.put("ptime", arrStr[j]);
						break;
					}
				}
				// A record made only of commas splits into no fields and is skipped.
				if(!map.isEmpty()){
					footprintList.add(map);
				}
			}
		}
		return footprintList;
    }
    /*验证是否大于100米*/
    public boolean checkAccuracy(List<Map<String,String>> footprintList){
    	// Returns false as soon as any point has a parseable accuracy strictly between 0 and 100,
    	// and true otherwise, including for an empty list. Accuracies [150, 0, 80] give false at
    	// 80; [150, 0] give true.
    	if(!footprintList.isEmpty()){
    		int len = footprintList.size();
    		for(int i=0; i<len; ++i){
    			if(footprintList.get(i).containsKey("accuracy")){
    				String strAccuracy = footprintList.get(i).get("accuracy");
    				try{
    					float accuracy = Float.valueOf(strAccuracy);
    					if((0<accuracy) && (100>accuracy)){
    				    	return false;
    					}
    				} catch(NumberFormatException e){
    				}
    			}
    		}
    	}
    	return true;
    }
    /*读精度最小的GPS点*/
    public int getMinAccuracy(List<Map<String,String>> footprintList){
    	// Returns the index of the smallest positive accuracy, or -1 when none parses above 0;
    	// minAccuracy -1 marks "no candidate yet". For [0, 20, 15, 15] the result is 2, because
    	// ties keep the earlier index.
    	int index = -1;
    	float minAccuracy = -1;
    	if(!footprintList.isEmpty()){
    		int len = footprintList.size();
    		for(int i=0; i<len; ++i){
    			if(footprintList.get(i).containsKey("accuracy")){
    				String strAccuracy = footprintList.get(i).get("accuracy");
    				try{
    					float accuracy = Float.valueOf(strAccuracy);
    					if(0<accuracy){
    						if(0 > minAccuracy){
    							minAccuracy = accuracy;
    							index = i;
    						} else {
    				    	    if(minAccuracy > accuracy){
    				    	    	minAccuracy = accuracy;
    				    	    	index = i;
    				    	    }
    						}
    					}
    				} catch(NumberFormatException e){
    				}
    			}
    		}
    	}
    	return index;
    }
    /*合并地址*/
    public List<Map<String,String>> combineFootprintData(List<Map<String,String>> footprintList){
    	String time = "";
    	String time_first = "";
    	if(!footprintList.isEmpty()){
    		int len = footprintList.size()-1;
    		// Walks backwards so that a removal does not shift entries still to be checked; points
    		// with accuracy above 100 or exactly 0 are dropped.
    		for(int i=len; i>=0; --i){
    	    	if(footprintList.get(i).containsKey("accuracy")){
    				String strAccuracy = footprintList.get(i).get("accuracy");
    				float accuracy = Float.valueOf(strAccuracy);
    				if((100<accuracy) || (0==accuracy)){
    					footprintList.remove(i);
    				}
    			}
    		}
    		// The merge loop compares i with i+1, so it stops one entry before the end of the
    		// filtered list.
    		len = footprintList.size()-1; //Minus 1
    		double distance=0;
    		double dlng1 = 0;
    		double dlat1 = 0;
    		// index is the current run's anchor; its coordinates stay in dlat1/dlng1 until a point
    		// falls outside DISTANCE.
    		int index = -1;
    		boolean isFirstPoint = true;//当前地址中第一个点
    		String olat1 = ""; //latitude of the fist point
    		String olng1 = ""; //longitude of the fist point
    		String olat2 = ""; //latitude of the second point
    		String olng2 = ""; //longitude of the second point
    		for(int i=0; i<len; ++i){
    			if(footprintList.get(i).containsKey("olat")){
    			    if(isFirstPoint){
    			    	olat1 = footprintList.get(i).get("olat");
    			    	index = i;
    			    }
    				olat2 = footprintList.get(i+1).get("olat").toString();
    			}
    			if(footprintList.get(i).containsKey("olng")){
    			    if(isFirstPoint){
    			    	olng1 = footprintList.get(i).get("olng");
    			    }
    				olng2 = footprintList.get(i+1).get("olng").toString();
    			}
    			// Comparison is skipped while the anchor has no olat/olng; the olat/olng fields
    			// are compared, not lat/lng.
    			if((!"".equals(olat1)) && (!"".equals(olng1))){
    				try{
    			        if(isFirstPoint){ //only the first point gets into...
    	    		        dlng1 = Double.parseDouble(olng1);
    	    		        dlat1 = Double.parseDouble(olat1);
    			        }
    		            double dlng2 = Double.parseDouble(olng2);
    		            double dlat2 = Double.parseDouble(olat2);        
    	    		    distance = getDistance(dlng1,dlat1,dlng2,dlat2);
    			        // A point within 30 m of the anchor is merged: its time is appended to the
    			        // anchor's and it is marked -1. With times 10, 20 and 30 all near point 0,
    			        // the anchor's time becomes "10-20", then "10-20-30".
    			        if(DISTANCE > distance){
    				        time = footprintList.get(i+1).get("time").toString();
    				        time_first = footprintList.get(index).get("time").toString(); //First time
    				        footprintList.get(index).put("time", time_first + "-" +time); //Set first time
       				        footprintList.get(i+1).put("time", "-1"); //Set the second time for -1.
       				        isFirstPoint = false; 
	    				}else {
	    					// The far point becomes the anchor on the next iteration.
	    					isFirstPoint = true; //比较下一个值
	    				}
    				} catch(NumberFormatException e){
    				}
    			}
    		}
    		// Indices stay valid here because the merge pass removes nothing.
    		for(int i=len; i>=0; --i){ //Remove all data which per time is -1.
				if(footprintList.get(i).containsKey("time")){
    				time = footprintList.get(i).get("time").toString();
    				if("-1".equals(time)){
    			    	footprintList.remove(i);
    				}
			    }
			}
    	}
    	return footprintList;
    }
  //经度1，纬度1，经度2，纬度2  
    public static double getDistance(double longitude1, double latitude1, double longitude2, double latitude2) {  
        //用haversine公式计算球面两点间的距离。  
        //经纬度转换成弧度  
        double Lat1 = rad(latitude1);  
        // s is the central angle in radians; multiplying it by the radius gives meters.
        double Lat2 = rad(latitude2);  
        double a = Lat1 - Lat2;  
        double b = rad(longitude1) - rad(longitude2);  
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a/2),2) +  
                Math.cos(Lat1)*Math.cos(Lat2)*Math.pow(Math.sin(b/2),2)));  
        s = s * EARTH_RADIUS;  
        // Rounds to four decimals. For example, 0.001° of latitude on one meridian gives 111.3195
        // m.
        s = Math.round(s * 10000) / 10000.0;  
        return s;  
    }  
  
    /**
     * Converts degrees to radians.
     */
    public static double rad(double d)  
    {  
       return d * Math.PI / 180.0;  
    } 
    /*delete footprint data*/
    public void deleteFileData(){
    	// Deletes the same footprint.txt that readFootprintData reads.
    	CreateFiles createFile = new CreateFiles();
    	createFile.deleteFile(FILE_NAME);
    }
}
