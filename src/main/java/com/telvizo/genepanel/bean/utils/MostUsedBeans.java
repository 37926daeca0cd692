/*
 * Loads the DAO factory from the test.xml Spring context on the first request and caches it for
 * all later callers.
 */
package com.telvizo.genepanel.bean.utils;

import com.telvizo.genepanel.entities.factory.IGPRFactory;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The beans that code outside Spring asks for, taken from test.xml on first use.
 */
public class MostUsedBeans {

	private static IGPRFactory igprFactory;

	public static synchronized IGPRFactory getIgprFactoryInstance() {
		if (igprFactory == null) {
			// This runs only once: the method's lock stops two threads from each building a
			// context.
			igprFactory = new ClassPathXmlApplicationContext("test.xml").getBean("igprFactory", IGPRFactory.class);
		}
		return igprFactory;
	}
}
