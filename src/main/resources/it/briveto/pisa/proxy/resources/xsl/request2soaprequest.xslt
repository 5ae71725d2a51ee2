<?xml version="1.0" encoding="UTF-8"?>
<!-- Puts the service request inside a SOAP Envelope (soapVersion 1.1 or 1.2) with a WS-Addressing Header -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:wsa="http://www.w3.org/2005/08/addressing">
    <xsl:param name="soapVersion" select="'1.1'"/>
    <xsl:param name="messageID" select="''"/>
    <xsl:param name="replyAddress" select="''"/>
    <xsl:variable name="soapNS" select="if (string($soapVersion) = '1.2') then 'http://www.w3.org/2003/05/soap-envelope' else 'http://schemas.xmlsoap.org/soap/envelope/'"/>

    <xsl:template match="/">
        <xsl:element name="soap:Envelope" namespace="{$soapNS}">
            <xsl:element name="soap:Header" namespace="{$soapNS}">
                <wsa:MessageID><xsl:value-of select="$messageID"/></wsa:MessageID>
                <xsl:if test="string($replyAddress) != ''">
                    <wsa:ReplyTo><wsa:Address><xsl:value-of select="$replyAddress"/></wsa:Address></wsa:ReplyTo>
                </xsl:if>
            </xsl:element>
            <xsl:element name="soap:Body" namespace="{$soapNS}">
                <xsl:copy-of select="node()"/>
            </xsl:element>
        </xsl:element>
    </xsl:template>
</xsl:stylesheet>
