/*
 * Stand-in for the oneM2M IN-CSE that CoAPClient talks to, for running and testing the client
 * where no CSE can be had. It answers on coap://127.0.0.1:5683 and keeps in memory the AEs,
 * containers, content instances and subscriptions that it is sent. It has no access control and
 * no persistence, and sends no notifications.
 */
package incse;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.californium.core.CoapResource;
import org.eclipse.californium.core.CoapServer;
import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.CoAP.ResponseCode;
import org.eclipse.californium.core.coap.MediaTypeRegistry;
import org.eclipse.californium.core.coap.Option;
import org.eclipse.californium.core.coap.OptionSet;
import org.eclipse.californium.core.network.CoapEndpoint;
import org.eclipse.californium.core.server.resources.CoapExchange;
import org.eclipse.californium.core.server.resources.Resource;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class InCse extends CoapResource {

	static final String NS = "http://www.onem2m.org/xml/protocols";

	static class Res {
		int ty;
		String tag, rn, address;
		Map<String, String> attributes = new LinkedHashMap<>();
		List<Res> children = new ArrayList<>();
	}

	private final Res base = new Res();
	private int instances = 0;

	public InCse() {
		super("~");
		base.ty = 5;
		base.tag = "cb";
		base.rn = "in-name";
		base.address = "/in-cse/in-name";
	}

	public static CoapServer start() {
		CoapServer server = new CoapServer();
		server.addEndpoint(new CoapEndpoint(new InetSocketAddress("127.0.0.1", CoAP.DEFAULT_COAP_PORT)));
		server.add(new InCse());
		server.start();
		return server;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		Thread.currentThread().join();
	}

	// Every path below /~ is handled here.
	@Override
	public Resource getChild(String name) {
		return this;
	}

	// /~/in-cse and /~/in-cse/in-name are the CSEBase; below in-name, each resource by its rn.
	private Res find(List<String> path) {
		if (path.size() < 2 || !path.get(1).equals("in-cse") || path.size() > 2 && !path.get(2).equals("in-name")) {
			return null;
		}
		Res res = base;
		for (int i = 3; i < path.size() && res != null; i++) {
			res = child(res, path.get(i));
		}
		return res;
	}

	private static Res child(Res parent, String rn) {
		for (Res res : parent.children) {
			if (res.rn.equals(rn)) {
				return res;
			}
		}
		return null;
	}

	@Override
	public synchronized void handleGET(CoapExchange exchange) {
		Res target = find(exchange.getRequestOptions().getUriPath());
		List<String> query = exchange.getRequestOptions().getUriQuery();
		if (target == null) {
			answer(exchange, 0, ResponseCode.NOT_FOUND, "");
		} else if (query.contains("fu=1")) {
			StringBuilder uril = new StringBuilder();
			discover(target, query, uril);
			answer(exchange, 0, ResponseCode.CONTENT,
					"<m2m:uril xmlns:m2m=\"" + NS + "\">" + uril.toString().trim() + "</m2m:uril>");
		} else {
			answer(exchange, 0, ResponseCode.CONTENT, xml(target));
		}
	}

	// Adds the address of each resource below parent whose lbl list holds every lbl of the query.
	private static void discover(Res parent, List<String> query, StringBuilder uril) {
		for (Res res : parent.children) {
			List<String> labels = Arrays.asList(res.attributes.getOrDefault("lbl", "").split(" "));
			if (query.stream().filter(q -> q.startsWith("lbl=")).allMatch(q -> labels.contains(q.substring(4)))) {
				uril.append(res.address).append(' ');
			}
			discover(res, query, uril);
		}
	}

	@Override
	public synchronized void handlePOST(CoapExchange exchange) {
		Res parent = find(exchange.getRequestOptions().getUriPath());
		Res res = new Res();
		for (Option option : exchange.getRequestOptions().getOthers()) {
			if (option.getNumber() == 267) {
				res.ty = option.getIntegerValue();
			}
		}
		Element body;
		try {
			body = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(exchange.getRequestPayload())).getDocumentElement();
		} catch (Exception e) {
			answer(exchange, res.ty, ResponseCode.BAD_REQUEST, "");
			return;
		}
		if (parent == null) {
			answer(exchange, res.ty, ResponseCode.NOT_FOUND, "");
			return;
		}
		res.tag = body.getTagName().substring(body.getTagName().indexOf(':') + 1);
		// A content instance has no rn: it gets one that no other resource of this CSE has.
		res.rn = body.hasAttribute("rn") ? body.getAttribute("rn") : "cin_" + ++instances;
		for (Node node = body.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				res.attributes.put(node.getNodeName(), node.getTextContent().trim());
			}
		}
		if (child(parent, res.rn) != null) {
			answer(exchange, res.ty, ResponseCode.FORBIDDEN, "");
			return;
		}
		res.address = parent.address + "/" + res.rn;
		parent.children.add(res);
		answer(exchange, res.ty, ResponseCode.CREATED, xml(res));
	}

	private static String xml(Res res) {
		StringBuilder xml = new StringBuilder("<m2m:" + res.tag + " xmlns:m2m=\"" + NS + "\" rn=\"" + escape(res.rn)
				+ "\"><ty>" + res.ty + "</ty>");
		for (Map.Entry<String, String> attribute : res.attributes.entrySet()) {
			xml.append("<" + attribute.getKey() + ">" + escape(attribute.getValue()) + "</" + attribute.getKey() + ">");
		}
		for (Res child : res.children) {
			xml.append("<ch>" + escape(child.rn) + "</ch>");
		}
		return xml + "</m2m:" + res.tag + ">";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// Prints method, path, resource type if any and response code, then answers.
	private static void answer(CoapExchange exchange, int ty, ResponseCode code, String xml) {
		OptionSet options = exchange.getRequestOptions();
		System.out.println(exchange.getRequestCode() + " /" + options.getUriPathString()
				+ (options.getURIQueryCount() > 0 ? "?" + options.getUriQueryString() : "")
				+ (ty != 0 ? " ty=" + ty : "") + " " + code);
		exchange.respond(code, xml, MediaTypeRegistry.APPLICATION_XML);
	}
}
