/*
 * Ant task that evaluates an XPath expression with Saxon against an XML file and copies the string
 * value of the result items into an Ant property. The file is parsed into a tree, the compiled
 * expression runs with the document node as context, and each resulting item is written to the
 * same property.
 */
package com.zenriza.ant.xsl;

import java.io.File;
import java.util.Iterator;

import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.WhitespaceStrippingPolicy;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.PropertyHelper;
import org.apache.tools.ant.Task;

public class XpathToProperty extends Task {
  private String file;
  private String expression;
  private String propertyName;

  public XpathToProperty() {
  }

  @Override
  public void execute() throws BuildException {
    // Saxon Init
    Processor proc = new Processor(false);
    XPathCompiler xpath = proc.newXPathCompiler();
    // Declaring the prefix lets expressions call Saxon extension functions as saxon:name.
    xpath.declareNamespace("saxon", "http://saxon.sf.net/");
    DocumentBuilder builder = proc.newDocumentBuilder();
    builder.setLineNumbering(true);
    // Whitespace-only text nodes are removed, so indentation in the file does not appear as text
    // nodes or shift positional predicates.
    builder.setWhitespaceStrippingPolicy(WhitespaceStrippingPolicy.ALL);

    // On charge le document
    try {
        XdmNode document = builder.build(new File(file));
        XPathSelector selector = xpath.compile(expression).load();
        selector.setContextItem(document);
        XdmValue result = selector.evaluate();

        // An empty result skips the loop and leaves the property untouched; with several items the
        // writes all go to the same name, one after another.
        for (Iterator<XdmItem> iterator = result.iterator(); iterator.hasNext();) {
        	XdmItem xi = iterator.next();
            
            PropertyHelper.getPropertyHelper(getProject()).setProperty(null, propertyName, xi.getStringValue(), false);

        }
    } catch (Exception e) {
        // A missing file, a parse error or an invalid expression all fail the build through this
        // wrapper.
        throw new BuildException(e);
    }
	
	
  }

    public void setFile(String file) {
        this.file = file;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

}
