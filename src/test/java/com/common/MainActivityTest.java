/*
 * Checks both messages MainActivity's handler serves: a bridge call opens the avatar dialog, and
 * GooglePay's arguments reach billing, whose answer the activity logs.
 */
package com.common;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class MainActivityTest extends GameCase {
	@Test
	public void bridgeOpensTheAvatarDialogThroughTheHandler() {
		grantStorage();
		GameJniHelper.showAvatarDialog(GameJniHelper.getAvatarPath(3));
		assertTrue(dialog().isShowing());
	}

	@Test
	public void googlePayHandsSkuAndPayloadToBillingWhichAnswersUnpaid() {
		GameJniHelper.GooglePay(5, "gems_100", "order-42");
		idle();
		String answer = ShadowLog.getLogsForTag("MainActivity").get(0).msg;
		assertTrue(answer, answer.contains("unpaid: uid=5 sku=gems_100 payload=order-42"));
	}
}
