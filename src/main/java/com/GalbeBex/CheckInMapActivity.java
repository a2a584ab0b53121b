/*
 * Shows one check-in on a map with its message, author avatar, like count and a paged list of
 * comments, and lets the viewer like it, comment on it, and edit or delete it when it is their
 * own. onCreate reads the record from the launching intent, fills the views, places one marker and
 * popup through refreshOverlays, and starts a thread for the first comment page. Each network call
 * runs on its own thread and reports back by posting a Message, tagged with one of the what codes,
 * to nhandler, which updates the views. Comments live in supportContentList, counted by
 * TotalNumber; SupportContentAdapter shows them ten more per page, and getMore adds the "more" and
 * loading footers.
 */
package com.GalbeBex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CheckInMapActivity extends MapActivity{
    
    /**
     * Assigned in init. Being public and static, it holds the map view of the most recently
     * created instance.
     */
    public static MapView myMapView = null;
    private ImageView backButton = null,praiseImg = null;
    private Button deleteCheckinRecord = null;
    private Button submitSupportButton = null;
    private Button praiseButton = null;
    private RelativeLayout trackinBottom = null;
    private TextView shownResult = null;
    private TextView contentTextViewTitle = null;
    private TextView contentTextView = null;
    private TextView trackTopTitle = null;
    private ListView supportListView = null;
    private EditText supportEditText = null;
    private LinearLayout loadingLayout = null,searchLayout = null;
    private ProgressBar progressBar = null;
    /**
     * isClickHome pairs the "close" broadcast sent on Home with the "open" broadcast sent in
     * onRestart. isNext is cleared when scrolling queues a page and set again when that page
     * arrives, so one scroll can't queue two pages. isFirst stays true until the first PAGE_ADD
     * and picks the GET_MORE branch.
     */
    private boolean isClickHome = false, isNext = true, isFirst = true;
    /**
     * isFlash lets getMore attach the adapter until the first later page has loaded. isPraise and
     * isSubmit are set while a like or comment request runs, and cleared when it fails or its
     * result is handled.
     */
    private boolean isFlash = true,isPraise = false, isSubmit = false;
    private Resources resources = null;
    private Drawable markDrawable = null; 
    private MapController mMapController; 
    /**
     * TotalNumber is how many comments are loaded, summed from each page's count or reset to the
     * list size after a post. lastItem is the index of the last visible row. nPage is the page
     * last requested. npraise above zero means the viewer has already liked this record.
     */
    private int TotalNumber = 0,lastItem = 0, nPage = 0,npraise = 0;
    private String strResult = null, strUid =null,strTcrid=null, strCheckInLat = null;
    /**
     * strIsown is "1" only when the viewer wrote this check-in, and it is sent with each comment.
     */
    private String strCheckInLng = null, strCheckInAddress = null, strCtime = null, strIsown = "0";
    private String strMeText = null, strUrl = null, review_success_text = null;
    private String review_fail_text = null, delete_record_success = null, delete_record_fail = null;
    private String content_less_than_20 = null,greater_than_20 = null, strMsg = "", strLanguage = "";
    private static int intZoomLevel = 15;
    /**
     * Message codes shared by the worker methods and nhandler. FILL_LIST is sent when a request
     * returns nothing, and it only closes the progress dialog.
     */
    private static final int SUPPORT_ADD = 1, PAGE_ADD = 4;
    private static final int PRAISE_ADD = 5,GET_MORE = 3, FILL_LIST = 0, COMMENT_UP = 2;
    private List<Overlay> mapOverlays = null;
    private View detailView = null;
    private AccuracyRadiusOverlayItem tempOverlayItem = null;
    /**
     * Each map holds the keys "date", "review", "name", "url" and "uid", which getView reads and
     * the SUPPORT_ADD case writes. The same list object is kept and changed in place.
     */
    private List<Map<String, Object>> supportContentList = new ArrayList<Map<String, Object>>();
    private SupportContentAdapter supportAdapter = new SupportContentAdapter();
    /**
     * Header avatar. It starts null, so onCreate always tries the cached file first.
     */
    private Bitmap cachedImage = null;
    /**
     * Public and static, so it holds the avatar last shown by any instance.
     */
    public static Bitmap headImg = null;
    private ProgressDialog loadingProgressDialog = null;
    public static String EDIT_INFO = "edit_info";
    
    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState); 
    	
    	// The instance is not kept, so only the work done by its constructor counts here.
    	new ThreadPolicy();
    
        // Window features must be requested before setContentView adds the content, so this order
        // is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        setContentView(R.layout.checkin_map);  
        
        // Uncaught exceptions go on to the handler that was the default before (the system's, which reports them).
        Thread.setDefaultUncaughtExceptionHandler(ThreadManager.handOnTo(Thread.getDefaultUncaughtExceptionHandler()));
        // Looks up the views that the lines below use (submit button, edit text, bottom bar and
        // others), so it must run first.
        init();
        strLanguage = getString(R.string.language);
        content_less_than_20 = getString(R.string.content_less_than_20);
        greater_than_20 = getString(R.string.greater_than_20);
        review_success_text = getString(R.string.review_success_text);
        review_fail_text = getString(R.string.review_fail_text);
        delete_record_success = getString(R.string.delete_record_success);
        delete_record_fail = getString(R.string.delete_record_fail);
        
        // This is the map's live overlay list, so the clear and add in refreshOverlays change what
        // the map draws.
        mapOverlays = myMapView.getOverlays();
        resources=this.getResources();
        markDrawable = resources.getDrawable(R.drawable.endpin_down);
        myMapView.displayZoomControls(true);
        myMapView.setSatellite(false);
        myMapView.setStreetView(false);
        
        mMapController=myMapView.getController();
        mMapController.setZoom(intZoomLevel);
        
        // The popup is inflated once and added with no point, anchored by its bottom centre. It
        // stays hidden until popView gives it a position.
        detailView = getLayoutInflater().inflate(R.layout.overlay_pop_track, null);
 
        myMapView.addView(detailView,
                new MapView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                null, MapView.LayoutParams.BOTTOM_CENTER));          
        detailView.setVisibility(View.GONE);
        trackinBottom.setVisibility(View.VISIBLE);
        TextView timeTextView = (TextView)findViewById(R.id.dateTextView);
        
        contentTextView = (TextView)findViewById(R.id.contentTextView); 
        contentTextViewTitle = (TextView)findViewById(R.id.contentTextViewTitle);   
        shownResult = (TextView)findViewById(R.id.shownResultTextView);
        
        ImageView headImageView = (ImageView)findViewById(R.id.headImageView);
        praiseImg = (ImageView)findViewById(R.id.praiseImg);
        praiseButton = (Button)findViewById(R.id.praiseButton);
        // The record is required: onCreate reads its fields at once, so launching without this
        // extra fails here.
        CheckInformation infor = (CheckInformation ) getIntent().getSerializableExtra(
        		CheckInFootPrintActivity.CHECK_INFO);
        
        strMsg = infor.getMsg();
        String userName = infor.getUserName();
        strCheckInAddress= infor.getAddress();
        strCtime = infor.getDate();
        strUid = infor.getId();
        strTcrid = infor.getTcrid();
        strCheckInLat = infor.getLat();
        strCheckInLng = infor.getLng();
        String strCpraise = infor.getCpraise();
        String strLpraise = infor.getLpraise();
        strUrl = infor.getUrl();
        
        strMeText = getString(R.string.me_text);  
        String strSupport= getString(R.string.support);  
      
        // An empty lpraise leaves npraise at 0; any number above zero (for example "1") shows the
        // liked icon and button style. A value that is not a number throws.
        if(!strLpraise.equals("")){
        	npraise = Integer.parseInt(strLpraise);
        	if(npraise > 0){
        		   praiseImg.setVisibility(View.VISIBLE);
        	       praiseButton .setBackgroundResource(R.drawable.btn_nike_hover);
        		
        	}

        }
     
        praiseButton.setPadding(CheckInFootPrintActivity.npadding, 0, 0, 0); 
       
       praiseButton.setText(strCpraise);
       timeTextView.setText(strCtime);
       trackTopTitle.setText("");
       submitSupportButton.setText(strSupport);
       supportEditText.setHint(content_less_than_20);
       String loadingText = getString(R.string.wait); 
       // One dialog is shared by the like and comment requests, and nhandler dismisses it when
       // their results arrive. Being cancelable, the user can also close it with Back.
       loadingProgressDialog = new ProgressDialog(this);
       loadingProgressDialog.setMessage(loadingText);
       loadingProgressDialog.setIndeterminate(false);
       loadingProgressDialog.setCancelable(true);
       
       // A viewer who has liked already gets a toast. Otherwise, when no like is running, the
       // dialog is shown and the request runs off the main thread.
       praiseButton.setOnClickListener(new View.OnClickListener(){
    	  
    	   @Override
    	   public void onClick(View v){
    	         
    		     if(npraise > 0){
     
                     ShowDialog.toastContent(CheckInMapActivity.this,
                    		 CheckInFootPrintActivity.have_praise_text);
     	        	
    		     }else {
    		    	 if(!isPraise){
    	        	     
    	        	    if(null != loadingProgressDialog){
                	        loadingProgressDialog.show();
                        }
    	        	     
    	        	     new Thread(new Runnable() {
                             public void run() { 
                            	 praiseFuction( strTcrid);
                   		      } 
                   	         }).start();
    		    	 }
    		    	
    	       }
    	   }	
       });
       
        // The viewer owns the record when the trimmed author name equals either the "me" text or
        // the signed-in user's name. Only then is delete shown and tapping the bottom bar opens
        // the edit screen.
        if(userName.trim().equals(strMeText) || (userName.trim().equals(
        		(MyMapActivity.strMyUserName).trim()))){

              strIsown = "1";
              deleteCheckinRecord.setVisibility(View.VISIBLE);
              contentTextViewTitle.setText(strMeText + "\uff1a");
		      contentTextView.setText(strMsg);
		      
              trackinBottom.setOnClickListener(new View.OnClickListener(){
  				@Override
				public void onClick(View v) {
            	   // Request code 31 is the one onActivityResult checks, together with result code
            	   // 31, before taking the edited message.
            	   Intent  i  = new Intent();
            	   
                  // Only the id, address and message are passed to the editor.
                  CheckInformation info1 =  new CheckInformation(); 
                   
                  info1.setTcrid(strTcrid); 
                  info1.setAddress(strCheckInAddress);
                  info1.setMsg(strMsg);
                  
                  Bundle declareBundle = new Bundle();
              	
      	        declareBundle.putSerializable(EDIT_INFO, info1);
      	        
      	        i.putExtras(declareBundle);
                  i.setClass(CheckInMapActivity.this, EditCheckInActivity.class);
                  startActivityForResult(i, 31);
				}
              	
              }); 
              
        }else{
        	
        	strIsown = "0";
        	deleteCheckinRecord.setVisibility(View.GONE);
        	contentTextViewTitle.setText(userName + "\uff1a");
	        contentTextView.setText(strMsg);
	    }
        
        // Sized four so that index 0 and the last index exist (and are null) when the URL is
        // empty. When the URL is split, its last part is the cached file name, as the loader
        // saves it. An own path without an avatar ("/") splits into no parts.
        String [] urlParts = new String[4];

        // An empty URL skips the file lookup and shows the default avatar. "myself" and any other
        // URL are split so that their last part names the cached file; for example, "x/y.png"
        // looks for "y.png" under the cache folder.
        if(!"".equals(strUrl)){
    
        	 // "myself" stands for the signed-in user's own picture. upn is used unless it is
        	 // empty or equal to MyMapActivity.strFileName. Like a friend's url, it becomes a path
        	 // under updns/upsd.
        	 if(strUrl.equals("myself")){
             
    			   // From here strUid is the signed-in user's id, which is also the uid that
    			   // deleteCheckInRecordFuction sends.
    			   strUid =  HttpGetServerData.strUid;
    			    
        		   if(!"".equals(GlobalVariables.upn) && 
        				   !(GlobalVariables.upn.equals(MyMapActivity.strFileName))){
        			   
        			   strUrl =  GlobalVariables.uptd + "/" + GlobalVariables.upn;  
        		   }else{
        		   
        		       strUrl =  GlobalVariables.uptd + "/" + MyMapActivity.strFileName;  
        		      
        		   }
        		   
        		   urlParts = strUrl.split("/");
        			 
        	  }else{
        		   
        		   urlParts = strUrl.split("/");
        		   
        	  }
        	
        }else{
        	
        	// Already null; setting them makes the check below fail on purpose, so the default
        	// avatar branch runs.
        	urlParts[0] = null;
        	urlParts[3] = null;
        }
    
        
        AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

        
        // All three checks must pass before a cached file is tried. A path with a leading "/"
        // still passes, because its first part is "" rather than null.
        if(urlParts.length > 0 && urlParts[urlParts.length - 1] != null && urlParts[0] != null){
        	 // Always true on this first pass, because the field is not set before this point.
        	 if(cachedImage == null){
        		 
           	    // The SD card folder is used when a card is present; otherwise the app's own
           	    // folder is used.
           	    if(AsyncImageLoader.isHaveSdCard()){
           	    	
					cachedImage = 
							BitmapFactory.decodeFile(AsyncImageLoader.sdcard_path + urlParts[urlParts.length - 1]);

           	    }else{
           	    	
           	    	cachedImage = 
							BitmapFactory.decodeFile(AsyncImageLoader.path + urlParts[urlParts.length - 1]);
           	    }      
        	 }
            
           
            if(cachedImage != null){

            	headImg = cachedImage;
            	headImageView.setImageBitmap(
    					ImageUtils.getRoundedCornerBitmap(cachedImage, 35));
    
            }else{
            	
            	// The download URL uses the whole relative URL, while the cache lookup above used
            	// only its last part.
            	String strPicUrl = GlobalVariables.updns + "/" + GlobalVariables.upsd 
                        + "/" + strUrl;
                
                // A non-null return is shown at once. A null return shows the default avatar until
                // the callback sets the downloaded one. The uid and position 0 are passed with the
                // request.
                cachedImage = asyncImageLoader.loadDrawable(
                		strUid, 0, strPicUrl,    
                		new AsyncImageLoader.ImageCallback() {
                           @Override 
               			   public void imageLoaded(Bitmap imageDrawable, int position) {

               			      headImg = imageDrawable; 
               			      headImageView.setImageBitmap(
               			    		ImageUtils.getRoundedCornerBitmap(imageDrawable, 35));               			   
               		    }
               
                     },true); 
                
            	 if(cachedImage == null){
            		 
            		 headImg = CheckInFootPrintActivity.headBitmap;
            		 headImageView.setImageBitmap(
    					ImageUtils.getRoundedCornerBitmap(CheckInFootPrintActivity.headBitmap, 35));
                    
                 }else{
                	 
                	 headImg = cachedImage;
                	 headImageView.setImageBitmap(
      					ImageUtils.getRoundedCornerBitmap(cachedImage, 35));
                 }
            }
           
            
        }else{

    		headImg = CheckInFootPrintActivity.headBitmap;
			headImageView.setImageBitmap(
					ImageUtils.getRoundedCornerBitmap(CheckInFootPrintActivity.headBitmap, 35));
        }
        
        // Needs markDrawable and mapOverlays, both set above, and the latitude and longitude
        // strings from the record.
        refreshOverlays();
        
        // The field does not take focus when the screen opens. The first touch-down turns focus
        // on, and returning false lets the EditText still handle that touch.
        supportEditText.setFocusableInTouchMode(false);

        supportEditText.setOnTouchListener(new View.OnTouchListener() {
        	@Override
        	public boolean onTouch(View v, MotionEvent event){
               
        		if (event.getAction() == MotionEvent.ACTION_DOWN) {
        			
        			supportEditText.setFocusableInTouchMode(true);
        		}
        		
        		return false;
        	}
        });   
        
        // Caps the comment at 30 characters by deleting input past the limit and restoring the
        // cursor.
        supportEditText.addTextChangedListener(new TextWatcher() {
        	private CharSequence temp;//监听前的文本
        	private int selectionStart ;
        	private int selectionEnd ;
        	@Override
        	public void beforeTextChanged(CharSequence s, int start,
        			int count, int after) {
        		temp = s;
        	}

        	@Override
        	public void onTextChanged(CharSequence s, int start,
        			int before, int count) {

        	}

        	@Override
        	public void afterTextChanged(Editable s) {
        		selectionStart = supportEditText.getSelectionStart();
        		selectionEnd = supportEditText.getSelectionEnd();
        		// temp is the sequence passed to beforeTextChanged. When it is longer than 30, the
        		// range from one before the selection start to the selection end is removed; with
        		// the cursor at 31, that is index 30, the character just typed.
        		if (temp.length() > 30) {
        			ShowDialog.toastContent(CheckInMapActivity.this,
        					greater_than_20);
        			s.delete(selectionStart-1, selectionEnd);

        			int tempSelection = selectionStart;
        			supportEditText.setText(s);
        			supportEditText.setSelection(tempSelection);
      
        		}
        	}
        });
        
        // The text is read at click time and passed to the thread. The SUPPORT_ADD case later
        // reads the field again to build the new row.
        submitSupportButton.setOnClickListener(new View.OnClickListener() {
 		   
  			@Override
  			public void onClick(View arg0) {
  				
  				if(!isSubmit){
  					
  	  	            final String text = supportEditText.getText().toString();
  	  		
  		            // An empty entry only shows a toast; no request or dialog follows.
  		            if( text.isEmpty() ){
  			           String tipContent = getString(R.string.contentnull);
  			           ShowDialog.toastContent(CheckInMapActivity.this, tipContent);
  		            }else{
  		            	if(null != loadingProgressDialog){
  		            	   loadingProgressDialog.show();
  		                }
  		            	
  		            	new Thread(new Runnable() {
        		            public void run() { 

        			            commentFuction(text);
        		            } 
        	            }).start();
  		            }
  	  	            
  				}
 	  
  			}
 		});   
        
        deleteCheckinRecord.setOnClickListener(new View.OnClickListener(){

 			@Override
 			public void onClick(View v) {

 		        // The positive slot carries the cancel label and only dismisses. The negative slot
 		        // carries the confirm label and starts the delete thread. No progress dialog is
 		        // shown for a delete.
 		        new AlertDialog.Builder(CheckInMapActivity.this)
 		                .setTitle(getString(R.string.tip))
 		                .setMessage(getString(R.string.delete_record_text))
 		                   .setPositiveButton(getString(R.string.cancel),
 		                		   new DialogInterface.OnClickListener() {
 		                       public void onClick(DialogInterface dialog, int whichButton) {

 		                               dialog.dismiss();			

 		                         }
 		                   })
 		                   .setNegativeButton(getString(R.string.confirm),
 		                		   new DialogInterface.OnClickListener() {
 		                       public void onClick(DialogInterface dialog, int whichButton) {

 		                           dialog.dismiss(); 

 		                           new Thread(new Runnable() {
 		  		                     public void run() {
 				
 		  		    	                 deleteCheckInRecordFuction();
 				
 		  		                     } 
 		  	                       }).start();
 		  	    
 		                      }
 		                   })
 		             .show();  
 				
 			}
 		});   
    
        // Result code 32 is also set by the Back key and by a successful delete, so the caller
        // gets the same code on every exit path.
        backButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent it = new Intent();
				
				setResult(32,it);
                
				finish();
				
			}  

		});  

        
        // First page: nflag 0 and page 0. The result arrives as GET_MORE while isFirst is still
        // true.
        new Thread(new Runnable() {
            public void run() { 
        	    getCommentDataFuction(0, 0);
            } 
    
        }).start();
        
    }
    
    
    /**
     * Sends a like for the record and posts PRAISE_ADD with the JSON text, or FILL_LIST when no
     * result comes back. The parameter has the same name as the field and is given the same value.
     */
    private void praiseFuction(String strTcrid){

    	isPraise = true;
	    // Name and user are passed through replaceSpecialCharacter before being put into the query
	    // string.
	    String name =  HttpGetServerData.replaceSpecialCharacter(HttpGetServerData.strUserName);
	    String user = HttpGetServerData.replaceSpecialCharacter(HttpGetServerData.strUser);
        
	    String strHttpUrl = GlobalVariables.HTTP_URL + GlobalVariables.CHECKOUT_RECORD + "?act=addcp" +
	    		"&tcrid=" + strTcrid + "&uid=" + HttpGetServerData.strUid + "&name=" + name +
	    		"&user=" + user;
	    NetworkResult networkResult = null;
		try {
			// An IOException is only logged and leaves networkResult null, so the FILL_LIST branch
			// below runs.
			networkResult = HttpGetServerData.getHttpURLConnection(strHttpUrl, 2);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// The message targets nhandler, so its handling runs on the main thread even though this
		// method runs on a worker thread.
		Message msg=Message.obtain(nhandler);
	    
		if(null != networkResult){
	    	String strResult = networkResult.getResult(); 
			
	    	if((null != strResult)){
	    		// The server's &quot; entities are turned back into quotes so the handler can
	    		// parse the text as JSON.
	    		strResult = HttpGetServerData.replace(strResult,"&quot;","\"");
			    msg.what = PRAISE_ADD;
			    msg.obj = strResult;
			}else{
				 // Clearing the flag on failure lets the user tap like again.
				 isPraise = false;
				 msg.what = FILL_LIST;
		    }
	    }else{
	    	 isPraise = false;
			 msg.what = FILL_LIST;
	    }
		
	    msg.sendToTarget(); 
	}
    
    /**
     * Loads one page of comments. nflag 0 starts from scratch, and any other value continues from
     * the position FillList kept after the previous page.
     */
    private void getCommentDataFuction(int nflag, int page){
		// The field is reset so a failed call leaves no old page text behind.
		strResult = null; 
		String strIft = "";
		String strTime = "";
		if(nflag == 0){
			
			strIft = "1";
			strTime = "0";
			
		}else{
			// Later pages depend on strSltime and strIfl, which the previous
			// FillList.setCommentList call left behind, so the first page must have been parsed.
			strTime = FillList.strSltime;
			strIft = FillList.strIfl;
		}
        
		String strHttpUrl = GlobalVariables.HTTP_URL + GlobalVariables.CHECKOUT_REVIEW + "?act=getrd" +
			    "&tcrid=" + strTcrid + "&ift=" + strIft + "&sltime=" + strTime + "&p=" + page;
		NetworkResult networkResult = null;
		try {
			networkResult = HttpGetServerData.getHttpURLConnection(strHttpUrl, 2);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		Message msg=Message.obtain(nhandler);
	   
		if(null != networkResult){
	    	strResult = networkResult.getResult(); 
			
	    	if((null != strResult)){
	    		strResult = HttpGetServerData.replace(strResult,"&quot;","\"");
	    	    // The list and TotalNumber are updated here on the worker thread, before GET_MORE
	    	    // is posted. For example, a first page of 10 and a second of 7 make TotalNumber
	    	    // 17.
	    	    supportContentList = FillList.setCommentList(
			    		 supportContentList, strResult, nflag);
			    TotalNumber = TotalNumber + FillList.comment_count; 
			    msg.what = GET_MORE;
			}else{
				
				msg.what = FILL_LIST;
		    }
	    }else{
	    	 
			 msg.what = FILL_LIST;
	    }
		
	    msg.sendToTarget(); 
    }
     
    /**
     * Posts a comment and sends SUPPORT_ADD with the JSON text, or FILL_LIST when nothing comes
     * back.
     */
    private void commentFuction(String strComment){
    	isSubmit = true;
	    String text =  HttpGetServerData.replaceSpecialCharacter(strComment);
	    // The record id goes in the tcid parameter here, and the comment text is escaped like the
	    // name and user fields.
	    String strHttpUrl = GlobalVariables.HTTP_URL + GlobalVariables.CHECKOUT_REVIEW + "?act=addrd" +
	    		"&tcid=" + strTcrid + "&uid=" +HttpGetServerData.strUid + "&name=" + 
	    		HttpGetServerData.replaceSpecialCharacter(HttpGetServerData.strUserName) + "&user=" +
	    		HttpGetServerData.replaceSpecialCharacter(HttpGetServerData.strUser) +
	    		"&isown=" + strIsown + "&review=" + text;
	    NetworkResult networkResult = null;
		try {
			networkResult = HttpGetServerData.getHttpURLConnection(strHttpUrl, 2);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		Message msg=Message.obtain(nhandler);
	    
		if(null != networkResult){
	    	String strResult = networkResult.getResult(); 
			
	    	if((null != strResult)){
	    		strResult = HttpGetServerData.replace(strResult,"&quot;","\"");
			    msg.what = SUPPORT_ADD;
			    msg.obj = strResult;
			}else{
				// Clearing the flag on failure allows another submit.
				isSubmit = false;
				msg.what = FILL_LIST;
		    }
	    }else{
	    	 isSubmit = false;
			 msg.what = FILL_LIST;
	    }
		
	    msg.sendToTarget(); 
    }
    
    /**
     * Asks the server to delete this record, identified by uid, record id and creation time.
     * COMMENT_UP is sent in every case, and a null obj means no reply, which the handler reports
     * as a failed delete.
     */
    private void deleteCheckInRecordFuction() {
	    String strHttpUrl = GlobalVariables.HTTP_URL + GlobalVariables.CHECKOUT_RECORD + "?act=delrd" +
	    		"&uid=" + strUid + "&tcrid=" + strTcrid + "&ctime=" + strCtime;
	    String strResult = null;
	    NetworkResult networkResult = null;
		try {
			networkResult = HttpGetServerData.getHttpURLConnection(strHttpUrl, 2);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if(null != networkResult){
	    	strResult = networkResult.getResult(); 
			
		}

		Message msg=Message.obtain(nhandler);
		msg.what = COMMENT_UP;
		msg.obj = strResult;	 
        msg.sendToTarget();  
		
	}
    
    /**
     * Row views looked up once per inflated row and stored as its tag, so recycled rows skip
     * findViewById.
     */
    public final class ViewHolder{  
        public TextView content, name, date;  
        public ImageView headImg;  
    }
    
    /**
     * Builds a fresh "more" footer and loading footer on each call, decides whether the "more"
     * footer belongs on the list, and hooks up both the button and the scroll-to-end trigger for
     * the next page.
     */
    public void getMore(){
    	
    	loadingLayout = new LinearLayout(CheckInMapActivity.this);
	    loadingLayout.setOrientation(LinearLayout.HORIZONTAL);
	    
	    searchLayout = new LinearLayout(CheckInMapActivity.this);
	    searchLayout.setOrientation(LinearLayout.HORIZONTAL);
	    
	    final Button myButton = new Button(this);
	    myButton.setText(getString(R.string.more));
	    myButton.setTextSize(20);
	    myButton.setTextColor(Color.BLACK);
	    
	    myButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
	   		 ViewGroup.LayoutParams.FILL_PARENT));
	    myButton.setBackgroundResource(R.drawable.center_cell_bg_selector);
	    myButton.setGravity(Gravity.CENTER);
	    
	    searchLayout.addView(myButton, 
	   		new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
				   ViewGroup.LayoutParams.FILL_PARENT));
	   
	    searchLayout.setGravity(Gravity.CENTER);
	    
	    progressBar = new ProgressBar(this);
	    progressBar.setPadding(0, 10, 0, 10);
	    progressBar.setBackgroundResource(R.drawable.myprogressbar);
	   
	    loadingLayout.addView(progressBar, 
   		 new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
   				 ViewGroup.LayoutParams.WRAP_CONTENT));
   	
	    TextView textView =new TextView(this);
	    textView.setText(getString(R.string.loading));
	    textView.setTextSize(16);
	    textView.setTextColor(Color.BLACK);
    
	    textView.setLayoutParams(new ViewGroup.LayoutParams(
   		 ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    textView.setGravity(Gravity.CENTER);
	    textView.setPadding(20, 0, 0, 0);
	   
	    loadingLayout.addView(textView,  new LinearLayout.LayoutParams(
	    		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
	    
	    loadingLayout.setGravity(Gravity.CENTER);
       
	    loadingLayout.setBackgroundColor(Color.parseColor("#eaf1f9"));
	    
	    // More comments loaded than the adapter's count means there are rows left to show. For
	    // example, TotalNumber 10 with count 10 adds the button, but only if the list has no
	    // footer yet.
	    if(TotalNumber >= supportAdapter.count){
	    	
	    	if(supportListView.getFooterViewsCount() <= 0){
	    		supportListView.addFooterView(searchLayout,null,false);
	    	}
	    	
	    }else{
	    	
	    	supportListView.removeFooterView(searchLayout);
	    }
	   
	    myButton.setOnClickListener(new View.OnClickListener()//添加点击按钮  
        { 
			@Override
			public void onClick(View v) {
				
				// Swaps the button footer for the loading footer and lets nhandler start the page
				// request.
				supportListView.removeFooterView(searchLayout);
				supportListView.addFooterView(loadingLayout,null,false);
				
				Message msg=Message.obtain(nhandler);
				msg.what = PAGE_ADD;
                
			    msg.sendToTarget();   
			    
            }  
		});  
	    
	    supportListView.setOnScrollListener(new AbsListView.OnScrollListener(){
 			 
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Index of the last visible row, counting the footer row.
				lastItem = firstVisibleItem + visibleItemCount - 1;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// With count rows at indexes 0 to count-1, the footer sits at index count. With
				// count 10, reaching row 10 at rest requests the next page once, because isNext is
				// cleared until that page arrives.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE 
						&& lastItem == supportAdapter.count && isNext) {
					
					isNext = false;
					supportListView.removeFooterView(searchLayout);
					supportListView.addFooterView(loadingLayout,null,false);
			    	
					Message msg=Message.obtain(nhandler);
					msg.what = PAGE_ADD;
		            
				    msg.sendToTarget(); 
				}
	
			}}); 
	    
	    // After the first later page, isFlash is false and notifyDataSetChanged refreshes the list
	    // instead of setting the adapter again.
	    if(isFlash){
	   	    supportListView.setAdapter(supportAdapter); 
	    }
    
    }
     
     
    /**
     * Shows at most count comments, growing by ten per loaded page, and fills each row's text and
     * avatar from supportContentList.
     */
    public class SupportContentAdapter extends BaseAdapter { 
    	/**
    	 * ListSize is refreshed from the list in each getView call.
    	 */
    	int count = 10,ListSize = 0; 
    	AsyncImageLoader asyncImageLoader  = new AsyncImageLoader();
    	Bitmap cachedImage = null;
    	
        @Override  
        public int getCount() { 
        	
            // The smaller of count and TotalNumber; for example, count 20 with 17 loaded shows 17
            // rows.
            return count <= TotalNumber ?  count : TotalNumber;   
        
        }  
      
        @Override  
        public Object getItem(int position) {  
        	
            // Returns the position itself, capped at TotalNumber, not the row's map.
            return position <= TotalNumber ?  position : TotalNumber; 
        
        }  
      
        @Override  
        public long getItemId(int position) {  
            return position;  
        
        }  
      
        @Override  
        public View getView(int position, View convertView, ViewGroup parent) { 
      

        	if(supportContentList != null){
        		// Read on every call because the list can change between calls.
        		ListSize = supportContentList.size();
        	}

        	
        	ViewHolder holder = null;  
            if (convertView == null) {  
              	
                holder=new ViewHolder();   
                 
                convertView = LayoutInflater.from(getApplicationContext()).
      	        		inflate(R.layout.support_friendlist, null);

                holder.content = (TextView)convertView.findViewById(R.id.supportContent);
                holder.name = (TextView)convertView.findViewById(R.id.supportName);
                holder.date = (TextView)convertView.findViewById(R.id.supportDate);
                holder.headImg = (ImageView)convertView.findViewById(R.id.evaulateImg); 
          
                convertView.setTag(holder);  
          
            }else {  
          
                holder = (ViewHolder)convertView.getTag();  
            }
            
            // Rows at or past the list size are returned as they are, without being filled.
            if(position < ListSize){
            	
            	 String strDate  = supportContentList.get(position).get("date").toString();
            	 String strContent  = supportContentList.get(position).get("review").toString();
            	 String strName  = supportContentList.get(position).get("name").toString();
                 String strImgUrl = supportContentList.get(position).get("url").toString();
                 String strFriendUid = supportContentList.get(position).get("uid").toString();
            	       
            	 // The viewer's own comments show the "me" text instead of their name.
            	 if(strName.trim().equals((MyMapActivity.strMyUserName).trim())){
            		    
            		   strName = strMeText;
                  }
            	
            	 holder.name.setText(strName);
    		     holder.date.setText(strDate);
    	         holder.content.setText(strContent);
    	         // Reset for each row, so every row checks its own cached file rather than reusing
    	         // the previous row's bitmap.
    	         cachedImage = null;
    	         // The download callback finds the avatar of this row by its position.
    	         holder.headImg.setTag(position);
    	         
    	         // Same avatar path rules as the header in onCreate: empty means the default
    	         // avatar, and "myself" becomes the signed-in user's path.
    	         String [] urlParts = new String[4];
    
    	         if(!"".equals(strImgUrl)){
    	    
    	        	 if(strImgUrl.equals("myself")){
    	           	
    	    			  strFriendUid =  HttpGetServerData.strUid;
    	    			  if(!"".equals(GlobalVariables.upn) && 
    	               				!(GlobalVariables.upn.equals(MyMapActivity.strFileName))){
    	            			   
    	            			   strImgUrl =  GlobalVariables.uptd + "/" + GlobalVariables.upn;  
    	            	   }else{
    	    		           strImgUrl =  GlobalVariables.uptd + "/" + MyMapActivity.strFileName;  
    	    		      
    	    		       }
    	    		        
    	    		       urlParts = strImgUrl.split("/");
    	    			 
    	        	 }else{
    	        		   
    	        		urlParts = strImgUrl.split("/");
    	        		   
    	        	 }
    	        	
    	         }else{
    	        	
    	        	urlParts[0] = null;
    	        	urlParts[3] = null;
    	         }
    	         
                 if(urlParts.length > 0 && urlParts[urlParts.length - 1] != null && urlParts[0] != null){
               	    
               	    if(cachedImage == null){
               	    	
               	    	if(AsyncImageLoader.isHaveSdCard()){
							cachedImage = BitmapFactory.decodeFile(
									AsyncImageLoader.sdcard_path + urlParts[urlParts.length - 1]);

               	    	}else{
               	    		
               	    		cachedImage = BitmapFactory.decodeFile(
									AsyncImageLoader.path + urlParts[urlParts.length - 1]);
               	    	}     
               	    }
               	   
                  
                    if(null != cachedImage){
                    	
                    	holder.headImg.setImageBitmap(
          					ImageUtils.getRoundedCornerBitmap(cachedImage, 35));
                    
                    }else{
                    
                    	String strPicUrl = GlobalVariables.updns + "/" + GlobalVariables.upsd 
                                + "/" + strImgUrl;
                  
                    	// The row's position is passed to the loader and handed back to the
                    	// callback, which uses it to find the row's image view.
                    	cachedImage = asyncImageLoader.loadDrawable(
                    			strFriendUid, position, strPicUrl, 

                        		new AsyncImageLoader.ImageCallback() {
									     
											@Override
											public void imageLoaded(final Bitmap imageDrawable,
													int position) {  
												
												// findViewWithTag matches by equals, so the boxed
												// position matches the Integer tag set on the row's
												// image.
												ImageView imageViewByTag = 
														(ImageView) supportListView.findViewWithTag(position);
												
												// the row may no longer be on screen
												if(imageViewByTag != null){
													imageViewByTag.setImageBitmap(
               			    		            ImageUtils.getRoundedCornerBitmap(imageDrawable, 35));
												}
								
											}
								 }
                        			
                    	 ,true);
                    	
                       // The default avatar is shown until the download callback replaces it.
                       if(null == cachedImage){
	                              
                          holder.headImg.setImageBitmap(
	          					ImageUtils.getRoundedCornerBitmap(
									 CheckInFootPrintActivity.headBitmap, 35));
                                  
                        }else{
                         	 
          					holder.headImg.setImageBitmap(
          							ImageUtils.getRoundedCornerBitmap(cachedImage, 35));
                        }
                   
                    }          	
    
      
                }else{
                	
                    holder.headImg.setImageBitmap(
					ImageUtils.getRoundedCornerBitmap(CheckInFootPrintActivity.headBitmap, 35));
                }
            }
            
            return convertView;
        }  
      
    }   
         
    /**
     * Created as a field while the activity is built, so it handles messages on the main thread.
     * Every view update after a network call goes through this switch.
     */
    Handler nhandler=new Handler(){ 

	    @Override
	    public void handleMessage(Message msg) {
		
		    switch(msg.what){
		    
			    // Pages are numbered from 0 for the first load, so the first "more" request asks
			    // for page 1, then page 2, and so on.
			    case PAGE_ADD:
			    	isFirst = false;
				    nPage++;
				     
				   new Thread(new Runnable() {
			          public void run() { 
			        	  
			        	  getCommentDataFuction(1, nPage);
				    
		       	      } 
	        	   }).start();
	        	         
			    break;
			    
			    // On a "1" result, the new comment is put first in the list, the input is cleared,
			    // and the comment count in the record list is raised. Any other result shows the
			    // failure toast.
			    case SUPPORT_ADD:
	         		if(null != loadingProgressDialog&&loadingProgressDialog.isShowing()){
	         			loadingProgressDialog.dismiss();
	                }
	         		
	        	    String strResult = (String) msg.obj;
					
					if(strResult != null){
						
						// Cleared before parsing, so a malformed reply still lets the user submit
						// again; a JSONException is only logged.
						isSubmit = false;
				    	JSONTokener jsonParser = new JSONTokener( strResult);
						try {
							
							JSONObject jsonResult = (JSONObject) jsonParser.nextValue();
							String tempResult = jsonResult.getString("result");
                         	 
		                         	if(tempResult.equals("1")){

		    		                     Map<String, Object> map = new HashMap<String, Object>();
					                    
		    		                     // Uses the FillList today prefix plus a time string, so
		    		                     // the new row shows a date without reloading.
		    		                     String date = FillList.strToday + CheckUserInfo.getSystemTime(5);
		    		                	
		    	                	     map.put("name",MyMapActivity.strMyUserName);
		    	                	     map.put("date",date);
		    	                	     // The field still holds the submitted text here, because
		    	                	     // it is cleared only further down.
		    	                	     map.put("review",supportEditText.getText().toString());
		    	                	     map.put("uid",HttpGetServerData.strUid);
		    	                	     // "myself" makes getView resolve the row's avatar to the
		    	                	     // signed-in user's picture.
		    	                	     map.put("url","myself");
		    	                	     
		    	                	     if(supportContentList.size()>0){
		    	                	    	 
		    	                	    	 // The list is rebuilt in place with the new row
		    	                	    	 // first, so the adapter, which reads the same object,
		    	                	    	 // sees the new order.
		    	                	    	 List<Map<String, Object>> tempSupportContentList = 
		    	                	    			 new ArrayList<Map<String, Object>>();
		    	                	    	 tempSupportContentList.add(map);
		    	                	    	 tempSupportContentList.addAll(supportContentList);
		    	                	    	 
		    	                	    	 supportContentList.clear();
		    	                	    	 supportContentList.addAll(tempSupportContentList);

		    	                	     }else{
		    	                	    	 
		    	                	    	supportContentList.add(map);
		    	                	     }
		    	                	     
		    	                	    // For example, 17 loaded plus the new one gives 18. The
		    	                	    // adapter's count is not raised, so with count 10 only the
		    	                	    // first ten rows, the newest first, are shown.
		    	                	    TotalNumber = supportContentList.size();
		    	                	     
		    	                	    supportListView.setAdapter(supportAdapter);
		    	                	     
							
							        supportEditText.setText("");
							        
							        if(shownResult.isShown()){
							        	shownResult.setVisibility(View.GONE);
							        }  
							        
							        ShowDialog.toastContent(CheckInMapActivity.this,review_success_text);
							        
							        CheckInFootPrintActivity.isNeedRefresh = true;
							        // Finds the record by id from the end of the shared list and
							        // raises its review count. An empty count becomes 1, "3"
							        // becomes 4, and only the first match is changed.
							        if(!CheckInFootPrintActivity.list.isEmpty()){

				                    	for(int i=CheckInFootPrintActivity.list.size()-1; i >= 0; i--){

				   	                        String tcrid = (CheckInFootPrintActivity.list.get(i).get("id").toString());
				   	                        
				   	                        if(tcrid.equals(strTcrid)){
				   	                        	
				   	                        	String creview = CheckInFootPrintActivity.list.get(i).get("creview").toString();
				   	                        	int ncreview = 0;
				   	                        	
				   	                        	if(!("").equals(creview)){
				   	                        		ncreview = Integer.parseInt(creview);
				   	                        	}
				   	                            ncreview ++;
				   	                        	
				   	                        	CheckInFootPrintActivity.list.get(i).put("creview", ncreview);
				   	                            break;
				   	                        }
				                    	 }
			                    
							       }
							        
		                        }else{
 
		                        	ShowDialog.toastContent(CheckInMapActivity.this, review_fail_text);
		                        }
		                        
	                        }catch(JSONException e){
		                         
		                         e.printStackTrace();
	                        }
	                }
				
					break;
				    
			    // Handles the delete result. On "1", the record is removed from the shared list,
			    // the caller is told to refresh, and the screen closes with code 32. A null reply
			    // or any other result shows the failure toast.
			    case COMMENT_UP:
	        	    String strRet = (String) msg.obj;
					
					if(strRet != null){

				    	JSONTokener jsonParser = new JSONTokener( strRet);
						try {
							JSONObject jsonResult = (JSONObject) jsonParser.nextValue();
							String tempResult = jsonResult.getString("result");
                         	 
	                         	if(tempResult.equals("1")){    	                	     
	                         		
	                         		if(!CheckInFootPrintActivity.list.isEmpty()){
	            
	                              	for(int i=CheckInFootPrintActivity.list.size()-1; i >= 0; i--){
	            
	                      	            String tcrid = CheckInFootPrintActivity.list.get(i).get("id").toString();
	                      	             
	                      	            if(tcrid.equals(strTcrid)){

	                          	            // Only the first match from the end is removed.
	                          	            CheckInFootPrintActivity.list.remove(i);
		                                    break;
		                                }
	                              	}
	                         		}
	                         		
	                         		ShowDialog.toastContent(CheckInMapActivity.this, delete_record_success);
	                         		CheckInFootPrintActivity.isNeedRefresh = true;
						             
	                         		Intent it = new Intent();
	                     	        setResult(32, it);
	                     	        finish();
	
		                            
		                        }else{
 
		                        	ShowDialog.toastContent(CheckInMapActivity.this, delete_record_fail);
		                        }
		                        
	                        }catch(JSONException e){
		                         
		                         e.printStackTrace();
	                        }
	                }else{
		                
		                ShowDialog.toastContent(CheckInMapActivity.this, delete_record_fail);
		           }
					
				break;
			    
			    // Sent on any failed request; it only closes the dialog, with no message to the
			    // user.
			    case FILL_LIST:
	                
				    if((null != loadingProgressDialog)&&loadingProgressDialog.isShowing()){
		         			loadingProgressDialog.dismiss();
					}
	              
				break;
			    
			    // The first page shows "no comments", or attaches the adapter, adding the "more"
			    // footer when there are 10 or more. Later pages remove the loading footer, show
			    // ten more rows and, when the total is a multiple of ten, offer "more" again.
			    case GET_MORE:
			     
			        if(isFirst){
			        	
			        	 if(TotalNumber == 0){
			        		 
			        		 String noSupport = getString(R.string.no_support);
							 shownResult.setVisibility(View.VISIBLE);
							 shownResult.setText(noSupport); 
			        		 
			        	 }else{
			        	  
				             // Ten or more on the first page means another page may exist, so
				             // getMore adds the button and attaches the adapter.
				             if(10 <= TotalNumber){ 
					    
			                 	 getMore();
				            }else{ 
			            	 
				                supportListView.setAdapter(supportAdapter);
				            
				            }
			           
			        	 }
			           
			        }else {  
					 
				         supportListView.removeFooterView(loadingLayout);
					             
				         supportAdapter.count += 10;
					        
				         isNext = true;
					        
				         supportAdapter.notifyDataSetChanged();
					        
		                 isFlash = false;
					        
    					 // A page that leaves the total on a multiple of ten, for example 20, may
    					 // have more behind it. A total of 27 means the last page was partial, so
    					 // no footer is added.
    					 if(TotalNumber%10 == 0){
    						 
    					      getMore();
					     }
			        }

			        break; 
			        
			    // On a "1" result, the matching record in the shared list gets lpraise "1" and
			    // cpraise raised by one, and the button shows the new count. For example, "4"
			    // becomes 5.
			    case PRAISE_ADD:
			    	
			    	if(null != loadingProgressDialog&&loadingProgressDialog.isShowing()){
		         			loadingProgressDialog.dismiss();
					}
			    	
		    	    String strRetPraise = (String) msg.obj;
				
					if(strRetPraise != null){
						
						isPraise = false;
						
				    	JSONTokener jsonParser = new JSONTokener( strRetPraise);
						try {
							
							JSONObject jsonResult = (JSONObject) jsonParser.nextValue();
							String tempResult = jsonResult.getString("result");
                         	 
	                         	if(tempResult.equals("1")){    	                	     
	                         		
	                         		 for(int i=0; i < CheckInFootPrintActivity.list.size(); i++){
		                                 
		                                 String tcrid = CheckInFootPrintActivity.list.get(i).get("id").toString();
		                                 
		                                 if(strTcrid.equals(tcrid)){
		                                	 
		                                	// cpraise must hold a number here; a non-numeric value
		                                	// throws NumberFormatException, which the
		                                	// JSONException catch below does not handle.
		                                	int ncpraise = Integer.parseInt(CheckInFootPrintActivity.list.get(i).
		                                    		get("cpraise").toString());
		                                	
		                                	 ncpraise++;
		                                	 
		                                	 CheckInFootPrintActivity.list.get(i).put("lpraise", "1");
			                            	 CheckInFootPrintActivity.list.get(i).put("cpraise", ncpraise + "");
			                            	 
			                            	 praiseButton.setText(ncpraise + "");
			                            	 // A positive npraise makes later taps show the
			                            	 // "already liked" toast instead of sending again.
			                            	 npraise++;
			                            	 
			                            	 break;
		                                 }
		                            }
	                         		 
	                         		
	                             // The liked style is applied on any "1" result, even when no
	                             // record in the shared list matched.
	                             praiseButton .setBackgroundResource(R.drawable.btn_nike_hover);
	                             praiseImg.setVisibility(View.VISIBLE);
	                             praiseButton.setPadding(CheckInFootPrintActivity.npadding, 0, 0, 0); 
	                       
	                             CheckInFootPrintActivity.isNeedRefresh = true;
	                         		
		                            
		                  }
	                         		
		                  }catch(JSONException e){
		                         
		                         e.printStackTrace();
	                      }
						
	                }
				
				break;
			    
		    }
		    
	    } 
	};
	    
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	
    	// Accepted only from the edit screen (request 31) when it returns code 31 and sets "bool"
    	// to true. The intent is expected to be non-null in that case.
    	if((31 == requestCode) && 
    			(31 == resultCode)){
    		
    		boolean bool = data.getBooleanExtra("bool",false);
    		
    		if(bool){

    			String strNewMsg = data.getStringExtra("new_msg").toString();
    			
    			// Kept in strMsg so the next edit starts from the updated message.
    			strMsg = strNewMsg;
    			contentTextView.setText(strNewMsg);
    			
 	        	CheckInFootPrintActivity.isNeedRefresh = true;
    		}
    		
    	}
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * A map item that can carry a radius and its own fill paint. locationItemizedOverlay draws a
     * circle for it only when the radius is above zero.
     */
    public static class AccuracyRadiusOverlayItem extends OverlayItem {
        /**
         * Alpha for the default fill, out of 255, so the circle stays see-through.
         */
        private static final int ACCURACY_RADIUS_TRANSPARENT = 45;
        private int mAccuracyRadius = 0;
        private Paint mRadiusPen = null;

        public AccuracyRadiusOverlayItem(GeoPoint point, String title, String snippet) {
            super(point, title, snippet);
        }

        public AccuracyRadiusOverlayItem(GeoPoint point, String title, String snippet, int accuracyRadius) {
            super(point, title, snippet);
            mAccuracyRadius = accuracyRadius;
        }

        public void setAccuracyRadius(int accuracyRadius) {
            mAccuracyRadius = accuracyRadius;
        }

        public int getAccuracyRadius() {
            return mAccuracyRadius;
        }

        public void setRadiusPen(Paint paint) {
            mRadiusPen = paint;
        }

        public Paint getRadiusPen() {
            return mRadiusPen;
        }

        /**
         * A new translucent light-blue fill paint on each call, used when an item has no paint of
         * its own.
         */
        public static Paint getDefaultRadiusPen() {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setARGB(ACCURACY_RADIUS_TRANSPARENT, 135, 179, 228);
            paint.setAntiAlias(true);
            return paint;
        }
    }
      
    /**
     * Holds at most one item, because addOverlay clears the list first. It draws the item's radius
     * circle under the marker and opens the popup when the item is tapped.
     */
    class locationItemizedOverlay extends ItemizedOverlay<AccuracyRadiusOverlayItem> {
        List<AccuracyRadiusOverlayItem> items = new ArrayList<AccuracyRadiusOverlayItem>();
        Drawable marker;

        public locationItemizedOverlay(Drawable defaultMarker) {
            super(boundCenter(defaultMarker));
            marker = defaultMarker;
            // populate must follow each change to items, so the base class rereads size and
            // createItem. Here it runs with an empty list.
            populate();
        }
        
        @Override 
        public void draw(Canvas canvas, MapView mapView, boolean shadow) 
        {     
            Projection projection = mapView.getProjection();
            for (AccuracyRadiusOverlayItem item : items) 
            {    
                 if (item.getAccuracyRadius() > 0) 
                 {
                     GeoPoint gpt = item.getPoint();
                     Point pt = new Point();
                     projection.toPixels(gpt, pt);
                     double latitude = gpt.getLatitudeE6();  
                     // metersToEquatorPixels measures at the equator, and Mercator scale grows by
                     // 1/cos(latitude). At 60 degrees, cos is 0.5, so a 100 m radius is drawn as
                     // 200 equator metres.
                     double mercator = Math.cos(Math.toRadians(latitude/1000000));
                     Paint paint = item.getRadiusPen();
                     if (paint == null) 
                     {

                         paint = AccuracyRadiusOverlayItem.getDefaultRadiusPen();
                     }
                     float r = projection.metersToEquatorPixels(Math.round(item.getAccuracyRadius()/mercator)); 
                     Paint paint1 = new Paint();
                     paint1.setARGB(100, 64, 162, 243);
					 paint1.setStyle(Paint.Style.STROKE);
					 float penSize = 2.0f; 
					 
					 // The outline is thinner on screens narrower than 320 pixels.
					 if(320 > GlobalVariables.screenWidth){
						 
						  penSize = 1.0f;
					 }
				     
					 paint1.setStrokeWidth(penSize);
					 paint1.setAntiAlias(true);
					 // The outline is drawn first and the fill over it, both at the same radius.
					 canvas.drawCircle(pt.x, pt.y, r, paint1);
	                 canvas.drawCircle(pt.x, pt.y, r, paint);
                 }
        }
        // The markers are drawn after the circles so they stay on top. Passing false skips the
        // shadow pass.
        super.draw(canvas, mapView, false);
        // boundCenterBottom sets bounds on the drawable it receives. marker is the same object
        // given to boundCenter in the constructor, so later frames anchor it by its bottom centre.
        boundCenterBottom(marker);
        }

        /**
         * Opens the popup at the tapped item with its title, which is the address.
         */
        protected boolean onTap(int i) {
        	GeoPoint gp = items.get(i).getPoint();
        	 popView(
        			 gp  
                    ,items.get(i).getTitle()
                    ,items.get(i).getSnippet());
            return true;
        }

        @Override
        protected AccuracyRadiusOverlayItem createItem(int i) {
            return items.get(i);
        }

        public int size() {
            return items.size();
        }

        /**
         * Replaces any earlier item, so the overlay never holds more than one.
         */
        public void addOverlay(AccuracyRadiusOverlayItem overlay) {
            items.clear();
            items.add(overlay); 
            populate();
        }
    }
    
    /**
     * Puts one marker at the check-in point, replacing all other overlays on the map, centres the
     * map on it and opens the address popup there.
     */
    public void refreshOverlays() {

        // Degrees become integer microdegrees; for example, "31.2304" becomes 31230400. A latitude
        // or longitude that is not a number throws.
        GeoPoint geoPoint = new GeoPoint(
        		(int)(Double.parseDouble(strCheckInLat) * 1E6),
        		(int)(Double.parseDouble(strCheckInLng) * 1E6));
        locationItemizedOverlay checkInLocation = 
	       		new locationItemizedOverlay(markDrawable);
        // A radius of 0 means draw skips the circle for this item.
        tempOverlayItem =   
               new AccuracyRadiusOverlayItem(geoPoint, strCheckInAddress, "", 0);
       
        checkInLocation.addOverlay(tempOverlayItem);
     
        if(null != mapOverlays){
           mapOverlays.clear();    	
        }
        mapOverlays.add(checkInLocation);
        myMapView.getController().animateTo(geoPoint); 
        
        popView(geoPoint, tempOverlayItem.getTitle(),
        		          tempOverlayItem.getSnippet());
    }
    
    public  void init() { 
    	
    	myMapView = (MapView)findViewById(R.id.checkInMap);
      
    	backButton = (ImageView)findViewById(R.id.back);
    	deleteCheckinRecord = (Button)findViewById(R.id.deleteCheckInButton);
    	trackTopTitle = (TextView)findViewById(R.id.trackTitle);
       
    	trackinBottom = (RelativeLayout)findViewById(R.id.checkInBottom);
        supportListView = (ListView)findViewById(R.id.supportListView);
        submitSupportButton = (Button)findViewById(R.id.submitButton);
        supportEditText = (EditText)findViewById(R.id.checkinEditText);
        
    }
    
    public void popView(GeoPoint gp ,
                        String strTitle, 
                        String strName) {
    	
    	  RelativeLayout trackLayout = 
    		(RelativeLayout)findViewById(R.id.trackLayout);
    	  TextView address = (TextView)findViewById(R.id.address);
          GeoPoint point = 
        		  new GeoPoint(gp.getLatitudeE6(), gp.getLongitudeE6());
          MapView.LayoutParams geoLP = (MapView.LayoutParams) detailView.getLayoutParams();
          // 这里的geoPoint是你要显示的位置经纬度（GeoPoint类型，直接用经纬度乘以1E6）
          geoLP.point = point;
          myMapView.updateViewLayout(detailView, geoLP);
          // Shown again even after a tap on its layout hid it.
          detailView.setVisibility(View.VISIBLE);
          
          
          // A null title keeps the address text from the previous call.
          if(null != strTitle){
        	  address.setText(strTitle);
          }
          
          // Any tap on the popup hides it until the next popView or marker tap.
          trackLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {

				detailView.setVisibility(View.GONE);
			}
              
          });	

    } 
    
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
     
    	// Back closes with result 32, the same code as the back button, and still falls through to
    	// super.
    	if(KeyEvent.KEYCODE_BACK == event.getKeyCode()){
    		
     	   Intent it = new Intent();
           setResult(32, it);
           finish();
     		
     	}
    	
       // Home broadcasts "close", and onRestart later sends "open". The home screen is then
       // started directly.
       if(keyCode==KeyEvent.KEYCODE_HOME){
        	
            isClickHome = true;
            Intent intent = new Intent();
            intent.setAction("close");
            this.sendBroadcast(intent);
            Intent i = new Intent(Intent.ACTION_MAIN); 
   		        		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
   	        		i.addCategory(Intent.CATEGORY_HOME); 
   				startActivity(i);
            
       }
         
       return super.onKeyDown(keyCode, event);
    } 
    
	@Override 
	public void onAttachedToWindow() {
	    // Below API 14, this window type is what lets onKeyDown above receive the Home key.
	    if(14 > MyMapActivity.versionSdk){
		    this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
	    }
	   
	}     
       
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    protected boolean isRouteDisplayed() {
       return false;
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	
         // Sent only after leaving through Home, matching the "close" broadcast in onKeyDown.
         if(isClickHome){
        	isClickHome = false;
        	
            Intent intent = new Intent();
            intent.setAction("open");
            this.sendBroadcast(intent);
            
         }
    }
    
    /**
     * Builds an address from geocoder parts. It finds the last entry whose types text is exactly
     * "locality" and joins its long_name with those of every entry before it, with no separator.
     * For parts street, district, city, province, country, it returns city + district + street. It
     * returns "" when there is no list, the list is empty or no locality is found.
     */
    protected String GetAddressFromLatLngTask(String lat, String lng){
    	String 	result ="";

       		    List<Map<String, Object>> list = 
    			GpsLocation.geocodeAddr(lat, lng,strLanguage);

       		    if (null != list && !list.isEmpty()) {

	       		    StringBuffer buffer = new StringBuffer();
				    String strLocality = "";
				 
				    for(int i = list.size()-1; i >= 0; i--){
                       
                        strLocality = list.get(i).get("types").toString();
                    
                        if("locality".equals(strLocality)){
                           
                        	for(int j = i; j >= 0; j--){                    	
                                buffer.append(list.get(j).get("long_name")); 
                             
                            }
                            
                        	break;
    	             	}
    			    }
				   
				    result = buffer.toString();
    	    }
		
            return result; 
	    }
 }
