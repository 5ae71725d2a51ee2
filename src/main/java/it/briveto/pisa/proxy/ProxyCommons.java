/*
 * Forwards a proxied request to a remote service and turns the saved service reply into the
 * proxy's own response, passing data through temporary files owned by ProxyParametersManager. Each
 * send method resolves the service URL and writes the request file, either through an optional
 * request stylesheet or by copying the key-value request. It then POSTs that file, plain or
 * wrapped in a SOAP envelope, and stores the reply body in a service response file. The matching
 * response manager must run afterwards with the same page values, because it reads that file back,
 * applies an optional response stylesheet and an optional JSON or JavaScript conversion, and
 * returns a stream over the final file.
 */
package it.briveto.pisa.proxy;

import it.briveto.pisa.proxy.util.IOUtil;
import it.briveto.pisa.proxy.util.SaxonUtil;
import it.briveto.pisa.proxy.util.XmlTools;
import it.briveto.pisa.proxy.xsltproxy.XSLTProxy;
import it.briveto.pisa.saxon.SaxonURIResolver;
import it.briveto.pisa.saxon.SaxonXSLTParameter;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Has no fields; every method builds its own connection and ProxyResources, so an instance carries
 * no state between calls.
 */
public class ProxyCommons {


    /**
     * Generates a new HTTP Request to a remote service.
     * @param  docRequest       The doc request received by KVP-HTTP-POST Request.
     * @param  httpPostInputs   The parameters values provided
     * @param  httpRequest      The HTTP Request received by KVP-HTTP-POST Request.
     * @return operationResult  True if the HTTP Request terminates succesfully.
     * @throws Exception if the HTTP Request terminates with error status.
     */
    public boolean sendHttpPostPagingRequest(Document docRequest, ProxyParametersManager httpPostInputs, HttpServletRequest httpRequest,String startPage,String limitPage) throws Exception {
	HttpURLConnection connection = null;
	int connStatus = 0;
	String appUrl = getApplicationURL(httpRequest);

	
	String serviceURL = "";
	if (httpPostInputs.getServiceUrl().contains("http://") || httpPostInputs.getServiceUrl().contains("https://")) {
	    serviceURL = httpPostInputs.getServiceUrl();
	} else {
	    serviceURL = appUrl + httpPostInputs.getServiceUrl();
	}

	connection = (HttpURLConnection)(new URL(serviceURL).openConnection());
	// Output must be enabled before getOutputStream is called further down, or the connection
	// refuses to give a request body stream.
	connection.setDoOutput(true);

	connection.setAllowUserInteraction(false);
	connection.setRequestMethod("POST");
	connection.setRequestProperty("Content-type", "text/xml");

	// Transform Request
	FileInputStream xslRequest = httpPostInputs.getXSLRequestFileIn();
	if (xslRequest != null) {
	    // The page bounds and the application URL go to the stylesheet, whose output is the
	    // request file that is read back and sent below.
	    SaxonUtil.pagingRequestTransform(httpPostInputs.getXmlKeyValueRequestFileIn(), xslRequest, httpPostInputs.getXmlServiceRequestFileOut(),appUrl,startPage,limitPage);
	} else {
	    // With no request stylesheet, the key-value request is forwarded unchanged as the service
	    // request.
	    IOUtil.copyInputStreamToOutputStream(httpPostInputs.getXmlKeyValueRequestFileIn(), httpPostInputs.getXmlServiceRequestFileOut());
	}

	/*
	 * Send request
	 */
	IOUtil.copyInputStreamToOutputStream(httpPostInputs.getXmlServiceRequestFileIn(), connection.getOutputStream());

	/*
	 * Get response
	 */ 
	IOUtil.copyInputStreamToOutputStream(connection.getInputStream(), httpPostInputs.getXmlServiceResponseFileOut(startPage, limitPage));

	// The status is read only after the body has been sent and read.
	// HttpURLConnection.getInputStream throws for statuses of 400 and above, so those reach the
	// caller as exceptions rather than as false.
	connStatus = connection.getResponseCode();
	connection.disconnect();
	// The result is true only for exactly 200; another success code such as 204 gives false even
	// though the body was saved.
	return (connStatus == HttpURLConnection.HTTP_OK);
    }

    /**
     * Same send sequence without paging. Here the response goes to the non-paged service response
     * file that responseManager later reads.
     */
    public boolean sendHttpPostRequest(Document docRequest, ProxyParametersManager httpPostInputs, HttpServletRequest httpRequest) throws Exception {
	HttpURLConnection connection = null;
	int connStatus = 0;
	String appUrl = getApplicationURL(httpRequest);
	
	String serviceURL = "";
	if (httpPostInputs.getServiceUrl().contains("http://") || httpPostInputs.getServiceUrl().contains("https://")) {
	    serviceURL = httpPostInputs.getServiceUrl();
	} else {
	    serviceURL = appUrl + httpPostInputs.getServiceUrl();
	}

	connection = (HttpURLConnection)(new URL(serviceURL).openConnection());
	connection.setDoOutput(true);

	connection.setAllowUserInteraction(false);
	connection.setRequestMethod("POST");
	connection.setRequestProperty("Content-type", "text/xml");

	// Transform Request
	FileInputStream xslRequest = httpPostInputs.getXSLRequestFileIn();
	if (xslRequest != null) {
		
	    // Explicit stylesheet parameters take precedence; in that case appUrl is not passed to the
	    // stylesheet unless the caller put it among those parameters.
	    if (httpPostInputs.getXslRequestParameters() != null)
	        SaxonUtil.transform(httpPostInputs.getXmlKeyValueRequestFileIn(), xslRequest, httpPostInputs.getXmlServiceRequestFileOut(), httpPostInputs.getXslRequestParameters());
	    else
	        SaxonUtil.requestTransform(httpPostInputs.getXmlKeyValueRequestFileIn(), xslRequest, httpPostInputs.getXmlServiceRequestFileOut(), appUrl);
	} else {
	    // Copies the request verbatim when no stylesheet is configured.
	    IOUtil.copyInputStreamToOutputStream(httpPostInputs.getXmlKeyValueRequestFileIn(), httpPostInputs.getXmlServiceRequestFileOut());
	}
	/*
	 * Send request
	 */
	IOUtil.copyInputStreamToOutputStream(httpPostInputs.getXmlServiceRequestFileIn(), connection.getOutputStream());

	/*
	 * Get response
	 */ 
	IOUtil.copyInputStreamToOutputStream(connection.getInputStream(), httpPostInputs.getXmlServiceResponseFileOut());

	// Error statuses have already thrown from getInputStream, so only codes below 400 get this
	// far.
	connStatus = connection.getResponseCode();
	connection.disconnect();
	return (connStatus == HttpURLConnection.HTTP_OK);
    }

    /**
     * Sends a caller-supplied body with no request transform. No Content-type is set here, so
     * whatever the connection defaults to is sent.
     */
    public boolean sendHttpPostRequest(InputStream requestBody, ProxyParametersManager httpPostInputs, HttpServletRequest httpRequest) throws Exception {
	
	HttpURLConnection connection = null;
	int connStatus = 0;
	String serviceURL = "";
	String appUrl=getApplicationURL(httpRequest);

	if (httpPostInputs.getServiceUrl().contains("http://") || httpPostInputs.getServiceUrl().contains("https://")){
	    serviceURL = httpPostInputs.getServiceUrl();
	}
	else{
	    // Relative service paths are resolved against the local application URL, as in the other
	    // send methods.
	    serviceURL = appUrl + httpPostInputs.getServiceUrl();	  
	}
	


	connection = (HttpURLConnection)(new URL(serviceURL).openConnection());
	connection.setDoOutput(true);

	connection.setAllowUserInteraction(false);
	connection.setRequestMethod("POST");

	/*
	 * Send request
	 */
	IOUtil.copyInputStreamToOutputStream(requestBody, connection.getOutputStream());

	/*
	 * Get response
	 */ 
	IOUtil.copyInputStreamToOutputStream(connection.getInputStream(), httpPostInputs.getXmlServiceResponseFileOut());

	connStatus = connection.getResponseCode();
	connection.disconnect();
	return (connStatus == HttpURLConnection.HTTP_OK);

    }

    /**
     * The request file is written by the transform before the connection is opened. It is then
     * wrapped in a SOAP envelope by a bundled stylesheet, and the envelope of the reply is
     * stripped by a second stylesheet into the paged response file.
     */
    public boolean sendSoapPagingRequest(Document docRequest, ProxyParametersManager httpPostInputs, HttpServletRequest httpRequest,String startPage,String limitPage) throws Exception {
	SaxonXSLTParameter[] xsltParameters = null;
	ProxyResources proxyResources = new ProxyResources();
	HttpURLConnection connection = null;
	int connStatus = 0;
	InetAddress addr = InetAddress.getLocalHost();
	// Builds the same value that getApplicationURL returns.
	String appUrl = "http://" + addr.getHostAddress() + ":" + httpRequest.getServerPort() + httpRequest.getContextPath() + "/";
	String serviceURL = "";
	if (httpPostInputs.getServiceUrl().contains("http://") || httpPostInputs.getServiceUrl().contains("https://")){
	    serviceURL = httpPostInputs.getServiceUrl();
	}
	else
	{
	    serviceURL = appUrl + httpPostInputs.getServiceUrl();   
	}
	// A fresh random UUID on each call, handed to the envelope stylesheet as messageID.
	String messageID = UUID.randomUUID().toString();

	// Transform Request
	FileInputStream xslRequest = httpPostInputs.getXSLRequestFileIn();
	if (xslRequest != null) {
	    SaxonUtil.pagingRequestTransform(httpPostInputs.getXmlKeyValueRequestFileIn(), xslRequest, httpPostInputs.getXmlServiceRequestFileOut(),appUrl,startPage,limitPage);
	} else {
	    IOUtil.copyInputStreamToOutputStream(httpPostInputs.getXmlKeyValueRequestFileIn(), httpPostInputs.getXmlServiceRequestFileOut());
	}

	connection = (HttpURLConnection)(new URL(serviceURL).openConnection());
	connection.setDoOutput(true);

	connection.setAllowUserInteraction(false);
	connection.setRequestMethod("POST");
	connection.setRequestProperty("Content-type", "text/xml");

	/*
	 * Encapsulate request in SOAP envelope
	 */
	// set soap action
	if (httpPostInputs.getSoapAction() != null) { connection.setRequestProperty("SOAPAction", httpPostInputs.getSoapAction()); }
	// The parameter names must match those declared in the bundled envelope stylesheet.
	// replyAddress and soapVersion are passed even when their getters return null.
	xsltParameters = new SaxonXSLTParameter[3];
	xsltParameters[0] = new SaxonXSLTParameter("soapVersion", httpPostInputs.getSoapVersion());
	xsltParameters[1] = new SaxonXSLTParameter("messageID", messageID);
	xsltParameters[2] = new SaxonXSLTParameter("replyAddress", httpPostInputs.getReplyTo());
	SaxonUtil.transform(httpPostInputs.getXmlServiceRequestFileIn() ,proxyResources.getSOAPXsltInputStream(), connection.getOutputStream(), xsltParameters);

	/*
	 * Extract response SOAP 
	 */ 
	SaxonUtil.transform(connection.getInputStream(), proxyResources.getSOAPExtractXsltInputStream(), httpPostInputs.getXmlServiceResponseFileOut(startPage,limitPage), null);

	// Reached only if both transforms completed. An error status has already thrown while the
	// reply stream was being opened.
	connStatus = connection.getResponseCode();
	connection.disconnect();
	return (connStatus == HttpURLConnection.HTTP_OK);
    }

    /**
     * Generates a new SOAP Request to a remote service.
     * @param  docRequest       The doc request received by KVP-HTTP-POST Request.
     * @param  httpPostInputs   The parameters values provided
     * @param  httpRequest      The HTTP Request received by KVP-HTTP-POST Request.
     * @return operationResult  True if the HTTP Request terminates succesfully.
     * @throws Exception if the HTTP Request terminates with error status.
     */
    public boolean sendSoapRequest(Document docRequest, ProxyParametersManager httpPostInputs, HttpServletRequest httpRequest) throws Exception {
	// Non-paged SOAP variant. It writes to the non-paged response file read by responseManager.
	SaxonXSLTParameter[] xsltParameters = null;
	ProxyResources proxyResources = new ProxyResources();
	HttpURLConnection connection = null;
	int connStatus = 0;
	InetAddress addr = InetAddress.getLocalHost();
	String appUrl = "http://" + addr.getHostAddress() + ":" + httpRequest.getServerPort() + httpRequest.getContextPath() + "/";
	String serviceURL = "";
	if (httpPostInputs.getServiceUrl().contains("http://") || httpPostInputs.getServiceUrl().contains("https://")){
	    serviceURL = httpPostInputs.getServiceUrl();
	}
	else
	{
	    serviceURL = appUrl + httpPostInputs.getServiceUrl();   
	}
	String messageID = UUID.randomUUID().toString();

	// Transform Request
	FileInputStream xslRequest = httpPostInputs.getXSLRequestFileIn();
	if (xslRequest != null) {
	    // Reuses the paging transform with null page bounds, so the request stylesheet receives no
	    // start or limit values.
	    SaxonUtil.pagingRequestTransform(httpPostInputs.getXmlKeyValueRequestFileIn(), xslRequest, httpPostInputs.getXmlServiceRequestFileOut(),appUrl,null,null);
	} else {
	    IOUtil.copyInputStreamToOutputStream(httpPostInputs.getXmlKeyValueRequestFileIn(), httpPostInputs.getXmlServiceRequestFileOut());
	}

	connection = (HttpURLConnection)(new URL(serviceURL).openConnection());
	connection.setDoOutput(true);

	connection.setAllowUserInteraction(false);
	connection.setRequestMethod("POST");
	connection.setRequestProperty("Content-type", "text/xml");

	/*
	 * Encapsulate request in SOAP envelope
	 */
	// set soap action
	if (httpPostInputs.getSoapAction() != null) { connection.setRequestProperty("SOAPAction", httpPostInputs.getSoapAction()); }
	xsltParameters = new SaxonXSLTParameter[3];
	xsltParameters[0] = new SaxonXSLTParameter("soapVersion", httpPostInputs.getSoapVersion());
	xsltParameters[1] = new SaxonXSLTParameter("messageID", messageID);
	xsltParameters[2] = new SaxonXSLTParameter("replyAddress", httpPostInputs.getReplyTo());
	SaxonUtil.transform(httpPostInputs.getXmlServiceRequestFileIn() ,proxyResources.getSOAPXsltInputStream(), connection.getOutputStream(), xsltParameters);

	/*
	 * Extract response SOAP 
	 */ 
	SaxonUtil.transform(connection.getInputStream(), proxyResources.getSOAPExtractXsltInputStream(), httpPostInputs.getXmlServiceResponseFileOut(), null);

	connStatus = connection.getResponseCode();
	connection.disconnect();
	return (connStatus == HttpURLConnection.HTTP_OK);
    }

    /**
     * Reads the paged service response saved by a paging send call with the same startPage and
     * limitPage. It writes the proxy response file for that page and returns a stream over the
     * XML, JSON or JavaScript file chosen by the output format.
     */
    public InputStream pagingResponseManager(ProxyParametersManager parameters, HttpServletRequest httpRequest, String startPage, String limitPage) throws Exception {
	FileInputStream serviceResponse;
	FileInputStream proxyResponseIn;
	FileOutputStream proxyResponseOut;
	FileOutputStream jsonOut;
	FileOutputStream javascriptOut;
	FileInputStream xslResponse = null;
	SaxonXSLTParameter[] xsltParameters;
	SaxonURIResolver uriResolver = null;
	String pathResult = "";
	ProxyResources proxyResources = new ProxyResources();
	// These stay "-1" when the response stylesheet runs, because that stylesheet already received
	// the page bounds. Only without it are the real page values handed to the JSON stylesheet.
	String startJsonPage = "-1";
	String sizeJsonPage = "-1";
	InetAddress addr = InetAddress.getLocalHost();
	String appUrl = "http://" + addr.getHostAddress() + ":" + httpRequest.getServerPort() + httpRequest.getContextPath() + "/";

	// Input Stream: Paging Service Response
	serviceResponse = parameters.getXmlServiceResponseFileIn(startPage, limitPage);

	// Output Stream used for paging response
	proxyResponseOut = parameters.getXmlProxyResponseFileOut(startPage, limitPage);

	// Transform Response
	xslResponse = parameters.getXSLResponseFileIn();
	// uriResolver stays null when there is no response stylesheet, and that null is passed to the
	// JSON and JavaScript transforms below.
	if (xslResponse != null) {
	    if (parameters.getXslUriResolver() != null) {
		// A configured resolver path is resolved under the local application URL. Otherwise
		// stylesheet imports resolve from the directory that holds the key-value request file.
		uriResolver = new SaxonURIResolver(appUrl + parameters.getXslUriResolver());
	    } else {
		uriResolver = new SaxonURIResolver(parameters.getXmlKeyValueRequestFile().getParentFile());
	    }
	    // Array positions carry no meaning; the stylesheet binds the values by name.
	    xsltParameters = new SaxonXSLTParameter[5];
	    xsltParameters[0] = new SaxonXSLTParameter("startPosition", startPage);
	    xsltParameters[1] = new SaxonXSLTParameter("maxRecords", limitPage);
	    xsltParameters[2] = new SaxonXSLTParameter("applicationURL", appUrl);
	    xsltParameters[3] = new SaxonXSLTParameter("orderBy", parameters.getOrderBy());
	    xsltParameters[4] = new SaxonXSLTParameter("order", parameters.getOrder());
	    SaxonUtil.transform(serviceResponse, xslResponse, proxyResponseOut, xsltParameters, uriResolver);
	} else {
	    startJsonPage = startPage;
	    sizeJsonPage = limitPage;
	    IOUtil.copyInputStreamToOutputStream(serviceResponse, proxyResponseOut);
	}
	// The file is reopened for reading only after the transform or copy has written it.
	proxyResponseIn = parameters.getXmlProxyResponseFileIn(startPage, limitPage);




	// Transform output with service response
	if (parameters.getOutputFormat().equalsIgnoreCase("JSON")) {
	    jsonOut = parameters.getXmlProxyJSONResponseFileOut(startPage, limitPage);
	    xsltParameters = new SaxonXSLTParameter[2];
	    xsltParameters[0] = new SaxonXSLTParameter("startPage", startJsonPage);
	    xsltParameters[1] = new SaxonXSLTParameter("sizePage", sizeJsonPage);
	    SaxonUtil.transform(proxyResponseIn ,proxyResources.getJSONXsltInputStream(), jsonOut, xsltParameters, uriResolver);
	    pathResult = parameters.getXmlProxyJSONResponseFile(startPage, limitPage).getAbsolutePath();
	    // The parameters object is changed to hold a MIME type. A later call on the same object
	    // therefore no longer matches "JSON" and falls through to the XML branch.
	    parameters.setOutputFormat("text/json");
	} else if (parameters.getOutputFormat().equalsIgnoreCase("JAVASCRIPT")) {
	    javascriptOut = parameters.getXmlProxyJSResponseFileOut(startPage, limitPage);
	    SaxonUtil.transform(proxyResponseIn ,proxyResources.getJAVASCRIPTXsltInputStream(), javascriptOut, null, uriResolver);
	    pathResult = parameters.getXmlProxyJSResponseFile(startPage, limitPage).getAbsolutePath();
	    parameters.setOutputFormat("text/javascript");
	} else {
	    pathResult = parameters.getXmlProxyResponseFile(startPage, limitPage).getAbsolutePath();
	}

	// A new stream is opened on each call; the caller owns it and must close it.
	return new FileInputStream(pathResult);
    }

    /**
     * Non-paged counterpart of pagingResponseManager. After choosing the result file it applies
     * one of three modes in this order: value list, reference, or direct file content.
     */
    public InputStream responseManager(ProxyParametersManager parameters, HttpServletRequest httpRequest) throws Exception {
	FileInputStream serviceResponse;
	FileInputStream proxyResponseIn;
	FileInputStream xslResponse = null;
	FileOutputStream proxyResponseOut;
	FileOutputStream jsonOut;
	FileOutputStream javascriptOut;
	String pathResult = "";
	SaxonXSLTParameter[] xsltParameters;
	SaxonURIResolver uriResolver = null;
	InputStream responseInputStream = null;
	ProxyResources proxyResources = new ProxyResources();
	InetAddress addr = InetAddress.getLocalHost();
	String appUrl = "http://" + addr.getHostAddress() + ":" + httpRequest.getServerPort() + httpRequest.getContextPath() + "/";

	// Input Stream: Service Response
	serviceResponse = parameters.getXmlServiceResponseFileIn();

	// Output Stream: Proxy Response
	proxyResponseOut = parameters.getXmlProxyResponseFileOut();

	// Transform Response
	xslResponse = parameters.getXSLResponseFileIn();
	if (xslResponse != null) {
	    if (parameters.getXslUriResolver() != null) {
		uriResolver = new SaxonURIResolver(appUrl + parameters.getXslUriResolver());
	    } else {
		uriResolver = new SaxonURIResolver(parameters.getXmlKeyValueRequestFile().getParentFile());
	    }
	    // Only applicationURL is passed here, with no paging or ordering values.
	    xsltParameters = new SaxonXSLTParameter[1];
	    xsltParameters[0] = new SaxonXSLTParameter("applicationURL", appUrl);
	    SaxonUtil.transform(serviceResponse, xslResponse, proxyResponseOut, xsltParameters, uriResolver);
	} else {
	    IOUtil.copyInputStreamToOutputStream(serviceResponse, proxyResponseOut);
	}
	proxyResponseIn = parameters.getXmlProxyResponseFileIn();

	// Transform output with service response
	if (parameters.getOutputFormat().equalsIgnoreCase("JSON")) {
	    jsonOut = parameters.getXmlProxyJSONResponseFileOut();
	    // The JSON stylesheet gets no parameters in the non-paged case.
	    SaxonUtil.transform(proxyResponseIn ,proxyResources.getJSONXsltInputStream(), jsonOut, null, uriResolver);
	    pathResult = parameters.getXmlProxyJSONResponseFile().getAbsolutePath();
	    parameters.setOutputFormat("text/json");
	} else if (parameters.getOutputFormat().equalsIgnoreCase("JAVASCRIPT")) {
	    javascriptOut = parameters.getXmlProxyJSResponseFileOut();
	    SaxonUtil.transform(proxyResponseIn ,proxyResources.getJAVASCRIPTXsltInputStream(), javascriptOut, null, uriResolver);
	    pathResult = parameters.getXmlProxyJSResponseFile().getAbsolutePath();
	    parameters.setOutputFormat("text/javascript");
	} else {
	    pathResult = parameters.getXmlProxyResponseFile().getAbsolutePath();
	}

	// Value-list mode takes precedence over reference mode and over any JSON or JavaScript file
	// just produced. It always answers with XML built from the XML proxy response file.
	if (parameters.getValueListXPATH() != null) {
	    parameters.setOutputFormat("text/xml;charset=UTF-8");
	    String valueListMessage = "<response><valueListPages>";
	    Document proxyResponseDoc = XmlTools.docGenerate(parameters.getXmlProxyResponseFileIn());
	    // The proxy response must contain a response/results element, whose escaped text is copied
	    // into a results element.
	    valueListMessage += ("<results>" + XmlTools.escapeText(XmlTools.getElementByXPath("response/results", proxyResponseDoc).getTextContent()) + "</results>");
	    // Each comma-separated XPath adds one valueList element, in order; for example "a/b,c/d"
	    // gives two. split drops trailing empty strings, so the length-0 branch runs only when the
	    // value is made of commas alone.
	    String[] xpathArray = parameters.getValueListXPATH().split(",");
	    if (xpathArray.length == 0) {
		Element valueListElement = XmlTools.getElementByXPath(parameters.getValueListXPATH(), proxyResponseDoc);
		valueListMessage += ("<valueList>" + XmlTools.escapeText(valueListElement.getTextContent()) + "</valueList>");
	    } else {
		for (int kk = 0; kk < xpathArray.length; kk++) {
		    Element valueListElement = XmlTools.getElementByXPath(xpathArray[kk], proxyResponseDoc);
		    valueListMessage += ("<valueList>" + XmlTools.escapeText(valueListElement.getTextContent()) + "</valueList>");
		}
	    }
	    valueListMessage += "</valueListPages></response>";
	    // The message is encoded as UTF-8, matching the charset set above.
	    responseInputStream = new ByteArrayInputStream(valueListMessage.getBytes("UTF-8"));
	} else if (parameters.getOutputMod().equalsIgnoreCase("REFERENCE")) {
	    // Reference mode returns a small XML message holding the result's location instead of its
	    // content.
	    parameters.setOutputFormat("text/xml;charset=UTF-8");
	    String referenceMessage = "<ProxyRedirectResponse id='pathIdRequest'>";
	    // Cuts the absolute path at logRealPath length minus logService length minus LOG_SERVICES
	    // length. For example, lengths 40, 10 and 8 keep the path from index 22. The regex "\\\\"
	    // matches a single backslash, so Windows separators become "/".
	    referenceMessage += ("<responseUrl>" + pathResult.substring((parameters.getLogRealPath().length() - parameters.getLogService().length() - XSLTProxy.LOG_SERVICES.length()), pathResult.length()).replaceAll("\\\\", "/") + "</responseUrl>");
	    referenceMessage += "</ProxyRedirectResponse>";
	    responseInputStream = new ByteArrayInputStream(referenceMessage.getBytes("UTF-8"));

	} else {
	    // When ident is "true", an XML result is parsed, indented and written back over the same
	    // file before the stream is opened.
	    if (parameters.getIdent().equalsIgnoreCase("true") && pathResult.endsWith(".xml")) {
		Document docIdent = XmlTools.docGenerate(new FileInputStream(pathResult));
		XmlTools.indent(docIdent);
		XmlTools.copyDocToOutputStream(docIdent, new FileOutputStream(pathResult));
	    }
	    // As in the paging method, the caller must close the returned stream.
	    responseInputStream = new FileInputStream(pathResult);
	}
	return responseInputStream;
    }

    /**
     * Copy the HTTP Request headers to a new HTTP Connection
     * @param request The HTTP Request received.
     * @param connection The HTTP URL Connection see open connection.
     */
    public void copyRequestHeaderToConnection(HttpServletRequest request, HttpURLConnection connection) {

	// setRequestProperty replaces any earlier value, and getHeader returns only the first value of
	// a name. A header sent several times is therefore forwarded with its first value only.
	Enumeration<String> headerNames = request.getHeaderNames();
	String headerName = "";

	while (headerNames.hasMoreElements()) {
	    headerName = headerNames.nextElement();
	    connection.setRequestProperty(headerName, request.getHeader(headerName));
	}

    }

    /**
     * Copy all the HTTP Connection headers to the HTTP Response send by proxy.
     * @param connection The connection.
     * @param response The response send by proxy.
     */
    public void copyConnectionHeaderToResponse(HttpURLConnection connection, HttpServletResponse response) {

	Map<String, List<String>> connectionHeaders = connection.getHeaderFields();
	String headerName = "";
	List<String> headerList = null;

	// Index 0 of HttpURLConnection's header fields is the status line, which has a null key, so
	// the loop starts at 1. It stops at the first index with no key.
	for( int i = 1; connection.getHeaderFieldKey(i) != null ; i++){
	    headerName = connection.getHeaderFieldKey(i);
	    headerList = connectionHeaders.get(headerName);
	    // setHeader replaces earlier values, so each name ends up with only the last entry of its
	    // value list.
	    response.setHeader(headerName, headerList.get(headerList.size() -1));
	}

    }

    /**
     * This method returns the application URL built from the local host address and the servlet request.
     * @param httpRequest The servlet request.
     * @return The application URL.
     * @throws UnknownHostException If the local host address cannot be resolved.
     */
    public String getApplicationURL(HttpServletRequest httpRequest) throws UnknownHostException {

	InetAddress addr = InetAddress.getLocalHost();

	// The scheme is always http, whatever the client used. The host is the local IP address,
	// followed by the servlet's server port and context path with a trailing slash.
	return "http://" + addr.getHostAddress() + ":" + httpRequest.getServerPort() + httpRequest.getContextPath() + "/";
    }
}
