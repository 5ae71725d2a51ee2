package it.briveto.pisa.saxon;

import java.io.File;
import java.net.URI;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * SaxonURIResolver
 * Resolves the hrefs of xsl:include, xsl:import and document() against a base folder (URL or file system).
 */
public class SaxonURIResolver implements URIResolver {
    private final URI baseUri;

    public SaxonURIResolver(String baseUrl) {
	this.baseUri = URI.create(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/");
    }
    public SaxonURIResolver(File baseFolder) {
	this.baseUri = baseFolder.toURI();
    }

    @Override
    public Source resolve(String href, String base) throws TransformerException {
	return new StreamSource(baseUri.resolve(href).toString());
    }
}
