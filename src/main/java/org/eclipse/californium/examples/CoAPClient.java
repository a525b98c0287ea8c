/*
 * Builds oneM2M XML requests as Californium CoAP requests and sends them to a local CSE. Each
 * return method makes a new POST or GET with an 8-byte random token, XML content options, option
 * 256 and, for creates, option 267 matching the body kind. performOperation pairs a request with a
 * target URI and sends it. main runs the steps in order, because each later URI names a resource
 * that an earlier step creates under the AE.
 */
package org.eclipse.californium.examples;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Random;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.coap.CoAP.Code;
import org.eclipse.californium.core.coap.MediaTypeRegistry;
import org.eclipse.californium.core.coap.Option;
import org.eclipse.californium.core.coap.Request;

public class CoAPClient {

	public static CoapClient client = null;
	/**
	 * Shared generator; only the subscription request draws its token from it, while the other
	 * builders seed a fresh Random per call.
	 */
	public static Random r = new Random();

	/**
	 * Any URI the request already carries is replaced by operationUri here; a malformed string
	 * fails in the URI constructor before anything is sent.
	 */
	public static void performOperation(Request request, String operationUri) throws URISyntaxException {

		CoapClient c = new CoapClient(new URI(operationUri));
		// The advanced call sends the request and waits for the exchange, but the returned
		// response is dropped, so a failed step does not stop main from going on.
		c.advanced(request);
	}

	/**
	 * The AE name is the resource name rn under the CSE, and later URIs use it as the
	 * in-name/<AEname> path segment.
	 */
	public static Request returnCreateAEString(String AEname) {
		// The lbl value holds the Type/sensor label that the discovery query in main filters on.
		final String createApplicationBody = "<om2m:ae xmlns:om2m=\"http://www.onem2m.org/xml/protocols\" rn=\"" + AEname
				+ "\">" + "<api>app-sensor</api>" +
				"<lbl>Type/sensor Category/temperature Location/home</lbl>" + "<rr>true</rr>" + "</om2m:ae>";

		Request createApplication = new Request(Code.POST);
		// Eight bytes is the largest token CoAP allows, which keeps separate requests easy to tell
		// apart.
		byte[] token = new byte[8];

		// generate random token
		Random rand = new Random();
		rand.nextBytes(token);
		createApplication.setToken(token);

		// The content format and accept are application/xml, which matches the XML body. The value
		// of option 267 follows the body kind: 2 for ae here, 3 for cnt, 4 for cin and 23 for sub.
		// Change the value and the body together.
		createApplication.getOptions().setContentFormat(MediaTypeRegistry.APPLICATION_XML)
				.setAccept(MediaTypeRegistry.APPLICATION_XML).addOption(new Option(256, "admin:admin"))
				.addOption(new Option(267, 2));
		createApplication.setPayload(createApplicationBody);

		return createApplication;
	}

	/**
	 * Builds the container named DESCRIPTOR; main posts it under the AE, which must already exist.
	 */
	public static Request returnCreateDESCRIPTORContainerString() {
		final String createDESCRIPTORBody = "<om2m:cnt xmlns:om2m=\"http://www.onem2m.org/xml/protocols\" rn=\"DESCRIPTOR\"></om2m:cnt>";

		Request createDESCRIPTOR = new Request(Code.POST);
		byte[] token = new byte[8];

		// generate random token
		Random rand = new Random();
		rand.nextBytes(token);
		createDESCRIPTOR.setToken(token);

		createDESCRIPTOR.getOptions().setContentFormat(MediaTypeRegistry.APPLICATION_XML)
				.setAccept(MediaTypeRegistry.APPLICATION_XML).addOption(new Option(256, "admin:admin"))
				.addOption(new Option(267, 3));
		createDESCRIPTOR.setPayload(createDESCRIPTORBody);
		return createDESCRIPTOR;
	}

	/**
	 * AEName must match the AE created earlier, because the body links to that AE's DATA
	 * container.
	 */
	public static Request returnCreateDESCRIPTORInstanceString(String AEName) {
		// The oBIX object inside con is XML-escaped, so the server stores it as text content
		// rather than parsing it as child elements. Its getValue op points at
		// /in-cse/in-name/<AEName>/DATA/la.
		final String createDESCRIPTORcontentInstanceBody = "<om2m:cin xmlns:om2m=\"http://www.onem2m.org/xml/protocols\">"
				+ "\n" + "<cnf>message</cnf>" + "\n" + "<con>" + "\n" + "&lt;obj&gt;" + "\n"
				+ "&lt;str name=&quot;type&quot; val=&quot;Temperature_Sensor&quot;/&gt;" + "\n"
				+ "&lt;str name=&quot;location&quot; val=&quot;Home&quot;/&gt;" + "\n" + "&lt;str name=&quot;appId&quot; val=&quot;"
				+ AEName + "&quot;/&gt;" + "\n" + "&lt;op name=&quot;getValue&quot; href=&quot;/in-cse/in-name/" + AEName
				+ "/DATA/la&quot;" + "\n" + "in=&quot;obix:Nil&quot; out=&quot;obix:Nil&quot; is=&quot;retrieve&quot;/&gt;"
				+ "\n" + "&lt;/obj&gt;" + "\n" + "</con>" + "\n" + "</om2m:cin>";

		Request createDESCRIPTORcontentInstance = new Request(Code.POST);
		byte[] token = new byte[8];

		// generate random token
		Random rand = new Random();
		rand.nextBytes(token);
		createDESCRIPTORcontentInstance.setToken(token);

		createDESCRIPTORcontentInstance.getOptions().setContentFormat(MediaTypeRegistry.APPLICATION_XML)
				.setAccept(MediaTypeRegistry.APPLICATION_XML)
				.addOption(new Option(256, "admin:admin")).addOption(new Option(267, 4));
		createDESCRIPTORcontentInstance.setPayload(createDESCRIPTORcontentInstanceBody);
		return createDESCRIPTORcontentInstance;
	}

	/**
	 * Same as the DESCRIPTOR container apart from its name, DATA, which the data instance and the
	 * subscription then target.
	 */
	public static Request returnCreateDATAContainerString() {
		final String createDATAcontainerBody = "<om2m:cnt xmlns:om2m=\"http://www.onem2m.org/xml/protocols\" rn=\"DATA\"></om2m:cnt>";

		Request createDATAcontainer = new Request(Code.POST);
		byte[] token = new byte[8];

		// generate random token
		Random rand = new Random();
		rand.nextBytes(token);
		createDATAcontainer.setToken(token);

		createDATAcontainer.getOptions().setContentFormat(MediaTypeRegistry.APPLICATION_XML)
				.setAccept(MediaTypeRegistry.APPLICATION_XML).addOption(new Option(256, "admin:admin"))
				.addOption(new Option(267, 3));
		createDATAcontainer.setPayload(createDATAcontainerBody);
		return createDATAcontainer;
	}

	/**
	 * Posts a single reading under DATA; the values for category, data and unit are fixed in the
	 * body, and only appId varies.
	 */
	public static Request returnCreateDATAInstanceString(String AEName) {
		// For AEName MY_SENSOR the escaped con text decodes to an obj holding appId MY_SENSOR,
		// category temperature, data 27 and unit celsius.
		String createDATAcontentInstanceBody = "<om2m:cin xmlns:om2m=\"http://www.onem2m.org/xml/protocols\">"
				+ "<cnf>message</cnf>" + 
				"<con>&lt;obj&gt;" + 
				"&lt;str name=&quot;appId&quot; val=&quot;" + AEName + "&quot;/&gt;" + 
				"&lt;str name=&quot;category&quot; val=&quot;temperature &quot;/&gt;" + 
				"&lt;int name=&quot;data&quot; val=&quot;27&quot;/&gt;" + 
				"&lt;str name=&quot;unit&quot; val=&quot;celsius&quot;/&gt;" + 
				"&lt;/obj&gt;</con>" + 
				"</om2m:cin>";

		Request createDATAcontentInstance = new Request(Code.POST);
		byte[] token = new byte[8];

		// generate random token
		Random rand = new Random();
		rand.nextBytes(token);
		createDATAcontentInstance.setToken(token);

		createDATAcontentInstance.getOptions().setContentFormat(MediaTypeRegistry.APPLICATION_XML)
				.setAccept(MediaTypeRegistry.APPLICATION_XML)
				.addOption(new Option(256, "admin:admin")).addOption(new Option(267, 4));
		createDATAcontentInstance.setPayload(createDATAcontentInstanceBody);
		return createDATAcontentInstance;
	}

	/**
	 * Content format and accept are set even though no payload is attached; the URI alone chooses
	 * the resource.
	 */
	public static Request returnRetrieveAResourceString() {
		Request retrieveSrc = new Request(Code.GET);
		byte[] token = new byte[8];

		// generate random token
		Random rand = new Random();
		rand.nextBytes(token);
		retrieveSrc.setToken(token);

		retrieveSrc.getOptions().setContentFormat(MediaTypeRegistry.APPLICATION_XML)
				.setAccept(MediaTypeRegistry.APPLICATION_XML).addOption(new Option(256, "admin:admin"));
		return retrieveSrc;
	}

	/**
	 * Unlike retrieve, only option 256 is added, with no accept option, and the filter lives in
	 * the URI query string.
	 */
	public static Request returnDiscoverResourceString() {
		Request discoverRSrc = new Request(Code.GET);
		byte[] token = new byte[8];

		// generate random token
		Random rand = new Random();
		rand.nextBytes(token);
		discoverRSrc.setToken(token);

		discoverRSrc.getOptions().addOption(new Option(256, "admin:admin"));
		return discoverRSrc;
	}

	public static Request returnSubscribeToDeviceMessagesString(String notificationUrl) {
		final String subscribeBody = "<m2m:sub xmlns:m2m=\"http://www.onem2m.org/xml/protocols\" rn=\"COAP_SUB\">"
				+ "<nu>coap://" + notificationUrl + "</nu>" + "<nct>2</nct>" + "</m2m:sub>";

		Request subscribe = new Request(Code.POST);
		byte[] token = new byte[8];
		r.nextBytes(token);
		subscribe.setToken(token);

		subscribe.getOptions().setContentFormat(MediaTypeRegistry.APPLICATION_XML)
				.setAccept(MediaTypeRegistry.APPLICATION_XML).addOption(new Option(256, "admin:admin"))
				.addOption(new Option(267, 23));
		subscribe.setPayload(subscribeBody);
		return subscribe;
	}

	public static void main(String[] args) throws URISyntaxException, InterruptedException {

		// Create an Application entity, Descriptor Container, Data Container
		// Feed the Data Instance with dummy data
		// Subscribe to the Data Instance
		String tempName = "MY_SENSOR";
		// The AE is created first; every later create URI nests under in-name/MY_SENSOR.
		performOperation(returnCreateAEString(tempName), "coap://127.0.0.1:5683/~/in-cse");
		performOperation(returnCreateDESCRIPTORContainerString(),
				"coap://127.0.0.1:5683/~/in-cse/in-name/" + tempName);
		// This instance is posted into the DESCRIPTOR container created by the step just before
		// it.
		performOperation(returnCreateDESCRIPTORInstanceString(tempName),
				"coap://127.0.0.1:5683/~/in-cse/in-name/" + tempName + "/DESCRIPTOR");
		performOperation(returnCreateDATAContainerString(), "coap://127.0.0.1:5683/~/in-cse/in-name/" + tempName);
		performOperation(returnCreateDATAInstanceString(tempName),
				"coap://127.0.0.1:5683/~/in-cse/in-name/" + tempName + "/DATA");
		
		// The two lookups run after the creates, so the AE and its label are there to be found.
		performOperation(returnRetrieveAResourceString(), "coap://127.0.0.1:5683/~/in-cse");
		// lbl=Type/sensor matches one of the labels set in the AE body.
		performOperation(returnDiscoverResourceString(), "coap://127.0.0.1:5683/~/in-cse?fu=1&lbl=Type/sensor");

		// Subscribes on the DATA container, which must exist when this runs.
		performOperation(returnSubscribeToDeviceMessagesString("127.0.0.1:5685/monitor"),
		"coap://127.0.0.1:5683/~/in-cse/in-name/" + tempName + "/DATA");


	}
}
