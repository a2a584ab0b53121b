/*
 * Caches the child views of one list-row view, so each lookup by id runs once and later calls
 * return the stored reference. A flag passed at construction picks between two row layouts: 0
 * reads dateTime, name and messageNumberButton, and any other value reads updateTime, friendName
 * and chatButton. A lookup that finds nothing leaves the field null, so the next call searches
 * again.
 */
package com.GalbeBex;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ListViewCache {
	private View baseView = null;
	/**
	 * Fixed at construction; the getters test it against 0 and 1.
	 */
	private int flag=0;
	private TextView dateTime = null;
	/**
	 * base is the row view, and every getter searches inside it.
	 */
	public ListViewCache(View base, int userflag) {
        baseView = base;
        flag = userflag;
    }
	private TextView distance = null;;
	private TextView friendEmail = null;;
	private TextView name = null;
	private TextView messageNumber= null;
	private ImageView myImageButton = null;
	private Button messageNumberButton = null;
	private Button cancleShare = null;
	private ImageView myBellImageView = null;
	private ImageView myShareModelImageView =null;
	
	public ImageView getmyBellImageView() {
		if (null == myBellImageView) {
			myBellImageView = (ImageView) this.baseView.findViewById(R.id.myBellImageView);
		}
		return myBellImageView;
	}
	public ImageView getmyShareModelImageView() {
		if (null == myShareModelImageView) {
			myShareModelImageView = (ImageView) this.baseView.findViewById(R.id.myShareModelImageView);
		}
		return myShareModelImageView;
	}
	
	public TextView getDistanceView() {
		if (null == distance) {
			distance = (TextView) this.baseView.findViewById(R.id.distance);
		}
		return distance;
	}
	public TextView getfriendEmailView() {
		// Only flag 1 looks up friendEmail; for any other flag this returns null.
		if ((1==flag)&&(null == friendEmail)) {
			friendEmail = (TextView) this.baseView.findViewById(R.id.friendEmail);
		}
		return friendEmail;
	}	
	public TextView getMessageNumberView() {
		if (null == messageNumber) {
			messageNumber = (TextView) this.baseView.findViewById(R.id.messageNumber);
		}
		return messageNumber;
	}
	public TextView getDateTimeView() {
		if (null == dateTime) {
			// The layout is chosen on the first lookup only, which is enough because flag never
			// changes after construction.
			if(flag==0){
				dateTime = (TextView) this.baseView.findViewById(R.id.dateTime);
			}else{
				dateTime = (TextView) this.baseView.findViewById(R.id.updateTime);
			}
		}
		return dateTime;
	}
	public TextView getNameView() {
		if (null == name) {
			if(flag==0){
				name = (TextView) this.baseView.findViewById(R.id.name);
			}else{
				name = (TextView) this.baseView.findViewById(R.id.friendName);
			}			
		}
		return name;
	}
	
	public ImageView getMyImageButtonView() {
		if (null == myImageButton) {
			myImageButton = (ImageView) this.baseView.findViewById(R.id.myImageButton);
		}
		return myImageButton;
	}	
	public Button getMessageNumberButtonView() {
		if (null == messageNumberButton) {
			if(flag==0){
				messageNumberButton = (Button) this.baseView.findViewById(R.id.messageNumberButton);
			}else{
				messageNumberButton = (Button) this.baseView.findViewById(R.id.chatButton);
			}
		}
		return messageNumberButton;
	}	
	public Button getCancleShareView() {
		if (null == cancleShare) {
			cancleShare = (Button) this.baseView.findViewById(R.id.cancleshare);
		}
		return cancleShare;
	}		
}
