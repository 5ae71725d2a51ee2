package it.briveto.pisa.proxy.xsltproxy;

import it.briveto.pisa.proxy.ProxyCommons;
import it.briveto.pisa.proxy.ProxyParametersManager;
import it.briveto.pisa.proxy.util.IOUtil;
import it.briveto.pisa.proxy.util.SaxonUtil;
import it.briveto.pisa.proxy.util.XmlTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * XSLTProxyGET
 * 
 */
public class XSLTProxyGET {
    // XSLTProxy Logger
    private static final Logger log = Logger.getLogger(XSLTProxy.class.getName());
/**
 * EXECUTE GET Requests
 * @param request
 * @param response
 * @param servletContext
 * @throws java.net.UnknownHostException
 * @throws java.io.UnsupportedEncodingException
 * @throws java.io.IOException
 */    
    public static void execute(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext) throws UnknownHostException,UnsupportedEncodingException,IOException{
        // GET Request Parameters Manager
        ProxyParametersManager inputsGetReq = new ProxyParametersManager(request,servletContext.getRealPath(""));   
        String  serverUrl               = inputsGetReq.getServiceUrl();
        // Describes an IP address
        InetAddress addr                = InetAddress.getLocalHost();
        String  outputFormat            = inputsGetReq.getOutputFormat();
        ProxyCommons proxyUtil          = new ProxyCommons();
            
        // Paging Not Requested
        if(inputsGetReq.getPaging().equalsIgnoreCase(""))
        {
            //Application URL (Autogenerate)
            String  appUrl = "http://"+addr.getHostAddress()+":"+request.getServerPort()+request.getContextPath()+"/";
            if(serverUrl.startsWith("http://") || serverUrl.startsWith("https://")){ }else{ serverUrl = appUrl+serverUrl; }

            // HttpURLConnection object
            HttpURLConnection connection = null;
            // Create new HttpURLConnection
            connection = (HttpURLConnection) (new URL(serverUrl)).openConnection();
            connection.setDoOutput(true);
            connection.setAllowUserInteraction(false);
            connection.setRequestMethod("GET");

            // Check Connection Response
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                // Set OutputStream MIME Type
                response.setContentType(outputFormat);
                // HTTP XSLT Response Transformer
                if(inputsGetReq.getXslResponseRelativePath()!=null){ 
                try{                     
                     // GENERIC XSLT TRANSFORMATION OF HTTP GET RESPONSE
                     SaxonUtil.transform(connection.getInputStream(),inputsGetReq.getXSLResponseFileIn(),response.getOutputStream(), null);
 
                }catch(Exception ex){  log.log(Level.SEVERE, "GET XSLT Response Transform Error: {0}",ex.getMessage()); ex.printStackTrace(); response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);}
                }else{
                // Copy HttpURLConnection InputStream to Response
                IOUtil.copyInputStreamToOutputStream(connection.getInputStream(), response.getOutputStream());
                response.flushBuffer();
                }
            }else{
                // Log the Service Error Response and Answer the Client an Error Status
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                log.log(Level.SEVERE, "Unexpected failure: {0}" ,IOUtil.copyInputStreamToString(connection.getErrorStream()));
            }
            // Close the HttpURLConnection
            connection.disconnect();
        }else{
           /* ********************************************************************************************************
	       *  Paging on, so ProxyRedirect generate response reading files on log/services/* Request Folder 
		   * ********************************************************************************************************
           */
           // Log Service Folder 
           String serviceLogFolder = servletContext.getRealPath(XSLTProxy.LOG_SERVICES+inputsGetReq.getLogService());
           // Base Folder
           File logDir = new File(serviceLogFolder);
           // Requested ID Folder Name
           String pathIdRequest = "/Request_"+inputsGetReq.getId();
           // Set Vars
           String start = null;
           String limit = null;
           
           // Requested ID Folder
           File requestDir = new File(logDir,pathIdRequest);
           Document docProxy;
           try{ 
               docProxy = XmlTools.docGenerate(new FileInputStream (new File(requestDir,XSLTProxy.CLIENT_REQUEST_PRFX +".xml"))); 
               // Paging Input Manager Instance
               ProxyParametersManager inputsPagingReq = new ProxyParametersManager(docProxy,servletContext.getRealPath(""));               
               // Check Start | Limit Paging Parameters Inside HTTPGET Request
                if(inputsGetReq.getStart()!=null && inputsGetReq.getLimit()!=null){ 
                    start = inputsGetReq.getStart();
                    limit = inputsGetReq.getLimit();                    
                }else{
                    // Check Start | Limit Paging Parameters Inside First HttpReq
                    if(inputsPagingReq.getFisrtPageResult()!=null && inputsPagingReq.getLastPageResult()!=null){
                        start = inputsPagingReq.getFisrtPageResult();
                        limit = inputsPagingReq.getLastPageResult();
                    }else{
                        // Check Start | Page Size Parameters Inside First HttpReq
                        if(inputsPagingReq.getPageSize()!=null){
                            start = "1";
                            limit = ""+ Integer.parseInt(inputsPagingReq.getPageSize());
                        }
                    } 
               }   
               // SOAP Paging Request
               if(inputsGetReq.getPaging().equalsIgnoreCase("SOAP"))
               {     
                   // Perform a SOAP Paging Call                   
                   proxyUtil.sendSoapPagingRequest(docProxy,inputsPagingReq,request,start,limit);
               }
               //HTTP POST Paging Request
               if(inputsGetReq.getPaging().equalsIgnoreCase("HTTPPOST")){ 
                   // Perform a HTTP POST Paging Call
                   proxyUtil.sendHttpPostPagingRequest(docProxy,inputsPagingReq,request,start,limit);
               }
               // Paging Response Manager
               InputStream result = proxyUtil.pagingResponseManager(inputsPagingReq,request,start,limit);
               // Send the Page in the Paging Request Output Format
               response.setContentType(inputsPagingReq.getOutputFormat());
               IOUtil.copyInputStreamToOutputStream(result, response.getOutputStream());
            }catch(Exception ex){ log.log(Level.SEVERE, " -- Paging Request Exception: {0}",ex.getMessage());  ex.printStackTrace(); response.sendError(HttpServletResponse.SC_BAD_REQUEST); } 
        }
   }
}
