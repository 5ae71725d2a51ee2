/*
 * Runs the proxy end to end. start launches a JDK HttpServer as the remote service, which records
 * what it last received in static fields. It also writes stylesheets into a temporary web root and
 * deploys the project's web.xml in Jetty on that root. Each test sends a GET or POST through call
 * or post and checks the status, content type and body, plus what the service saw. The seen fields
 * hold only the last request, so each check reads them right after its own call. The last tests
 * call ProxyCommons directly with dynamic-proxy stubs for the servlet request and response.
 */
package it.briveto.pisa.proxy.xsltproxy;

import static org.junit.Assert.*;

import it.briveto.pisa.proxy.ProxyCommons;
import it.briveto.pisa.proxy.ProxyParametersManager;
import it.briveto.pisa.proxy.util.IOUtil;
import it.briveto.pisa.proxy.util.XmlTools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmAtomicValue;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The jobs of XSLTProxy, through the servlet deployed in Jetty on the project's web.xml,
 * against a remote service started on 127.0.0.1.
 */
public class XSLTProxyTest {
    /**
     * The results element holds 3 and there are two items, the last holding "c"; the escaped
     * ampersand checks that JSON output reads "a & b".
     */
    static final String ANSWER = "<response><results>3</results><item id=\"1\">a &amp; b</item><item>c</item></response>";
    /**
     * The envelope namespaces for SOAP 1.1 and SOAP 1.2, used to build the service's envelopes and
     * to check the proxy's.
     */
    static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    static File webRoot;
    static Server jetty;
    static HttpServer service;
    /**
     * Kept so that the HTTPS test can serve the same answers.
     */
    static HttpHandler serviceHandler;
    static String proxyUrl;
    static String serviceUrl;
    // What the service saw last
    static volatile String seenBody;
    static volatile String seenSoapAction;
    static volatile String seenHeader;
    /**
     * Holds the messages of XSLTProxy's logger with their {0} parameters filled in. It is
     * synchronized because records arrive from Jetty's threads.
     */
    static final List<String> logged = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void start() throws Exception {
	// The remote service: /fail answers 500, /accepted 202, /soap11 and /soap12 a SOAP envelope, else ANSWER
	service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	// The body and headers are stored before answering, so they are already set when the proxy's
	// response reaches the test.
	service.createContext("/", serviceHandler = exchange -> {
	    String path = exchange.getRequestURI().getPath();
	    seenBody = IOUtil.copyInputStreamToString(exchange.getRequestBody());
	    seenSoapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
	    seenHeader = exchange.getRequestHeaders().getFirst("X-Client");
	    // Paths under /soap wrap ANSWER in an envelope, using the 1.2 namespace for /soap12 and
	    // the 1.1 namespace otherwise.
	    String body = path.startsWith("/soap") ? "<e:Envelope xmlns:e=\"" + (path.equals("/soap12") ? SOAP12 : SOAP11) + "\"><e:Body>" + ANSWER + "</e:Body></e:Envelope>"
		: path.equals("/fail") ? "<error>boom</error>" : ANSWER;
	    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
	    exchange.getResponseHeaders().add("X-Service", "yes");
	    // The declared length is the exact byte count, so the body is sent without chunking.
	    exchange.sendResponseHeaders(path.equals("/fail") ? 500 : path.equals("/accepted") ? 202 : 200, bytes.length);
	    exchange.getResponseBody().write(bytes);
	    exchange.close();
	});
	service.start();
	// Port 0 makes the system pick a free port, which is then read back.
	serviceUrl = "http://127.0.0.1:" + service.getAddress().getPort();

	// The web app root with the XSLTs that the client requests name
	webRoot = Files.createTempDirectory("xsltproxy").toFile();
	new File(webRoot, "xsl").mkdirs();
	// write declares each named parameter with the default '-', so any parameter left unset shows
	// as "-" in the output. The request stylesheet copies the text of the root's q child.
	write("xsl/request.xsl", "<query app='{$applicationURL}' start='{$startPosition}' max='{$maxRecords}' tag='{$tag}'><xsl:value-of select='*/q'/></query>",
	    "applicationURL", "startPosition", "maxRecords", "tag");
	// The response stylesheet counts the items (2 for ANSWER) and outputs the text of the last one
	// ("c").
	write("xsl/response.xsl", "<out app='{$applicationURL}' start='{$startPosition}' order='{$orderBy} {$order}' n='{count(//item)}'><xsl:value-of select='//item[last()]'/></out>",
	    "applicationURL", "startPosition", "orderBy", "order");

	jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
	WebAppContext context = new WebAppContext();
	// The path is relative to the working directory, so the tests expect to run from the project
	// folder.
	context.setDescriptor(new File("src/main/webapp/WEB-INF/web.xml").getAbsolutePath());
	// Jetty serves files from the web root, which is how a stored answer under log/services can be
	// fetched by URL.
	context.setResourceBase(webRoot.getAbsolutePath());
	context.setContextPath("/");
	jetty.setHandler(context);
	jetty.start();
	proxyUrl = "http://127.0.0.1:" + jetty.getURI().getPort() + "/";
	// The handler is attached to XSLTProxy's own logger, so it receives that class's records
	// whatever the parent logger is set to.
	Logger.getLogger(XSLTProxy.class.getName()).addHandler(new Handler() {
	    public void publish(LogRecord record) { logged.add(new SimpleFormatter().formatMessage(record)); }
	    public void flush() { }
	    public void close() { }
	});
    }

    @AfterClass
    public static void stop() throws Exception {
	jetty.stop();
	service.stop(0);
    }

    static void write(String path, String template, String... params) throws Exception {
	StringBuilder xsl = new StringBuilder("<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>");
	for (String param : params) {
	    // The select is a string literal, which gives the default "-".
	    xsl.append("<xsl:param name='").append(param).append("' select=\"'-'\"/>");
	}
	xsl.append("<xsl:template match='/'>").append(template).append("</xsl:template></xsl:stylesheet>");
	Files.write(new File(webRoot, path).toPath(), xsl.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a request to the proxy: a POST where body is given, else a GET; answers status, content type and body. */
    static String[] call(String pathAndQuery, String body) throws Exception {
	// Setting doOutput with a body makes the request a POST; with no body it stays a GET.
	HttpURLConnection connection = (HttpURLConnection)new URL(proxyUrl + pathAndQuery).openConnection();
	if (body != null) {
	    connection.setDoOutput(true);
	    connection.setRequestProperty("Content-Type", "text/xml");
	    connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
	}
	int status = connection.getResponseCode();
	// getInputStream throws for an error status, so the error stream is read instead. A null error
	// stream reads as "".
	InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
	return new String[] { "" + status, connection.getContentType(), IOUtil.copyInputStreamToString(in) };
    }

    static String[] post(String elements) throws Exception {
	// Every POST body is wrapped in a ProxyRedirect root.
	return call("XSLTProxy", "<ProxyRedirect>" + elements + "</ProxyRedirect>");
    }

    /**
     * Parses the text with Saxon's parse-json and applies the lookup appended after it:
     * "?response?results" on the JSON form of ANSWER gives "3".
     */
    static String json(String json, String xpath) throws Exception {
	XPathCompiler compiler = new Processor(false).newXPathCompiler();
	compiler.declareVariable(new net.sf.saxon.s9api.QName("json"));
	net.sf.saxon.s9api.XPathSelector selector = compiler.compile("parse-json($json)" + xpath).load();
	selector.setVariable(new net.sf.saxon.s9api.QName("json"), new XdmAtomicValue(json));
	return selector.evaluate().toString();
    }

    /* ***************************************************************************************************** */

    @Test
    public void startSetsUpTheProxyLogging() throws Exception {
	// Checks the state InitLog.set leaves: at least one handler on it.briveto.pisa, and no
	// forwarding to the parent handlers.
	assertTrue(Logger.getLogger("it.briveto.pisa").getHandlers().length > 0);
	assertFalse(Logger.getLogger("it.briveto.pisa").getUseParentHandlers());
    }

    @Test
    public void getRelaysTheServiceAnswer() throws Exception {
	// The outputFormat parameter of the GET becomes the response's content type.
	String[] answer = call("XSLTProxy?outputFormat=application/xml&serviceUrl=" + serviceUrl + "/data", null);
	assertEquals("application/xml", answer[1]);
	assertEquals(ANSWER, answer[2]);
    }

    @Test
    public void getLogsAServiceFailure() throws Exception {
	// A 500 from the service reaches the client as 400, and the service's body is logged.
	assertEquals("400", call("XSLTProxy?serviceUrl=" + serviceUrl + "/fail", null)[0]);
	assertTrue(logged.toString(), logged.contains("Unexpected failure: <error>boom</error>"));
    }

    @Test
    public void getTransformsTheAnswer() throws Exception {
	// With no outputFormat the type is text/xml. endsWith is used because a declaration may come
	// first, and unset parameters show as "-".
	String[] answer = call("XSLTProxy?xslResponse=xsl/response.xsl&serviceUrl=" + serviceUrl + "/data", null);
	assertEquals("text/xml", answer[1]);
	assertTrue(answer[2], answer[2].endsWith("<out app=\"-\" start=\"-\" order=\"- -\" n=\"2\">c</out>"));
    }

    @Test
    public void postOverHttpPostTransformsRequestAndAnswer() throws Exception {
	String[] answer = post("<serviceUrl>" + serviceUrl + "/svc</serviceUrl><protocol>HTTPPOST</protocol><q>hello</q>"
	    + "<xslRequest>xsl/request.xsl</xslRequest><xslResponse>xsl/response.xsl</xslResponse>");
	assertEquals("200", answer[0]);
	assertTrue(seenBody, seenBody.endsWith("<query app=\"" + proxyUrl.replace("127.0.0.1", InetAddress.getLocalHost().getHostAddress()) + "\" start=\"-\" max=\"-\" tag=\"-\">hello</query>"));
	assertTrue(answer[2], answer[2].contains("n=\"2\">c</out>"));
	// A response XSLT that fails
	Files.write(new File(webRoot, "xsl/failing.xsl").toPath(), ("<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
	    + "<xsl:template match='/'><xsl:message terminate='yes'/></xsl:template></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
	// xsl:message with terminate='yes' makes the response transformation fail, and the client gets
	// 500.
	assertEquals("500", post("<serviceUrl>" + serviceUrl + "/svc</serviceUrl><protocol>HTTPPOST</protocol><xslResponse>xsl/failing.xsl</xslResponse>")[0]);
    }

    @Test
    public void httpsServiceUrlsAreCalledAsGiven() throws Exception {
	File keys = new File(webRoot, "keys.p12");
	assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
	    "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-validity", "2").inheritIO().start().waitFor());
	KeyStore store = KeyStore.getInstance("PKCS12");
	store.load(new FileInputStream(keys), "secret".toCharArray());
	KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
	keyManagers.init(store, "secret".toCharArray());
	TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	// The trust store is the same key store, so the self-signed certificate is trusted.
	trustManagers.init(store);
	SSLContext ssl = SSLContext.getInstance("TLS");
	ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
	// This sets the default for every HttpsURLConnection in the JVM, including the proxy's own
	// calls, because Jetty runs in the same process; the setting stays in place after this test.
	HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
	HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	https.setHttpsConfigurator(new HttpsConfigurator(ssl));
	https.createContext("/", serviceHandler);
	https.start();
	try {
	    String httpsUrl = "https://127.0.0.1:" + https.getAddress().getPort();
	    // The HTTPS service is reached both by a POST and by a GET through the proxy.
	    assertEquals(ANSWER, post("<serviceUrl>" + httpsUrl + "/svc</serviceUrl><protocol>HTTPPOST</protocol>")[2]);
	    assertEquals(ANSWER, call("XSLTProxy?serviceUrl=" + httpsUrl + "/data", null)[2]);
	} finally {
	    https.stop(0);
	}
    }

    @Test
    public void responseXsltIncludesResolveUnderTheXslUriResolver() throws Exception {
	// common.xsl's only template outputs <common/>.
	write("xsl/common.xsl", "<common/>");
	Files.write(new File(webRoot, "xsl/including.xsl").toPath(), ("<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
	    + "<xsl:include href='common.xsl'/></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
	// xslUriResolver "xsl" makes the href common.xsl resolve inside web root/xsl. including.xsl
	// has no template of its own, so the included one produces the answer.
	String[] answer = post("<serviceUrl>" + serviceUrl + "/svc</serviceUrl><protocol>HTTPPOST</protocol><xslResponse>xsl/including.xsl</xslResponse><xslUriResolver>xsl</xslUriResolver>");
	assertTrue(answer[2], answer[2].endsWith("<common/>"));
    }

    @Test
    public void postWithoutRequestXsltSendsTheClientRequestWithItsNewId() throws Exception {
	post("<serviceUrl>" + serviceUrl + "/svc</serviceUrl><protocol>HTTPPOST</protocol><q>as is</q>");
	// A 36-character id of hex digits and dashes is the UUID the proxy added to the client
	// request.
	assertTrue(seenBody, seenBody.matches("(?s).*<ProxyRedirect id=\"[-0-9a-f]{36}\">.*<q>as is</q>.*"));
    }

    @Test
    public void postOverSoap11And12() throws Exception {
	String[] answer = post("<serviceUrl>" + serviceUrl + "/soap11</serviceUrl><protocol>SOAP</protocol><soapVersion>1.1</soapVersion>"
	    + "<soapAction>urn:find</soapAction><replyTo>http://client/reply</replyTo><xslRequest>xsl/request.xsl</xslRequest><q>s</q>");
	// The SOAP 1.1 envelope carries a WS-Addressing MessageID (a UUID) and a ReplyTo with the
	// given address, and its body holds the request XSLT's output.
	assertTrue(seenBody, seenBody.matches("(?s).*Envelope xmlns:soap=\"" + SOAP11 + "\"><soap:Header><wsa:MessageID[^>]*>[-0-9a-f]{36}</wsa:MessageID>"
	    + "<wsa:ReplyTo[^>]*><wsa:Address>http://client/reply</wsa:Address></wsa:ReplyTo></soap:Header><soap:Body><query .*>s</query></soap:Body>.*"));
	assertEquals("urn:find", seenSoapAction);
	// The answer ends with ANSWER itself, without the service's envelope around it.
	assertTrue(answer[2], answer[2].endsWith(ANSWER));

	answer = post("<serviceUrl>" + serviceUrl + "/soap12</serviceUrl><protocol>SOAP</protocol><soapVersion>1.2</soapVersion><q>s</q>");
	assertTrue(seenBody, seenBody.contains("Envelope xmlns:soap=\"" + SOAP12 + "\"><soap:Header><wsa:MessageID"));
	// Without replyTo the header has no ReplyTo, and without soapAction no SOAPAction header is
	// sent.
	assertFalse(seenBody, seenBody.contains("ReplyTo"));
	assertNull(seenSoapAction);
	assertTrue(answer[2], answer[2].endsWith(ANSWER));
    }

    @Test
    public void jsonAndJavascriptAnswers() throws Exception {
	String[] answer = post("<serviceUrl>" + serviceUrl + "/svc</serviceUrl><protocol>HTTPPOST</protocol><outputFormat>JSON</outputFormat>");
	// The JSON answer has the type text/json. An element with an attribute becomes an object with
	// '@id' and '#text' keys, while a plain element becomes its text.
	assertEquals("text/json", answer[1]);
	assertEquals("3", json(answer[2], "?response?results"));
	assertEquals("a & b", json(answer[2], "?response?item(1)?('#text')"));
	assertEquals("1", json(answer[2], "?response?item(1)?('@id')"));
	assertEquals("c", json(answer[2], "?response?item(2)"));

	answer = post("<serviceUrl>" + serviceUrl + "/svc</serviceUrl><protocol>HTTPPOST</protocol><outputFormat>JAVASCRIPT</outputFormat>");
	assertEquals("text/javascript", answer[1]);
	assertTrue(answer[2], answer[2].startsWith("var proxyResponse = {") && answer[2].endsWith("};"));
	// substring(20) drops "var proxyResponse = " and the length minus one drops the final ";",
	// leaving the JSON.
	assertEquals("c", json(answer[2].substring(20, answer[2].length() - 1), "?response?item(2)"));
    }

    @Test
    public void answerByReferenceServesTheStoredAnswer() throws Exception {
	String[] answer = post("<serviceUrl>" + serviceUrl + "/svc</serviceUrl><protocol>HTTPPOST</protocol><outputMod>REFERENCE</outputMod><LogFolder>ref</LogFolder>");
	// With REFERENCE the answer only names the stored ProxyResponse.xml under the log folder
	// "ref"; the numbered folder name may carry a minus sign.
	assertTrue(answer[2], answer[2].matches("<ProxyRedirectResponse id='pathIdRequest'><responseUrl>log/services/ref/Request_-?[0-9]+/ProxyResponse.xml</responseUrl></ProxyRedirectResponse>"));
	// The named path is fetched through Jetty relative to the proxy URL and holds the service's
	// answer.
	assertEquals(ANSWER, call(answer[2].replaceAll(".*<responseUrl>(.*)</responseUrl>.*", "$1"), null)[2]);
    }

    @Test
    public void valueListAnswersTheTextsOfTheXPaths() throws Exception {
	String[] answer = post("<serviceUrl>" + serviceUrl + "/svc</serviceUrl><protocol>HTTPPOST</protocol><valueListXPATH>response/results,response/item[2]</valueListXPATH>");
	// The XPaths are separated by commas. Each one's text becomes a valueList, and the results
	// element is copied alongside them.
	assertEquals("<response><valueListPages><results>3</results><valueList>3</valueList><valueList>c</valueList></valueListPages></response>", answer[2]);
    }

    @Test
    public void indentedAnswer() throws Exception {
	String[] answer = post("<serviceUrl>" + serviceUrl + "/svc</serviceUrl><protocol>HTTPPOST</protocol><ident>true</ident>");
	// Each child is on its own line, indented by two spaces, as XmlTools.indent produces it.
	assertTrue(answer[2], answer[2].endsWith("<response>\n  <results>3</results>\n  <item id=\"1\">a &amp; b</item>\n  <item>c</item>\n</response>"));
	// A JSON answer is not indented as XML
	answer = post("<serviceUrl>" + serviceUrl + "/svc</serviceUrl><protocol>HTTPPOST</protocol><ident>true</ident><outputFormat>JSON</outputFormat>");
	// With JSON output the indent flag still leaves parseable JSON.
	assertEquals("3", json(answer[2], "?response?results"));
    }

    @Test
    public void serviceTroubleOnPostAnswers400WithTheServiceAnswer() throws Exception {
	// A 202 from the service is also answered with 400 and the service's body.
	String[] answer = post("<serviceUrl>" + serviceUrl + "/accepted</serviceUrl><protocol>HTTPPOST</protocol>");
	assertEquals("400", answer[0]);
	assertEquals(ANSWER, answer[2]);
	// A service that fails, and a request that is not XML
	assertEquals("400", post("<serviceUrl>" + serviceUrl + "/fail</serviceUrl><protocol>HTTPPOST</protocol>")[0]);
	// A body that is not XML gets 400.
	assertEquals("400", call("XSLTProxy", "not xml")[0]);
    }

    @Test
    public void pagingOverHttpPost() throws Exception {
	String[] answer = post("<serviceUrl>" + serviceUrl + "/svc</serviceUrl><protocol>HTTPPOST</protocol><outputMod>PAGING</outputMod><pageSize>10</pageSize>"
	    + "<orderBy>name</orderBy><order>desc</order><xslRequest>xsl/request.xsl</xslRequest><xslResponse>xsl/response.xsl</xslResponse>");
	// PAGING answers with a GET URL carrying the request's id, LogFolder /default and the protocol
	// as paging; the ampersands are escaped because the URL sits inside XML.
	assertTrue(answer[2], answer[2].matches("<ProxyRedirectResponse id='-?[0-9]+'><responseUrl>XSLTProxy\\?id=-?[0-9]+&amp;LogFolder=/default&amp;paging=HTTPPOST</responseUrl></ProxyRedirectResponse>"));
	String pageUrl = answer[2].replaceAll(".*<responseUrl>(.*)</responseUrl>.*", "$1").replace("&amp;", "&");

	// start and limit reach the request XSLT as startPosition 11 and maxRecords 20, and the stored
	// orderBy and order reach the response XSLT.
	answer = call(pageUrl + "&start=11&limit=20", null);
	assertTrue(seenBody, seenBody.contains("start=\"11\" max=\"20\""));
	assertTrue(answer[2], answer[2].contains("start=\"11\" order=\"name desc\" n=\"2\">c</out>"));
	// Without start and limit: 1 and the stored request's pageSize
	call(pageUrl, null);
	// Without start and limit the page starts at 1 and takes the stored pageSize, 10.
	assertTrue(seenBody, seenBody.contains("start=\"1\" max=\"10\""));
    }

    @Test
    public void pagingOverSoapAnswersJsonWithThePage() throws Exception {
	String[] answer = post("<serviceUrl>" + serviceUrl + "/soap11</serviceUrl><protocol>SOAP</protocol><outputMod>PAGING</outputMod><outputFormat>JSON</outputFormat>"
	    + "<firstPageResult>3</firstPageResult><lastPageResult>4</lastPageResult><xslRequest>xsl/request.xsl</xslRequest><LogFolder>soap</LogFolder>");
	String pageUrl = answer[2].replaceAll(".*<responseUrl>(.*)</responseUrl>.*", "$1").replace("&amp;", "&");
	// The LogFolder "soap" appears in the URL normalized to "/soap".
	assertTrue(pageUrl, pageUrl.endsWith("&LogFolder=/soap&paging=SOAP"));

	answer = call(pageUrl, null);
	// The page is sent inside a SOAP body, taking firstPageResult 3 and lastPageResult 4 as its
	// bounds.
	assertTrue(seenBody, seenBody.contains("<soap:Body><query app=") && seenBody.contains("start=\"3\" max=\"4\""));
	assertEquals("text/json", answer[1]);
	// The JSON page carries startPage and sizePage next to the service's response.
	assertEquals("3 4 c", json(answer[2], " ! string-join((?startPage, ?sizePage, ?response?item(2)) ! string(), ' ')"));
    }

    /* ProxyCommons' public calls beside the servlet's ********************************************************* */

    static HttpServletRequest servletRequest(Map<String, String> headers) {
	// The stub answers only getServerPort, getContextPath, getHeaderNames and getHeader; every
	// other call returns null.
	return (HttpServletRequest)Proxy.newProxyInstance(XSLTProxyTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
	    switch (method.getName()) {
		case "getServerPort": return 8080;
		case "getContextPath": return "/app";
		case "getHeaderNames": return Collections.enumeration(headers.keySet());
		case "getHeader": return headers.get(args[0]);
		default: return null;
	    }
	});
    }

    @Test
    public void sendHttpPostRequestWithTheRequestXsltParameters() throws Exception {
	// The request XSLT parameters set tag to T1 and maxRecords to 7.
	ProxyParametersManager inputs = new ProxyParametersManager(XmlTools.docGenerate(new ByteArrayInputStream(("<r><serviceUrl>" + serviceUrl
	    + "/svc</serviceUrl><xslRequest>xsl/request.xsl</xslRequest><xslRequestParameters><tag>T1</tag><maxRecords>7</maxRecords></xslRequestParameters><q>p</q></r>").getBytes())), webRoot.getPath());
	// The test writes the client request file itself, because no servlet stored one for this
	// manager.
	XmlTools.dumpXML(XmlTools.docGenerate(new ByteArrayInputStream("<r><q>p</q></r>".getBytes())), inputs.getXmlKeyValueRequestFile(), false);
	assertTrue(new ProxyCommons().sendHttpPostRequest((org.w3c.dom.Document)null, inputs, servletRequest(new HashMap<String, String>())));
	// max and tag come from the parameters, and the other parameters keep the default "-".
	assertTrue(seenBody, seenBody.endsWith("<query app=\"-\" start=\"-\" max=\"7\" tag=\"T1\">p</query>"));
	// The service's answer was stored in the request's ServiceResponse file.
	assertEquals(ANSWER, IOUtil.copyInputStreamToString(inputs.getXmlServiceResponseFileIn()));

	// Without a request XSLT, the client request is sent
	inputs = new ProxyParametersManager(XmlTools.docGenerate(new ByteArrayInputStream(("<r><serviceUrl>" + serviceUrl + "/svc</serviceUrl></r>").getBytes())), webRoot.getPath());
	XmlTools.dumpXML(XmlTools.docGenerate(new ByteArrayInputStream("<r><q>p</q></r>".getBytes())), inputs.getXmlKeyValueRequestFile(), false);
	assertTrue(new ProxyCommons().sendHttpPostRequest((org.w3c.dom.Document)null, inputs, servletRequest(new HashMap<String, String>())));
	// Without a request XSLT the stored client request file is sent as it is.
	assertTrue(seenBody, seenBody.endsWith("<r><q>p</q></r>"));

	// The stream overload sends exactly the given bytes.
	assertTrue(new ProxyCommons().sendHttpPostRequest(new ByteArrayInputStream("<raw/>".getBytes()), inputs, servletRequest(new HashMap<String, String>())));
	assertEquals("<raw/>", seenBody);
    }

    @Test
    public void copyHeadersAndApplicationUrl() throws Exception {
	ProxyCommons commons = new ProxyCommons();
	HttpURLConnection connection = (HttpURLConnection)new URL(serviceUrl + "/svc").openConnection();
	commons.copyRequestHeaderToConnection(servletRequest(Collections.singletonMap("X-Client", "c1")), connection);
	assertEquals(200, connection.getResponseCode());
	// The stub's X-Client header reached the service through the connection.
	assertEquals("c1", seenHeader);

	Map<String, String> set = new HashMap<String, String>();
	HttpServletResponse response = (HttpServletResponse)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class },
	    (proxy, method, args) -> { if (method.getName().equals("setHeader")) set.put((String)args[0], (String)args[1]); return null; });
	commons.copyConnectionHeaderToResponse(connection, response);
	// The JDK HTTP server normalizes the header name it sends to X-service, which is the key the
	// response stub receives.
	assertEquals("yes", set.get("X-service"));

	// Built from the local host's address, the stub's port 8080 and its context path /app, ending
	// in "/".
	assertEquals("http://" + InetAddress.getLocalHost().getHostAddress() + ":8080/app/", commons.getApplicationURL(servletRequest(null)));
    }
}
