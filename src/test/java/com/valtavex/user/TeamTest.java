/*
 * Checks the team screen of a logged-in user, where the status extra chooses which list shows.
 * rows finds the fragment whose reqTp argument matches and waits for its list to reach the
 * expected count. Tapping a member row either starts nothing or opens MyTeamSubActivity for that
 * member, with the member's own list and totals.
 */
package com.valtavex.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TeamTest extends AppTest {

    static MyTeamActivity team(String status) {
        return Robolectric.buildActivity(MyTeamActivity.class, new Intent().putExtra("status", status)).setup().get();
    }

    /** The member rows of the team page that lists reqTp, once loaded. */
    static ViewGroup rows(MyTeamActivity a, String reqTp, int count) {
        // A one-element array lets the lambda store its result, since a local it captures must be
        // effectively final.
        ViewGroup[] list = new ViewGroup[1];
        waitFor(() -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                // getArguments is called on every fragment, so each fragment in the manager must
                // carry arguments; those without a view yet are skipped.
                if (reqTp.equals(f.getArguments().getString("reqTp")) && f.getView() != null) {
                    list[0] = f.getView().findViewById(R.id.teamList_llContent);
                }
            }
            // The wait ends only on an exact count, so a list that holds more rows than expected
            // keeps waiting.
            return list[0] != null && list[0].getChildCount() == count;
        });
        return list[0];
    }

    @Test
    public void myWholeTeamWithCounts() {
        login("13800000001");
        MyTeamActivity a = team("0");
        ViewGroup all = rows(a, "all", 4);
        assertTrue(texts(a.getWindow().getDecorView()).contains("合计：4位"));
        assertTrue(texts(a.getWindow().getDecorView()).contains("创业导购：1位"));
        assertTrue(texts(all).contains("小吴"));
    }

    @Test
    public void aDirectMarketerOpensTheirOwnTeam() {
        login("13800000001");
        MyTeamActivity a = team("1");
        ViewGroup direct = rows(a, "direct", 2);
        assertTrue(texts(direct).contains("普通会员"));
        direct.getChildAt(0).performClick();
        // peekNextStartedActivity leaves the queue as is, so the later next call still sees the
        // sub-screen start.
        assertEquals(null, org.robolectric.Shadows.shadowOf(a).peekNextStartedActivity());
        direct.getChildAt(1).performClick();
        MyTeamSubActivity sub = next(a, MyTeamSubActivity.class);
        assertEquals("11", sub.getIntent().getStringExtra("user_id"));
        ViewGroup list = sub.findViewById(R.id.teamSub_llList);
        waitFor(() -> list.getChildCount() == 2);
        assertTrue(texts(sub.getWindow().getDecorView()).contains("小林"));
        assertTrue(texts(list).contains("小周"));
        assertTrue(texts(sub.getWindow().getDecorView()).contains("合计：2位"));
    }
}
