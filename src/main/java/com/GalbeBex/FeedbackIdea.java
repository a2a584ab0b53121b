/*
 * Shows a paged list of feedback entries fetched from the server, ten at a time, and lets a user
 * open a screen to write new feedback. A Handler drives loading by message code: 5 fetches from
 * offset 0 behind a progress dialog, 1 fetches the next page at offset adapter.count, and 3 only
 * closes the dialog when offline. DownloadTask parses each reply into the shared list and
 * TotalNumber, then shows an empty notice, builds the "load more" footer through getMore, or
 * raises adapter.count by ten. MyAdapter draws rows from list, capped by adapter.count and
 * TotalNumber.
 */
package com.GalbeBex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeedbackIdea extends Activity {
    
	LinearLayout searchLayout = null;
	LinearLayout loadingLayout = null;
	LinearLayout headerView = null;
	
	TextView titleTextView = null;
	private ListView mListView = null;
	private ImageView cancelButton = null;
	private Button writeFeedbackButton = null;
	private String strResult = "";
	
	int id = 0;
	/**
	 * Total entries reported by the server, copied from FillList.TotalNumber after each download;
	 * paging and getCount compare against it.
	 */
	int TotalNumber = 0;
	/**
	 * How many entries the next page will add: ten, or fewer on the last page.
	 */
	int nLeaveData = 0;
	int nCurrentPage = 0;
	int nTotalPage = 0;
	int screenWidth = 0;
	int screenHeight = 0;
	public ProgressDialog myDialog = null;
	TextView showResult = null;
	/**
	 * True until the first next-page download finishes; getMore calls setAdapter only while it is
	 * true, so later pages refresh through notifyDataSetChanged instead of resetting the list.
	 */
	boolean isFlash = true;
	boolean netState = true;
	/**
	 * False only when the activity started offline; Loading uses it to hide the retry header once
	 * the network returns.
	 */
	boolean isNetworking = true;
	Bitmap bmpTemp = null;
	/**
	 * Set by the Handler so onPostExecute knows whether the reply is a fresh first page or an
	 * appended one.
	 */
	boolean isFirst = true;
	/**
	 * Blocks a second next-page request while one is running; cleared when a load starts and set
	 * again in onPostExecute.
	 */
	boolean isNext = true;
	/**
	 * Index of the last visible row, updated on every scroll; equals adapter.count when the footer
	 * is the bottom visible row.
	 */
	int lastItem = 0;
	InputStream streamTemp = null;
	BitmapDrawable bmpDrawTemp = null;
	ProgressBar progressBar = null;
	private static int WRITE_EVALUATE = 2;
	ProgressDialog loadingProgressDialog = null;
	MyAdapter adapter = new MyAdapter();
	/**
	 * Parsed feedback entries, each a map with user, content, date and revert keys read by
	 * getView.
	 */
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	static int nstar = 0;
	Bitmap bitmap = null;
	Bitmap BitmapLeft, BitmapRight, BitmapCenter;
	Bitmap center;
	private Handler loadHandler;
	private SharedPreferencesHelper sp;
	private String strName = "";
	/**
	 * Set when HOME is pressed so onRestart sends the reopen broadcast once on return.
	 */
	private boolean isClickHome = false;
	public static final String COLUMN_NAME = "name";
    public static final String CLOSE_GPRS = "close";
 	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new ThreadPolicy();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.viewevaluate);
		//Set view
		mListView = (ListView) findViewById(R.id.newEvaluateListView);
		titleTextView = (TextView) findViewById(R.id.evaluatTitleTextView);
		writeFeedbackButton = (Button) findViewById(R.id.ensure);
		cancelButton = (ImageView) findViewById(R.id.couponevaluate);
		//Get the screen size
		screenWidth = GlobalVariables.screenWidth;
		screenHeight = GlobalVariables.screenHeight;
		
		//Check network state
		netState = CheckNetwork.isNetworkAvailable(this);
        if(!netState) {    //Network is not ok, so set the header view
        	SetHeaderView();
        	isNetworking = false;
        }
        
		String loadingText = getString(R.string.str_dialog_body);
	    loadingProgressDialog = new ProgressDialog(this);
	    loadingProgressDialog.setMessage(loadingText);
	    loadingProgressDialog.setIndeterminate(false);
	    loadingProgressDialog.setCancelable(true);
	    
	    sp = new SharedPreferencesHelper(FeedbackIdea.this, "contacts");
		// strName is not re-read later in this class, so the write button sees the value from when
		// the activity was created.
		strName = sp.getValue(COLUMN_NAME);
		
	    //Handle the loading messages
	    loadHandler = new Handler(){
		      public void handleMessage(Message msg)
		      {
		    	  String tempTag = GlobalVariables.languageTag;
		          if(1 == msg.what)      //Load the next page
		          {
		             isFirst = false;
		         	 DownloadTask task = new DownloadTask();
        			//Test the AsyncTask under 3.x 
		        	 String url = GlobalVariables.HTTP_URL + GlobalVariables.MIND_FEEDBACK_IDEA + "?offset="+adapter.count + "&hl="+tempTag;
		        	 // executeOnExecutor exists only from API 11; there the task runs on the
		        	 // thread pool executor, and older versions fall back to execute.
		        	 if (11 <= Build.VERSION.SDK_INT) {
		        		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		        	 } else {
		        	    task.execute(url);
		        	 }
		          }
		          else if(3 == msg.what) {     //No network
		        	 if(loadingProgressDialog.isShowing()) {
		        	    loadingProgressDialog.cancel();
		        	 }  
		          }
		          else if(5 == msg.what)     //Load from the first page
		          {
		        	 loadingProgressDialog.show();  //Show load waiting dialog
		        	 
		        	 isFirst = true;
		        	 DownloadTask task = new DownloadTask();
	        		 //Test the AsyncTask under 3.x 
		        	 String url = GlobalVariables.HTTP_URL + GlobalVariables.MIND_FEEDBACK_IDEA + "?offset="+0 + "&hl="+tempTag;
		        	 if (11 <= Build.VERSION.SDK_INT) {
		        		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		        	 } else {
		        	    task.execute(url);
		        	 }
		          }
		       }
		   };  
		   
		   //Test the netstate, if it is OK, then start to get feedback info
		   if(netState) {
		      // Without a network nothing is requested here; the retry button in the header calls
		      // Loading later.
		      Loading();
		   }  
		   
		   //Return to the caller
	       cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			   // Result code 8 with str set to 22 is the same reply the BACK key sends.
			   Intent data = new Intent();
			   data.putExtra("str", "22");
			   setResult(8, data);
			   finish();
			}
		   });
		   
		  //Write a feedback, login is required
		  writeFeedbackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			     // When no name was stored the user only sees a login hint and no screen is
			     // opened.
			     if((""==strName) || (null==strName)) {
				    	ShowDialog.showDialog(FeedbackIdea.this, getString(R.string.dounderlogin), getString(R.string.tip),getString(R.string.confirm));
				    	return ;
				 }
				 Intent intent = new Intent();
                 intent.setClass(FeedbackIdea.this, WriteEvaluate.class);  
                 startActivityForResult(intent,15);
			}
		  });	
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onAttachedToWindow() {
		// On these older versions this window type lets the HOME key reach onKeyDown below.
		if (MyMapActivity.versionSdk < 14) { // < 4.0
		    this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		}
		super.onAttachedToWindow();
	}
	
	@Override   
	protected void onRestart() {
		super.onRestart();
		if(isClickHome) {
		   isClickHome = false;
		   //send a message to reopen the GPS
		   Intent intent = new Intent();   
           intent.setAction("open");   
           sendBroadcast(intent);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	Intent data = new Intent();
		    data.putExtra("str", "22");
		    setResult(8, data);
		    finish();
	    }
	    if (keyCode == KeyEvent.KEYCODE_HOME) {
	    	isClickHome = true;
			//send a message to close the GPS
			new SharedPreferencesHelper(this, "system");
			Intent intent = new Intent();   
            intent.setAction(CLOSE_GPRS);   
            sendBroadcast(intent);
			// Here jump to desktop
			Intent i= new Intent(Intent.ACTION_MAIN);    
		    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
		    i.addCategory(Intent.CATEGORY_HOME);    
		    startActivity(i);
	    }
	    // Returns true for every key, so keys other than BACK and HOME are consumed without
	    // default handling.
	    return true;
	}
	
	public void Loading() 
	{
		netState = CheckNetwork.isNetworkAvailable(this);
		if(netState && !isNetworking) {
			isNetworking = true;
			// headerView is set only by SetHeaderView, which runs exactly when isNetworking was
			// made false, so it is non-null here.
			headerView.setVisibility(View.GONE);
		}
		
		if(netState) {
		    loadHandler.sendEmptyMessage(5);	
		} else {
			// Message 3 only closes the loading dialog; the retry header stays visible.
			loadHandler.sendEmptyMessage(3);   
		}
	}
	
	public void SetHeaderView()
	{
		//Set the headerView of ListView
	    headerView = (LinearLayout)findViewById(R.id.showViewEvaluateLayout);
		TextView netTextView = new TextView(this);
	    Button netTryButton = new Button(this);
	    netTextView.setText(this.getString(R.string.noservercheck));
	    netTextView.setTextSize(16);
	    netTextView.setTextColor(Color.BLACK);
	    netTryButton.setText(this.getString(R.string.retry));
	    headerView.addView(netTextView,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    netTryButton.setGravity(Gravity.CENTER);
	    headerView.addView(netTryButton,new LinearLayout.LayoutParams(100, LayoutParams.WRAP_CONTENT));
	    headerView.setGravity(Gravity.CENTER_HORIZONTAL);
	    netTryButton.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  // Loading rechecks the network before any request is sent.
			  Loading();
		  }
	    });
	}

	//Load more
	public void getMore()
	{
		   // Pages hold ten entries; with TotalNumber 23, nDiv is 2 and the remainder 3 makes
		   // nTotalPage 3.
		   int nDiv = TotalNumber/10;
		   if(0 == (TotalNumber%10)) {
			    nTotalPage = nDiv;
		   } else {
			    nTotalPage = nDiv + 1;
		   }
		   // adapter.count is the number of rows already allowed, so count 10 gives current page
		   // 2, the page the footer is about to load.
		   nCurrentPage=(adapter.count)/10+1;
		   
		   // With TotalNumber 23: count 10 leaves 13 and the button offers 10; count 20 leaves 3
		   // and it offers 3.
		   int nTemp = TotalNumber - adapter.count;
		   if(10 < nTemp) {
		      nLeaveData=10;
		   } else {
			  nLeaveData = nTemp;
		   }
		   // A new footer pair is built on each call and replaces the earlier ones in searchLayout
		   // and loadingLayout.
		   loadingLayout = new LinearLayout(this);
		   loadingLayout.setOrientation(LinearLayout.HORIZONTAL);
		   
		   searchLayout = new LinearLayout(this);
		   searchLayout.setOrientation(LinearLayout.HORIZONTAL);
		   Button myButton = new Button(this);
		   myButton.setText(getString(R.string.loaddata1) + nLeaveData + getString(R.string.loaddata2));
		   myButton.setTextSize(16);
		   myButton.setTextColor(Color.BLACK);
		   myButton.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		   myButton.setBackgroundResource(R.drawable.center_cell_bg_selector);
		   myButton.setGravity(Gravity.CENTER);
		   searchLayout.addView(myButton,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		   searchLayout.setGravity(Gravity.CENTER);
		   
		   progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
		   progressBar.setPadding(0, 20, 5, 10);
		   loadingLayout.addView(progressBar,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		   TextView textView = new TextView(this);
		   textView.setText(getString(R.string.totalpage1) + nCurrentPage + getString(R.string.totalpage2) + nTotalPage + getString(R.string.totalpage3) );
		   textView.setTextSize(16);
		   textView.setTextColor(Color.BLACK);
		   textView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		   textView.setGravity(Gravity.CENTER);
		   loadingLayout.addView(textView,new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
		   loadingLayout.setGravity(Gravity.CENTER);
		   
		   //Show the "load more" footer only while data is left
		   if(TotalNumber > adapter.count) {
			  // Adds the footer only when none is attached, which holds after onPostExecute has
			  // removed the loading footer.
			  if(0 >= mListView.getFooterViewsCount()) {
		         mListView.addFooterView(searchLayout, null, false);
		      }	
		   } else {
			  mListView.removeFooterView(searchLayout);
		   }
		   //Set button click listener
		   myButton.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
		        	 // Clearing isNext stops the scroll listener from sending a second request for
		        	 // the same page.
		        	 isNext = false;
		        	 mListView.removeFooterView(searchLayout);
		        	 mListView.addFooterView(loadingLayout, null, false);
		        	 loadHandler.sendEmptyMessage(1);
			 }
		   });
		   //Get next page data
		   mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			 @Override
			 public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			       lastItem = (firstVisibleItem + visibleItemCount) - 1;
			 }

			 @Override
			 public void onScrollStateChanged(AbsListView view, int scrollState) {
			       // With count rows shown, the footer sits at index count, so lastItem equal to
			       // count means the user stopped scrolling with the footer in view.
			       if((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && (lastItem == adapter.count) && (isNext)) {
		              isNext = false;
		              mListView.removeFooterView(searchLayout);
		              mListView.addFooterView(loadingLayout, null, false);
		              loadHandler.sendEmptyMessage(1);
			       }
			 }
		   });
		      
		   //Set the adapter unless the list is only being refreshed
		   if(isFlash) {
					mListView.setAdapter(adapter);
		   }
	}
	
	//Analyze the record information
	public class DownloadTask extends AsyncTask<String, Integer, String> {
		
		@Override
	    protected String doInBackground(String... url) {
			// strResult is a field of the activity; resetting it makes a failed request return
			// null.
			strResult = null;
			NetworkResult network = null;
			try {
				network = HttpGetServerData.getHttpURLConnection(url[0], 0);
				
			} catch (IOException e) {
				// On IOException network stays null, so null is returned and onPostExecute changes
				// nothing.
				e.printStackTrace();
			}

	    	if(null != network) {
	    		strResult = network.getResult();
	    		if(strResult != null){
	    			// Escaped quotes are turned into plain quotes before FillList parses the text.
	    			strResult=HttpGetServerData.replace(strResult, "&quot;", "\"");
	    			// FillList returns the list to use, and TotalNumber is then copied from its
	    			// static field.
	    			list = FillList.setFeedList(list, strResult);
	    			TotalNumber = FillList.TotalNumber;
	    		}
	        }
	    	return strResult;
	    }
	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	if(null != result) {
	    		if(isFirst) {   //Is the first to download
	   		        if(0 == TotalNumber) {     //The output is not exist 
	   		        	if(loadingProgressDialog.isShowing()) {
					          loadingProgressDialog.cancel();
				        }
	   		        	showResult = (TextView)findViewById(R.id.showEvaluateResult);
	   		        	showResult.setText(getString(R.string.nofeedback));
	   		        } else {
	   		        	//If the information is exist, set the adapter
	   		        	if(null != showResult) {
	   		        		showResult.setText("");
	   		        	}
	   		        	if(loadingProgressDialog.isShowing()) {
					          loadingProgressDialog.cancel();
				        }
	   					// When more entries exist than the first ten, getMore adds the footer and
	   					// sets the adapter; otherwise the adapter is set here directly.
	   					if(TotalNumber > adapter.count) {
	   					   getMore();
	   					} else {
		   					  //If TotalNumber is too little, don't add loadingLayout
		   					  mListView.setAdapter(adapter);
	   					}
	   		        }   		        
	   		    } else {                   //Not the first to download 
	   			   mListView.removeFooterView(loadingLayout);
	   			   // Each finished page raises the row cap by ten; getCount still caps at
	   			   // TotalNumber, so count 30 with 23 entries shows 23 rows.
	   			   adapter.count += 10;
	   			   isNext = true;
	   	           adapter.notifyDataSetChanged();
	   			   // The next getMore therefore does not call setAdapter again, which would reset
	   			   // the list.
	   			   isFlash = false;
		   		   if(TotalNumber > adapter.count) {
		   			  getMore();
		   		   }
	   		   }
	    	}  	
	    }
	  }	
	
	public class MyAdapter extends BaseAdapter {	
		/**
		 * Row cap: one page of ten at first, growing by ten per loaded page.
		 */
		int count = 10;
		int ListSize = 0;
		
		@Override
		public int getCount() {
		   // Example: count 10 and TotalNumber 4 gives 4 rows.
		   return count <= TotalNumber ? count : TotalNumber;
		}
		
		@Override
		public Object getItem(int position)
		{
			return position<=TotalNumber ? position : TotalNumber;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			if(null != list) {
			    // Refreshed on each call because the background task may have replaced list.
			    ListSize = list.size();
			}    		
			ViewCache viewCache;
			
			// Rows are recycled: a row is inflated and its ViewCache stored as the tag only when
			// no convertView is given.
			if (rowView == null) {
				rowView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.businessevaluate, null);
				viewCache = new ViewCache(rowView, 3);
				rowView.setTag(viewCache);
			} else {
				viewCache = (ViewCache)rowView.getTag();
			}
			// A position beyond the parsed entries returns the row without setting its views.
			if(position < ListSize) {
			   Button myButton = viewCache.getButtonView();
		       TextView name = viewCache.getNameView();
		       TextView content = viewCache.getContentView();
			   TextView date = viewCache.getDateView();
			   TextView empty = viewCache.getEmptyView();
			   TextView revert = viewCache.getRevert();
			   //Set feedback information	
			   String tempName = list.get(position).get("user").toString();
			   String strContent = list.get(position).get("content").toString();
			   String strDate = list.get(position).get("date").toString();
			   String strRevert = list.get(position).get("revert").toString();
			   
			   name.setVisibility(View.VISIBLE);
			   content.setVisibility(View.VISIBLE);
			   date.setVisibility(View.VISIBLE);
			   revert.setVisibility(View.VISIBLE);
			   
			   name.setText(getString(R.string.user) + tempName);
			   // Content longer than 150 characters is shortened by CutString before display.
			   if(150 < strContent.length()) {
			      strContent = CutString.getString(strContent, 150, false);
			   }
			   content.setText(getString(R.string.qusition) + strContent);
			   date.setText(getString(R.string.reportat) + strDate);
			   if(!strRevert.equals("")) {
			      revert.setText(getString(R.string.adminanswer) + strRevert);
			   } else {
				  // Visibility is set back to VISIBLE above because a recycled row may still be
				  // GONE from an earlier entry without a reply.
				  revert.setVisibility(View.GONE);
			   }
			   // Only the first row shows the write button and its spacer; other rows hide them,
			   // since a recycled row may have been row 0.
			   if(0 == position) {
			      myButton.setVisibility(View.VISIBLE);
			      empty.setVisibility(View.VISIBLE);
			      myButton.setText(getString(R.string.feedbackidea));
			      myButton.setOnClickListener(new View.OnClickListener() {
				      @Override
				      public void onClick(View v) {
				        //If having login, enter into write businessEvaluate
				    	if(GlobalVariables.isLogin) {
			    		  Intent intent = new Intent();
			              intent.setClass(FeedbackIdea.this, WriteEvaluate.class);  
			              startActivityForResult(intent,WRITE_EVALUATE);
				    	} else {
				    		ShowDialog.showDialog(FeedbackIdea.this, getString(R.string.dounderlogin),getString(R.string.tip),getString(R.string.confirm));
				    	}
				      }
			      });
			   } else {
			      myButton.setVisibility(View.GONE);
			      empty.setVisibility(View.GONE);
			   }
			}
			return rowView;
		}		
	}
}
