package org.deri.iris;

/**
 * Stand-in for the IRIS reasoner's API: the settings an evaluation runs with. This program uses
 * only the default configuration, so it holds no setting.
 */
public class Configuration {
}
