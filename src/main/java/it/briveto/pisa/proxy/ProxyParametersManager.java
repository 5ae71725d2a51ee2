/*
 * Collects the parameters of one proxy request, either from a request DOM document or from a GET
 * query string, and derives from them the request's log folder and the files the proxy reads and
 * writes there. The document constructor fills the request-level fields, gives the root an id when
 * it has none, builds the XSLT parameters and creates the request folder. The GET constructor
 * fills only serviceUrl, outputFormat, xslResponse, paging, id, LogFolder, start and limit, and
 * creates no folder. Every request-file getter goes through requestFile, which joins requestDir, a
 * prefix, an optional page suffix and an extension. The stylesheet getters resolve paths under the
 * web application root.
 */
package it.briveto.pisa.proxy;

import it.briveto.pisa.proxy.xsltproxy.XSLTProxy;
import it.briveto.pisa.saxon.SaxonXSLTParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * ProxyParametersManager
 * Reads the parameters of a ProxyRedirect client request (XML document or GET query string)
 * and names the files that keep the request under log/services/<LogFolder>/Request_<id.hashCode()>.
 */
public class ProxyParametersManager {
    // Web Application Root Folder
    private String realPath;
    // Request Folder (Document Requests Only)
    private File requestDir;

    /**
     * The root's id attribute, or a new random UUID that is written back onto the root. Its
     * hashCode names the request folder: "abc" gives Request_96354.
     */
    private String idRequest;
    private String serviceUrl;
    private String protocol;
    private String soapAction;
    private String soapVersion;
    private String replyTo;
    private String xslRequest;
    private String xslResponse;
    private String xslUriResolver;
    /**
     * Stays null unless the document has an xslRequestParameters element; in that case it holds
     * one entry for each child element, and the array is empty if there are none.
     */
    private SaxonXSLTParameter[] xslRequestParameters;
    private String outputFormat;
    /**
     * Defaults to "" for a document request; a GET request leaves it null.
     */
    private String outputMod;
    private String logService;
    private String valueListXPATH;
    /**
     * Kept as text with "false" as the default; the tests switch indentation on with the value
     * "true".
     */
    private String ident;
    private String orderBy;
    private String order;
    private String firstPageResult;
    private String lastPageResult;
    private String pageSize;
    // GET Query String Parameters
    private String paging;
    /**
     * The query's id, paging, start and limit are kept as the raw strings, each null when absent,
     * except paging, which defaults to "".
     */
    private String id;
    private String start;
    private String limit;

   /**
    * DOCUMENT REQUEST ***********************************************************************************
    * @param docRequest The ProxyRedirect client request; its root gets a new id attribute where it has none.
    * @param realPath   The web application root folder.
    */
    public ProxyParametersManager(Document docRequest, String realPath) {
	this.realPath = realPath;
	Element root = docRequest.getDocumentElement();
	// DOM getAttribute answers "" for a missing attribute, not null, which is why the check
	// compares with "".
	idRequest = root.getAttribute("id");
	if (idRequest.equals("")) {
	    // The new id is set on the root so that it goes along with the document wherever the
	    // document is serialized next; a POST without a request XSLT reaches the service with this
	    // UUID as its id.
	    idRequest = UUID.randomUUID().toString();
	    root.setAttribute("id", idRequest);
	}
	// childText takes the first direct child element with that local name and trims its text. A
	// missing element gives the default, and a present but empty one gives "".
	serviceUrl      = childText(root, "serviceUrl", null);
	protocol        = childText(root, "protocol", null);
	soapAction      = childText(root, "soapAction", null);
	soapVersion     = childText(root, "soapVersion", null);
	replyTo         = childText(root, "replyTo", null);
	xslRequest      = childText(root, "xslRequest", null);
	xslResponse     = childText(root, "xslResponse", null);
	xslUriResolver  = childText(root, "xslUriResolver", null);
	outputFormat    = childText(root, "outputFormat", "text/xml");
	outputMod       = childText(root, "outputMod", "");
	// The XML element is named LogFolder but fills logService, which getLogService normalizes.
	logService      = childText(root, "LogFolder", null);
	valueListXPATH  = childText(root, "valueListXPATH", null);
	ident           = childText(root, "ident", "false");
	orderBy         = childText(root, "orderBy", null);
	order           = childText(root, "order", null);
	firstPageResult = childText(root, "firstPageResult", null);
	lastPageResult  = childText(root, "lastPageResult", null);
	pageSize        = childText(root, "pageSize", null);

	// XSLT Request Parameters: one for each child element
	Element xslParameters = child(root, "xslRequestParameters");
	if (xslParameters != null) {
	    List<SaxonXSLTParameter> list = new ArrayList<SaxonXSLTParameter>();
	    for (Node node = xslParameters.getFirstChild(); node != null; node = node.getNextSibling()) {
		if (node instanceof Element) {
		    // The parameter name is the child's local name and the value is its whole text
		    // content, left untrimmed. For <tag>T1</tag> the parameter is tag = "T1".
		    list.add(new SaxonXSLTParameter(localName(node), node.getTextContent()));
		}
	    }
	    xslRequestParameters = list.toArray(new SaxonXSLTParameter[list.size()]);
	}
	// Request Log Folder
	requestDir = new File(getLogRealPath(), "Request_" + idRequest.hashCode());
	// mkdirs also creates missing parents such as log/services/orders, and an existing folder is
	// accepted; its boolean result is not checked.
	requestDir.mkdirs();
    }

   /**
    * GET REQUEST ****************************************************************************************
    * @param request  The HTTP GET request with its query string.
    * @param realPath The web application root folder.
    */
    public ProxyParametersManager(HttpServletRequest request, String realPath) {
	this.realPath = realPath;
	// getParameter answers null for an absent parameter. Only outputFormat ("text/xml") and paging
	// ("") get defaults here, and requestDir is not set by this constructor.
	serviceUrl   = request.getParameter("serviceUrl");
	outputFormat = request.getParameter("outputFormat") != null ? request.getParameter("outputFormat") : "text/xml";
	xslResponse  = request.getParameter("xslResponse");
	paging       = request.getParameter("paging") != null ? request.getParameter("paging") : "";
	id           = request.getParameter("id");
	logService   = request.getParameter("LogFolder");
	start        = request.getParameter("start");
	limit        = request.getParameter("limit");
    }

    /**
     * getLocalName is null for nodes built without namespace awareness, so the qualified node
     * name, prefix included, is used instead.
     */
    private static String localName(Node node) {
	return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    /**
     * Only direct children are searched, in document order, and the first match wins. Namespaces
     * are ignored, so e:serviceUrl in a namespace-aware document also matches.
     */
    private static Element child(Element root, String name) {
	for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
	    if (node instanceof Element && localName(node).equals(name)) {
		return (Element)node;
	    }
	}
	return null;
    }

    private static String childText(Element root, String name, String defaultValue) {
	Element element = child(root, name);
	return element != null ? element.getTextContent().trim() : defaultValue;
    }

   /**
    * REQUEST FILES **************************************************************************************
    * The forms with start and limit add _<start>_<limit> before the extension.
    */
    private File requestFile(String prefix, String extension, String startPage, String limitPage) {
	// The suffix is added when either bound is non-null: ("1","10") gives "_1_10", and (null,"10")
	// gives "_null_10".
	String page = (startPage == null && limitPage == null) ? "" : "_" + startPage + "_" + limitPage;
	return new File(requestDir, prefix + page + extension);
    }

    public File getXmlKeyValueRequestFile() {
	// In the tests this resolves to ClientRequest.xml in the request folder.
	return requestFile(XSLTProxy.CLIENT_REQUEST_PRFX, ".xml", null, null);
    }
    public FileInputStream getXmlKeyValueRequestFileIn() throws FileNotFoundException {
	return new FileInputStream(getXmlKeyValueRequestFile());
    }
    public FileInputStream getXmlServiceRequestFileIn() throws FileNotFoundException {
	// The input and output getters for a prefix name the same file. FileOutputStream creates or
	// truncates it, and FileInputStream throws FileNotFoundException until something has written
	// it.
	return new FileInputStream(requestFile(XSLTProxy.SERVICE_REQUEST_PRFX, ".xml", null, null));
    }
    public FileOutputStream getXmlServiceRequestFileOut() throws FileNotFoundException {
	return new FileOutputStream(requestFile(XSLTProxy.SERVICE_REQUEST_PRFX, ".xml", null, null));
    }
    public FileInputStream getXmlServiceResponseFileIn() throws FileNotFoundException {
	// Each overload without page bounds passes nulls, which makes it the same file as the one
	// without a suffix.
	return getXmlServiceResponseFileIn(null, null);
    }
    public FileInputStream getXmlServiceResponseFileIn(String startPage, String limitPage) throws FileNotFoundException {
	return new FileInputStream(requestFile(XSLTProxy.SERVICE_RESPONSE_PRFX, ".xml", startPage, limitPage));
    }
    public FileOutputStream getXmlServiceResponseFileOut() throws FileNotFoundException {
	return getXmlServiceResponseFileOut(null, null);
    }
    public FileOutputStream getXmlServiceResponseFileOut(String startPage, String limitPage) throws FileNotFoundException {
	return new FileOutputStream(requestFile(XSLTProxy.SERVICE_RESPONSE_PRFX, ".xml", startPage, limitPage));
    }
    public File getXmlProxyResponseFile() {
	return getXmlProxyResponseFile(null, null);
    }
    public File getXmlProxyResponseFile(String startPage, String limitPage) {
	// With ("1","10") this gives ProxyResponse_1_10.xml; the JSON and JS forms only change the
	// prefix and the extension.
	return requestFile(XSLTProxy.PROXY_RESPONSE_PRFX, ".xml", startPage, limitPage);
    }
    public FileInputStream getXmlProxyResponseFileIn() throws FileNotFoundException {
	return getXmlProxyResponseFileIn(null, null);
    }
    public FileInputStream getXmlProxyResponseFileIn(String startPage, String limitPage) throws FileNotFoundException {
	return new FileInputStream(getXmlProxyResponseFile(startPage, limitPage));
    }
    public FileOutputStream getXmlProxyResponseFileOut() throws FileNotFoundException {
	return getXmlProxyResponseFileOut(null, null);
    }
    public FileOutputStream getXmlProxyResponseFileOut(String startPage, String limitPage) throws FileNotFoundException {
	return new FileOutputStream(getXmlProxyResponseFile(startPage, limitPage));
    }
    public File getXmlProxyJSONResponseFile() {
	return getXmlProxyJSONResponseFile(null, null);
    }
    public File getXmlProxyJSONResponseFile(String startPage, String limitPage) {
	return requestFile(XSLTProxy.JSON_RESPONSE_PRFX, ".json", startPage, limitPage);
    }
    public FileOutputStream getXmlProxyJSONResponseFileOut() throws FileNotFoundException {
	return getXmlProxyJSONResponseFileOut(null, null);
    }
    public FileOutputStream getXmlProxyJSONResponseFileOut(String startPage, String limitPage) throws FileNotFoundException {
	return new FileOutputStream(getXmlProxyJSONResponseFile(startPage, limitPage));
    }
    public File getXmlProxyJSResponseFile() {
	return getXmlProxyJSResponseFile(null, null);
    }
    public File getXmlProxyJSResponseFile(String startPage, String limitPage) {
	return requestFile(XSLTProxy.JS_RESPONSE_PRFX, ".js", startPage, limitPage);
    }
    public FileOutputStream getXmlProxyJSResponseFileOut() throws FileNotFoundException {
	return getXmlProxyJSResponseFileOut(null, null);
    }
    public FileOutputStream getXmlProxyJSResponseFileOut(String startPage, String limitPage) throws FileNotFoundException {
	return new FileOutputStream(getXmlProxyJSResponseFile(startPage, limitPage));
    }

   /**
    * XSLT FILES (paths under the web application root) **************************************************
    */
    private FileInputStream webAppFileIn(String relativePath) throws FileNotFoundException {
	// A null path gives a null stream rather than an exception. Otherwise the path is taken
	// relative to realPath, for example xsl/request.xsl under the web application root.
	return relativePath != null ? new FileInputStream(new File(realPath, relativePath)) : null;
    }
    public FileInputStream getXSLRequestFileIn() throws FileNotFoundException {
	return webAppFileIn(xslRequest);
    }
    public FileInputStream getXSLResponseFileIn() throws FileNotFoundException {
	return webAppFileIn(xslResponse);
    }
    public String getXslResponseRelativePath() {
	return xslResponse;
    }

   /**
    * LOG FOLDER *****************************************************************************************
    */
    public String getLogService() {
	// Leading slashes are removed and exactly one is put back, applied to the parenthesized value:
	// "orders" and "/orders" both give "/orders", "//x" gives "/x", and null gives "/default".
	return "/" + (logService != null ? logService : "default").replaceFirst("^/+", "");
    }
    public String getLogRealPath() {
	// LOG_SERVICES plus the service path is resolved under realPath and made absolute; in the
	// tests this is <root>/log/services/orders.
	return new File(realPath, XSLTProxy.LOG_SERVICES + getLogService()).getAbsolutePath();
    }

   /**
    * PARAMETERS *****************************************************************************************
    */
    public String getIdRequest() { return idRequest; }
    public String getServiceUrl() { return serviceUrl; }
    public String getProtocol() { return protocol; }
    public String getSoapAction() { return soapAction; }
    public String getSoapVersion() { return soapVersion; }
    public String getReplyTo() { return replyTo; }
    public String getXslUriResolver() { return xslUriResolver; }
    public SaxonXSLTParameter[] getXslRequestParameters() { return xslRequestParameters; }
    public String getOutputFormat() { return outputFormat; }
    /**
     * The only setter, so outputFormat is the one parameter that can change after construction.
     */
    public void setOutputFormat(String outputFormat) { this.outputFormat = outputFormat; }
    public String getOutputMod() { return outputMod; }
    public String getValueListXPATH() { return valueListXPATH; }
    public String getIdent() { return ident; }
    public String getOrderBy() { return orderBy; }
    public String getOrder() { return order; }
    /**
     * The getter's spelling is what callers use, and it returns firstPageResult.
     */
    public String getFisrtPageResult() { return firstPageResult; }
    public String getLastPageResult() { return lastPageResult; }
    public String getPageSize() { return pageSize; }
    public String getPaging() { return paging; }
    public String getId() { return id; }
    public String getStart() { return start; }
    public String getLimit() { return limit; }
}
