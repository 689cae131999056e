/*
 * Supplies the rules XML as a stream, computing it once and caching the bytes for later calls. The
 * bytes come from converting the CppDepend project file named by sonar.cppdepend.cdproj with
 * RulesCreator. When that setting is blank or names a missing file or a directory, they come from
 * the rules.xml resource in the plugin jar instead.
 */
package org.sonar.plugins.cxx.cppdepend;

import com.google.common.base.Charsets;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.config.Configuration;
import org.sonar.api.server.ServerSide;
import org.xml.sax.SAXException;

/**
 * Fetches CppDepend rules from an XML file specified in the configuration or uses the default
 * rules from the plugin resources.
 */
@ServerSide
public class NdependRulesFetcher {

  private static final Logger LOG = LoggerFactory.getLogger(NdependRulesFetcher.class);
  // Default rules resource in the plugin jar
  private static final String DEFAULT_RULES_RESOURCE = "/org/sonar/plugins/cppdepend/rules.xml";

  private final Configuration configuration;
  /**
   * Null until the first successful fetch; if fetch throws, it stays null and the next get tries
   * again.
   */
  private byte[] rules;

  public NdependRulesFetcher(Configuration configuration) {
    this.configuration = configuration;
    this.rules = null;
  }

  private boolean needsFetch() {
    return rules == null;
  }

  public InputStream get() throws IOException {
    if (needsFetch()) {
      this.rules = fetch();
    }
    // A new stream over the same array each call, so every caller reads from the start.
    return new ByteArrayInputStream(rules);
  }

  private byte[] fetch() throws IOException {
    InputStream in = null;
    String rulesPath = configuration.get("sonar.cppdepend.cdproj").orElse(null);

    if (rulesPath != null && !rulesPath.trim().isEmpty()) {
      File rulesFile = new File(rulesPath);
      if (rulesFile.exists() && !rulesFile.isDirectory()) {
        try {
          String rulesContent = RulesCreator.fromFile(rulesFile).parse();
          in = new ByteArrayInputStream(rulesContent.getBytes(Charsets.UTF_8));
          LOG.info("Loaded rules from '{}'", rulesFile.getAbsolutePath());
        } catch (XPathExpressionException | SAXException | ParserConfigurationException e) {
          LOG.error("Failed to parse rules from '{}'", rulesFile.getAbsolutePath(), e);
          // Parse failures are raised, unlike a missing file, which falls back to the default
          // rules.
          throw new IOException("Cannot parse rules file", e);
        }
      } else {
        LOG.warn("Configured rules file '{}' does not exist, using default rules", rulesPath);
      }
    }

    if (in == null) {
      LOG.info("Using default rules from resource '{}'", DEFAULT_RULES_RESOURCE);
      in = getClass().getResourceAsStream(DEFAULT_RULES_RESOURCE);
    }

    // try-with-resources closes whichever stream was chosen once its bytes are copied.
    try (InputStream stream = in) {
      return IOUtils.toByteArray(stream);
    }
  }
}
