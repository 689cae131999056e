/*
 * Plain holder for one project's dependency metrics and per-class JSON, filled by
 * ProjectResultParser.parse.
 */
package org.sonar.plugins.cxx.cppdepend;

public class ProjectMetrics {

    public float Abstractness;
    public float Instability;
    public float dist;
    public float ndist;
    public float rc;
    public int ac;
    public int ec;
    public int nbnamespaces;
    public String json;
}
