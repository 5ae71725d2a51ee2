package it.briveto.pisa.proxy.xsltproxy;

import it.briveto.pisa.proxy.logger.InitLog;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class XSLTProxy extends HttpServlet{
    
    /*
    *XSLTProxy Static Variables
    */
    // Folder Name for XSLTProxy Service Logs
    public static final String LOG_SERVICES = "log/services";
    // ID HTTP Client Request Log File Prefix
    public static final String CLIENT_REQUEST_PRFX          = "ClientRequest";
    // XmlTags HTTP Client Request Log File Prefix
    public static final String CLIENT_TAG_REQUEST_PRFX      = "TagRequest";
    // Service Request Log File Prefix
    public static final String SERVICE_REQUEST_PRFX         = "ServiceRequest"; 
    // Service Response Log File Prefix
    public static final String SERVICE_RESPONSE_PRFX        = "ServiceResponse";
    // Proxy Response Log FilePrefix
    public static final String PROXY_RESPONSE_PRFX          = "ProxyResponse";
    // Proxy Response JSON Log FilePrefix
    public static final String JSON_RESPONSE_PRFX           = "ProxyResponseJSON";
    // Proxy Response JS Log FilePrefix
    public static final String JS_RESPONSE_PRFX             = "ProxyResponseJS";    
    // Proxy Full Paging Info Log FilePrefix
    public static final String FULLPAGINGINFO_RESPONSE_PRFX = "ProxyResponseFullPagingInfo";
    
    // XSLTProxy Logger
    private static final Logger log = Logger.getLogger(XSLTProxy.class.getName());
        
   /**
    * INIT ***********************************************************************************************
    */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Set XSLTProxy Log Sender
        InitLog.set();
        log.setLevel(Level.INFO);
    }    
   /**
    * DO GET *********************************************************************************************
    */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // XSLTProxy Redirect GET Request with Query String
        XSLTProxyGET.execute(request, response,getServletContext());
    }
    /**
     * DO POST
     * @param request
     * @param response
     * @throws java.io.IOException
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // XSLTProxy POST Distinct Requests
        XSLTProxyPOST.execute(request, response,getServletContext(), getServletName());           
    }  
}
