<?xml version="1.0" encoding="UTF-8"?>
<!-- The XML answer as JavaScript: one statement, var proxyResponse = {"root": value};
     An element with neither attributes nor child elements is its text; any other is an object whose
     members are its attributes ("@name"), its child elements by local name (repeated ones as an array)
     and its text ("#text"). -->
<xsl:stylesheet version="3.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:map="http://www.w3.org/2005/xpath-functions/map"
                xmlns:json="urn:xsltproxy:json" exclude-result-prefixes="#all">
    <xsl:output method="text" encoding="UTF-8"/>

    <xsl:function name="json:value" as="item()">
        <xsl:param name="element" as="element()"/>
        <xsl:variable name="text" select="normalize-space(string-join($element/text(), ''))"/>
        <xsl:sequence select="if (empty($element/(@*|*))) then string($element) else map:merge((
            for $a in $element/@* return map{ '@' || local-name($a) : string($a) },
            for $name in distinct-values($element/*/local-name())
                return let $group := $element/*[local-name() = $name]
                       return map{ $name : if (count($group) gt 1) then array{ $group ! json:value(.) } else json:value($group) },
            if ($text != '') then map{ '#text' : $text } else ()))"/>
    </xsl:function>

    <xsl:template match="/">
        <xsl:value-of select="'var proxyResponse = ' || serialize(map{ local-name(*) : json:value(*) }, map{ 'method' : 'json' }) || ';'"/>
    </xsl:template>
</xsl:stylesheet>
