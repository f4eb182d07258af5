package com.zenvator.fdrcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fdrservice.FDRService;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FDRServiceTest {
	private FDRService service;
	private FakeDevice device;
	private final Answers answers = new Answers();

	/** Records each answer as "call" -> "code" or "code info". */
	static class Answers implements FDRServiceClient.ResponseListener {
		/**
		 * The map is keyed by call, so an answer not yet taken is overwritten by the next answer
		 * to the same call.
		 */
		final Map<String, String> got = new HashMap<>();

		public void onLoginResponse(int code) { got.put("login", "" + code); }
		public void onLogoutResponse(int code) { got.put("logout", "" + code); }
		public void onSetTargetInfoResponse(int code, String targetId) { got.put("set", code + " " + targetId); }
		public void onGetTargetInfoResponse(int code, String info) { got.put("get", code + " " + info); }
		public void onDeleteTargetResponse(int code) { got.put("delete", "" + code); }
		public void onEnrollTargetResponse(int code) { got.put("enroll", "" + code); }
		public void onFinalizeTemplatesResponse(int code) { got.put("finalize", "" + code); }

		/** Waits for the answer to arrive on the main looper, and takes it. */
		String take(String call) throws InterruptedException {
			// Each round idles the main looper and then sleeps 10 ms; after 1000 rounds, about ten
			// seconds, the test fails.
			for (int i = 0; i < 1000; i++) {
				FakeDevice.idle();
				if (got.containsKey(call)) {
					return got.remove(call);
				}
				Thread.sleep(10);
			}
			fail("no answer to " + call);
			return null;
		}
	}

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port, and port() reads back the one that was bound.
		service = new FDRService(0, "admin", "secret");
		device = new FakeDevice();
		device.control.setFDRServiceResponseListener(answers);
	}

	@After
	public void stop() throws Exception {
		if (device.control.isloginFDRService()) {
			device.control.logoutFDRService();
			answers.take("logout");
		}
		device.control.release();
		service.stop();
	}

	private void login() throws InterruptedException {
		device.control.loginFDRService("127.0.0.1", service.port(), "admin", "secret");
		assertEquals("0", answers.take("login"));
	}

	private void loginWithTarget() throws InterruptedException {
		login();
		device.control.setTargetInfo("alice", "Alice");
		assertEquals("0 alice", answers.take("set"));
	}

	@Test
	public void loginOpensSession() throws Exception {
		login();
		assertTrue(device.control.isloginFDRService());
	}

	@Test
	public void loginFailsOnWrongPasswordAndServiceNotListening() throws Exception {
		device.control.loginFDRService("127.0.0.1", service.port(), "admin", "wrong");
		assertEquals("1", answers.take("login"));
		assertFalse(device.control.isloginFDRService());

		int port = service.port();
		service.stop();
		device.control.loginFDRService("127.0.0.1", port, "admin", "secret");
		assertEquals("-101", answers.take("login"));
		assertFalse(device.control.isloginFDRService());
	}

	@Test
	public void logoutEndsSessionAndLaterCallsAreRefused() throws Exception {
		login();
		device.control.logoutFDRService();
		assertEquals("0", answers.take("logout"));
		assertFalse(device.control.isloginFDRService());

		// The service's own refusal would be 2, so -100 with an empty info comes from the client
		// once it is logged out.
		device.control.getTargetInfo("alice");
		assertEquals("-100 ", answers.take("get"));
	}

	@Test
	public void setTargetInfoStoresInfo() throws Exception {
		login();
		// Characters that need escaping in XML still come back unchanged, because the info travels
		// in the request body and is stored as it is.
		device.control.setTargetInfo("alice", "Alice <a&b>");
		assertEquals("0 alice", answers.take("set"));
		assertEquals("Alice <a&b>", service.target("alice").info);
	}

	@Test
	public void getTargetInfoAnswersStoredInfo() throws Exception {
		loginWithTarget();
		device.control.getTargetInfo("alice");
		assertEquals("0 Alice", answers.take("get"));
	}

	@Test
	public void deleteTargetRemovesIt() throws Exception {
		loginWithTarget();
		device.control.deleteTarget("alice", "admin");
		assertEquals("0", answers.take("delete"));
		assertNull(service.target("alice"));
	}

	@Test
	public void unknownTargetIsRefused() throws Exception {
		login();
		// Every GetTargetInfo answer carries a target_info element, empty on failure, so the info
		// part here is empty.
		device.control.getTargetInfo("nobody");
		assertEquals("3 ", answers.take("get"));
		device.control.deleteTarget("nobody", "admin");
		assertEquals("3", answers.take("delete"));
	}

	@Test
	public void enrollTargetSendsSelectedFaceSnapshots() throws Exception {
		login();
		// The touch selects FACE1, and the frame after 510 ms adds a second snapshot. Two images
		// are therefore enrolled, each the 224 x 224 crop of the 140 square.
		device.frame(0, FDRControlTest.FACE1, FDRControlTest.FACE2);
		device.touch(310, 170);
		Thread.sleep(510);
		device.frame(0, FDRControlTest.FACE1, FDRControlTest.FACE2);

		assertTrue(device.control.enrollTarget("alice"));
		assertEquals("0", answers.take("enroll"));
		FDRService.Target target = service.target("alice");
		assertEquals(2, target.images.size());
		for (FDRService.Image image : target.images) {
			assertEquals(224, image.width);
			assertEquals(224, image.height);
		}
	}

	@Test
	public void enrollTargetWithoutSelectionSendsNothing() throws Exception {
		login();
		device.frame(0, FDRControlTest.FACE1);
		// Without a touch no face is selected, so enrollTarget answers false and the service
		// stores nothing.
		assertFalse(device.control.enrollTarget("alice"));
		assertNull(service.target("alice"));
	}

	@Test
	public void finalizeTemplatesBuildsFromEnrolledImages() throws Exception {
		login();
		device.frame(0, FDRControlTest.FACE1);
		device.touch(310, 170);
		device.control.enrollTarget("alice");
		answers.take("enroll");

		// One frame gave one snapshot, so the template is built from 1 image.
		device.control.finalizeTemplates();
		assertEquals("0", answers.take("finalize"));
		assertEquals(1, service.target("alice").templateImages);
	}
}
