/*
 * Tests CoAPClient against the in-memory CSE, which is started before each test and destroyed
 * after it, so resources made in one test never reach another. Each request built by a CoAPClient
 * factory method goes through send, which hears the reply and waits for it. The tests then read
 * the CSE's XML back with get and count child names with count.
 */
package org.eclipse.californium.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URISyntaxException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.californium.core.CoapServer;
import org.eclipse.californium.core.coap.CoAP.ResponseCode;
import org.eclipse.californium.core.coap.MessageObserverAdapter;
import org.eclipse.californium.core.coap.Request;
import org.eclipse.californium.core.coap.Response;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import incse.InCse;

public class CoAPClientTest {

	/**
	 * Each test adds a path below the CSE, or a discovery query such as ?fu=1&lbl=Type/sensor.
	 */
	static final String CSE = "coap://127.0.0.1:5683/~/in-cse";

	private CoapServer server;

	@Before
	public void startCse() {
		// InCse.start binds the fixed port 5683, so stopCse must destroy this server before the
		// next test starts another one.
		server = InCse.start();
	}

	@After
	public void stopCse() {
		server.destroy();
	}

	// performOperation drops the response, so it is caught on its way in.
	static Response send(Request request, String path) throws Exception {
		CompletableFuture<Response> response = new CompletableFuture<>();
		// The observer is attached before the request is sent so that a fast reply still completes
		// the future.
		request.addMessageObserver(new MessageObserverAdapter() {
			@Override
			public void onResponse(Response answer) {
				response.complete(answer);
			}
		});
		CoAPClient.performOperation(request, CSE + path);
		// If no reply comes within five seconds, get throws TimeoutException and the test fails
		// instead of hanging.
		return response.get(5, TimeUnit.SECONDS);
	}

	static String get(String path) throws Exception {
		return send(CoAPClient.returnRetrieveAResourceString(), path).getPayloadString();
	}

	static int count(String text, String part) {
		// A limit of -1 keeps trailing empty pieces, so the piece count minus one is the number of
		// matches. For example, "x<ch>cin_1<ch>cin_2" splits into 3 pieces, giving 2; part is a
		// regex.
		return text.split(part, -1).length - 1;
	}

	@Test
	public void mainRegistersTheSensor() throws Exception {
		CoAPClient.main(new String[0]);
		assertTrue(get("/in-name/MY_SENSOR").contains("<lbl>Type/sensor Category/temperature Location/home</lbl>"));
		assertEquals(1, count(get("/in-name/MY_SENSOR/DESCRIPTOR"), "<ch>cin_"));
		String data = get("/in-name/MY_SENSOR/DATA");
		assertEquals(1, count(data, "<ch>cin_"));
		assertTrue(data.contains("<ch>COAP_SUB</ch>"));
	}

	@Test
	public void refusedStepsDoNotStopTheNext() throws Exception {
		CoAPClient.main(new String[0]);
		// On the second run the AE and containers already exist and get FORBIDDEN, but the new
		// DATA instance still gets a fresh cin_ name.
		CoAPClient.main(new String[0]);
		assertEquals(2, count(get("/in-name/MY_SENSOR/DATA"), "<ch>cin_"));
	}

	@Test
	public void registersAnAe() throws Exception {
		assertEquals(ResponseCode.CREATED, send(CoAPClient.returnCreateAEString("A1"), "").getCode());
		assertEquals(ResponseCode.CREATED, send(CoAPClient.returnCreateAEString("A2"), "").getCode());
		// The CSE refuses a second child with an rn its parent already holds.
		assertEquals(ResponseCode.FORBIDDEN, send(CoAPClient.returnCreateAEString("A1"), "").getCode());
		assertTrue(get("/in-name/A2").contains("<api>app-sensor</api>"));
	}

	@Test
	public void describesTheSensor() throws Exception {
		// Before AE S exists, the parent path cannot be found.
		assertEquals(ResponseCode.NOT_FOUND,
				send(CoAPClient.returnCreateDESCRIPTORContainerString(), "/in-name/S").getCode());
		send(CoAPClient.returnCreateAEString("S"), "");
		send(CoAPClient.returnCreateDESCRIPTORContainerString(), "/in-name/S");
		send(CoAPClient.returnCreateDATAContainerString(), "/in-name/S");
		send(CoAPClient.returnCreateDESCRIPTORInstanceString("S"), "/in-name/S/DESCRIPTOR");
		String descriptor = get("/in-name/S/DESCRIPTOR/cin_1");
		assertTrue(descriptor.contains("appId&quot; val=&quot;S&quot;"));
		// getValue reads the latest instance of DATA, so DATA must be where its href says.
		String data = descriptor.replaceAll("(?s).*href=&quot;/in-cse(/.*)/la&quot;.*", "$1");
		// The regex keeps the href path between /in-cse and /la, for example /in-name/S/DATA, and
		// appends it to CSE.
		assertEquals(ResponseCode.CONTENT, send(CoAPClient.returnRetrieveAResourceString(), data).getCode());
	}

	@Test
	public void publishesAReading() throws Exception {
		send(CoAPClient.returnCreateAEString("S"), "");
		send(CoAPClient.returnCreateDATAContainerString(), "/in-name/S");
		send(CoAPClient.returnCreateDATAInstanceString("S"), "/in-name/S/DATA");
		assertTrue(get("/in-name/S/DATA/cin_1").contains("data&quot; val=&quot;27&quot;"));
	}

	@Test
	public void retrievesTheCse() throws Exception {
		send(CoAPClient.returnCreateAEString("S"), "");
		Response cse = send(CoAPClient.returnRetrieveAResourceString(), "");
		assertEquals(ResponseCode.CONTENT, cse.getCode());
		assertTrue(cse.getPayloadString().matches("<m2m:cb .*<ch>S</ch>.*"));
	}

	@Test
	public void discoversByLabel() throws Exception {
		send(CoAPClient.returnCreateAEString("A1"), "");
		send(CoAPClient.returnCreateDATAContainerString(), "/in-name/A1");
		send(CoAPClient.returnCreateAEString("A2"), "");
		String found = send(CoAPClient.returnDiscoverResourceString(), "?fu=1&lbl=Type/sensor").getPayloadString();
		// Discovery lists matching descendants in creation order, separated by spaces, so A1's
		// DATA container must not carry the label.
		assertTrue(found.contains(">/in-cse/in-name/A1 /in-cse/in-name/A2<"));
		// With no match, the trimmed list is empty and the uril element closes at once.
		assertTrue(send(CoAPClient.returnDiscoverResourceString(), "?fu=1&lbl=Type/none").getPayloadString()
				.contains("\"></m2m:uril>"));
	}

	@Test
	public void subscribesToData() throws Exception {
		send(CoAPClient.returnCreateAEString("S"), "");
		send(CoAPClient.returnCreateDATAContainerString(), "/in-name/S");
		send(CoAPClient.returnSubscribeToDeviceMessagesString("127.0.0.1:5685/monitor"), "/in-name/S/DATA");
		assertTrue(get("/in-name/S/DATA/COAP_SUB").contains("<nu>coap://127.0.0.1:5685/monitor</nu>"));
	}

	@Test(expected = URISyntaxException.class)
	public void malformedUriThrows() throws Exception {
		// The space makes the URI unparsable, so performOperation throws before anything is sent.
		CoAPClient.performOperation(CoAPClient.returnRetrieveAResourceString(), CSE + " x");
	}
}
