package org.deri.iris;

/**
 * Stand-in for the IRIS reasoner's API: hands out the configuration an evaluation runs with.
 */
public class KnowledgeBaseFactory {

	public static Configuration getDefaultConfiguration() {
		return new Configuration();
	}
}
