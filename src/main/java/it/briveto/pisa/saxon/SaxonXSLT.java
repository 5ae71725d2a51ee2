package it.briveto.pisa.saxon;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltTransformer;

/**
 * SaxonXSLT
 * XSLT transformations with the Saxon s9api, whose result is read from a pipe.
 */
public class SaxonXSLT {
    private static final Logger log = Logger.getLogger(SaxonXSLT.class.getName());
    private final Processor processor = new Processor(false);
    private final SaxonURIResolver uriResolver;

    public SaxonXSLT() {
	this(null);
    }
    public SaxonXSLT(SaxonURIResolver uriResolver) {
	this.uriResolver = uriResolver;
    }

    /**
     * Transforms a document, the transformation running in its own thread.
     * @param document   The source document.
     * @param xslt       The stylesheet.
     * @param parameters The stylesheet parameters (may be null); a parameter with a null value is left unset.
     * @return The stream of the transformation result; where the transformation fails, its reading ends with an IOException.
     * @throws IOException
     * @throws SaxonApiException if the stylesheet does not compile or a parameter is wrong.
     */
    public PipedInputStream saxonXSLPipeTransform(SAXSource document, SAXSource xslt, SaxonXSLTParameter[] parameters) throws IOException, SaxonApiException {
	XsltCompiler compiler = processor.newXsltCompiler();
	if (uriResolver != null) {
	    compiler.setURIResolver(uriResolver);
	}
	final XsltTransformer transformer = compiler.compile(xslt).load();
	if (uriResolver != null) {
	    transformer.setURIResolver(uriResolver);
	}
	if (parameters != null) {
	    for (SaxonXSLTParameter parameter : parameters) {
		if (parameter.getValue() != null) {
		    transformer.setParameter(new QName(parameter.getName()), new XdmAtomicValue(parameter.getValue(), ItemType.UNTYPED_ATOMIC));
		}
	    }
	}
	transformer.setSource(document);
	final SaxonApiException[] failure = new SaxonApiException[1];
	final PipedInputStream result = new PipedInputStream() {
	    @Override
	    public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
		int read = super.read(buffer, offset, length);
		if (read == -1 && failure[0] != null) {
		    throw new IOException(failure[0].getMessage(), failure[0]);
		}
		return read;
	    }
	};
	final PipedOutputStream resultOut = new PipedOutputStream(result);
	transformer.setDestination(processor.newSerializer(resultOut));
	new Thread(new Runnable() {
	    public void run() {
		try {
		    transformer.transform();
		} catch (SaxonApiException ex) {
		    log.log(Level.SEVERE, "XSLT Transform Error: {0}", ex.getMessage());
		    failure[0] = ex;
		} finally {
		    try { resultOut.close(); } catch (IOException ex) { }
		}
	    }
	}).start();
	return result;
    }
}
