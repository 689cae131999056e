package org.sonar.plugins.cxx.cppdepend;

import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Converts a CppDepend cdproj's Group/Query elements into the rules XML format read by
 * RulesDefinitionXmlLoader.
 */
public class RulesCreator {
	
	  private final Document doc;
	  private final XPath xpath;
	  private static final Logger LOG = LoggerFactory.getLogger(RulesCreator.class);

	  RulesCreator(Document doc) {
	    this.doc = doc;
	    this.xpath = XPathFactory.newInstance().newXPath();
	  }

	  /**
	   * Create a RulesCreator instance from file
	   *
	   * @param file
	   * @return RulesCreator
	   * @throws SAXException
	   * @throws IOException
	   * @throws ParserConfigurationException
	   */
	  public static RulesCreator fromFile(File file) throws SAXException, IOException, ParserConfigurationException {
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    return new RulesCreator(factory.newDocumentBuilder().parse(file));
	  }
	  
	  public static RulesCreator fromFile(InputStream is) throws SAXException, IOException, ParserConfigurationException {
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    return new RulesCreator(factory.newDocumentBuilder().parse(is));
		  }

	  /**
	   * Get all the Group nodes
	   *
	   * @return NodeList
	   * @throws XPathExpressionException
	   */
	  @VisibleForTesting
	  NodeList getGroups() throws XPathExpressionException {
	    // The descendant axis picks Group elements at any depth, including nested ones.
	    return (NodeList) xpath.compile("//Group").evaluate(doc, XPathConstants.NODESET);
	  }

	  /**
	   * Get all the Query nodes of a group
	   *
	   * @param queryNode
	   * @return NodeList
	   * @throws XPathExpressionException
	   */
	  @VisibleForTesting
	  NodeList getQueries(Node queryNode) throws XPathExpressionException {
	    return (NodeList) xpath.compile("Query").evaluate(queryNode, XPathConstants.NODESET);
	  }

	  /**
	   * Map CppDepend severity to SonarQube severity
	   * @param severity CppDepend severity (Blocker, Critical, High, Medium, Low)
	   * @return SonarQube severity (BLOCKER, CRITICAL, MAJOR, MINOR, INFO)
	   */
	  private String mapToSonarSeverity(String severity) {
	    if (severity == null) {
	      return "MAJOR"; // Default severity
	    }
	    // Case-insensitive mapping
	    switch (severity.toLowerCase()) {
	      case "blocker":
	        return "BLOCKER";
	      case "critical":
	        return "CRITICAL";
	      case "high":
	        return "MAJOR";
	      case "medium":
	        return "MINOR";
	      case "low":
	        return "INFO";
	      default:
	        return "MAJOR"; // Default severity
	    }
	  }
	  
	  /**
	   * The key of the rule that parse() makes from a query of this name: the name escaped and cut
	   * as in the rules XML, with spaces and commas removed.
	   */
	  static String ruleKey(String queryname) {
	    return escapedName(queryname).replace(" ", "").replace(",", "");
	  }

	  private static String escapedName(String queryname) {
	        // escape XML special characters
	        queryname = StringEscapeUtils.escapeXml(queryname);
	        
	        // The escaped name is cut to 199 characters, which can split an entity such as &amp;
	        // in half.
	        if (queryname.length() >= 200)
	        	queryname = queryname.substring(0, 199);
	        return queryname;
	  }

	  public  String parse() throws XPathExpressionException {
		// Holds rule keys already emitted; a later query with the same key is skipped, so the
		// first one wins.
		HashSet<String> hs = new HashSet<String>();
		  
		NodeList groups = getGroups();
	    StringBuilder rulesxml = new StringBuilder();
	    rulesxml.append("<rules>\n");

	    for (int i = 0; i < groups.getLength(); i++) {
	      Node group = groups.item(i);
	      NodeList rows = getQueries(groups.item(i));
	      String groupname = "";
	      Boolean isactive = true;

	      if (((Element) group).getAttribute("Name") != null && !((Element) group).getAttribute("Name").trim().isEmpty()) 
	    	  groupname = ((Element) group).getAttribute("Name"); 
	      
	      // Only the exact string "False" deactivates; "false" or a missing attribute leaves the
	      // group active.
	      if (((Element) group).getAttribute("Active") != null && ((Element) group).getAttribute("Active").equals("False"))
	    	  isactive = false;
	      
	      // Groups on this list are never turned into rules, matched by exact name.
	      if (!isactive || groupname.equals("CppCheck Queries") || groupname.equals("Diagnostics Queries") || groupname.equals("Plugins") || groupname.equals("Sonar Metrics")
					  || groupname.equals("CPD Queries") || groupname.equals("API Breaking Changes") 
					  || groupname.equals("Code Diff Summary") || groupname.equals("Visibility") || 
					  groupname.equals("Naming Conventions") || groupname.equals("Source Files Organization") ||
					  groupname.equals("Statistics")  ) continue;

	      for (int j = 0; j < rows.getLength(); j++) {
	        Element row = (Element) rows.item(j);
	        Boolean isqueryactive = true;
	        Boolean iscritical = false;
	        String queryname = "";

	        if (row.getAttribute("Active") != null ) {
	          if ( row.getAttribute("Active").equals("False"))     	isqueryactive = false;    	          
	        }
	        
	        if (row.getAttribute("IsCriticalRule") != null )
	        	if ( row.getAttribute("IsCriticalRule").equals("True"))    		    iscritical = true;

	        String querytext = row.getTextContent();
	        // The second replacement also hits the \r already inserted here, so an original \n
	        // ends up as \r\r\n.
	        querytext = querytext.replaceAll("\n", "\r\n");
	        querytext = querytext.replaceAll("\r", "\r\n");
	       
	        // Determine rule type based on CppCheck usage and severity
	        String ruleType = ""; // Default
	        // VULNERABILITY is checked after BUG and overrides it when both match.
	        if (querytext.contains("CppCheck") && querytext.contains("Severity.High")) {
	          ruleType = "BUG";
	        }
	        if ((querytext.contains("CppCheck") || querytext.contains("Clang")) && (querytext.contains("printf") || querytext.contains("scanf"))) {
	          ruleType = "VULNERABILITY";
	        }

	        // Extract severity using regex
	        String severity = "Medium"; // Default severity
	        // The first Severity = Severity.X found in the query text wins; the later mapping
	        // makes it a SonarQube level, with Medium as the default.
	        Pattern sevPattern = Pattern.compile("Severity\\s*=\\s*Severity\\.(\\w+)");
	        Matcher sevMatcher = sevPattern.matcher(querytext);
	        if (sevMatcher.find()) {
	          severity = sevMatcher.group(1);
	        }
	        int bname = querytext.indexOf("<Name>");
	        int ename = querytext.indexOf("</Name>");
	        // The query name sits in the text as a literal <Name>...</Name>; the +6 skips the
	        // length of "<Name>". A tag at index 0 is not accepted.
	        if (bname > 0 && ename > 0 && bname < ename) {
	            queryname = querytext.substring(bname+6, ename);
	        }
	        else queryname = "NotNamedQuery";
	        String rulekey = ruleKey(queryname);
	        queryname = escapedName(queryname);
	        
	        if (isqueryactive && !hs.contains(rulekey) && !queryname.equals("NotNamedQuery"))
	        {
	        	hs.add(rulekey);
	        	
		        rulesxml.append("<rule>\n");
		        // The key is the escaped name with spaces and commas removed, e.g. "Avoid big,
		        // methods" becomes "Avoidbigmethods"; of two names with the same key only the first
		        // gives a rule.
		        rulesxml.append("<key>" + StringEscapeUtils.escapeXml(rulekey) + "</key>");
		        // IsCriticalRule="True" forces CRITICAL whatever severity the query text states.
		        rulesxml.append("<severity>").append(iscritical ? "CRITICAL" : mapToSonarSeverity(severity)).append("</severity>");
		        if (ruleType.equals("BUG") || ruleType.equals("VULNERABILITY")) {
		          rulesxml.append("<type>" + ruleType + "</type>");
		        }
		        rulesxml.append("<name>" + queryname + "</name>");
		        rulesxml.append("<group>" + StringEscapeUtils.escapeXml(groupname) + "</group>");
		        rulesxml.append("<remediationFunction>LINEAR_OFFSET</remediationFunction>");
		        rulesxml.append("<remediationFunctionGapMultiplier>1min</remediationFunctionGapMultiplier>");
		        rulesxml.append("<remediationFunctionBaseEffort>0min</remediationFunctionBaseEffort>");
		        rulesxml.append("<description><![CDATA[" + queryname + "]]></description>");
		        rulesxml.append("</rule>\n");
	        }
	      }
	    }

	    rulesxml.append("</rules>\n");

	    return rulesxml.toString();
	  }

	}
