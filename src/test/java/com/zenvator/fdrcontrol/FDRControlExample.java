/*
 * Drives the library end to end the way an app would, with FakeDevice standing in for the phone. A
 * face is selected by touch, and timed frames build up snapshots of it. Each FDR Service call then
 * waits on the Answers listener for its reply before the next call goes out. Login has to come
 * first, since the service refuses every other call that has no live session.
 */
package com.zenvator.fdrcontrol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the library as an app would, against an FDR Service at -Dfdr.host and -Dfdr.port (see the
 * README). Robolectric and FakeDevice play the phone: cameras, the preview surface, frames, touches.
 */
@RunWith(RobolectricTestRunner.class)
public class FDRControlExample {
	@Test
	public void run() throws Exception {
		String host = System.getProperty("fdr.host", "127.0.0.1");
		int port = Integer.parseInt(System.getProperty("fdr.port", "8080"));
		String account = System.getProperty("fdr.account", "admin");
		String password = System.getProperty("fdr.password", "secret");

		FakeDevice device = new FakeDevice();
		FDRControl control = device.control;
		FDRServiceTest.Answers answers = new FDRServiceTest.Answers();
		control.setFDRServiceResponseListener(answers);

		// These are camera squares {x, y, side}. The touch at (310, 170) of the turned image falls
		// inside the first one, which lands at (240, 100) to (379, 239).
		int[] face = {100, 100, 140}, otherFace = {300, 250, 150};
		device.frame(0, face, otherFace);
		System.out.println("target selected before the touch: " + control.isTargetSelected());
		device.touch(310, 170);
		System.out.println("target selected after the touch: " + control.isTargetSelected());
		// Each wait of 510 ms lets one more snapshot of the selected face be kept, so enrollTarget
		// has several to send.
		for (int i = 0; i < 3; i++) {
			Thread.sleep(510);
			device.frame(0, face, otherFace);
		}

		control.loginFDRService(host, port, account, password);
		System.out.println("login: " + answers.take("login"));
		control.setTargetInfo("alice", "Alice, enrolled by the example");
		System.out.println("setTargetInfo: " + answers.take("set"));
		System.out.println("enrollTarget sent: " + control.enrollTarget("alice"));
		System.out.println("enrollTarget: " + answers.take("enroll"));
		control.finalizeTemplates();
		System.out.println("finalizeTemplates: " + answers.take("finalize"));
		control.getTargetInfo("alice");
		System.out.println("getTargetInfo: " + answers.take("get"));
		control.deleteTarget("alice", account);
		System.out.println("deleteTarget: " + answers.take("delete"));
		control.logoutFDRService();
		System.out.println("logout: " + answers.take("logout"));

		System.out.println("switchCamera(1): " + control.switchCamera(1));
		device.frame(0, face, otherFace);
		control.release();
		System.out.println("released");
	}
}
