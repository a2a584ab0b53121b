/*
 * Drives the feedback screen opened from the map's "more" page, with its entries put into or read
 * from the backend store directly. The first test seeds twelve entries by one user and checks the
 * first page and its load-more footer. It then scrolls the footer into view so the rest is
 * fetched. The second test sends a blank entry and then a real one. The rows and footer helpers
 * read the list's adapter and turn each row into a string that can be compared.
 */
package com.GalbeBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.Store;

public class FeedbackTest extends MoreTestBase {
	@Test
	public void readTheFeedbackWithTheAnswersThenTheNextPage() throws Exception {
		// Feedback rows show the author's name, so the author must exist in the store before the
		// entries are added.
		Store.User bob = register("86", "13900000002", "secret2", "Bob");
		for (int i = 1; i <= 12; i++) {
			Store.Feedback f = new Store.Feedback();
			f.id = backend.store.newId();
			f.uid = bob.id;
			f.content = "Question " + i;
			// Only the newest entry carries an answer, so only the first row should show the
			// answer view.
			f.revert = i == 12 ? "Answer twelve" : "";
			// Times rise with i, so Question 12 is the newest. Rows are expected newest first: row
			// 0 is Question 12 and row 11 is Question 1.
			f.time = 1700000000L + i * 60;
			backend.store.feedback.add(f);
		}
		FeedbackIdea fb = open(more(startMap()), R.id.ideasButton, FeedbackIdea.class);
		List<String> rows = rows(fb);
		// A page holds ten rows; the remaining two wait behind the footer.
		assertEquals(10, rows.size());
		assertEquals(fb.getString(R.string.user) + "Bob|" + fb.getString(R.string.qusition) + "Question 12|"
				+ fb.getString(R.string.adminanswer) + "Answer twelve", rows.get(0));
		assertEquals(fb.getString(R.string.user) + "Bob|" + fb.getString(R.string.qusition) + "Question 11", rows.get(1));

		Button more = (Button) ((ViewGroup) footer(fb)).getChildAt(0);
		// The button names the count still to load: 12 seeded minus 10 shown gives 2.
		assertEquals(fb.getString(R.string.loaddata1) + 2 + fb.getString(R.string.loaddata2), more.getText().toString());
		more.performClick();
		ListView lv = (ListView) fb.findViewById(R.id.newEvaluateListView);
		// The listener is taken from the list's shadow and called as a scroll would call it: first
		// visible 1 plus 10 visible reaches item 11 of 11, the footer.
		AbsListView.OnScrollListener scroll = shadowOf(lv).getOnScrollListener();
		scroll.onScroll(lv, 1, 10, 11); // the loading footer comes into view before the page arrives
		scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The scroll only queues the fetch; the footer stays until idle runs it.
		assertEquals(1, lv.getFooterViewsCount());
		idle();
		rows = rows(fb);
		assertEquals(12, rows.size());
		assertEquals(fb.getString(R.string.user) + "Bob|" + fb.getString(R.string.qusition) + "Question 1", rows.get(11));
		// All twelve entries are shown now, so the footer is removed.
		assertEquals(null, footer(fb));
	}

	@Test
	public void writeFeedbackButNotAnEmptyOne() throws Exception {
		FeedbackIdea fb = open(more(loggedIn("13800000001", "secret1", "Ann")), R.id.ideasButton, FeedbackIdea.class);
		WriteEvaluate write = open(fb, R.id.ensure, WriteEvaluate.class);
		EditText edit = (EditText) write.findViewById(R.id.evaluatecontent);
		// Spaces alone count as empty. The send must set an error on the field and store nothing.
		edit.setText("   ");
		write.findViewById(R.id.sendEvaluate).performClick();
		idle();
		assertEquals(write.getString(R.string.enterfeedback), String.valueOf(edit.getError()));
		assertTrue(backend.store.feedback.isEmpty());

		edit.setText("Please add a night map");
		write.findViewById(R.id.sendEvaluate).performClick();
		idle();
		assertEquals(write.getString(R.string.addfeedbaksuccess), ShadowToast.getTextOfLatestToast());
		// A successful send clears the field for the next entry.
		assertEquals("", edit.getText().toString());
		assertEquals(1, backend.store.feedback.size());
		assertEquals("Please add a night map", backend.store.feedback.get(0).content);
		// The entry is stored under the id of the logged-in user, looked up by country code and
		// phone.
		assertEquals(backend.store.byPhone("86", "13800000001").id, backend.store.feedback.get(0).uid);
	}

	/** Each feedback row as "name|question|answer", the answer left out when hidden. */
	static List<String> rows(FeedbackIdea fb) {
		ListView lv = (ListView) fb.findViewById(R.id.newEvaluateListView);
		ListAdapter ad = lv.getAdapter();
		// Once a footer is added the list wraps its adapter, so it is unwrapped to count feedback
		// rows only.
		if (ad instanceof HeaderViewListAdapter)
			ad = ((HeaderViewListAdapter) ad).getWrappedAdapter();
		List<String> l = new ArrayList<String>();
		// With no adapter set yet, the result is an empty list.
		for (int i = 0; ad != null && i < ad.getCount(); i++) {
			// Passing no view to reuse makes the adapter inflate a fresh row for each position.
			View r = ad.getView(i, null, lv);
			TextView answer = (TextView) r.findViewById(R.id.revert);
			// The answer part is appended only while its view is visible, so an unanswered entry
			// gives two fields.
			l.add(text(r, R.id.evaluatename) + "|" + text(r, R.id.evaluatecontent)
					+ (answer.getVisibility() == View.VISIBLE ? "|" + answer.getText() : ""));
		}
		return l;
	}

	/** The list's footer (the "load more" button's row), or null. */
	static View footer(FeedbackIdea fb) {
		ListView lv = (ListView) fb.findViewById(R.id.newEvaluateListView);
		// No footer means either none was added or it was removed after the last page.
		if (lv.getFooterViewsCount() == 0)
			return null;
		HeaderViewListAdapter ad = (HeaderViewListAdapter) lv.getAdapter();
		// The footer sits after all feedback rows in the wrapped adapter, so the last position
		// returns it.
		return ad.getView(ad.getCount() - 1, null, lv);
	}
}
