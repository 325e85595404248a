/*
 * Starts each vehicle type from 1 to 5 and checks the account title, the type's own main page, the
 * placeholder reading and that every tab shows its page, then checks the six default truck IDs.
 */
package com.dalvavo.tpms_adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends TpmsTest {
	@Test
	public void eachTypeOpensItsPageAndTabs() {
		int[] pages = {R.id.m2ll1, R.id.ll1, R.id.m6ll1, R.id.m21ll1, R.id.m12ll1};
		// pages[type - 1] is the main page of each type.
		for (int type = 1; type <= 5; ++type) {
			start(type, true);
			assertEquals("歡迎登入，17TPMS-Adapter", text(R.id.tv_title_accountname));
			assertTrue(shown(pages[type - 1]));
			assertEquals("---", text(R.id.textView1));
			click(R.id.mbtl3);
			assertTrue(shown(R.id.limitll1));
			click(R.id.mbtl2);
			click(R.id.mbtl4);
			assertTrue(shown(R.id.alarmll));
			click(R.id.mbtl1);
			assertTrue(shown(pages[type - 1]));
			controller.pause().stop().destroy();
		}
		String[] ids = {"FA020304", "0A020304", "7A020304", "FA020305", "0A020305", "7A020305"};
		int[] views = {R.id.textView13, R.id.textView14, R.id.textView15, R.id.textView16, R.id.textView17, R.id.textView21};
		start(car4t.truck, true);
		for (int i = 0; i < 6; ++i) assertEquals(ids[i], text(views[i]));
	}
}
