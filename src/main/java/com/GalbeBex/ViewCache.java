/*
 * Holds one inflated view and looks up its child widgets by id on demand, keeping each widget once
 * it is found. A getter searches baseView only while its field is null, so the first call pays for
 * findViewById and later calls return the stored widget. If an id is absent, the lookup returns
 * null and is tried again on the next call.
 */
package com.GalbeBex;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

// 该类主要是为了保存view的信息（类似于struct）

public class ViewCache {
	/**
	 * baseView is the root that every getter searches; it is set once in the constructor.
	 */
	private View baseView;
	private LinearLayout myLinearLayout, inviteLinearLayout;
	private Button myButton, tellFriendButton;
	private ImageView chatButton;
	/**
	 * Each widget field stays null until its getter first runs.
	 */
	private TextView whoUserName, inviteUserName, userTelePhoneNumber, date,
			updateTime, distance, newSMS, empty, name, content, revert;

	/**
	 * Stores only the root and does no lookup, so building a cache costs nothing until a getter is
	 * called.
	 */
	public ViewCache(View baseView, int flag) {
		this.baseView = baseView;
	}

	public LinearLayout getInviteLinearLayout() {
		if (inviteLinearLayout == null) {
			inviteLinearLayout = (LinearLayout) baseView
					.findViewById(R.id.invitelayout);
		}
		return inviteLinearLayout;
	}

	public LinearLayout getLinearLayout() {
		if (myLinearLayout == null) {
			myLinearLayout = (LinearLayout) baseView
					.findViewById(R.id.nofitlayout);
		}
		return myLinearLayout;
	}

	public Button getButtonView() {
		if (myButton == null) {
			myButton = (Button) baseView.findViewById(R.id.writeEvaluateButton);
		}
		return myButton;
	}

	public ImageView getchatButton() {
		if (chatButton == null) {
			chatButton = (ImageView) baseView.findViewById(R.id.chatButton);
		}
		return chatButton;
	}

	public Button getTellFriend() {
		if (tellFriendButton == null) {
			tellFriendButton = (Button) baseView.findViewById(R.id.tellfriend);
		}
		return tellFriendButton;
	}

	public TextView getwhoUserName() {
		if (whoUserName == null) {
			whoUserName = (TextView) baseView.findViewById(R.id.whousername);
		}
		return whoUserName;
	}

	public TextView getDistance() {
		if (distance == null) {
			distance = (TextView) baseView.findViewById(R.id.distance);
		}
		return distance;
	}

	public TextView getUpdateTime() {
		if (updateTime == null) {
			updateTime = (TextView) baseView.findViewById(R.id.updateTime);
		}
		return updateTime;
	}

	/**
	 * Field and id names differ here: newSMS comes from the messageNumber id.
	 */
	public TextView getNewSMS() {
		if (newSMS == null) {
			newSMS = (TextView) baseView.findViewById(R.id.messageNumber);
		}
		return newSMS;
	}

	public TextView getInviteUserName() {
		if (inviteUserName == null) {
			inviteUserName = (TextView) baseView.findViewById(R.id.invitename);
		}
		return inviteUserName;
	}

	/**
	 * userTelePhoneNumber comes from the number id.
	 */
	public TextView getUserTelePhoneNumber() {
		if (userTelePhoneNumber == null) {
			userTelePhoneNumber = (TextView) baseView.findViewById(R.id.number);
		}

		return userTelePhoneNumber;
	}

	public TextView getRevert() {
		if (revert == null) {
			revert = (TextView) baseView.findViewById(R.id.revert);
		}

		return revert;
	}

	public TextView getEmptyView() {
		if (empty == null) {
			empty = (TextView) baseView.findViewById(R.id.emptyTextView);
		}
		return empty;
	}

	/**
	 * The name, content and date getters read the evaluatename, evaluatecontent and evaluatedate
	 * ids.
	 */
	public TextView getNameView() {
		if (name == null) {
			name = (TextView) baseView.findViewById(R.id.evaluatename);
		}
		return name;
	}

	public TextView getContentView() {
		if (content == null) {
			content = (TextView) baseView.findViewById(R.id.evaluatecontent);
		}
		return content;
	}

	public TextView getDateView() {
		if (date == null) {
			date = (TextView) baseView.findViewById(R.id.evaluatedate);
		}
		return date;
	}

}
