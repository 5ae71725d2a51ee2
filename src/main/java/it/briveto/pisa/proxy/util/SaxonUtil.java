/*
 * Static helpers that run an XSLT stylesheet over an XML input stream with Saxon and copy the
 * transformed bytes into a caller-supplied output stream. Each method wraps the document and
 * stylesheet streams in SAX sources, builds a SaxonXSLT and asks it for a piped stream holding the
 * result, which IOUtil then copies into the output. The paging and request variants differ only in
 * which named stylesheet parameters they build: applicationURL always, plus startPosition and
 * maxRecords when both paging bounds are given. The generic overloads forward the caller's own
 * parameter array, one of them also handing a URI resolver to SaxonXSLT.
 */
package it.briveto.pisa.proxy.util;

import it.briveto.pisa.saxon.SaxonURIResolver;
import it.briveto.pisa.saxon.SaxonXSLT;
import it.briveto.pisa.saxon.SaxonXSLTParameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;

import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.s9api.SaxonApiException;

import org.xml.sax.InputSource;

public class SaxonUtil{
   /**
    * Holds no state; every method is static, so an instance is never needed.
    */
   public SaxonUtil() {
   }
   /**
    * *****************************************************************************************************
    *     DEFAULT TRANSFORMATIONS
	* *****************************************************************************************************
    */
   /**
    * Default Paging Request Transformation
    * @param document 
    * @param xslDocument
    * @param xslResult
    * @param appUrl 
    * @param startPage 
    * @param limitPage 
    * @throws java.io.IOException 
    * @throws net.sf.saxon.s9api.SaxonApiException 
    */
   public static void pagingRequestTransform(InputStream document, InputStream xslDocument, OutputStream xslResult, String appUrl, String startPage, String limitPage)
                                                                                            throws IOException, SaxonApiException{
       SaxonXSLTParameter [] parameters = null;
       SAXSource xsltDoc = new SAXSource(new InputSource(xslDocument));  
       PipedInputStream pipeInput = null;
       SaxonXSLT saxonXslt = new SaxonXSLT();
       
       // Set XSLT Transformer Parameters
       if(startPage != null && limitPage != null){
           // Paging parameters are sent only when both bounds are non-null; with startPage "1" and
           // limitPage null the else branch runs, and only applicationURL reaches the stylesheet.
           parameters = new SaxonXSLTParameter[3];
           // Bounds go over as the raw strings received, for example startPage "11" and limitPage
           // "10"; nothing here parses or checks them as numbers.
           parameters[0] = new SaxonXSLTParameter("startPosition", startPage);     
           parameters[1] = new SaxonXSLTParameter("maxRecords", limitPage); 
           parameters[2] = new SaxonXSLTParameter("applicationURL", appUrl); 
       }else{
           parameters = new SaxonXSLTParameter[1];
           parameters[0] = new SaxonXSLTParameter("applicationURL", appUrl);
       } 
       // The result comes back as a piped stream rather than being written directly, so the copy
       // below is what actually fills xslResult.
       pipeInput = saxonXslt.saxonXSLPipeTransform(new SAXSource(new InputSource(document)), xsltDoc,parameters);
       // Generate XSLT Transformed Paging Request
       IOUtil.copyInputStreamToOutputStream(pipeInput, xslResult);
   }
   /**
    * Default Request Transformation
    * @param document 
    * @param xslDocument
    * @param xslResult
    * @param appUrl 
    * @throws java.io.IOException 
    * @throws net.sf.saxon.s9api.SaxonApiException 
    */
   public static void requestTransform(InputStream document, InputStream xslDocument, OutputStream xslResult, String appUrl)
                                                                                            throws IOException, SaxonApiException{
       SaxonXSLTParameter [] parameters = null;
       SAXSource xsltDoc = new SAXSource(new InputSource(xslDocument));  
       PipedInputStream pipeInput = null;
       SaxonXSLT saxonXslt = new SaxonXSLT();
       
       // Set XSLT Transformer Parameters
       parameters = new SaxonXSLTParameter[1];
       // Same parameter set as the non-paging branch of pagingRequestTransform, with appUrl passed
       // as given.
       parameters[0] = new SaxonXSLTParameter("applicationURL", appUrl);
       pipeInput = saxonXslt.saxonXSLPipeTransform(new SAXSource(new InputSource(document)), xsltDoc,parameters);
       // Generate XSLT Transformed Request
       IOUtil.copyInputStreamToOutputStream(pipeInput, xslResult);
   }
   /**
    * Default Transformation
    * @param document
    * @param xslDocument
    * @param xslResult
    * @param parameters
    * @param uriResolver
    * @throws java.io.IOException 
    * @throws net.sf.saxon.s9api.SaxonApiException 
    */
   public static void transform(InputStream document, InputStream xslDocument, OutputStream xslResult, SaxonXSLTParameter []  parameters, SaxonURIResolver uriResolver)
                                                                          throws IOException, SaxonApiException{
       SAXSource xsltDoc = new SAXSource(new InputSource(xslDocument));  
       PipedInputStream pipeInput = null;
       // Passing the resolver to the SaxonXSLT constructor is the only difference from the
       // four-argument overload below.
       SaxonXSLT saxonXslt = new SaxonXSLT(uriResolver);
       
       pipeInput = saxonXslt.saxonXSLPipeTransform(new SAXSource(new InputSource(document)), xsltDoc,parameters);
       // Generate XSLT Transformed Response
       IOUtil.copyInputStreamToOutputStream(pipeInput, xslResult);
   }
   /**
    * Default Transformation
    * @param document
    * @param xslDocument
    * @param xslResult
    * @param parameters
    * @throws java.io.IOException 
    * @throws net.sf.saxon.s9api.SaxonApiException 
    */
   public static void transform(InputStream document, InputStream xslDocument, OutputStream xslResult, SaxonXSLTParameter []  parameters)
                                                                          throws IOException, SaxonApiException{
       SAXSource xsltDoc = new SAXSource(new InputSource(xslDocument));  
       PipedInputStream pipeInput = null;
       SaxonXSLT saxonXslt = new SaxonXSLT();
       
       // The parameter array is forwarded untouched; the GET proxy calls this overload with null
       // when it has no stylesheet parameters to set.
       pipeInput = saxonXslt.saxonXSLPipeTransform(new SAXSource(new InputSource(document)), xsltDoc,parameters);
       // Generate XSLT Transformed Response
       IOUtil.copyInputStreamToOutputStream(pipeInput, xslResult);
   }
}
