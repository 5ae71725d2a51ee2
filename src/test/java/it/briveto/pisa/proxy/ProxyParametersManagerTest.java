/*
 * Checks the rules in ProxyParametersManager that the proxy's jobs depend on. One test builds a
 * manager from a request with a fixed id and LogFolder under a temporary root, then compares each
 * derived folder and file name with the expected one, page suffixes included, and checks that
 * opening an output stream creates the file. The other test builds a manager from a request with
 * no id and checks the new id and the default values.
 */
package it.briveto.pisa.proxy;

import static org.junit.Assert.*;

import it.briveto.pisa.proxy.util.XmlTools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The rules that the jobs rest on: the request's files, with and without a page, and the defaults.
 */
public class ProxyParametersManagerTest {

    /**
     * Parses with XmlTools, the same namespace-aware parsing the proxy uses.
     */
    static Document doc(String xml) throws Exception {
	return XmlTools.docGenerate(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @Test
    public void requestFilesWithAndWithoutAPage() throws Exception {
	File root = Files.createTempDirectory("ppm").toFile();
	ProxyParametersManager inputs = new ProxyParametersManager(doc("<r id='abc'><LogFolder>/orders</LogFolder></r>"), root.getPath());
	// "abc".hashCode() is 96354, so the expected folder is Request_96354.
	File requestDir = new File(root, "log/services/orders/Request_" + "abc".hashCode());
	assertTrue(requestDir.isDirectory());
	// The given "/orders" keeps a single leading slash.
	assertEquals("/orders", inputs.getLogService());
	assertEquals(new File(root, "log/services/orders").getAbsolutePath(), inputs.getLogRealPath());
	assertEquals(new File(requestDir, "ClientRequest.xml"), inputs.getXmlKeyValueRequestFile());
	assertEquals(new File(requestDir, "ProxyResponse.xml"), inputs.getXmlProxyResponseFile(null, null));
	assertEquals(new File(requestDir, "ProxyResponseJSON_1_10.json"), inputs.getXmlProxyJSONResponseFile("1", "10"));
	assertEquals(new File(requestDir, "ProxyResponseJS_11_20.js"), inputs.getXmlProxyJSResponseFile("11", "20"));
	// Opening the output stream creates the empty file, and it is closed at once.
	inputs.getXmlServiceResponseFileOut("1", "10").close();
	assertTrue(new File(requestDir, "ServiceResponse_1_10.xml").isFile());
    }

    @Test
    public void defaultsAndANewId() throws Exception {
	Document request = doc("<r><serviceUrl>http://s</serviceUrl></r>");
	ProxyParametersManager inputs = new ProxyParametersManager(request, Files.createTempDirectory("ppm").toString());
	// The id that was generated is also the one written onto the request's root.
	assertEquals(inputs.getIdRequest(), request.getDocumentElement().getAttribute("id"));
	assertFalse(inputs.getIdRequest().isEmpty());
	assertEquals("text/xml", inputs.getOutputFormat());
	assertEquals("", inputs.getOutputMod());
	assertEquals("false", inputs.getIdent());
	assertEquals("/default", inputs.getLogService());
	// Null because the request names no xslRequest; without an xslRequestParameters element the
	// parameters are null as well.
	assertNull(inputs.getXSLRequestFileIn());
	assertNull(inputs.getXslRequestParameters());
	assertNull(inputs.getPageSize());
    }
}
