/*
 * Loads bitmaps for image URLs in three tiers: the shared soft-reference memory cache, then a file
 * on external storage (or an internal folder when it isn't mounted), then a download on
 * ThreadManager.threadPool. A finished download is cached, posted through a Handler to the
 * caller's ImageCallback, and then written to disk by SaveImg, so the next lookup finds it
 * locally. Both imageCache and downList are static and shared by every loader. loadDrawable must
 * be called on a thread with a Looper, because it creates the Handler that download tasks later
 * post to.
 */
package com.GalbeBex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsyncImageLoader {
	/**
	 * A hit on a key can still yield null once the collector clears the soft reference.
	 */
	public static HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	private Handler handler;
	
	/**
	 * Used only when external storage isn't mounted; otherwise sdcard_path is used. In both
	 * folders, files are named by the last segment of their URL.
	 */
	public  static  String path="/data/data/com.GalbeBex/findfriend/";
	public  static  String sdcard_path=Environment.getExternalStorageDirectory() + File.separator +"findfriend"+File.separator;
	/**
	 * Set by each loadDrawable call and read later by TestTread on a pool thread, so a task uses
	 * the value from the most recent call.
	 */
	private boolean addToDownList=true;
	/**
	 * Each entry is a map with the single key "id", added by loadImageFromUrl. Nothing in this
	 * class removes entries, so an id stays marked as started.
	 */
	public static List<Map<String,Object>> downList=new ArrayList<Map<String,Object>>();
	private Bitmap bmp=null;
	private  String  ImgUrl=null;
	
	/***
	 *  临时数据Bitmap载入
	 *     还未优化
	 * @param id
	 * @param position
	 * @param imageUrl
	 * @param imageCallback
	 * @param addToDownList
	 * @return
	 */
	public Bitmap loadDrawable(final String id,final int position, final String imageUrl, final ImageCallback imageCallback,boolean addToDownList) {
		
		this.addToDownList=addToDownList;
		Bitmap bm=null;
		//当前Url有效
		if (checkUrl(imageUrl)) {
			// 检查当前图片是否已缓存到内存
			if (imageCache.containsKey(imageUrl)) {
				// If the reference was cleared, control skips the disk lookup in the else branch
				// and goes straight to downloading.
				SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
				bm = softReference.get();
				if (bm != null) {
					return bm;
				}
			}
			//若之前没有缓存，先试试本地，没有在sd卡上说明不存在
			else if(""!=imageUrl){
				// A disk hit is returned as is, without being put into imageCache.
				bmp=GetImg(imageUrl);
				if(bmp!=null){
					return bmp;
				}	
			}
			// The Handler is replaced on every call, so a running download delivers to the most
			// recent call's Handler and that call's imageCallback.
			handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					//更新对象
					Bundle data = msg.getData();
				    ImgUrl = data.getString("url");
					int position = data.getInt("position");
					// The Bundle carries the position, so the callback knows which row the bitmap
					// belongs to.
					imageCallback.imageLoaded((Bitmap)msg.obj, position);
					//存储图片到本地
					ThreadManager.threadPool.execute(new SaveImg(ImgUrl,(Bitmap)msg.obj));
					
				}
				
			};
			
			// An id of "no" never triggers a download; only the cache and disk are consulted.
			if(!"no".equals(id)){
				boolean started=false;
				
				// A linear scan over downList. For example, with ids "a" and "b" listed, a request
				// for "b" sets started and no second task is queued.
				if(!downList.isEmpty()){
					int len=downList.size();
					for(int i=0;i<len;i++){
						String index_id=downList.get(i).get("id").toString();
						if(id.equals(index_id)){
							started=true;
							break;
						}
					}
				}
				//进入download列表说明没有下载结束
				
				if(!started){
					ThreadManager.threadPool.execute(new TestTread(imageUrl,position,id));
				}
			}
 
		}
		
		// Null is returned when checkUrl fails or a download was queued or skipped; the image then
		// arrives only through the callback.
		return bm;
	}
	
	/**
	 * Makes at most two download attempts. The retry passes false so the same id isn't appended to
	 * downList a second time.
	 */
	class TestTread implements Runnable {

		public String url = null;
		private int position = 0;
		private String id="";
		public TestTread(String url, int position,String id) {
			super();
			this.url = url;
			this.position = position;
			this.id=id;
		}
		
		public void run() {
			Bitmap bitmap = loadImageFromUrl(url,addToDownList,id);
			if (bitmap != null) {
				cacheAndSend(bitmap, url, position);
			}
			else{
				bitmap = loadImageFromUrl(url,false,id);
				if (bitmap != null) {
					cacheAndSend(bitmap, url, position);
				}
			}
		}
	}
	
	/**
	 * Runs on the pool thread. The bitmap is cached before posting, so a later loadDrawable for
	 * the same URL hits memory.
	 */
	private void cacheAndSend(Bitmap bitmap, String url, int position) {
		imageCache.put(url, new SoftReference<Bitmap>(bitmap));
		// 在下载到本地以了
		Message message = handler.obtainMessage(0, bitmap);
		Bundle data = new Bundle();
		data.putString("url", url);
		data.putInt("position", position);
		message.setData(data);
		// 回调
		handler.sendMessage(message);
	}
	
	/** 回调接口 */
	 public interface ImageCallback{
			public void imageLoaded(Bitmap imageDrawable,int position);
	 }
	 
    /**
     * Saves the bitmap as PNG; the quality argument of 100 has no effect on lossless PNG.
     */
    class SaveImg implements Runnable {         //Saveimage
    	
    	private String url=null;
    	private Bitmap bitmap=null;
    	
        public SaveImg(String url,Bitmap bitmap) {
			super();
			this.url=url;
			this.bitmap=bitmap;
		}

		public void run() { 
        	   String[] arr=url.split("/");
        	   String tempPath=null;
        	   if(isHaveSdCard()){
        		   tempPath=sdcard_path;
        	   }else{
        		   tempPath=path;
        	   }
        	   File file=new File(tempPath+arr[arr.length-1]);
        	   File filePath = new File(tempPath);
        	   if (!filePath.exists()) {
        		   filePath.mkdirs();
       		   }
        	   try {
        		   // A failure here is ignored; FileOutputStream still creates the file if it can.
        		   if(!file.exists()){
        			   file.createNewFile();
        		   }
        	   } catch (IOException e) {
        	   }
        	   
        	   FileOutputStream fOut = null;
        	   try {
        		   fOut = new FileOutputStream(file);
        	   } catch (FileNotFoundException e) {
        		   e.printStackTrace();
        	   }
               
        	   // Compression and flush happen only if the stream opened.
        	   if(fOut!=null){
        		   bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
     	   	        try {
     	   	        	fOut.flush();
     	   	        } catch (IOException e) {
     	   	        	e.printStackTrace();
     	   	        }
        	   }
               if(fOut!=null){
                   try {
                	   fOut.close();
                   } catch (IOException e) {
                	   e.printStackTrace();
                   }
               }
        }
    } 
	
     /** 网络下载 */
     public static Bitmap loadImageFromUrl(String url,boolean addToDownList,String id) {
    	 
    	 Bitmap bmp=null;
    
    	if(addToDownList){
    		Map<String,Object> tempMap=new HashMap<String,Object>();
    		tempMap.put("id", id);
    		downList.add(tempMap);
    	}
    	
    	try {

    		URL mUrl = new URL(url);
    		HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
    		conn.setConnectTimeout(6000);
    		conn.setReadTimeout(30000);
    		if (200 == conn.getResponseCode()) {
				
    			byte[] data = new byte[512];    			
    			int len = 0;
    			int received = 0;
    			int length = conn.getContentLength();
    			
    			InputStream is = conn.getInputStream();   
    			
    			if (length >= 0){
	    			ByteArrayOutputStream imgStream = new ByteArrayOutputStream();

	    			// Stops at the declared length or at end of stream. For a length of 1200,
	    			// reads return 512, 512 and then 176 bytes.
	    			while (received < length && (len = is.read(data, 0, Math.min(data.length, length - received))) > 0) {
	    				imgStream.write(data, 0, len);
	    				received += len;
	    			}
	    			byte[] imgData = imgStream.toByteArray();
	
	    			// A body of zero bytes or one that isn't an image decodes to null.
	    			bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
    			}
    		}
    		
    	} catch (MalformedURLException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	return bmp;
    }
    
     /**
      * Matches ".png" or ".jpg" anywhere in the URL: "x.jpg?v=1" passes, "x.jpeg" and null fail.
      */
     public boolean checkUrl(String url) {
    		boolean flag = false;
    		if (url != null) {
    			flag = url.contains(".png") || url.contains(".jpg");
    		}
    		return flag;
    	}


     /** 检测当前设备是否有SD卡 */
     public static boolean isHaveSdCard() {
 		// Only a read-write mount counts; a read-only mount returns false.
 		return Environment.getExternalStorageState().equals(
 				Environment.MEDIA_MOUNTED);
  	 }
 
  	 /** 写文件 */
  	 public static void writeFile(byte[] data, String name) {
 		String tempPath=null;
 		FileOutputStream out=null;			
 		try{  	
 			if (isHaveSdCard()){
 			     tempPath=sdcard_path;
 			}
 		    else{
 				tempPath=path;
 			}
 			File filedir=new File(tempPath);
 			if (!filedir.exists()) {
 				filedir.mkdirs();
 			}
 			
 			File file=new  File(tempPath+name); 			
 				try {
 					 out=new FileOutputStream(file);
 					 try {
 						out.write(data);
 					} catch (IOException e) {
 						e.printStackTrace();
 					}
 				} catch (FileNotFoundException e) {
 					e.printStackTrace();
 				}finally{
 					if (out != null) {
 						try {
 						        out.close();
 					        } catch (IOException e) {
							e.printStackTrace();
						}
 					}
				}	 			
 		 } catch (Exception e){
 		        e.printStackTrace();
 		 }
   }
  	 
  	 /**READ FILE **/
  	 public static Bitmap GetImg(String url){
  		 Bitmap bitmap =null;
  	     String[] arr=url.split("/");
     	 String tempPath=null;
     	 if(isHaveSdCard()){
     		 tempPath=sdcard_path;
     	 }else{
     		 tempPath=path;
     	 }
   	     
  		  File file =new File(tempPath+arr[arr.length-1]);
     	  if (file.exists()){
       	   	bitmap = BitmapFactory.decodeFile(tempPath+arr[arr.length-1]);
       	}
  		        return bitmap;
  	 }
}
