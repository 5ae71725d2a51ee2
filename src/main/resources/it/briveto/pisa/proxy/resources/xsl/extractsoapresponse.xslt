<?xml version="1.0" encoding="UTF-8"?>
<!-- Takes the content of the SOAP Body (SOAP 1.1 or 1.2) out as a document of its own -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:soap11="http://schemas.xmlsoap.org/soap/envelope/"
                xmlns:soap12="http://www.w3.org/2003/05/soap-envelope">
    <xsl:template match="/">
        <xsl:copy-of select="(soap11:Envelope/soap11:Body | soap12:Envelope/soap12:Body)/node()" copy-namespaces="no"/>
    </xsl:template>
</xsl:stylesheet>
