package it.briveto.pisa.saxon;

/**
 * SaxonXSLTParameter
 * A named XSLT parameter with its string value.
 */
public class SaxonXSLTParameter {
    private final String name;
    private final String value;

    public SaxonXSLTParameter(String name, String value) {
	this.name = name;
	this.value = value;
    }
    public String getName() {
	return name;
    }
    public String getValue() {
	return value;
    }
}
