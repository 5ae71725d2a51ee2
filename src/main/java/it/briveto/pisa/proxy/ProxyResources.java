/*
 * Supplies the bundled stylesheets used to convert XML to JSON or JavaScript and to wrap and
 * unwrap SOAP envelopes, each opened as a new stream per call.
 */
package it.briveto.pisa.proxy;

import java.io.InputStream;

public class ProxyResources {

    /**
     * Relative paths resolve against the package of the runtime class. A missing resource yields
     * null rather than an exception.
     */
    private static final String JSON_XSLT_PATH = "resources/xsl/xml2json.xslt";
    private static final String JAVASCRIPT_XSLT_PATH = "resources/xsl/xml2js.xslt";
    private static final String SOAP_XSLT_PATH = "resources/xsl/request2soaprequest.xslt";
    private static final String SOAP_EXTRACT_RESPONSE_XSLT_PATH = "resources/xsl/extractsoapresponse.xslt";

    public InputStream getJSONXsltInputStream() {
	return this.getClass().getResourceAsStream(JSON_XSLT_PATH);
    }
    public InputStream getJAVASCRIPTXsltInputStream() {
	return this.getClass().getResourceAsStream(JAVASCRIPT_XSLT_PATH);
    }
    public InputStream getSOAPXsltInputStream() {
	return this.getClass().getResourceAsStream(SOAP_XSLT_PATH);
    }
    public InputStream getSOAPExtractXsltInputStream() {
	return this.getClass().getResourceAsStream(SOAP_EXTRACT_RESPONSE_XSLT_PATH);
    }    
}
