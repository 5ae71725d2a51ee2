package it.briveto.pisa.proxy.xsltproxy;

import it.briveto.pisa.proxy.ProxyCommons;
import it.briveto.pisa.proxy.ProxyParametersManager;
import it.briveto.pisa.proxy.util.IOUtil;
import it.briveto.pisa.proxy.util.XmlTools;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * XSLTProxyPOST
 * 
 */
public class XSLTProxyPOST {
    // XSLTProxy Logger
    private static final Logger log = Logger.getLogger(XSLTProxy.class.getName());
/**
 * EXECUTE POST Requests
 * @param request
 * @param response
 * @param servletContext
 * @param servletName
 * @throws java.io.IOException
 */    
    public static void execute(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext, String servletName) throws IOException{
       Document docProxy = null;
       boolean requestNotError = true;
       ProxyCommons proxyUtil = new ProxyCommons();
       ProxyParametersManager inputsMan = null;
       
       /*
       * Open ProxyRedirect Client Request - DOM Parsing
       */
       try{ 
	    docProxy = XmlTools.docGenerate(request.getInputStream());
	    // Set Proxy Parameters Manager
	    inputsMan = new ProxyParametersManager(docProxy,servletContext.getRealPath(""));
       }catch(Exception ex){ log.log(Level.SEVERE, "ProxyRedirect Exception: {0}",ex.getMessage()); ex.printStackTrace(); response.sendError(HttpServletResponse.SC_BAD_REQUEST); return;}
       try{ XmlTools.dumpXML(docProxy,inputsMan.getXmlKeyValueRequestFile(),true);  
       }catch(Exception ex){ log.log(Level.SEVERE, "ProxyRedirect Exception: {0}",ex.getMessage()); ex.printStackTrace();}
 
       /* EXECUTE PROXYREDIRECT SYNCHRONOUS REQUEST ***************************************************/         

       // Enable ProxyRedirect Response
       if(!inputsMan.getOutputMod().equalsIgnoreCase("PAGING")){
	  /*
	  * Send HTTP POST Request
	  */
	  if(inputsMan.getProtocol().equalsIgnoreCase("HTTPPOST")){ 
	     try{              
                  // Perform HTTP POST Request
                  requestNotError = proxyUtil.sendHttpPostPagingRequest(docProxy,inputsMan,request,null,null); 
               }catch(Exception ex){log.log(Level.SEVERE, "ProxyRedirect -- Send HTTP POST Exception: {0}",ex.getMessage()); ex.printStackTrace(); response.sendError(HttpServletResponse.SC_BAD_REQUEST); return; } 
	 }else{  
	    /*
	    * Send SOAP Request
	    */    
	    try{                     
                 // Perform SOAP Request
	         requestNotError = proxyUtil.sendSoapRequest(docProxy,inputsMan,request);  
	    }catch(Exception ex){ log.log(Level.SEVERE, "ProxyRedirect -- Send SOAP Request Exception: {0}",ex.getMessage());  ex.printStackTrace(); response.sendError(HttpServletResponse.SC_BAD_REQUEST); return; } 
	 }
	 /*
	   * Service Response Found, Manage the Output
	   */
	 if(!requestNotError){ 
               // Service Response Error 
               response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
               IOUtil.copyInputStreamToOutputStream(inputsMan.getXmlServiceResponseFileIn(),response.getOutputStream());
	 }else{
	    //Generate Service Response
	    try{ 
               // Generate Service Response TO Client 
               InputStream result = proxyUtil.responseManager(inputsMan,request);
	       // Set Response OutputStream Type
	       response.setContentType(inputsMan.getOutputFormat());
               // Send Response
               IOUtil.copyInputStreamToOutputStream(result, response.getOutputStream());
            }catch(Exception ex){ log.log(Level.SEVERE, "ProxyRedirect -- Generate Response Exception: {0}",ex.getMessage());  ex.printStackTrace(); response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); } 
         }
       }else{         
	 /*
	 * Paging, Response Contains ProxyResponse to Check Operation Status  
	 */
               // Check if Paging Output Redirect Selected
               String pathIdRequest = ""+inputsMan.getIdRequest().hashCode();
	       if(inputsMan.getOutputMod().equalsIgnoreCase("PAGING")){
                   // Set ProxyRedirect Response 
		   response.setContentType("text/xml;charset=UTF-8"); 
		   // Paging ProxyRedirect Operation with Notification Message
		   String referenceMessage = "<ProxyRedirectResponse id='"+pathIdRequest+"'>";
		   // Set responseUrl to GET Polling XSLTProxy Status
		   referenceMessage += "<responseUrl>"+servletName+"?id="+pathIdRequest+"&amp;LogFolder="+inputsMan.getLogService()+"&amp;paging="+inputsMan.getProtocol()+"</responseUrl>";
		   referenceMessage += "</ProxyRedirectResponse>";
		   // Generate Paging Statement Information Note
		   try{ response.getOutputStream().write(referenceMessage.getBytes("UTF-8"));  
		   }catch(Exception ex){ log.log(Level.SEVERE, "ProxyRedirect -- POST Paging Request Exception: {0}",ex.getMessage()); ex.printStackTrace(); } 
	       }               
       }
    }
}
